/*
 * A campaign with a creative whose nested entries become rewarded products. copyCampaign rebuilds
 * it with the same type, info and creative. It swaps in the new nested list when one is given.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative

internal open class RewardedVideoCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    override val nestedCampaigns: List<NestedCampaign>,
) : Campaign(),
    ICampaignWithCreative,
    ICampaignWithProducts,
    Cloneable {

    /**
     * Calls Object.clone, so the fields are copied by reference.
     */
    public override fun clone(): Any = super.clone()

    override fun copyCampaign(newNested: List<NestedCampaign>?): RewardedVideoCampaign = RewardedVideoCampaign(
        type = type,
        info = info,
        creative = creative,
        nestedCampaigns = newNested ?: nestedCampaigns
    )

    override val products: List<CampaignRewardedProduct>
        get() = nestedCampaigns.map {
            // A missing count becomes 0.
            CampaignRewardedProduct(
                it.productId,
                it.productContext,
                it.count ?: 0
            )
        }
}
