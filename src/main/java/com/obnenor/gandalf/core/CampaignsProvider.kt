/*
 * Picks the campaign to show for an event or placement id by running configured and fallback
 * campaigns through ordered eligibility checks against counters read from the tracker.
 * provideCampaign searches the configured campaigns first, then the default campaigns, then an
 * active LTO offer on a matching spot. It wraps the winner in a CampaignImpression whose campaign
 * keeps only its active nested campaigns, and reports it to the tracker. findCampaign returns the
 * first campaign in list order that passes, checking placement, LTO spot and trigger paths before
 * event matching. The mutable status, referrer and limits fields are set from outside and read on
 * every search; in most limit checks a null limit means unrestricted.
 */
package com.obnenor.gandalf.core

import android.content.Context

import com.obnenor.gandalf.core.lto.LtoCampaignManager
import com.obnenor.gandalf.counter.BonusCounterType
import com.obnenor.gandalf.counter.BonusGrantCounter
import com.obnenor.gandalf.counter.ClickCounterType
import com.obnenor.gandalf.counter.EventCounter
import com.obnenor.gandalf.counter.EventCounterType
import com.obnenor.gandalf.counter.ImpressionCounter
import com.obnenor.gandalf.counter.ImpressionCounterType
import com.obnenor.gandalf.counter.RewardCounterType
import com.obnenor.gandalf.counter.RewardGrantCounter
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.keyCampaignTypeWithSourceType
import com.obnenor.gandalf.model.keyCampaignWithSource
import com.obnenor.gandalf.model.toMillis
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.getRewardCampaignTypes
import com.obnenor.gandalf.model.Event
import com.obnenor.gandalf.model.ICampaign
import com.obnenor.gandalf.model.ILtoCampaign
import com.obnenor.gandalf.model.ImpressionLimit
import com.obnenor.gandalf.model.ImpressionSource
import com.obnenor.gandalf.model.ImpressionSource.SourceType
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.UnsupportedCampaign
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.internal.isCorresponds
import com.obnenor.gandalf.session.SessionStateOwner
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.counter.NestedCampaignCounter
import com.obnenor.gandalf.counter.NestedCounterType
import com.obnenor.gandalf.model.NestedCampaign
import com.obnenor.gandalf.model.Positioning
import com.obnenor.gandalf.model.ProductType
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.Trigger
import com.obnenor.gandalf.model.internal.match
import com.obnenor.gandalf.model.keyCampaignWithSourceType
import com.obnenor.gandalf.utils.extensions.isAppInstalled

/**
 * Class for searching and creating campaigns
 */
