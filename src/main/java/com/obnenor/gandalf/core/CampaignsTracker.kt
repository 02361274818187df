/*
 * Records what the user was shown and did, for the campaign rules to read. Campaign requests are
 * stored per type through trackCampaignRequest, and impressions and clicks for a type count
 * against the last request for that type, so the request must come first. Grants are matched to
 * campaigns registered with trackOriginalCampaign. The request map, the registered campaigns and
 * the recorded impressions are lost when the process ends, while the counters and preferences
 * persist. resetWindow and reset reach every counter through the counters list.
 */
package com.obnenor.gandalf.core

import android.content.Context
import com.obnenor.gandalf.counter.BonusCounterType
import com.obnenor.gandalf.counter.ClickCounterType
import com.obnenor.gandalf.counter.Counter
import com.obnenor.gandalf.counter.EventCounterType
import com.obnenor.gandalf.counter.ImpressionCounterType
import com.obnenor.gandalf.counter.NestedCounterType
import com.obnenor.gandalf.counter.RewardCounterType
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.ImpressionSource.SourceType
import com.obnenor.gandalf.model.keyCampaignTypeWithSourceType
import com.obnenor.gandalf.model.keyCampaignWithSource
import com.obnenor.gandalf.model.keyCampaignWithSourceType

/**
 * What the user was given and did: the counters the campaign rules read, the purchases and the last
 * impression times are kept in SharedPreferences; the campaigns given in this run are kept in memory.
 */
internal class CampaignsTracker(context: Context) {
    private val prefs = context.getSharedPreferences("gandalf_tracker", Context.MODE_PRIVATE)
    /**
     * Keyed by event id.
     */
    private val events = Counter(context, "events", EventCounterType.values())

    // Keyed by campaign name with the source, with or without the event.
    private val impressions = Counter(context, "impressions", ImpressionCounterType.values())

    // Keyed by campaign type with the source, and by the source alone.
    private val typeImpressions = Counter(context, "type_impressions", ImpressionCounterType.values())
    private val clicks = Counter(context, "clicks", ClickCounterType.values())
    private val rewards = Counter(context, "rewards", RewardCounterType.values())
    private val bonuses = Counter(context, "bonuses", BonusCounterType.values())
    private val nested = Counter(context, "nested", NestedCounterType.values())
    /**
     * resetWindow and reset reach only the counters in this list, so a new counter must be added
     * here.
     */
    private val counters = listOf(events, impressions, typeImpressions, clicks, rewards, bonuses, nested)

    /**
     * Holds only the last request per type, so a newer request for the same type replaces the
     * older one.
     */
    private val requests = mutableMapOf<CampaignType, CampaignImpression>()
    /**
     * Keyed by campaign name, and searched by trackGrant for the campaign that holds a product.
     */
    private val originalCampaigns = mutableMapOf<String, Campaign>()
    private val recordedImpressions = mutableMapOf<Triple<CampaignType, String, String>, Impression>()

    fun trackEvent(eventId: String) = events.increment(eventId)

    fun trackCampaignRequest(impression: CampaignImpression) {
        requests[impression.campaign.type] = impression
    }

    fun trackOriginalCampaign(campaign: Campaign) {
        originalCampaigns[campaign.name] = campaign
    }

    fun getCampaignRequest(type: CampaignType) = requests[type]

    /**
     * Counts an impression of the campaign last given for the type; a placement impression is
     * counted but doesn't start the intervals between limited impressions.
     */
    fun trackImpression(type: CampaignType, sessionNumber: Int): Impression? {
        // Null when nothing was requested for the type, and then nothing is counted.
        val request = requests[type] ?: return null
        val name = request.campaign.name
        val source = request.source
        // Each impression makes four increments. Take campaign "sale" given for event "main_menu":
        // the counters grow for "sale" by source type, for "sale" by event and source, for its
        // campaign type by source type, and for the source type alone.
        val campaignKey = name.keyCampaignWithSourceType(source.type)
        val typeKey = type.keyCampaignTypeWithSourceType(source.type)
        impressions.increment(campaignKey)
        impressions.increment(name.keyCampaignWithSource(source.eventId, source.type))
        typeImpressions.increment(typeKey)
        typeImpressions.increment(source.type.name)
        // Placement impressions do not set the last-impression times, so the intervals between
        // limited impressions ignore them.
        if (source.type != SourceType.PLACEMENT) {
            val now = System.currentTimeMillis()
            prefs.edit().putLong(LAST_IMPRESSION, now).putLong("$LAST_IMPRESSION|$type", now).apply()
        }
        // Values are read after the increments, so the first impression reports 1 in both its
        // global and session counts.
        return Impression(
            name,
            request.isDefault,
            impressions.getValue(campaignKey, ImpressionCounterType.GLOBAL),
            impressions.getValue(campaignKey, ImpressionCounterType.SESSION),
            typeImpressions.getValue(typeKey, ImpressionCounterType.GLOBAL),
            typeImpressions.getValue(typeKey, ImpressionCounterType.SESSION),
            source.eventId,
            events.getValue(source.eventId, EventCounterType.GLOBAL),
            events.getValue(source.eventId, EventCounterType.SESSION),
            sessionNumber,
            request.params?.mapValues { it.value.toString() }
        ).also { recordedImpressions[Triple(type, name, source.eventId)] = it }
    }

