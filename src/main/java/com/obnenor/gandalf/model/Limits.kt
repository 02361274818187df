/*
 * Internal Gson-mapped set of frequency rules: interval values for all campaigns, interstitials,
 * rewarded interstitials and sessions, a per-session impression cap, and one ImpressionLimit block
 * per campaign kind. Every field is nullable and stays null when its key is missing from the JSON.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

internal class Limits {
    /**
     * Intervals are Doubles, so the JSON may hold fractional values here.
     */
    @SerializedName("global_interval")
    var globalInterval: Double? = null

    @SerializedName("interstitial_interval")
    var interstitialInterval: Double? = null

    @SerializedName("rv_interstitial_interval")
    var rewardedInterstitialInterval: Double? = null

    @SerializedName("sessions_interval")
    var sessionsInterval: Double? = null

    @SerializedName("impression_per_session_limit")
    var impressionsPerSession: Int? = null

    @SerializedName("interstitials_limits")
    var interstitialLimits: ImpressionLimit? = null

    @SerializedName("subscriptions_limits")
    var subscriptionLimits: ImpressionLimit? = null

    @SerializedName("inapps_limits")
    var inAppLimits: ImpressionLimit? = null

    /**
     * The lto_ keys fill blocks that are separate from the plain subscription, in-app, external
     * and cross-promo blocks, so each can carry its own caps.
     */
    @SerializedName("lto_subscriptions_limits")
    var ltoSubscriptionLimits: ImpressionLimit? = null

    @SerializedName("lto_inapps_limits")
    var ltoInAppLimits: ImpressionLimit? = null

    @SerializedName("externals_limits")
    var externalLimits: ImpressionLimit? = null

    @SerializedName("cross_promos_limits")
    var crossPromoLimits: ImpressionLimit? = null

    @SerializedName("lto_externals_limits")
    var ltoExternalLimits: ImpressionLimit? = null

    @SerializedName("lto_cross_promos_limits")
    var ltoCrossPromoLimits: ImpressionLimit? = null

    @SerializedName("rate_and_reviews_limits")
    var rateReviewLimits: ImpressionLimit? = null

    @SerializedName("notifications_limits")
    var notificationLimits: ImpressionLimit? = null
}