internal class CampaignsProvider(
    private val context: Context,
    private val tracker: CampaignsTracker,
    private val ltoCampaignManager: LtoCampaignManager,
    private val storage: GeneralStorage
) {

    /**
     * Null means no campaign config is loaded; shouldUseDefaultEventCampaigns tests this, so
     * default campaigns may match by event only while it is null.
     */
    var campaigns: List<Campaign>? = null
    /**
     * Searched only when the configured list gives no result, with useDefaults set.
     */
    var defaultCampaigns = emptyList<Campaign>()
    /**
     * These three statuses are compared with each campaign's info by isCorresponded on every
     * search; a mismatch skips the campaign.
     */
    var subscriptionStatus = SubscriptionState.INACTIVE
    var inAppStatus = InAppStatus.NEVER_PURCHASED
    var authorizationStatus = AuthorizationStatus.UNKNOWN
    /**
     * Passed to isCorresponds together with each campaign's referrerLimits, also when null.
     */
    var referrerId: String? = null
    /**
     * Besides storing the value, the setter forwards a non-null sessionsInterval to
     * SessionStateOwner; assigning null, or limits without that interval, leaves the previously
     * forwarded session interval in place.
     */
    var limits: Limits? = null
        set(value) {
            field = value
            value?.sessionsInterval?.let {
                // The interval is converted with toMillis before it is forwarded.
                SessionStateOwner.updateSessionInterval(it.toMillis)
            }
        }

    fun provideCampaign(eventId: String, params: Map<String, Any>?): CampaignImpression? {
        Logger.log("Searching campaign for event: \"$eventId\"")
        // The event is tracked before any search, so it is recorded even when no campaign is
        // returned.
        tracker.trackEvent(eventId)

        // Set whenever the configured search fails, so a campaign later found by the LTO fallback
        // is also marked as default.
        var isDefault = false
        // With no configured campaigns the main search is skipped and response stays null.
        var response = campaigns?.let { findCampaign(it, eventId, params) }
        if (response == null) {
            isDefault = true
        }

        if (response == null) {
            //search among default campaigns
            Logger.log("Searching in DEFAULT context")
            // useDefaults = true limits default campaigns to placement and LTO-spot matches unless
            // campaigns is null.
            response = findCampaign(defaultCampaigns, eventId, params, true)
        }

        if (response == null) {
            // Last resort: an already active LTO offer whose spot equals the event id.
            response = findActiveLTO(eventId)
        }

        if (response == null) {
            return null
        }

        // The impression gets a campaign built by copyCampaign whose nested list holds only the
        // nested campaigns still within purchase and nested limits; the unfiltered original goes
        // to trackOriginalCampaign.
        val originalCampaign = response.campaign
        val campaign = originalCampaign.copyCampaign(
            newNested = originalCampaign.getActiveNestedCampaigns(
                counter = tracker.getNestedCampaignCounter(),
                purchases = tracker.getAllPurchasedProducts()
            )
        )

        // The source type records how the campaign matched: PLACEMENT, TRIGGER or EVENT.
        val source = ImpressionSource(eventId, response.sourceType)
        val impression = CampaignImpression(
            campaign = campaign,
            source = source,
            isDefault = isDefault,
            params = params
        )
        // Both tracking calls run only when a campaign was found.
        tracker.trackCampaignRequest(impression)
        tracker.trackOriginalCampaign(originalCampaign)

        return impression
    }

    /**
     * Asks the manager for an offer only when the id is one of its spots; a found offer is
     * reported as a PLACEMENT match.
     */
    private fun findActiveLTO(eventId: String): CampaignResponse? {
        if (!ltoCampaignManager.getSpots().contains(eventId)) {
            return null
        }

        val campaign = ltoCampaignManager.findActiveOfferBySpot(eventId)
        return campaign?.let { CampaignResponse(it, SourceType.PLACEMENT) }
    }

    /**
     * Returns the first campaign in list order that passes. The order of checks matters: a
     * placement or LTO-spot match returns before the click, status, reward, bonus and impression
     * limits are looked at, so those limits apply only to the trigger and event paths.
     */
    private fun findCampaign(
        campaignModels: List<Campaign>,
        eventId: String,
        sourceParams: Map<String, Any>?,
        useDefaults: Boolean = false
    ): CampaignResponse? {
        for (campaign in campaignModels) {
            if (campaign is UnsupportedCampaign) continue

            Logger.log("Check campaign: \"${campaign.name}\"")

            // Referrer limits are checked first and block every path, including placements.
            if (!isCorresponds(campaign.info.referrerLimits, referrerId)) {
                Logger.log("Suitable: FALSE - restricted by referrer (=$referrerId)")
                continue //blocked by referrer_id
            }

            // True only when nestedCampaigns is non-null and none of it stays active: a null list
            // gives null from let, which is not == true, so campaigns without nested items pass,
            // while an empty or fully exhausted list is skipped.
            val hasNoActiveNestedProducts = campaign.nestedCampaigns?.let {
                campaign.getActiveNestedCampaigns(
                    purchases = tracker.getAllPurchasedProducts(),
                    counter = tracker.getNestedCampaignCounter()
                ).isEmpty()
            } == true
            if (hasNoActiveNestedProducts) {
                Logger.log("Suitable: FALSE - no active nested products.")
                continue //all nested campaigns come to the end
            }

            // Computed once because both the placement branch and the later purchase check use it.
            val correspondsPurchasedProducts =
                isCorresponds(campaign.info.purchaseLimits, tracker.getAllPurchasedProducts())

            if (campaign.info.placements.contains(eventId)) {
                // Only campaign types for which placementWithPurchaseLimits is true need the
                // purchase check on a placement. For example, a BANNER whose purchase limits fail
                // is skipped, while other types on the same placement are returned regardless.
                val useCampaign = !campaign.placementWithPurchaseLimits || correspondsPurchasedProducts
                Logger.log(
                    if (useCampaign) "Suitable: TRUE - on placement."
                    else "Suitable: FALSE - restricted by purchased products."
                )
                // Inside the loop, continue is allowed as the else branch of the return expression
                // and moves on to the next campaign.
                return if (useCampaign) {
                    CampaignResponse(campaign, SourceType.PLACEMENT)
                } else {
                    continue
                }
            }

            //check LTO spots
            val isLtoCampaign = campaign is ILtoCampaign
            // An LTO campaign on a matching spot is returned without the purchase, status or limit
            // checks below.
            if (isLtoCampaign && ltoCampaignManager.isSuitableBySpot(campaign.name, eventId)) {
                Logger.log("Suitable: TRUE - on LTO spot.")
                return CampaignResponse(campaign, SourceType.PLACEMENT)
            }

            if (!correspondsPurchasedProducts) {
                Logger.log("Suitable: FALSE - restricted by purchased products.")
                continue //blocked by purchaseLimits
            }

            // Default campaigns searched while a config is loaded may match only by placement or
            // LTO spot, both handled above.
            if (useDefaults && !shouldUseDefaultEventCampaigns()) {
                Logger.log("Suitable: FALSE - checked only by placement.")
                continue //check only placement
            }

            val clicks = tracker.getCampaignClicks(campaign.name, ClickCounterType.GLOBAL)
            // isExceedClickLimits treats clicks equal to the limit as exceeded.
            if (campaign.isExceedClickLimits(clicks)) {
                Logger.log("Suitable: FALSE - campaign click limits reached.")
                continue //exceed campaign custom limits
            }

            // A promo for an app that is already installed is not relevant.
            if (!campaign.isRelevant(context)) {
                Logger.log("Suitable: FALSE - is not relevant.")
                continue
            }

            if (!campaign.info.subscriptionStatus.isCorresponded(subscriptionStatus)) {
                Logger.log("Suitable: FALSE - on subscription status.")
                continue
            }

            if (!campaign.info.inAppStatus.isCorresponded(inAppStatus)) {
                Logger.log("Suitable: FALSE - on inApp status.")
                continue
            }

            if (!campaign.info.authorizationStatus.isCorresponded(authorizationStatus)) {
                Logger.log("Suitable: FALSE - on authorization status.")
                continue
            }

            //check rewards' limits
            if (!campaign.fitsRewardsGrantLimits(tracker.getRewardsGrantedCounter())) {
                Logger.log("Suitable: FALSE - reward watched limits reached.")
                continue
            }

            //check bonus' limits
            if (!campaign.fitsBonusGrantLimits(tracker.getBonusGrantedCounter())) {
                Logger.log("Suitable: FALSE - free bonus limits reached.")
                continue
            }

            //check global limits between ads
            val isGlobalOk = fitsGlobalLimits()
            // fitsCampaignTypeLimits runs only when the global limits pass, so
            // isImpressionLimitsOk is true only when both pass. All three results are computed
            // here because the LTO trigger branch below uses them too.
            val campaignOk = isGlobalOk && fitsCampaignTypeLimits(campaignType = campaign.type)
            val isImpressionLimitsOk = isGlobalOk && campaignOk

            //check campaign limits
            val isCampaignOk = campaign.fitsImpressionLimits(tracker.getImpressionBySourceCounter())

            // An LTO campaign that is not yet active can be activated only through a matching
            // trigger. After launching, it is returned only when the trigger asks to show on start
            // and every impression limit passes; otherwise its creative is cached. In both cases
            // the event path is not tried for it in this call.
            if (isLtoCampaign && !ltoCampaignManager.isCampaignActive(campaign.name)) {
                val ltoCampaign = campaign as ILtoCampaign
                //try to find suitable trigger  and activate campaign
                if (!isSuitableByTrigger(ltoCampaign, tracker.getEventCounter(), eventId, sourceParams)) {
                    Logger.log("Suitable: FALSE - on lto trigger.")
                    continue
                }
                // A failed launch skips the campaign even though its trigger matched.
                if (!ltoCampaignManager.launchCampaign(ltoCampaign)) {
                    Logger.log("Suitable: FALSE - lto can't be launched.")
                    continue
                }
                Logger.log("Suitable: TRUE - lto launched.")

                //check if triggered campaign suitable by global limits
                val suitableTrigger = ltoCampaign.getSuitableTrigger(eventId)
                val showOnStart = suitableTrigger?.showOnStart == true
                val impressionLimitsOk = suitableTrigger?.matchImpressionLimits(
                    name = campaign.name,
                    source = SourceType.TRIGGER,
                    counter = tracker.getCampaignImpressionByEventCounter()
                ) == true

                // impressionLimitsOk checks the trigger's own limits, while isImpressionLimitsOk
                // covers the global and campaign-type limits.
                if (showOnStart && isImpressionLimitsOk && isCampaignOk && impressionLimitsOk) {
                    return CampaignResponse(campaign, SourceType.TRIGGER)
                } else {
                    //if not suitable cache the creative
                    ltoCampaignManager.cacheCreative(campaign)
                }

                continue
            }

            // Only active or non-LTO campaigns reach these impression checks; the trigger branch
            // above uses the same results in its own condition.
            if (!isImpressionLimitsOk) {
                Logger.log("Suitable: FALSE - global impression limits reached.")
                continue
            }

            //check campaign limits
            if (!isCampaignOk) {
                Logger.log("Suitable: FALSE - campaign impressions limits reached.")
                continue
            }

            // An active LTO campaign must also stay within the manager's
            // impressions-per-activation limit.
            if (isLtoCampaign && !ltoCampaignManager.fitsImpressionPerActivationLimit(campaign as ILtoCampaign)) {
                Logger.log("Suitable: FALSE - lto campaign impressions per activation limits reached.")
                continue
            }

            //find suitable by event source
            if (isSuitableByEvent(campaign, tracker.getEventCounter(), eventId, sourceParams)) {
                Logger.log("Suitable: TRUE - on event.")
                return CampaignResponse(campaign, SourceType.EVENT)
            }

            Logger.log("Suitable: FALSE - on event.")
        }

        return null
    }

    /**
     * Default campaigns are matched by event only while no configured campaign list is loaded.
     */
    private fun shouldUseDefaultEventCampaigns() = campaigns == null

    /**
     * Both the time since the last impression of a limited source and the count of EVENT-source
     * impressions this session must be within limits; a null limit for either passes.
     */
    private fun fitsGlobalLimits(): Boolean {
        //check global interval between ads
        val interval = limits?.globalInterval
        val lastImpressionTimestamp = tracker.getLastImpressionTimestampByLimitedSource()
        val isGlobalOK = isIntervalExpired(interval, lastImpressionTimestamp)

        //check global session interval limit
        val globalSessionLimit = limits?.impressionsPerSession
        val isEventSessionsOk = fitsImpressionByEventLimits(globalSessionLimit)

        return isGlobalOK && isEventSessionsOk
    }

    /**
     * Combines the per-type interval, the interval relative to rewarded ads and the per-type
     * impression counts. For types without an interval limit, only the impression-count limit can
     * fail.
     */
    private fun fitsCampaignTypeLimits(campaignType: CampaignType): Boolean {
        val interval = limits?.sessionImpressionsInterval(campaignType)
        val lastImpressionTimestamp = tracker.getLastImpressionTimestampByLimitedSource(campaignType)
        val isCampaignTypeOK = isIntervalExpired(interval, lastImpressionTimestamp)

        //check relative interval limits
        val relativeIntervalLimit = limits?.relativeImpressionInterval(campaignType)
        // For non-interstitial types this is 0, but the matching interval limit is then null, so
        // isIntervalExpired returns true before using it.
        val relativeImpressionTimestamp = getRelativeImpressionTimestamp(campaignType)
        val isRelativeIntervalOk = isIntervalExpired(relativeIntervalLimit, relativeImpressionTimestamp)

        val campaignTypeImpressionLimit = limits?.campaignTypeImpressionLimit(campaignType)
        val isCampaignTypeImpressionOk = fitsCampaignTypeImpressionLimits(
            campaignType,
            campaignTypeImpressionLimit
        )

        return isCampaignTypeOK && isRelativeIntervalOk && isCampaignTypeImpressionOk
    }

    /**
     * No limit means expired. Otherwise the elapsed time must be strictly greater than the limit:
     * if toMillis yields 30000 and the last impression was 20000 ms ago, this is false. A
     * timestamp of 0 gives the whole current epoch time as elapsed.
     */
    private fun isIntervalExpired(intervalLimit: Double?, impressionMillis: Long): Boolean {
        intervalLimit ?: return true

        val intervalMillis = intervalLimit.toMillis
        val realInterval = System.currentTimeMillis() - impressionMillis
        return realInterval > intervalMillis
    }

    /**
     * Passes while this session's EVENT-source impressions stay below the limit; a limit of 0
     * blocks every campaign on this path.
     */
    private fun fitsImpressionByEventLimits(impressionLimit: Int?): Boolean {
        impressionLimit ?: return true

        val impressions = tracker.getSourceImpressions(SourceType.EVENT, ImpressionCounterType.SESSION)
        return impressions < impressionLimit
    }

    /**
     * Global, session and daily counts must each be within their limit; a null window passes.
     */
    private fun fitsCampaignTypeImpressionLimits(campaignType: CampaignType, limits: ImpressionLimit?): Boolean {
        limits ?: return true

        val counter = tracker.getSourcedCampaignTypeImpressionsCounter()

        val isGlobalOk = fitsCampaignTypeLimits(counter, ImpressionCounterType.GLOBAL, campaignType, limits.global)
        val isSessionOk = fitsCampaignTypeLimits(counter, ImpressionCounterType.SESSION, campaignType, limits.session)
        val isDailyOk = fitsCampaignTypeLimits(counter, ImpressionCounterType.DAILY, campaignType, limits.daily)

        return isGlobalOk && isSessionOk && isDailyOk
    }

    /**
     * Adds the TRIGGER and EVENT counts stored for the type and compares the sum strictly. With a
     * limit of 3, one trigger and two event impressions give 3 < 3, which is false.
     */
    private fun fitsCampaignTypeLimits(
        counter: ImpressionCounter,
        counterType: ImpressionCounterType,
        campaignType: CampaignType,
        limit: Int?
    ): Boolean {
        limit ?: return true

        val triggersCount = counter.getValue(
            campaignType.keyCampaignTypeWithSourceType(SourceType.TRIGGER),
            counterType
        )

        val eventsCount = counter.getValue(
            campaignType.keyCampaignTypeWithSourceType(SourceType.EVENT),
            counterType
        )

        val realImpressionCount = triggersCount + eventsCount

        return realImpressionCount < limit
    }

    private fun isSuitableByEvent(
        campaign: Campaign,
        counter: EventCounter,
        eventId: String,
        params: Map<String, Any>?
    ): Boolean {
        // Only the first event entry with this id is used; later entries with the same id are
        // ignored.
        val corresponds =
            campaign.info.events.firstOrNull { it.id == eventId }
        corresponds ?: return false

        // The && chain stops at the first failing check.
        val isSuitable = isEventSuitable(corresponds, counter, params)
                && corresponds.matchImpressionLimits(
            name = campaign.info.name,
            source = SourceType.EVENT,
            counter = tracker.getCampaignImpressionByEventCounter()
        )
                && corresponds.fitsRewardGrantedLimits(
            name = campaign.info.name,
            source = SourceType.EVENT,
            counter = tracker.getRewardsGrantedBySourceCounter()
        )
                && corresponds.fitsBonusGrantedLimits(
            name = campaign.info.name,
            source = SourceType.EVENT,
            counter = tracker.getBonusGrantedBySourceCounter()
        )
                && corresponds.fitsCampaignClickLimits(
            name = campaign.info.name,
            source = SourceType.EVENT
        )

        return isSuitable
    }

    /**
     * Same as isSuitableByEvent but for LTO triggers and without the event impression-limit check;
     * findCampaign checks the trigger's impression limits after a launch.
     */
    private fun isSuitableByTrigger(
        ltoCampaign: ILtoCampaign,
        counter: EventCounter,
        eventId: String,
        params: Map<String, Any>?
    ): Boolean {
        val suitableTrigger = ltoCampaign.ltoContext.triggers.firstOrNull { it.id == eventId }
        suitableTrigger ?: return false

        val isSuitable = isEventSuitable(suitableTrigger, counter, params)
                && suitableTrigger.fitsRewardGrantedLimits(
            name = ltoCampaign.info.name,
            source = SourceType.TRIGGER,
            counter = tracker.getRewardsGrantedBySourceCounter()
        )
                && suitableTrigger.fitsBonusGrantedLimits(
            name = ltoCampaign.info.name,
            source = SourceType.TRIGGER,
            counter = tracker.getBonusGrantedBySourceCounter()
        )
                && suitableTrigger.fitsCampaignClickLimits(
            name = ltoCampaign.info.name,
            source = SourceType.TRIGGER
        )

        return isSuitable
    }

    private fun isEventSuitable(
        event: Event,
        counter: EventCounter,
        params: Map<String, Any>?
    ): Boolean {
        // A position match in any one counter type, or in the session/event pair, is enough. An
        // event with no positioning configured never matches, since each check returns false when
        // its positioning is null.
        val isHasLimits = counter.fitsEventPosition(event, EventCounterType.GLOBAL)
                || counter.fitsEventPosition(event, EventCounterType.VERSION)
                || counter.fitsEventPosition(event, EventCounterType.SESSION)
                || counter.fitsEventPosition(event, EventCounterType.DAILY)
                || counter.fitsSessionEventPosition(event, storage.getGlobalSessionCounter())

        return isHasLimits && event.isMatchParams(params)
    }

    private fun Event.fitsRewardGrantedLimits(
        name: String,
        source: SourceType,
        counter: RewardGrantCounter
    ): Boolean {
        // Counts are keyed by campaign name, event id and source. Each limit passes while it is
        // greater than its count; a null limit passes.
        val key = name.keyCampaignWithSource(id, source)
        val globalOk = globalRewardLimit?.let {
            it > counter.getValue(key, RewardCounterType.GLOBAL)
        } ?: true
        val sessionOk = sessionRewardLimit?.let {
            it > counter.getValue(key, RewardCounterType.SESSION)
        } ?: true
        val dailyOk = dailyRewardLimit?.let {
            it > counter.getValue(key, RewardCounterType.DAILY)
        } ?: true

        return globalOk && sessionOk && dailyOk
    }

    private fun Event.fitsBonusGrantedLimits(
        name: String,
        source: SourceType,
        counter: BonusGrantCounter
    ): Boolean {
        // Same rule as the reward check, applied to the bonus-grant counts.
        val key = name.keyCampaignWithSource(id, source)
        val globalOk = globalBonusLimit?.let {
            it > counter.getValue(key, BonusCounterType.GLOBAL)
        } ?: true
        val sessionOk = sessionBonusLimit?.let {
            it > counter.getValue(key, BonusCounterType.SESSION)
        } ?: true
        val dailyOk = dailyBonusLimit?.let {
            it > counter.getValue(key, BonusCounterType.DAILY)
        } ?: true

        return globalOk && sessionOk && dailyOk
    }

    private fun Event.fitsCampaignClickLimits(
        name: String,
        source: SourceType
    ): Boolean {
        // Blocked once global clicks for this campaign, event and source reach the limit; a null
        // limit never blocks.
        val eventClicks = tracker.getCampaignClicksBySource(name, id, source, ClickCounterType.GLOBAL)
        val eventClickLimit = globalClickLimit
        if (eventClickLimit != null && eventClickLimit <= eventClicks) {
            return false
        }

        return true
    }

    private fun getRelativeImpressionTimestamp(type: CampaignType): Long {
        // Only interstitials are timed relative to rewarded-ad impressions; every other type
        // returns 0 at once.
        val types = when (type) {
            CampaignType.INTERSTITIAL -> getRewardCampaignTypes()
            else -> return 0
        }
        return tracker.getLastAdsImpressionTimestamp(types)
    }

}

