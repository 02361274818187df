/*
 * These Robolectric tests check limited-time offers, the lto_inapp campaigns. lto builds an offer
 * that its trigger event launches at the 1st and 2nd occurrence, lasting 60 (one hour, as the
 * first test shows), on a single spot named shop, with one nested product. spot adds the matching
 * native element to the config. The tests follow an offer from trigger to completion through both
 * callbacks, then an offer launched without showing whose creative is cached, launches refused by
 * limits and time windows, and the per-activation impression limit.
 */
package com.obnenor.gandalf

import com.obnenor.gandalf.plugin.OnLtoCompleteCallback
import com.obnenor.gandalf.plugin.OnLtoUpdateCallback
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class LtoTest {
    private val spot = """"native_elements":[{"name":"shop","type":"spot"}]"""

    /**
     * show sets show_on_start. When it is false, the trigger launches the offer but answers no
     * campaign.
     */
    private fun lto(name: String, trigger: String, extra: String = "", show: Boolean = true) =
        """{"name":"$name","campaign_type":"lto_inapp","triggers":[{"id":"$trigger","global":{"fixed_positions":[1,2]},"show_on_start":$show}],"duration":60,"spots":[{"name":"shop"}],"nested_campaigns":[{"name":"n","product_id":"gems","type":"consumable_product_id"}]$extra}"""

    /**
     * Reads the first offer from the JSON array returned by getActiveLtoOffers.
     */
    private fun offer(json: String) = JSONArray(json).getJSONObject(0)

    @Test
    fun triggerLaunchesOfferShownOnItsSpotUntilCompleted() {
        val updates = mutableListOf<String>()
        var completed = ""
        val t0 = System.currentTimeMillis()
        val m = startManager(config(lto("sale", "level_end", ""","activation_limit":1,"badge":{"title":"Sale","image_url":"http://b/i.png"}"""), extra = spot))
        m.setLtoUpdateCallback(object : OnLtoUpdateCallback { override fun onUpdate(offersJson: String) { updates += offersJson } })
        m.setLtoCompleteCallback(object : OnLtoCompleteCallback { override fun onComplete(offerJson: String) { completed = offerJson } })
        // The trigger both launches the offer and answers with it.
        assertEquals("sale", m.provideCampaignFor("level_end")?.name)
        // Runs pending main-looper tasks before the offer and the update callback are checked.
        idleMainLooper()
        val o = offer(m.getActiveLtoOffers())
        assertEquals("shop", o.getString("spot"))
        assertTrue(o.getLong("startTime") in t0..System.currentTimeMillis())
        // A duration of 60 gives an hour: 60 × 60,000 ms = 3,600,000 ms between start and end.
        assertEquals(3_600_000L, o.getLong("endTime") - o.getLong("startTime"))
        assertEquals("Sale", o.getJSONObject("badge").getString("title"))
        // The badge image URL appears nested as badge.resource.url.
        assertEquals("http://b/i.png", o.getJSONObject("badge").getJSONObject("resource").getString("url"))
        // The last update carries exactly the JSON of the current active offer list.
        assertEquals(m.getActiveLtoOffers(), updates.last())
        // While the offer is active, it also answers its spot name.
        assertEquals("sale", m.provideCampaignFor("shop")?.name)
        m.completeOffer("sale")
        idleMainLooper()
        // Completing reports the offer's JSON to the complete callback and an empty list to the
        // update callback.
        assertEquals("sale", JSONObject(completed).getString("name"))
        assertEquals("[]", m.getActiveLtoOffers())
        assertEquals("[]", updates.last())
        assertNull(m.provideCampaignFor("shop"))
        // This is the trigger's 2nd occurrence, which is still within its fixed positions, yet
        // activation_limit 1 stops a second launch.
        assertNull(m.provideCampaignFor("level_end"))
    }

    @Test
    fun offerNotShownOnStartRunsAndCachesItsCreative() {
        // A local HTTP server on a free port answers every path with the three bytes zip.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 3); it.responseBody.use { b -> b.write("zip".toByteArray()) } }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/c.zip"
            val m = startManager(config(lto("sale", "level_end", ""","info":{"url":"$url"}""", false), extra = spot))
            assertNull(m.provideCampaignFor("level_end"))
            assertEquals("sale", offer(m.getActiveLtoOffers()).getString("name"))
            val cache = RuntimeEnvironment.getApplication().cacheDir
            // The creative download happens in the background, so the test polls the cache
            // directory until some file holds the served body.
            waitUntil { cache.listFiles()!!.any { it.isFile && it.readText() == "zip" } }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun launchRefusedByDailyLimitFinishTimeAndActivationPeriod() {
        val days = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")
        // Calendar numbers Sunday as 1, so subtracting 1 indexes days starting from sunday.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        // Builds an activation window from weekday from at midnight to weekday to at 23:59:59. The
        // indexes wrap with % 7.
        fun period(from: Int, to: Int) =
            ""","activation_period":{"start_weekday":"${days[from % 7]}","start_time":"00:00:00","end_weekday":"${days[to % 7]}","end_time":"23:59:59","is_force_stop":false}"""
        // Sets finished_at to ten minutes from now, well before the 60-minute duration would end.
        val soon = System.currentTimeMillis() + 600_000
        val m = startManager(config(
            lto("daily", "d", ""","activation_limit_per_day":1"""),
            lto("over", "o", ""","finished_at":1000"""),
            lto("ends", "e", ""","finished_at":$soon"""),
            lto("open", "p", period(today, today)),
            lto("shut", "q", period(today + 1, today + 6)),
            extra = spot
        ))
        assertEquals("daily", m.provideCampaignFor("d")?.name)
        m.completeOffer("daily")
        // After one activation has been completed, the per-day limit of 1 refuses a second launch
        // today.
        assertNull(m.provideCampaignFor("d"))
        // finished_at of 1000 ms after the epoch has long passed, so o never launches.
        assertNull(m.provideCampaignFor("o"))
        assertEquals("ends", m.provideCampaignFor("e")?.name)
        // The end time is cut to finished_at instead of start plus 60 minutes.
        assertEquals(soon, offer(m.getActiveLtoOffers()).getLong("endTime"))
        m.completeOffer("ends")
        assertEquals("open", m.provideCampaignFor("p")?.name)
        assertNull(m.provideCampaignFor("q"))
    }

    @Test
    fun impressionLimitPerActivationStopsEventsButNotTheSpot() {
        val m = startManager(config(lto("sale", "t", ""","impression_limit_per_activation":1,"events":[{"id":"menu","global":{"period":1}}]"""), extra = spot))
        assertEquals("sale", m.provideCampaignFor("t")?.name)
        assertEquals("sale", m.provideCampaignFor("menu")?.name)
        // One impression reaches the limit of 1 for this activation. The menu event then stops
        // answering, while the spot still does.
        m.trackImpression(11)
        assertNull(m.provideCampaignFor("menu"))
        assertEquals("sale", m.provideCampaignFor("shop")?.name)
        m.completeOffer("sale")
        // Completing ends the activation. The trigger's 2nd occurrence starts a new one with a
        // fresh impression count, so menu answers again.
        assertEquals("sale", m.provideCampaignFor("t")?.name)
        assertEquals("sale", m.provideCampaignFor("menu")?.name)
    }
}
