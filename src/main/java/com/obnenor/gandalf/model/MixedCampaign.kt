/*
 * Campaign carrying a creative plus nested campaigns, whose products are derived from the nested
 * list.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative

internal open class MixedCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    override val nestedCampaigns: List<NestedCampaign>
) : Campaign(), ICampaignWithCreative, ICampaignWithProducts {
    /**
     * A null list keeps the current nested campaigns; other fields are reused.
     */
    override fun copyCampaign(newNested: List<NestedCampaign>?): MixedCampaign =
        MixedCampaign(type, info, creative, newNested ?: nestedCampaigns)

    override val products: List<CampaignProduct>
        get() = nestedCampaigns.map { CampaignProduct.createFromModel(it) }
}