/**
 * An event without params matches any input, null included. An event with params needs non-empty
 * input in which every configured param matches. The local val allows the smart cast of the params
 * property.
 */
internal fun Event.isMatchParams(input: Map<String, Any>?): Boolean {
    val params = params
    return params.isNullOrEmpty() ||
            (!input.isNullOrEmpty() && params.all { p -> p.match(input) })
}

/**
 * Keyed by campaign name, event or trigger id and source. Each window passes while its limit is
 * greater than the count; a null limit passes.
 */
internal fun Event.matchImpressionLimits(name: String, source: SourceType, counter: ImpressionCounter): Boolean {
    val keyCampaignWithSource = name.keyCampaignWithSource(id, source)
    val globalFits = globalLimit?.let { it > counter.getValue(keyCampaignWithSource, ImpressionCounterType.GLOBAL) } ?: true
    val sessionFits = sessionLimit?.let { it > counter.getValue(keyCampaignWithSource, ImpressionCounterType.SESSION) } ?: true
    val dailyFits = dailyLimit?.let { it > counter.getValue(keyCampaignWithSource, ImpressionCounterType.DAILY) } ?: true

    return globalFits && sessionFits && dailyFits
}

/**
 * key is the campaign name, and the TRIGGER and EVENT counts under it are summed, so impressions
 * of other sources do not count. A null limit passes.
 */
