/*
 * These Robolectric tests check manager start-up. The shared instance reports initialization and
 * keeps the given client id and default config. When no client id is given, one is generated as a
 * UUID and reused by later managers.
 */
package com.obnenor.gandalf

import com.obnenor.gandalf.plugin.GandalfManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val defaults = config("""{"name":"menu","campaign_type":"interstitial","placements":["main_menu"]}""")

    @Test
    fun initBuildsClientWithGivenIdThatAnswersFromDefaultConfig() {
        val manager = GandalfManager.getInstance()
        assertFalse(manager.isInitialized)
        // The last argument is the client id that again.clientId reports.
        manager.init(RuntimeEnvironment.getApplication(), "TestGame", defaults, "player-1")
        val again = GandalfManager.getInstance()
        assertTrue(again.isInitialized)
        assertEquals("player-1", again.clientId)
        assertEquals("menu", again.provideCampaignFor("main_menu")?.name)
    }

    @Test
    fun missingClientIdIsMadeOnceAndKept() {
        val made = startManager(defaults, null).clientId
        // Round-tripping through UUID.fromString shows the id is a canonical UUID string.
        assertEquals(made, UUID.fromString(made).toString())
        // A second start without an id returns the same id, so it is stored between managers.
        assertEquals(made, startManager(defaults, null).clientId)
    }
}
