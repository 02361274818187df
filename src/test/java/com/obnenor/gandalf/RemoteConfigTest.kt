/*
 * These Robolectric tests check loading campaign config from a server. start builds a manager on
 * local defaults, optionally sets a server URL, and counts the config-loaded and features-update
 * callbacks, requiring the loaded callback to run on the main thread. The tests check the config
 * request body and that server campaigns and limits replace the defaults. They also check that no
 * environment or an unreachable server leaves the defaults and fires no callbacks, and that
 * analytics events arrive with their fields renamed or dropped.
 */
package com.obnenor.gandalf

import android.os.Looper
import com.google.gson.JsonParser
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.OnConfigLoadedCallback
import com.obnenor.gandalf.plugin.OnFeaturesUpdateCallback
import com.obnenor.gandalf.plugin.model.GDFLimits
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    /**
     * In the defaults, def answers every occurrence of event d and pl answers placement p.
     */
    private val defaults = config(
        """{"name":"def","campaign_type":"interstitial","events":[{"id":"d","global":{"start_position":1,"period":1}}]}""",
        """{"name":"pl","campaign_type":"interstitial","placements":["p"]}"""
    )
    private var loads = 0
    private var updates = 0

    private fun json(s: String) = JsonParser.parseString(s).asJsonObject

    private fun start(url: String?) = startManager(defaults).apply {
        // A null url leaves environment as startManager made it, which the no-server test relies
        // on.
        url?.let { environment = Environment(it) }
        setConfigLoadedCallback(object : OnConfigLoadedCallback {
            override fun onLoaded() {
                // Fails the test if the loaded callback runs off the main thread.
                assertEquals(Looper.getMainLooper(), Looper.myLooper())
                loads++
            }
        })
        setOnFeaturesUpdateCallback(object : OnFeaturesUpdateCallback {
            override fun onUpdate() { updates++ }
        })
    }

    @Test
    fun setupSendsUserAndAppliesServerConfigAndUpdatePicksUpChanges() = TestServer().use { server ->
        server.config = config(
            """{"name":"srv","campaign_type":"banner","events":[{"id":"e","global":{"start_position":1,"period":1}}]}""",
            extra = """"limits":{"global_interval":5,"sessions_interval":600,"impression_per_session_limit":4,"interstitials_limits":{"session":3}}"""
        )
        val manager = start(server.url)
        // These user fields are set before setup, and the request check below expects them under
        // user.
        manager.setMediaSource("fb", "c1", "g1")
        manager.setGameMode("arena")
        manager.setGameLevel(3)
        manager.setGameMaxLevel(7)
        assertEquals("def", manager.provideCampaignFor("d")?.name)
        manager.setup()
        // Each setup is expected to produce one config load and one features update.
        waitUntil { loads == 1 && updates == 1 }

        val request = json(server.configRequests.single())
        assertEquals("TestGame", request["application"].asJsonObject["name"].asString)
        assertEquals(
            json("""{"id":"test-client","media_source":{"network":"fb","campaign":"c1","ad_group":"g1"},"game_mode":"arena","game_level":3,"game_max_level":7}"""),
            request["user"]
        )
        // Only the presence of device, country and language is checked, not their values.
        listOf("device", "country", "language").forEach { assert(request.has(it)) { it } }
        // The server's campaigns replace the default events campaign d. The default placement
        // campaign pl still answers p.
        assertEquals("srv", manager.provideCampaignFor("e")?.name)
        assertNull(manager.provideCampaignFor("d"))
        assertEquals("pl", manager.provideCampaignFor("p")?.name)
        // The fields in constructor order are global_interval 5 and sessions_interval 600, then
        // two values not in the config as 0.0, then the interstitial session limit 3 and the
        // per-session impression limit 4.
        assertEquals(GDFLimits(5.0, 600.0, 0.0, 0.0, 3, 4), manager.limits)

        server.config = """{"campaigns":[],"limits":{"sessions_interval":60}}"""
        // update fetches again. An empty campaign list leaves neither e nor d answering, and the
        // new sessions_interval of 60 is read back.
        manager.update()
        waitUntil { loads == 2 && updates == 2 }
        assertNull(manager.provideCampaignFor("e"))
        assertNull(manager.provideCampaignFor("d"))
        assertEquals(60.0, manager.limits.sessionsInterval, 0.0)
    }

    @Test
    fun withoutEnvironmentOrWithServerDownDefaultsStay() {
        // Opening and closing a TestServer yields a URL that nothing listens on.
        val closedUrl = TestServer().use { it.url }
        val manager = start(null)
        manager.setup()
        manager.environment = Environment(closedUrl)
        manager.setup()
        // The test waits for the failed-load log line, then idles the main looper so that any
        // stray callback would already be counted.
        waitUntil { ShadowLog.getLogsForTag("[Gandalf]").any { it.msg.startsWith("Can't load config") } }
        idleMainLooper()
        assertEquals(0, loads + updates)
        assertEquals("def", manager.provideCampaignFor("d")?.name)
    }

    @Test
    fun analyticsEventsReachServerWithTheirFields() = TestServer().use { server ->
        val manager = start(server.url)
        manager.trackCustomEvent("level_up", """{"level":5}""")
        // The bonus keys BonusName, Quantity and FinalBalance arrive as name, quantity and
        // finalBalance. The product, price and currency go under purchase, and the event's
        // params.type is receive.
        manager.trackIncomeTransaction(
            "shop", """[{"BonusName":"gold","Quantity":10,"FinalBalance":110},{"BonusName":"gem","Quantity":2,"FinalBalance":7}]""",
            "gems_100", "0.99", "USD"
        )
        // An expense is sent with params.type spend and no purchase object.
        manager.trackExpenseTransaction("""[{"BonusName":"gold","Quantity":5,"FinalBalance":105}]""")
        manager.trackAdsImpression(0, """{"adUnitId":"u1","networkName":"net","impression_id":"i1","revenue":0.1}""")
        // Four events are expected, each carrying the client id.
        waitUntil { server.events.size == 4 }
        val events = server.events.map(::json)
        events.forEach { assertEquals("test-client", it["client_id"].asString) }
        // Picks the single event with the given name and, when a type is given, with that
        // params.type.
        fun params(event: String, type: String? = null) = events.single {
            it["event"].asString == event && (type == null || it["params"].asJsonObject["type"].asString == type)
        }["params"]
        assertEquals(json("""{"level":5}"""), params("level_up"))
        val income = params("transaction", "receive").asJsonObject
        assertEquals("shop", income["source"].asString)
        assertEquals(
            JsonParser.parseString("""[{"name":"gold","quantity":10,"finalBalance":110},{"name":"gem","quantity":2,"finalBalance":7}]"""),
            income["bonuses"]
        )
        assertEquals(json("""{"productId":"gems_100","price":"0.99","currency":"USD"}"""), income["purchase"])
        val expense = params("transaction", "spend").asJsonObject
        assertEquals(JsonParser.parseString("""[{"name":"gold","quantity":5,"finalBalance":105}]"""), expense["bonuses"])
        assertNull(expense["purchase"])
        val ads = params("ads_impression").asJsonObject
        assertEquals(listOf("u1", "net", "i1"), listOf("adUnitId", "networkName", "impression_id").map { ads[it].asString })
        // revenue is absent from the sent params, while the three ids pass through.
        assertNull(ads["revenue"])
    }
}
