package com.obnenor.gandalf.core

import android.content.Context

import com.obnenor.gandalf.counter.BonusCounterType
import com.obnenor.gandalf.counter.BonusGrantCounter
import com.obnenor.gandalf.counter.EventCounter
import com.obnenor.gandalf.counter.EventCounterType
import com.obnenor.gandalf.counter.ImpressionCounter
import com.obnenor.gandalf.counter.ImpressionCounterType
import com.obnenor.gandalf.counter.NestedCampaignCounter
import com.obnenor.gandalf.counter.NestedCounterType
import com.obnenor.gandalf.counter.RewardCounterType
import com.obnenor.gandalf.counter.RewardGrantCounter
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Event
import com.obnenor.gandalf.model.ICampaign
import com.obnenor.gandalf.model.ILtoCampaign
import com.obnenor.gandalf.model.ImpressionLimit
import com.obnenor.gandalf.model.ImpressionSource.SourceType
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.NestedCampaign
import com.obnenor.gandalf.model.Positioning
import com.obnenor.gandalf.model.ProductType
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.Trigger
import com.obnenor.gandalf.model.internal.match
import com.obnenor.gandalf.model.keyCampaignWithSource
import com.obnenor.gandalf.model.keyCampaignWithSourceType
import com.obnenor.gandalf.utils.extensions.isAppInstalled

/**
 * An event without params matches any input, even null; an event with params needs non-empty input
 * that satisfies every param.
 */
internal fun Event.isMatchParams(input: Map<String, Any>?): Boolean {
    val params = params
    return params.isNullOrEmpty() ||
            (!input.isNullOrEmpty() && params.all { p -> p.match(input) })
}

internal fun Event.matchImpressionLimits(campaign: String, type: SourceType, counter: ImpressionCounter): Boolean {
    val keyCampaignWithSource = keyCampaignWithSource(campaign, id, type)
    // Limits are strict upper bounds: limit 3 allows counts 0 to 2, and a null limit never blocks.
    val globalFits = globalLimit?.let { it > counter.getValue(keyCampaignWithSource, ImpressionCounterType.GLOBAL) } ?: true
    val sessionFits = sessionLimit?.let { it > counter.getValue(keyCampaignWithSource, ImpressionCounterType.SESSION) } ?: true
    val dailyFits = dailyLimit?.let { it > counter.getValue(keyCampaignWithSource, ImpressionCounterType.DAILY) } ?: true

    return globalFits && sessionFits && dailyFits
}

private fun fitsLimits(counter: ImpressionCounter,
                       counterType: ImpressionCounterType,
                       key: String,
                       limit: Int?
): Boolean {
    return when (limit) {
        null -> true
        else -> {
            val keyCampaignWithSourceType = keyCampaignWithSourceType(key, SourceType.TRIGGER)
            val triggerImpressions = counter.getValue(keyCampaignWithSourceType, counterType)
            val eventKeyCampaignWithSourceType = keyCampaignWithSourceType(key, SourceType.EVENT)
            val eventImpressions = counter.getValue(eventKeyCampaignWithSourceType, counterType)

            // Trigger and event impressions share one limit: with limit 3, two trigger shows plus
            // one event show already fail.
            triggerImpressions + eventImpressions < limit
        }
    }
}

internal fun Campaign.fitsImpressionLimits(counter: ImpressionCounter): Boolean {
    val globalFits = fitsLimits(counter, ImpressionCounterType.GLOBAL, name, info.impressionLimit.global)
    val sessionFits = fitsLimits(counter, ImpressionCounterType.SESSION, name, info.impressionLimit.session)
    val dailyFits = fitsLimits(counter, ImpressionCounterType.DAILY, name, info.impressionLimit.daily)

    return globalFits && sessionFits && dailyFits
}

internal fun ICampaign.fitsRewardsGrantLimits(counter: RewardGrantCounter): Boolean {
    val globalFits = info.rewardGrantLimits.global?.let { it > counter.getValue(info.name, RewardCounterType.GLOBAL) } ?: true
    val sessionFits = info.rewardGrantLimits.session?.let { it > counter.getValue(info.name, RewardCounterType.SESSION) } ?: true
    val dailyFits = info.rewardGrantLimits.daily?.let { it > counter.getValue(info.name, RewardCounterType.DAILY) } ?: true

    return globalFits && sessionFits && dailyFits
}

internal fun ICampaign.fitsBonusGrantLimits(counter: BonusGrantCounter): Boolean {
    val globalFits = info.bonusGrantLimits.global?.let { it > counter.getValue(info.name, BonusCounterType.GLOBAL) } ?: true
    val sessionFits = info.bonusGrantLimits.session?.let { it > counter.getValue(info.name, BonusCounterType.SESSION) } ?: true
    val dailyFits = info.bonusGrantLimits.daily?.let { it > counter.getValue(info.name, BonusCounterType.DAILY) } ?: true

    return globalFits && sessionFits && dailyFits
}