private fun fitsLimits(counter: ImpressionCounter,
                       counterType: ImpressionCounterType,
                       key: String,
                       limit: Int?
): Boolean {
    return when (limit) {
        null -> true
        else -> {
            val keyCampaignWithSourceType = key.keyCampaignWithSourceType(SourceType.TRIGGER)
            val triggerImpressions = counter.getValue(keyCampaignWithSourceType, counterType)
            val eventKeyCampaignWithSourceType = key.keyCampaignWithSourceType(SourceType.EVENT)
            val eventImpressions = counter.getValue(eventKeyCampaignWithSourceType, counterType)

            triggerImpressions + eventImpressions < limit
        }
    }
}

/**
 * Applies fitsLimits to the campaign's global, session and daily impression limits, all of which
 * must pass.
 */
internal fun Campaign.fitsImpressionLimits(counter: ImpressionCounter): Boolean {
    val globalFits = fitsLimits(counter, ImpressionCounterType.GLOBAL, name, info.impressionLimit.global)
    val sessionFits = fitsLimits(counter, ImpressionCounterType.SESSION, name, info.impressionLimit.session)
    val dailyFits = fitsLimits(counter, ImpressionCounterType.DAILY, name, info.impressionLimit.daily)

    return globalFits && sessionFits && dailyFits
}

