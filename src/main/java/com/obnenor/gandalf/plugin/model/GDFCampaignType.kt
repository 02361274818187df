/*
 * Converts campaign types to and from the integer values the engine uses.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.CampaignType

/**
 * Mirrors CampaignType one to one, in the same order; value is what the engine passes.
 */
enum class GDFCampaignType(val value: Int) {
    Interstitial(0),
    Banner(1),
    Notification(2),
    RateReview(3),
    InApp(4),
    Subscription(5),
    CrossPromo(6),
    External(7),
    RewardedVideo(8),
    Bonus(9),
    Mixed(10),
    LtoInApp(11),
    LtoSubscription(12),
    LtoCrossPromo(13),
    LtoExternal(14);

    companion object {
        /**
         * Throws NoSuchElementException for any value outside 0 to 14.
         */
        fun from(value: Int) = values().first { it.value == value }

        /**
         * Works by ordinal: BANNER, ordinal 1, gives Banner, whose value is 1.
         */
        fun from(type: CampaignType) = values()[type.ordinal]
    }
}

val GDFCampaignType.mapType: CampaignType
    get() = CampaignType.values()[ordinal]
