/*
 * In-app campaign with a creative, whose product list is built from its nested campaigns.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative

open class InAppCampaign internal constructor(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    override val nestedCampaigns:List<NestedCampaign>
) : Campaign(), ICampaignWithCreative, ICampaignWithProducts {
    /**
     * Rebuilt on every read, with one product per nested campaign in the same order.
     */
    override val products: List<CampaignInAppProduct> get() =
        nestedCampaigns.map { CampaignInAppProduct(it.productId, it.productContext, it.type) }

    /**
     * Keeps type, info and creative; passing null reuses the current nested campaigns.
     */
    override fun copyCampaign(newNested: List<NestedCampaign>?): InAppCampaign {
        return InAppCampaign(type, info, creative, newNested ?: nestedCampaigns)
    }
}