/**
 * Keyed by campaign name alone, unlike the event-level checks, which also key by event id and
 * source.
 */
internal fun ICampaign.fitsRewardsGrantLimits(counter: RewardGrantCounter): Boolean {
    val globalFits = info.rewardGrantLimits.global?.let { it > counter.getValue(info.name, RewardCounterType.GLOBAL) } ?: true
    val sessionFits = info.rewardGrantLimits.session?.let { it > counter.getValue(info.name, RewardCounterType.SESSION) } ?: true
    val dailyFits = info.rewardGrantLimits.daily?.let { it > counter.getValue(info.name, RewardCounterType.DAILY) } ?: true

    return globalFits && sessionFits && dailyFits
}

/**
 * Same rule as fitsRewardsGrantLimits, read from the bonus-grant counter.
 */
internal fun ICampaign.fitsBonusGrantLimits(counter: BonusGrantCounter): Boolean {
    val globalFits = info.bonusGrantLimits.global?.let { it > counter.getValue(info.name, BonusCounterType.GLOBAL) } ?: true
    val sessionFits = info.bonusGrantLimits.session?.let { it > counter.getValue(info.name, BonusCounterType.SESSION) } ?: true
    val dailyFits = info.bonusGrantLimits.daily?.let { it > counter.getValue(info.name, BonusCounterType.DAILY) } ?: true

    return globalFits && sessionFits && dailyFits
}

