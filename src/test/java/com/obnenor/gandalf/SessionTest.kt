/*
 * These Robolectric tests check sessions driven by the activity lifecycle and the fake system
 * clock. away stops the activity, advances the clock and restarts it, which stands for a trip to
 * background. The tests show that a new session needs strictly more than the session interval
 * away, and that the config's sessions_interval changes that interval. They also show that a
 * session left open in the foreground is reported as failed at the next setup. Two Android helpers
 * are covered too: the destination intent and the orientation check.
 */
package com.obnenor.gandalf

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.gson.JsonParser
import com.obnenor.gandalf.network.Environment
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @After
    fun resetRx() = RxJavaPlugins.reset()

    /**
     * The property is lazy, so the activity is first built and started when a test first uses it,
     * after the manager already exists.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup() }

    private fun away(duration: Duration) {
        activity.stop()
        ShadowSystemClock.advanceBy(duration)
        activity.restart()
    }

    @Test
    fun eventCampaignAtSecondSessionComesOnlyAfterMoreThanIntervalInBackground() {
        val manager = startManager(config(
            """{"name":"s2","campaign_type":"interstitial","events":[{"id":"e","event_in_session":{"session":{"fixed_positions":[2]},"event":{"start_position":1,"period":1}}}]}"""
        ))
        assertNull(manager.provideCampaignFor("e"))
        // Exactly 30 minutes is not more than the default interval, so e, which answers only in
        // session 2, stays silent. Thirty-one minutes starts session 2.
        away(Duration.ofMinutes(30))
        assertNull(manager.provideCampaignFor("e"))
        away(Duration.ofMinutes(31))
        assertEquals("s2", manager.provideCampaignFor("e")?.name)
    }

    @Test
    fun sessionImpressionLimitFreesUpInNextSessionAfterLimitsInterval() {
        val manager = startManager(config(
            """{"name":"c","campaign_type":"interstitial","impression_limit":{"session":1},"events":[{"id":"e","global":{"start_position":1,"period":1}}]}""",
            extra = """"limits":{"sessions_interval":60}"""
        ))
        assertEquals("c", manager.provideCampaignFor("e")?.name)
        // One impression with type 0, the interstitial code seen in CampaignSelectionTest, fills
        // the session limit of 1.
        manager.trackImpression(0)
        assertNull(manager.provideCampaignFor("e"))
        away(Duration.ofSeconds(61))
        assertEquals("c", manager.provideCampaignFor("e")?.name)
    }

    @Test
    fun sessionLeftOpenInForegroundIsSentAsFailedAtNextSetupButNotOneThatReachedBackground() = TestServer().use { server ->
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        fun start() = startManager(config()).apply { environment = Environment(server.url) }
        // The first manager's session stays in foreground. Its event is the first to reach the
        // server and carries that session id.
        start().trackCustomEvent("first", "{}")
        start().setup()
        // Stopping the activity puts the second manager's session in background, so the third
        // setup reports no second failure.
        activity.stop()
        start().setup()
        val events = server.events.map { JsonParser.parseString(it).asJsonObject }
        val openSession = events[0]["session_id"].asString
        assertEquals(
            listOf(openSession),
            events.filter { it["event"].asString == "session_failed" }.map { it["params"].asJsonObject["session_id"].asString }
        )
        // Only the two setup calls request config. The first manager only tracks an event.
        assertEquals(2, server.configRequests.size)
    }

    @Test
    fun openCampaignDestinationStartsViewIntentAndOrientationFollowsConfiguration() {
        val manager = startManager(config())
        // Opens an ACTION_VIEW intent for the URL, which Robolectric records as the next started
        // activity.
        manager.openCampaignDestination("https://example.com/game")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.com/game"), intent.data)
        // The orientation answer follows the current resource qualifiers.
        RuntimeEnvironment.setQualifiers("+land")
        assertFalse(manager.isPortraitOrientation())
        RuntimeEnvironment.setQualifiers("+port")
        assertTrue(manager.isPortraitOrientation())
    }
}
