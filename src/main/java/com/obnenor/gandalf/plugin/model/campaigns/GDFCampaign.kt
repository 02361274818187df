/*
 * Converts a Campaign into the flat form the engine reads. GDFCampaign.from picks the subclass by
 * the campaign's class. Each subclass passes through the GDFCampaign constructor, which reads the
 * name, the type value and the creative. Product campaigns add a mapped product list, and promo
 * campaigns add the link and the package name.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.BonusCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.ICampaignWithCreative
import com.obnenor.gandalf.model.ICampaignWithProducts
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.MixedCampaign
import com.obnenor.gandalf.model.NotificationCampaign
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.RewardedVideoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.plugin.model.GDFCampaignType

/**
 * What the engine needs to show a campaign: its name, type value and creative, and, by class, its
 * products or destination.
 */
open class GDFCampaign internal constructor(campaign: Campaign) {
    val name = campaign.name
    /**
     * Stored as the engine's integer, through the ordinal mapping in GDFCampaignType.
     */
    val type = GDFCampaignType.from(campaign.type).value
    /**
     * Null when the campaign has no creative.
     */
    val creative = (campaign as? ICampaignWithCreative)?.creative

    companion object {
        /**
         * LTO campaigns land in their base class's branch: LtoInAppCampaign in the InAppCampaign
         * one, LtoSubscriptionCampaign in SubscriptionCampaign's and LtoPromoCampaign in
         * PromoCampaign's. Their LtoContext is not carried over. A class that matches no branch
         * gets a plain GDFCampaign.
         */
        internal fun from(campaign: Campaign): GDFCampaign = when (campaign) {
            is InterstitialCampaign -> GDFInterstitialCampaign.from(campaign)
            is BannerCampaign -> GDFBannerCampaign.from(campaign)
            is NotificationCampaign -> GDFNotificationCampaign.from(campaign)
            is PromoCampaign -> GDFPromoCampaign.from(campaign)
            is InAppCampaign -> GDFInAppCampaign.from(campaign)
            is SubscriptionCampaign -> GDFSubscriptionCampaign.from(campaign)
            is RewardedVideoCampaign -> GDFRewardedVideoCampaign.from(campaign)
            is BonusCampaign -> GDFBonusCampaign.from(campaign)
            is MixedCampaign -> GDFMixedCampaign.from(campaign)
            else -> GDFCampaign(campaign)
        }
    }
}

open class GDFProductsCampaign internal constructor(campaign: Campaign) : GDFCampaign(campaign) {
    /**
     * The cast throws ClassCastException for a campaign that isn't an ICampaignWithProducts. Only
     * the from methods of the subclasses build these objects.
     */
    val products = (campaign as ICampaignWithProducts).products.map(GDFCampaignProduct::from)
}

/**
 * The private constructors leave the typed from methods as the only way in, so each class receives
 * only the campaign class it names.
 */
class GDFInterstitialCampaign private constructor(campaign: Campaign) : GDFCampaign(campaign) {
    companion object {
        internal fun from(campaign: InterstitialCampaign) = GDFInterstitialCampaign(campaign)
    }
}

class GDFBannerCampaign private constructor(campaign: Campaign) : GDFCampaign(campaign) {
    companion object {
        internal fun from(campaign: BannerCampaign) = GDFBannerCampaign(campaign)
    }
}

class GDFNotificationCampaign private constructor(campaign: Campaign) : GDFCampaign(campaign) {
    companion object {
        internal fun from(campaign: NotificationCampaign) = GDFNotificationCampaign(campaign)
    }
}

class GDFPromoCampaign private constructor(campaign: PromoCampaign) : GDFCampaign(campaign) {
    /**
     * link can be null. packageName is set only when the destination is a PromoApp.
     */
    val link = campaign.destination.link
    val packageName = (campaign.destination as? PromoApp)?.packageName

    companion object {
        internal fun from(campaign: PromoCampaign) = GDFPromoCampaign(campaign)
    }
}

class GDFInAppCampaign private constructor(campaign: Campaign) : GDFProductsCampaign(campaign) {
    companion object {
        internal fun from(campaign: InAppCampaign) = GDFInAppCampaign(campaign)
    }
}

class GDFSubscriptionCampaign private constructor(campaign: Campaign) : GDFProductsCampaign(campaign) {
    companion object {
        internal fun from(campaign: SubscriptionCampaign) = GDFSubscriptionCampaign(campaign)
    }
}

class GDFRewardedVideoCampaign private constructor(campaign: Campaign) : GDFProductsCampaign(campaign) {
    companion object {
        internal fun from(campaign: RewardedVideoCampaign) = GDFRewardedVideoCampaign(campaign)
    }
}

class GDFBonusCampaign private constructor(campaign: Campaign) : GDFProductsCampaign(campaign) {
    companion object {
        internal fun from(campaign: BonusCampaign) = GDFBonusCampaign(campaign)
    }
}

class GDFMixedCampaign private constructor(campaign: Campaign) : GDFProductsCampaign(campaign) {
    companion object {
        internal fun from(campaign: MixedCampaign) = GDFMixedCampaign(campaign)
    }
}
