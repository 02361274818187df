/*
 * Turns a parsed CampaignModel into the Campaign subclass for its type, and gives all campaigns a
 * shared base. createFrom first builds the common CampaignInfo, then the creative, the promo
 * destination and the nested list, and only then picks the class by type. A missing type yields
 * UnsupportedCampaign.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.BundleCreative
import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.PurchaseLimits
import com.obnenor.gandalf.model.internal.ReferrerLimits

abstract class Campaign : ICampaign {
    override val name: String
        get() = info.name

    /**
     * Null for the classes that have no products.
     */
    internal open val nestedCampaigns: List<NestedCampaign>?
        get() = null

    /**
     * The base returns this same instance and ignores newNested. Subclasses that hold nested
     * campaigns override it to build a copy.
     */
    internal open fun copyCampaign(newNested: List<NestedCampaign>?): Campaign = this

    companion object {
        internal fun createFrom(model: CampaignModel, userId: String): Campaign {
            // Missing statuses fall back to ANY, so a campaign that sets none matches every user.
            // The first GrantLimits holds the reward limits and the second the bonus limits, each
            // as global, session, daily.
            val info = CampaignInfo(
                model.name,
                model.subscriptionStatus ?: CampaignSubscriptionStatus.ANY,
                model.inAppStatus ?: CampaignInAppStatus.ANY,
                model.authorizationStatus ?: CampaignAuthorizationStatus.ANY,
                model.events,
                model.placements,
                model.impressionLimit,
                model.clickLimit,
                PurchaseLimits(
                    model.includeIfAnyPurchased, model.includeIfAllPurchased,
                    model.excludeIfAllPurchased, model.excludeIfAnyPurchased
                ),
                ReferrerLimits(model.includeReferrerIds, model.excludeReferrerIds),
                GrantLimits(model.globalRewardLimit, model.sessionRewardLimit, model.dailyRewardLimit),
                GrantLimits(model.globalBonusLimit, model.sessionBonusLimit, model.dailyBonusLimit)
            )
            // Without meta the creative gets an empty url, a button timeout of 0 and no
            // attributes, and the destination gets a null link.
            val meta = model.info ?: MetaInfo()
            val creative: Creative = BundleCreative(
                meta.url.orEmpty(), meta.background, meta.showButtonTimeout ?: 0, meta.attributes.orEmpty()
            )
            // A package name makes the destination a PromoApp. Otherwise it is a plain
            // PromoDestination holding only the link.
            val destination = meta.packageName?.let { PromoApp(it, meta.link) } ?: PromoDestination(meta.link)
            val nested = model.nestedCampaigns.orEmpty()
            val type = model.type ?: return UnsupportedCampaign(info)
            // Types that share a class keep their own type field, so a RATE_REVIEW campaign is
            // still told apart inside NotificationCampaign. The LTO kinds add an LtoContext read
            // from the same model.
            return when (type) {
                CampaignType.INTERSTITIAL -> InterstitialCampaign(type, info, creative)
                CampaignType.BANNER -> BannerCampaign(type, info, creative)
                CampaignType.NOTIFICATION, CampaignType.RATE_REVIEW -> NotificationCampaign(type, info, creative)
                CampaignType.INAPP -> InAppCampaign(type, info, creative, nested)
                CampaignType.SUBSCRIPTION -> SubscriptionCampaign(type, info, creative, nested)
                CampaignType.CROSS_PROMO, CampaignType.EXTERNAL -> PromoCampaign(type, info, creative, destination)
                CampaignType.REWARDED_VIDEO -> RewardedVideoCampaign(type, info, creative, nested)
                CampaignType.BONUS -> BonusCampaign(type, info, creative, nested)
                CampaignType.MIXED -> MixedCampaign(type, info, creative, nested)
                CampaignType.LTO_INAPP -> LtoInAppCampaign(type, info, creative, nested, LtoContext.from(model))
                CampaignType.LTO_SUBSCRIPTION ->
                    LtoSubscriptionCampaign(type, info, creative, nested, LtoContext.from(model))
                CampaignType.LTO_CROSS_PROMO, CampaignType.LTO_EXTERNAL ->
                    LtoPromoCampaign(type, info, creative, destination, LtoContext.from(model))
            }
        }
    }
}

/**
 * A campaign of a type this SDK doesn't know; the provider skips it.
 */
internal class UnsupportedCampaign(override val info: CampaignInfo) : Campaign() {
    /**
     * Every read throws. name and info still work.
     */
    override val type: CampaignType
        get() = throw UnsupportedOperationException("Campaign \"$name\" has no supported type")
}
