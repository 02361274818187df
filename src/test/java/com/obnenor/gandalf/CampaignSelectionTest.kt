/*
 * These Robolectric tests check how a started manager picks campaigns from a config built out of
 * JSON campaign strings. The helpers build campaigns with placements, events or nested products.
 * hits turns a string of one-letter event ids into a +/- pattern of which calls got a campaign, so
 * each assertion reads as a sequence of answers. The tests cover each campaign class and its typed
 * getter, event position rules and parameters, referrer, status and purchase filters, and click
 * limits.
 */
package com.obnenor.gandalf

import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.internal.BundleCreative
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.model.GDFCampaignType.*
import com.obnenor.gandalf.plugin.model.campaigns.GDFProductsCampaign
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CampaignSelectionTest {
    /**
     * Builds a campaign of the given type whose single placement is its own name. rule is a raw
     * JSON tail starting with a comma, spliced in after placements.
     */
    private fun pl(name: String, rule: String = "", type: String = "interstitial") =
        """{"name":"$name","campaign_type":"$type","placements":["$name"]$rule}"""

    /**
     * Builds an interstitial campaign that answers the one event sharing its id. event is the raw
     * JSON of that event's position rule, and the default answers every global occurrence.
     */
    private fun ev(id: String, rule: String = "", event: String = """"global":{"period":1}""") =
        """{"name":"$id","campaign_type":"interstitial","events":[{"id":"$id",$event}]$rule}"""

    /**
     * Turns "id:type" pairs into a nested_campaigns JSON tail with count 3 each. For example,
     * "gems:consumable" gives product_id gems with type consumable_product_id.
     */
    private fun nested(vararg products: String) = products.joinToString(",", ""","nested_campaigns":[""", "]") {
        val (id, type) = it.split(":")
        """{"name":"$id","product_id":"$id","type":"${type}_product_id","count":3}"""
    }

    /** "+" for each one-letter event that gets a campaign, "-" for each that gets none. */
    private fun GandalfManager.hits(events: String) =
        events.map { if (provideCampaignFor("$it") == null) '-' else '+' }.joinToString("")

    @Test
    fun eachClassAnswersItsPlacementWithItsViewAndUnknownTypesAreSkipped() {
        // Each type's index in this list is asserted as its view.type, so the order must follow
        // the numeric campaign type codes.
        val types = listOf("interstitial", "banner", "notification", "rate_review", "inapp", "subscription",
            "cross_promo", "external", "rewarded_video", "bonus", "mixed")
        val products = mapOf("inapp" to nested("gems:consumable"), "subscription" to nested("vip:subscription"),
            "rewarded_video" to nested("coins:rewarded"), "bonus" to nested("gift:bonus"),
            "mixed" to nested("no_ads:non_consumable", "chest:bonus"))
        // A campaign of type video_ad comes first on the interstitial placement. The interstitial
        // placement still answers with the campaign named interstitial, so the video_ad campaign
        // is passed over.
        val m = startManager(config("""{"name":"new","campaign_type":"video_ad","placements":["interstitial"]}""",
            *types.map { t ->
                val pkg = if (t == "external") ""","package_name":"pkg"""" else ""
                // Each campaign gets url u/type and link l/type, and only external also gets a
                // package name.
                pl(t, ""","info":{"url":"u/$t","link":"l/$t"$pkg}""" + products[t].orEmpty(), t)
            }.toTypedArray()))
        types.forEachIndexed { i, t ->
            val view = m.provideCampaignFor(t)!!
            assertEquals(listOf(t, i, "u/$t"), listOf(view.name, view.type, (view.creative as BundleCreative).url))
        }
        assertEquals(listOf("interstitial", "banner", "notification"), listOf(m.getCurrentInterstitialCampaign()?.name,
            m.getCurrentBannerCampaign()?.name, m.getCurrentNotificationCampaign()?.name))
        val ext = m.getCurrentExternalCampaign(External.value)!!
        val cross = m.getCurrentCrossPromoCampaign(CrossPromo.value)!!
        // cross_promo has no package_name in its info, so its packageName comes back null.
        assertEquals(listOf("l/external", "pkg", "l/cross_promo", null),
            listOf(ext.link, ext.packageName, cross.link, cross.packageName))
        fun GDFProductsCampaign?.ids() = this!!.products.joinToString { "${it.productId}/${it.productType}/${it.count}" }
        // Each product is rendered as id/type code/count. Only the rewarded product keeps its
        // count of 3, and the others report 0. The codes follow GDFProductType, so vip is
        // Subscription 3 and no_ads is NonConsumable 1.
        assertEquals(listOf("gems/0/0", "vip/3/0", "coins/2/3", "gift/4/0", "no_ads/1/0, chest/4/0"), listOf(
            m.getCurrentInAppCampaign(InApp.value).ids(), m.getCurrentSubscriptionCampaign(Subscription.value).ids(),
            m.getCurrentRewardedCampaign(RewardedVideo.value).ids(), m.getCurrentBonusCampaign(Bonus.value).ids(),
            m.getCurrentMixedCampaign(Mixed.value).ids()))
    }

    @Test
    fun eventAnswersAtItsPositionsAndWithMatchingParams() {
        // g answers occurrences 1 and 8, plus every 2nd from 3 to 5, which makes 1, 3, 5 and 8 the
        // hits among nine calls.
        val defaults = config(
            ev("g", event = """"global":{"fixed_positions":[1,8],"start_position":3,"period":2,"end_position":5}"""),
            ev("s", event = """"session":{"period":2}"""),
            ev("x", event = """"event_in_session":{"session":{"fixed_positions":[2]},"event":{"fixed_positions":[1]}}"""),
            ev("p", event = """"global":{"period":1},"params":[{"name":"result","value":"win"},{"name":"level","value":3}]"""))
        val m = startManager(defaults)
        assertEquals("+-+-+--+-", m.hits("ggggggggg"))
        // With session period 2, s answers the 2nd and 4th calls of this session.
        assertEquals("-+-+", m.hits("ssss"))
        // x only answers in the second session, and this manager runs the first one.
        assertEquals("-", m.hits("x"))
        val params = listOf("""{"level":3,"result":"win"}""", """{"result":"win"}""", """{"result":"lose","level":3}""", null)
        // Every listed param must match by name and value, in any key order. A missing param, a
        // different value or no params at all gives no campaign.
        assertEquals(listOf(true, false, false, false), params.map { m.provideCampaignFor("p", it) != null })
        // A second startManager counts as the second session, so x answers its first occurrence
        // there but not its second.
        assertEquals("+-", startManager(defaults).hits("xx"))
    }

    @Test
    fun referrerStatusesAndPurchasesRestrictCampaigns() {
        val gems = """[{"id":"gems"}]"""
        val both = """[{"id":"gems"},{"id":"vip"}]"""
        val m = startManager(config(
            pl("x", ""","exclude_referrer_ids":[{"id":"fb"}]"""), pl("i", ""","include_referrer_ids":[{"id":"fb"}]"""),
            ev("s", ""","subscription_status":"active""""), ev("a", ""","social_authorization_status":"authorized""""),
            ev("u", ""","inapp_status":"purchased""""), ev("n", ""","exclude_if_any_purchased":$gems"""),
            ev("y", ""","include_if_any_purchased":$both"""), ev("l", ""","include_if_all_purchased":$both"""),
            ev("e", ""","exclude_if_all_purchased":$both"""),
            pl("b", ""","exclude_if_any_purchased":$gems""", "banner"), pl("p", ""","exclude_if_any_purchased":$gems""")))
        // With no referrer set, the exclude rule lets x through and the include rule blocks i.
        // Setting the referrer flips both.
        assertEquals("+-", m.hits("xi"))
        m.referrerId = "fb"
        assertEquals("-+", m.hits("xi"))
        // A referrerId set before init still counts once init runs.
        val setEarly = GandalfManager().apply { referrerId = "fb" }
        setEarly.init(RuntimeEnvironment.getApplication(), "TestGame", config(pl("i", ""","include_referrer_ids":[{"id":"fb"}]""")))
        assertEquals("+", setEarly.hits("i"))
        // s, a and u wait for an active subscription, authorization and a purchase. y and l need
        // purchases. n, e, b and p pass while nothing is bought.
        assertEquals("---+--+++", m.hits("saunylebp"))
        m.subscriptionStatus = SubscriptionState.ACTIVE
        m.authorizationStatus = AuthorizationStatus.AUTHORIZED
        m.trackInApp("gems", "0.99", "USD")
        // After buying gems, n and the banner b are excluded, y passes on any match and l still
        // lacks vip. p keeps answering despite carrying the same exclusion as b.
        assertEquals("+++-+-+-+", m.hits("saunylebp"))
        m.trackInApp("vip", "4.99", "USD")
        // With both gems and vip bought, l's all-purchased rule passes and e's all-purchased
        // exclusion now stops e.
        assertEquals("+-", m.hits("le"))
    }

    @Test
    fun clickLimitsOfCampaignAndOfEventStopIt() {
        // The campaign allows 2 clicks overall, and event b allows only 1 global click.
        val m = startManager(config("""{"name":"c","campaign_type":"interstitial","click_limit":2,"events":[""" +
            """{"id":"a","global":{"period":1}},{"id":"b","global":{"period":1},"global_click_limit":1}]}"""))
        assertEquals("+", m.hits("b"))
        m.trackClick(Interstitial.value)
        // One click reaches b's limit of 1, so b stops while a still answers.
        assertEquals("-+", m.hits("ba"))
        m.trackClick(Interstitial.value)
        // A second click reaches the campaign's limit of 2, which stops a as well.
        assertEquals("-", m.hits("a"))
    }
}