    fun getLastImpression(type: CampaignType, campaignName: String, event: String) =
        recordedImpressions[Triple(type, campaignName, event)]

    fun trackClick(type: CampaignType): CampaignImpression? = requests[type]?.also {
        clicks.increment(it.campaign.name)
        clicks.increment(it.campaign.name.keyCampaignWithSource(it.source.eventId, it.source.type))
    }

    fun trackAdsImpression(type: CampaignType) =
        prefs.edit().putLong("$LAST_ADS_IMPRESSION|$type", System.currentTimeMillis()).apply()

    fun trackPurchase(productId: String, isInApp: Boolean) {
        // The stored set is replaced by a new set that adds the product. The in-app flag stays
        // true once set, because of isInApp || hasInAppPurchase().
        prefs.edit().putStringSet(PURCHASES, getAllPurchasedProducts() + productId)
            .putBoolean(IN_APP_PURCHASED, isInApp || hasInAppPurchase()).apply()
        trackGrant(productId, null)
    }

    fun trackRewardGranted(productId: String) = trackGrant(productId, rewards)

    fun trackBonusGranted(productId: String) = trackGrant(productId, bonuses)

    /**
     * Counts a grant of the product for its nested campaign and, given a counter, for the campaign
     * that holds it, in all and by the source it was given for.
     */
    private fun trackGrant(productId: String, counter: Counter<*>?) {
        // Takes the first registered campaign with a nested campaign for the product. When there
        // is none, nothing at all is counted.
        val campaign = originalCampaigns.values.firstOrNull { campaign ->
            campaign.nestedCampaigns.orEmpty().any { it.productId == productId }
        } ?: return
        // Every nested campaign offering the product counts, even when one campaign lists it more
        // than once.
        campaign.nestedCampaigns.orEmpty().filter { it.productId == productId }.forEach { nested.increment(it.name) }
        counter ?: return
        counter.increment(campaign.name)
        // The per-source count needs a current request for that campaign. Without one, only the
        // total is incremented.
        requests.values.firstOrNull { it.campaign.name == campaign.name }?.source?.let {
            counter.increment(campaign.name.keyCampaignWithSource(it.eventId, it.type))
        }
    }

    fun hasPurchase(productId: String) = productId in getAllPurchasedProducts()

    fun hasInAppPurchase() = prefs.getBoolean(IN_APP_PURCHASED, false)

    fun getAllPurchasedProducts(): Set<String> = prefs.getStringSet(PURCHASES, null).orEmpty()

    fun getEventCounter() = events

    fun getImpressionBySourceCounter() = impressions

    fun getCampaignImpressionByEventCounter() = impressions

    fun getSourcedCampaignTypeImpressionsCounter() = typeImpressions

    fun getSourceImpressions(source: SourceType, window: ImpressionCounterType) =
        typeImpressions.getValue(source.name, window)

    fun getCampaignClicks(name: String, window: ClickCounterType) = clicks.getValue(name, window)

    fun getCampaignClicksBySource(name: String, eventId: String, source: SourceType, window: ClickCounterType) =
        clicks.getValue(name.keyCampaignWithSource(eventId, source), window)

    fun getRewardsGrantedCounter() = rewards

    fun getRewardsGrantedBySourceCounter() = rewards

    fun getBonusGrantedCounter() = bonuses

    fun getBonusGrantedBySourceCounter() = bonuses

    fun getNestedCampaignCounter() = nested

    /**
     * 0 until a non-placement impression is tracked.
     */
    fun getLastImpressionTimestampByLimitedSource() = prefs.getLong(LAST_IMPRESSION, 0L)

    fun getLastImpressionTimestampByLimitedSource(type: CampaignType) = prefs.getLong("$LAST_IMPRESSION|$type", 0L)

    /**
     * types must not be empty, because maxOf throws on an empty set. Types with no ads impression
     * count as 0.
     */
    fun getLastAdsImpressionTimestamp(types: Set<CampaignType>) =
        types.maxOf { prefs.getLong("$LAST_ADS_IMPRESSION|$it", 0L) }

    /**
     * Clears the window (SESSION, DAILY, VERSION…) in every counter that keeps it.
     */
    fun resetWindow(window: String) = counters.forEach { it.reset(window) }

    fun reset() {
        counters.forEach { it.clear() }
        // Also clears the purchases and the in-app flag, so hasInAppPurchase returns false
        // afterwards.
        prefs.edit().clear().apply()
        requests.clear()
        originalCampaigns.clear()
        recordedImpressions.clear()
    }

    private companion object {
        const val LAST_IMPRESSION = "last_impression"
        const val LAST_ADS_IMPRESSION = "last_ads_impression"
        const val PURCHASES = "purchases"
        const val IN_APP_PURCHASED = "inapp_purchased"
    }
}
