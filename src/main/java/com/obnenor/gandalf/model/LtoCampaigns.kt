/*
 * Adds an LtoContext to the in-app, subscription and promo campaign classes. The in-app and
 * subscription variants rebuild themselves in copyCampaign with the same type, info, creative and
 * context, and keep the current nested list when newNested is null. LtoPromoCampaign has no nested
 * list and keeps the base copyCampaign, which returns the same instance.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative

class LtoInAppCampaign internal constructor(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    nestedCampaigns: List<NestedCampaign>,
    override val ltoContext: LtoContext
) : InAppCampaign(type, info, creative, nestedCampaigns), ILtoCampaign {
    override fun copyCampaign(newNested: List<NestedCampaign>?) =
        LtoInAppCampaign(type, info, creative, newNested ?: nestedCampaigns, ltoContext)
}

internal class LtoSubscriptionCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    nestedCampaigns: List<NestedCampaign>,
    override val ltoContext: LtoContext
) : SubscriptionCampaign(type, info, creative, nestedCampaigns), ILtoCampaign {
    override fun copyCampaign(newNested: List<NestedCampaign>?) =
        LtoSubscriptionCampaign(type, info, creative, newNested ?: nestedCampaigns, ltoContext)
}

/**
 * Serves the LTO cross-promo and LTO external types.
 */
class LtoPromoCampaign internal constructor(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    destination: PromoDestination,
    override val ltoContext: LtoContext
) : PromoCampaign(type, info, creative, destination), ILtoCampaign
