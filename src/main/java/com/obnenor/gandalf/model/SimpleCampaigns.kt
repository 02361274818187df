/*
 * Defines the campaign classes that carry only a creative, and the promo class that adds a
 * destination. Each class stores the type it was built with, so one class can serve several types.
 * PromoCampaign and PromoDestination are open so that LtoPromoCampaign and PromoApp can extend
 * them.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative

class InterstitialCampaign internal constructor(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative
) : Campaign(), ICampaignWithCreative

class BannerCampaign internal constructor(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative
) : Campaign(), ICampaignWithCreative

/**
 * Serves the notification and rate-review types.
 */
class NotificationCampaign internal constructor(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative
) : Campaign(), ICampaignWithCreative

/**
 * Serves cross-promo and external campaigns; the destination is a PromoApp when a package is given.
 */
open class PromoCampaign internal constructor(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    val destination: PromoDestination
) : Campaign(), ICampaignWithCreative

/**
 * link may be null, for a PromoApp as well as for a plain destination.
 */
open class PromoDestination(val link: String?)

class PromoApp(val packageName: String, link: String?) : PromoDestination(link)
