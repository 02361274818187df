/*
 * The subscription form of a creative campaign, with the same copy rule, whose products carry only
 * an id and a context.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative

internal open class SubscriptionCampaign internal constructor(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    override val nestedCampaigns: List<NestedCampaign>,
) : Campaign(),
    ICampaignWithCreative,
    ICampaignWithProducts {

        /**
         * Passing null keeps the current nested list, while an empty list replaces it.
         */
        override fun copyCampaign(newNested: List<NestedCampaign>?): SubscriptionCampaign = SubscriptionCampaign(
    type = type,
    info = info,
    creative = creative,
    nestedCampaigns = newNested ?: nestedCampaigns
)

    override val products: List<CampaignSubscriptionProduct>
        get() = nestedCampaigns.map {
            CampaignSubscriptionProduct(it.productId, it.productContext)
        }
}
