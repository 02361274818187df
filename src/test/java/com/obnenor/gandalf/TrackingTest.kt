/*
 * Checks how a GandalfManager counts impressions, clicks, purchases and grants, and how those
 * counts hide campaigns or nested products. provideCampaignFor hands out a campaign for an event
 * or placement, and the track calls count against what was handed out. A second startManager on
 * the same Application acts as a restart: counts persist across it, session limits start over, and
 * reset() clears everything.
 */
package com.obnenor.gandalf

import com.google.gson.Gson
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.model.campaigns.GDFCampaignProduct
import com.obnenor.gandalf.plugin.model.campaigns.GDFProductsCampaign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * eventExtra lands inside the event object and extra inside the campaign, so a limit passed as
 * eventExtra sits beside the event id and one passed as extra sits beside the campaign name.
 */
private fun c(name: String, type: String, event: String, eventExtra: String = "", extra: String = "") =
    """{"name":"$name","campaign_type":"$type","events":[{"id":"$event","global":{"period":1}$eventExtra}]$extra}"""

private fun nested(vararg p: String) = ""","nested_campaigns":[${p.joinToString(",")}]"""

/**
 * The type gets a _product_id suffix, so p("gems", "consumable") has type consumable_product_id.
 */
private fun p(id: String, type: String, extra: String = "") =
    """{"name":"$id","product_id":"$id","type":"${type}_product_id"$extra}"""

/**
 * Reached through the placement menu rather than an event, so the interval and session tests can
 * show placements are counted apart.
 */
