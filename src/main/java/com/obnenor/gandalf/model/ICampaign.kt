/*
 * Defines what every campaign exposes, plus the optional capabilities (a creative, products or an
 * LTO context) that code tests for with is or as? casts.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative

interface ICampaign {
    val info: CampaignInfo
    val type: CampaignType
    val name: String
}

interface ICampaignWithCreative {
    val creative: Creative
}

interface ICampaignWithProducts {
    val products: List<CampaignProduct>
}

/**
 * A limited-time offer: launched by one of its triggers, then shown on its spots until it ends.
 */
interface ILtoCampaign : ICampaign {
    val ltoContext: LtoContext
}
