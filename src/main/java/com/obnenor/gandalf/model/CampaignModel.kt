/*
 * Holds one campaign's configuration as Gson reads it, with each property bound to a JSON key
 * through @SerializedName. Targeting rules (purchases, referrers, authorization, in-app and
 * subscription status, app version), timing (start, end, duration, delay, activation period,
 * timezone) and caps (impressions, clicks, activations, bonus and rewarded limits) sit side by
 * side as separate values. Nothing here checks or combines them. CampaignsContext.parsedCampaigns
 * passes each model, with a user id, to Campaign.createFrom.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.ActivationPeriod
import com.google.gson.annotations.SerializedName

internal class CampaignModel {

    /**
     * Being lateinit, reading this before Gson sets it throws
     * UninitializedPropertyAccessException, so a campaign without "name" cannot have its name
     * read.
     */
    @SerializedName("name")
    lateinit var name: String

    @SerializedName("campaign_type")
    var type: CampaignType? = null

    @SerializedName("start_at")
    var startsAt: Long? = null

    @SerializedName("end_at")
    var endsAt: Long? = null

    /**
     * Starts as an empty list, so a campaign without "events" still gives a list to iterate.
     */
    @SerializedName("events")
    var events: List<Event> = emptyList()

    @SerializedName("placements")
    var placements: List<String> = emptyList()

    @SerializedName("tag")
    var ltoTag: LtoTag? = null

    @SerializedName("badge")
    var ltoBadge: BadgeCreativeModel? = null

    /**
     * A val initialised to null: only Gson's reflective write can give it a value, and it stays
     * null when the key is missing.
     */
    @SerializedName("is_stopped_by_purchase")
    val stopOfferOnPurchase: Boolean? = null

    @SerializedName("is_over_after_watching")
    val shouldStopRewardOfferAfterWatch: Boolean? = null

    @SerializedName("is_over_after_watching_rv")
    val stopRewardOfferAfterWatchLimit: Int? = null

    /**
     * Starts as a fresh ImpressionLimit rather than null, so callers get an object even without
     * "impression_limit".
     */
    @SerializedName("impression_limit")
    var impressionLimit: ImpressionLimit = ImpressionLimit()

    @SerializedName("click_limit")
    var clickLimit: Int? = null

    @SerializedName("impression_limit_per_activation")
    var impressionLimitPerActivation: Int? = null

    /**
     * Each of the four purchase rules below starts as null when its key is missing, which is not
     * the same as an empty list.
     */
    @SerializedName("include_if_any_purchased")
    var includeIfAnyPurchased: List<PurchasedItem>? = null

    @SerializedName("include_if_all_purchased")
    var includeIfAllPurchased: List<PurchasedItem>? = null

    @SerializedName("exclude_if_all_purchased")
    var excludeIfAllPurchased: List<PurchasedItem>? = null

    @SerializedName("exclude_if_any_purchased")
    var excludeIfAnyPurchased: List<PurchasedItem>? = null

    @SerializedName("include_referrer_ids")
    var includeReferrerIds: List<ReferrerItem>? = null

    @SerializedName("exclude_referrer_ids")
    var excludeReferrerIds: List<ReferrerItem>? = null

    @SerializedName("social_authorization_status")
    var authorizationStatus: CampaignAuthorizationStatus? = null

    @SerializedName("inapp_status")
    var inAppStatus: CampaignInAppStatus? = null

    @SerializedName("subscription_status")
    var subscriptionStatus: CampaignSubscriptionStatus? = null

    @SerializedName("app_version")
    var appVersionLimit: VersionLimit? = null

    @SerializedName("spots")
    var spots: List<Spot>? = null

    /**
     * CampaignProduct.createFromModel turns a NestedCampaign like these into a typed
     * CampaignProduct.
     */
    @SerializedName("nested_campaigns")
    val nestedCampaigns: List<NestedCampaign>? = null

    @SerializedName("triggers")
    var triggers: List<Trigger>? = null

    @SerializedName("info")
    var info: MetaInfo? = null

    @SerializedName("duration")
    var durationMinutes: Int? = null

    @SerializedName("activation_period")
    var activationPeriod: ActivationPeriod? = null

    @SerializedName("timezone")
    var timezone: Timezone? = null

    @SerializedName("delay")
    var delayMinutes: Int? = null

    @SerializedName("finished_at")
    var finishAt: Long? = null

    @SerializedName("activation_limit")
    var activationLimit: Int? = null

    @SerializedName("activation_limit_per_day")
    var dailyActivationLimit: Int? = null

    @SerializedName("global_bonus_limit")
    val globalBonusLimit: Int? = null

    @SerializedName("session_bonus_limit")
    val sessionBonusLimit: Int? = null

    @SerializedName("daily_bonus_limit")
    val dailyBonusLimit: Int? = null

    @SerializedName("daily_rv_limit")
    val dailyRewardLimit: Int? = null

    @SerializedName("global_rv_limit")
    val globalRewardLimit: Int? = null

    @SerializedName("session_rv_limit")
    val sessionRewardLimit: Int? = null
}
