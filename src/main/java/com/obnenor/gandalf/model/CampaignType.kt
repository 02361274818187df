/*
 * Lists the campaign types under their JSON names and adds two helpers: the set of reward types,
 * and toMillis. toMillis turns seconds into milliseconds, truncating toward zero, so 1.5 gives
 * 1500 and 0.0004 gives 0.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * GDFCampaignType maps to and from this enum by ordinal, so these constants must stay in this
 * order.
 */
enum class CampaignType {
    @SerializedName("interstitial") INTERSTITIAL,
    @SerializedName("banner") BANNER,
    @SerializedName("notification") NOTIFICATION,
    @SerializedName("rate_review") RATE_REVIEW,
    @SerializedName("inapp") INAPP,
    @SerializedName("subscription") SUBSCRIPTION,
    @SerializedName("cross_promo") CROSS_PROMO,
    @SerializedName("external") EXTERNAL,
    @SerializedName("rewarded_video") REWARDED_VIDEO,
    @SerializedName("bonus") BONUS,
    @SerializedName("mixed") MIXED,
    @SerializedName("lto_inapp") LTO_INAPP,
    @SerializedName("lto_subscription") LTO_SUBSCRIPTION,
    @SerializedName("lto_cross_promo") LTO_CROSS_PROMO,
    @SerializedName("lto_external") LTO_EXTERNAL
}

internal fun getRewardCampaignTypes(): Set<CampaignType> = setOf(CampaignType.REWARDED_VIDEO)

/**
 * Limits give intervals in seconds.
 */
internal val Double.toMillis: Long
    get() = (this * 1000).toLong()