/**
 * The return inside let exits the function directly; a null click limit never counts as exceeded.
 */
internal fun Campaign.isExceedClickLimits(clickCount: Int): Boolean {
    return info.clickLimit?.let { limit ->
        return clickCount >= limit
    } ?: false
}

/**
 * BANNER is the only type that must satisfy purchase limits when matched by placement.
 */
internal val Campaign.placementWithPurchaseLimits: Boolean
    get() = when (type) {
        CampaignType.BANNER,
        -> true

        else -> false
    }

/**
 * Campaigns that are not PromoCampaign, or whose destination is not a PromoApp, are always
 * relevant; a PromoApp is relevant only while its package is not installed.
 */
internal fun Campaign.isRelevant(context: Context): Boolean {
    return (this as? PromoCampaign)?.let { campaign ->
        val destination = campaign.destination as? PromoApp ?: return@let true
        !context.isAppInstalled(destination.packageName)
    } ?: true
}

/**
 * Keeps nested campaigns within both purchase and nested limits. A null list gives an empty list,
 * so callers that need to tell null from empty check nestedCampaigns first.
 */
internal fun Campaign.getActiveNestedCampaigns(counter: NestedCampaignCounter, purchases: Set<String>): List<NestedCampaign> {
    return nestedCampaigns?.filter {
        it.fitsPurchaseLimits(purchases) && it.fitsNestedLimits(counter)
    }.orEmpty()
}