private const val PLACEMENT = """{"name":"pl","campaign_type":"interstitial","placements":["menu"]}"""

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * Asks four times, running act after each campaign given, and returns how many were given; a
     * limit of 2 gives 2.
     */
    private fun GandalfManager.given(event: String, act: GandalfManager.() -> Unit) =
        (1..4).count { provideCampaignFor(event)?.also { act() } != null }

    private fun GandalfManager.products(event: String) =
        (provideCampaignFor(event) as? GDFProductsCampaign)?.products?.map { it.productId }

    private fun GandalfManager.names(vararg events: String) = events.map { provideCampaignFor(it)?.name }

    @Test
    fun eventImpressionLimitHoldsAfterRestartUntilReset() {
        val cfg = config(c("a", "interstitial", "e", ""","global_limit":2"""))
        startManager(cfg).run {
            // A campaign handed out but not tracked uses none of the limit, so the next call still
            // gives a.
            provideCampaignFor("e")
            assertEquals("a", provideCampaignFor("e")?.name)
            trackImpression(0)
        }
        startManager(cfg).run {
            // The first impression survived the restart, so one of two remains; the JSON passed
            // here comes back as the impression's parameters.
            assertEquals("a", provideCampaignFor("e", """{"mode":"hard"}""")?.name)
            trackImpression(0)
            assertNull(provideCampaignFor("e"))
            // Two impressions in all but one this session, three asks for e across two sessions
            // with one in this one, and this is session 2.
            with(getLastImpression(0, "a", "e")!!) {
                assertEquals(
                    listOf(2, 1, 2, 1, 3, 1, 2),
                    listOf(impressionNumber, sessionImpressionNumber, campaignTypeImpressionNumber,
                        campaignTypeSessionImpressionNumber, eventNumber, sessionEventNumber, sessionNumber)
                )
                assertEquals(mapOf("mode" to "hard"), parameters)
                assertTrue(isDefaultConfig)
            }
        }
        startManager(cfg).run {
            assertNull(provideCampaignFor("e"))
            reset()
            assertEquals("a", provideCampaignFor("e")?.name)
        }
    }

    @Test
    fun trackImpressionCountsLastCampaignGivenForThatType() {
        val lim = ""","global_limit":1"""
        val m = startManager(config(c("a", "interstitial", "e", lim), c("b", "interstitial", "f", lim), c("n", "notification", "g", lim)))
        // Nothing has been given yet, so this counts for no campaign and a stays available.
        m.trackImpression(8)
        m.names("e", "f", "g")
        // With a, b and n given, 2 must count against n and 0 against b, the interstitial given
        // last, leaving only a.
        m.trackImpression(2)
        m.trackImpression(0)
        assertEquals(listOf("a", null, null), m.names("e", "f", "g"))
    }

    @Test
    fun purchasesAreRecordedAndHideOwnedOrLimitedProducts() {
        val cfg = config(
            c("s", "inapp", "e", extra = nested(p("gems", "consumable", ""","global_purchase":1"""), p("vip", "non_consumable"), p("coins", "consumable"))),
            c("p", "interstitial", "f", extra = ""","inapp_status":"purchased""""),
            extra = """"product_ids":[${p("gems", "consumable")},${p("vip", "non_consumable")},${p("sub", "subscription")}]"""
        )
        val m = startManager(cfg)
        assertEquals(listOf("gems", "vip"), Gson().fromJson(m.inAppProducts, Array<GDFCampaignProduct>::class.java).map { it.productId })
        assertEquals("[\"sub\"]", m.subscriptionProducts)
        assertEquals(listOf("gems", "vip", "coins"), m.products("e"))
        m.trackSubscriptionActivation(false, "sub", "5", "USD")
        assertTrue(m.hasProcessedPurchase("sub"))
        // The subscription is recorded but does not open the inapp_status purchased campaign; the
        // in-app purchase below does.
        assertNull(m.provideCampaignFor("f"))
        assertFalse(m.hasProcessedPurchase("vip"))
        m.trackInApp("vip", "1", "USD")
        assertTrue(m.hasProcessedPurchase("vip"))
        assertEquals("p", m.provideCampaignFor("f")?.name)
        // Owned non-consumable vip is hidden, while consumables stay until a purchase limit is
        // reached, as gems does after one purchase.
        assertEquals(listOf("gems", "coins"), m.products("e"))
        m.trackExternalInApp("gems", "1", "USD")
        assertEquals(listOf("coins"), m.products("e"))
        startManager(cfg).run {
            assertEquals("p", provideCampaignFor("f")?.name)
            assertEquals(listOf("coins"), products("e"))
            reset()
            assertFalse(hasProcessedPurchase("vip"))
            assertNull(provideCampaignFor("f"))
            assertEquals(listOf("gems", "vip", "coins"), products("e"))
        }
    }

    @Test
    fun grantsHideLimitedNestedProductsAndStopCampaigns() {
        val m = startManager(config(
            c("r", "rewarded_video", "e", extra = ""","global_rv_limit":2""" + nested(p("rp", "rewarded", ""","global_rv_limit":1"""), p("rq", "rewarded"))),
            c("b", "bonus", "f", ""","global_bonus_limit":1""", nested(p("bp", "bonus")))
        ))
        // rp has its own limit of 1, so one grant hides it; the campaign's limit of 2 stops it
        // after grants of rp and rq.
        assertEquals(listOf("rp", "rq"), m.products("e"))
        m.trackRewardGranted("rp")
        assertEquals(listOf("rq"), m.products("e"))
        m.trackRewardGranted("rq")
        assertNull(m.provideCampaignFor("e"))
        assertEquals(listOf("bp"), m.products("f"))
        m.trackFreeBonusGranted("bp")
        assertNull(m.provideCampaignFor("f"))
    }

    @Test
    fun limitOfTwoAllowsTwoNotThree() {
        // The limit of 2 sits in different places: impression_limit, click_limit and the bonus
        // limit on the campaign, the click and rewarded limits on the event, and the cross-promo
        // limit under top-level limits.
        val m = startManager(config(
            c("i", "interstitial", "i", extra = ""","impression_limit":{"global":2}"""),
            c("k", "interstitial", "k", extra = ""","click_limit":2"""),
            c("l", "interstitial", "l", ""","global_click_limit":2"""),
            c("t", "cross_promo", "t"),
            c("v", "rewarded_video", "v", ""","global_rv_limit":2""", nested(p("vp", "rewarded"))),
            c("w", "bonus", "w", extra = ""","global_bonus_limit":2""" + nested(p("wp", "bonus"))),
            extra = """"limits":{"cross_promos_limits":{"global":2}}"""
        ))
        assertEquals(
            List(6) { 2 },
            listOf(
                m.given("i") { trackImpression(0) },
                m.given("k") { trackClick(0) },
                m.given("l") { trackProductClick(0, "x") },
                m.given("t") { trackImpression(6) },
                m.given("v") { trackRewardGranted("vp") },
                m.given("w") { trackFreeBonusGranted("wp") },
            )
        )
    }

    private fun intervalAfterEventImpression(limit: String, otherTypeGiven: Boolean) {
        val m = startManager(config(PLACEMENT, c("a", "interstitial", "e"), c("n", "notification", "f"), extra = """"limits":{"$limit":60}"""))
        // The placement impression comes first and starts no interval, since a is still given
        // next.
        m.provideCampaignFor("menu")
        m.trackImpression(0)
        assertEquals("a", m.provideCampaignFor("e")?.name)
        m.trackImpression(0)
        // a is blocked, n only under global_interval, and the placement never.
        assertEquals(listOf(null, if (otherTypeGiven) "n" else null, "pl"), m.names("e", "f", "menu"))
    }

    @Test
    fun globalIntervalBlocksEventCampaignsAfterEventImpression() = intervalAfterEventImpression("global_interval", false)

    @Test
    fun interstitialIntervalBlocksOnlyInterstitials() = intervalAfterEventImpression("interstitial_interval", true)

    @Test
    fun rewardedAdImpressionDelaysInterstitials() {
        val m = startManager(config(c("a", "interstitial", "e"), c("n", "notification", "f"), extra = """"limits":{"rv_interstitial_interval":60}"""))
        assertEquals("a", m.provideCampaignFor("e")?.name)
        // After this ad impression the interstitial is held back while the notification is still
        // given.
        m.trackAdsImpression(8, "{}")
        assertEquals(listOf(null, "n"), m.names("e", "f"))
    }

    @Test
    fun sessionImpressionLimitCountsEventImpressionsOnly() {
        val cfg = config(PLACEMENT, c("a", "interstitial", "e"), c("n", "notification", "f"), extra = """"limits":{"impression_per_session_limit":2}""")
        val m = startManager(cfg)
        // Three placement impressions leave the session limit of 2 unused, as event e still gets
        // two below.
        repeat(3) { m.provideCampaignFor("menu"); m.trackImpression(0) }
        assertEquals(3, m.getLastImpression(0, "pl", "menu")?.impressionNumber)
        assertEquals(2, m.given("e") { trackImpression(0) })
        assertEquals(listOf(null, "pl"), m.names("f", "menu"))
        // A new manager starts a new session, so the per-session limit starts over.
        assertEquals("a", startManager(cfg).provideCampaignFor("e")?.name)
    }
}