internal fun Campaign.isExceedClickLimits(clickCount: Int): Boolean {
    // A missing click limit is never exceeded; otherwise reaching the limit counts as exceeded.
    return info.clickLimit?.let { limit ->
        return clickCount >= limit
    } ?: false
}

internal val Campaign.placementWithPurchaseLimits: Boolean
    get() = when (type) {
        CampaignType.BANNER,
        -> true

        else -> false
    }

internal fun Campaign.isRelevant(context: Context): Boolean {
    return (this as? PromoCampaign)?.let { campaign ->
        val destination = campaign.destination as? PromoApp ?: return@let true
        !context.isAppInstalled(destination.packageName)
    } ?: true
}

internal fun Campaign.getActiveNestedCampaigns(counter: NestedCampaignCounter, purchases: Set<String>): List<NestedCampaign> {
    return nestedCampaigns?.filter {
        it.fitsPurchaseLimits(purchases) && it.fitsNestedLimits(counter)
    }.orEmpty()
}

internal fun NestedCampaign.fitsPurchaseLimits(purchases: Set<String>): Boolean {
    // An owned non-consumable is hidden for good, while consumable products always pass.
    return !(type == ProductType.NON_CONSUMABLE && purchases.contains(productId))
}

internal fun NestedCampaign.fitsNestedLimits(counter: NestedCampaignCounter): Boolean {
    // Without limits the nested campaign always fits; the activation count is checked alongside
    // the time-based ones.
    limits?.let { nestedLimits ->
        val globalFits = nestedLimits.global?.let { it > counter.getValue(name, NestedCounterType.GLOBAL) } ?: true
        val sessionFits = nestedLimits.session?.let { it > counter.getValue(name, NestedCounterType.SESSION) } ?: true
        val dailyFits = nestedLimits.daily?.let { it > counter.getValue(name, NestedCounterType.DAILY) } ?: true
        val activationFits = nestedLimits.activation?.let { it > counter.getValue(name, NestedCounterType.ACTIVATION) } ?: true

        return globalFits && sessionFits && dailyFits && activationFits
    }
    return true
}

internal fun EventCounter.fitsEventPosition(event: Event, counter: EventCounterType): Boolean {
    val eventValue = getValue(event.id, counter)
    return with(event.positioning(counter)) {
        // An event with no positioning for this counter type never fits.
        this?.contains(eventValue) ?: false
    }
}

internal fun EventCounter.fitsSessionEventPosition(event: Event, session: Int): Boolean {
    // Both the session number and the event's count within the session must fit; no eventInSession
    // means no fit.
    val sessionFits = event.eventInSession?.session?.contains(session) ?: false
    val eventValue = getValue(event.id, EventCounterType.SESSION)
    val eventFits = event.eventInSession?.event?.contains(eventValue) ?: false

    return sessionFits && eventFits
}

internal fun Event.positioning(counter: EventCounterType): Positioning? = when (counter) {
    EventCounterType.GLOBAL -> global
    EventCounterType.VERSION -> version
    EventCounterType.SESSION -> session
    EventCounterType.DAILY -> daily
}

// A position matches one of the fixed positions, or the periodic series that begins at the start
// position (or the period itself) and doesn't pass the end position.
internal fun Positioning.contains(position: Int): Boolean {
    if (fixedPositions != null && fixedPositions!!.contains(position)) return true
    // Fixed positions are checked first, so they still match past the end position.
    if (endPosition != null && position > endPosition!!) return false
    if (period == null) return false

    // Start 2, period 3 matches 2, 5, 8…; without a start, period 3 matches 3, 6, 9…; period 0
    // matches only the start.
    val startPos = startPosition ?: period!!
    return position == startPos || (
            position > startPos &&
                    period != 0 &&
                    (position - startPos) % period!! == 0
            )
}

/**
 * Only interstitials have a minimum interval; other types get null.
 */
internal fun Limits.sessionImpressionsInterval(type: CampaignType): Double? = when (type) {
    CampaignType.INTERSTITIAL -> interstitialInterval
    else -> null
}

internal fun Limits.relativeImpressionInterval(type: CampaignType): Double? = when (type) {
    CampaignType.INTERSTITIAL -> rewardedInterstitialInterval
    else -> null
}

/**
 * Types not listed, such as banners, have no per-type impression limit.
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
 * The first trigger with this id wins if several share it.
 */
internal fun ILtoCampaign.getSuitableTrigger(eventId: String): Trigger? = ltoContext.triggers.firstOrNull { it.id == eventId }