/**
 * Only a NON_CONSUMABLE product that was already purchased is excluded; other product types always
 * pass.
 */
internal fun NestedCampaign.fitsPurchaseLimits(purchases: Set<String>): Boolean {
    return !(type == ProductType.NON_CONSUMABLE && purchases.contains(productId))
}

/**
 * Without limits the nested campaign always fits. Otherwise the global, session, daily and
 * activation counts must each stay below their non-null limit.
 */
internal fun NestedCampaign.fitsNestedLimits(counter: NestedCampaignCounter): Boolean {
    limits?.let { nestedLimits ->
        val globalFits = nestedLimits.global?.let { it > counter.getValue(name, NestedCounterType.GLOBAL) } ?: true
        val sessionFits = nestedLimits.session?.let { it > counter.getValue(name, NestedCounterType.SESSION) } ?: true
        val dailyFits = nestedLimits.daily?.let { it > counter.getValue(name, NestedCounterType.DAILY) } ?: true
        val activationFits = nestedLimits.activation?.let { it > counter.getValue(name, NestedCounterType.ACTIVATION) } ?: true

        return globalFits && sessionFits && dailyFits && activationFits
    }
    return true
}

/**
 * Reads this event's count for the given counter type and checks it against the matching
 * positioning; a missing positioning is false.
 */
