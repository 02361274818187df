/*
 * Models a bonus campaign whose products come from its nested campaigns and which can be copied
 * with new nesting.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative

open class BonusCampaign internal constructor(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    internal override val nestedCampaigns: List<NestedCampaign>,
) : Campaign(), ICampaignWithCreative, ICampaignWithProducts {
    /**
     * Rebuilt on each read, with one product per nested campaign in list order, so empty nesting
     * yields no products.
     */
    override val products: List<CampaignBonusProduct>
        get() = nestedCampaigns.map { campaign ->
            CampaignBonusProduct(
                campaign.productId,
                campaign.productContext
            )
        }

    /**
     * A null argument keeps the current nested campaigns.
     */
    internal override fun copyCampaign(
        newNested: List<NestedCampaign>?,
    ): BonusCampaign {
        return BonusCampaign(
            type,
            info,
            creative,
            newNested ?: nestedCampaigns,
        )
    }
}