internal fun EventCounter.fitsEventPosition(event: Event, counter: EventCounterType): Boolean {
    val eventValue = getValue(event.id, counter)
    return with(event.positioning(counter)) {
        this?.contains(eventValue) ?: false
    }
}

/**
 * Both the global session number and this event's count within the session must match
 * eventInSession; a missing part is false.
 */
internal fun EventCounter.fitsSessionEventPosition(event: Event, session: Int): Boolean {
    val sessionFits = event.eventInSession?.session?.contains(session) ?: false
    val eventValue = getValue(event.id, EventCounterType.SESSION)
    val eventFits = event.eventInSession?.event?.contains(eventValue) ?: false

    return sessionFits && eventFits
}

/**
 * Picks the positioning that belongs to each event counter type.
 */
internal fun Event.positioning(counter: EventCounterType): Positioning? = when (counter) {
    EventCounterType.GLOBAL -> global
    EventCounterType.VERSION -> version
    EventCounterType.SESSION -> session
    EventCounterType.DAILY -> daily
}

// A position matches one of the fixed positions, or the periodic series that begins at the start
// position (or the period itself) and doesn't pass the end position.
internal fun Positioning.contains(position: Int): Boolean {
    // Fixed positions are checked before the end position, so a fixed position beyond the end
    // still matches.
    if (fixedPositions != null && fixedPositions!!.contains(position)) return true
    if (endPosition != null && position > endPosition!!) return false
    if (period == null) return false

    // Without a start the series begins at the period. For example, period 3 gives 3, 6, 9, and
    // with end 7 only 3 and 6; start 2 with period 3 gives 2, 5, 8. Period 0 matches only the
    // start itself and avoids a modulo by zero.
    val startPos = startPosition ?: period!!
    return position == startPos || (
            position > startPos &&
                    period != 0 &&
                    (position - startPos) % period!! == 0
            )
}

/**
 * Only interstitials have a per-type interval; other types get null and are not limited here.
 */
internal fun Limits.sessionImpressionsInterval(type: CampaignType): Double? = when (type) {
    CampaignType.INTERSTITIAL -> interstitialInterval
    else -> null
}

/**
 * Only interstitials are limited by time since the last rewarded-ad impression.
 */
internal fun Limits.relativeImpressionInterval(type: CampaignType): Double? = when (type) {
    CampaignType.INTERSTITIAL -> rewardedInterstitialInterval
    else -> null
}

/**
 * Any campaign type not listed has no per-type impression limit.
 */
internal fun Limits.campaignTypeImpressionLimit(type: CampaignType): ImpressionLimit? = when (type) {
    CampaignType.INTERSTITIAL -> interstitialLimits
    CampaignType.INAPP -> inAppLimits
    CampaignType.LTO_INAPP -> ltoInAppLimits
    CampaignType.SUBSCRIPTION -> subscriptionLimits
    CampaignType.LTO_SUBSCRIPTION -> ltoSubscriptionLimits
    CampaignType.CROSS_PROMO -> crossPromoLimits
    CampaignType.LTO_CROSS_PROMO -> ltoCrossPromoLimits
    CampaignType.NOTIFICATION -> notificationLimits
    CampaignType.EXTERNAL -> externalLimits
    CampaignType.LTO_EXTERNAL -> ltoExternalLimits
    CampaignType.RATE_REVIEW -> rateReviewLimits
    else -> null
}

/**
 * Returns the first trigger with this id, the same one isSuitableByTrigger checks.
 */
internal fun ILtoCampaign.getSuitableTrigger(eventId: String): Trigger? = ltoContext.triggers.firstOrNull { it.id == eventId }
