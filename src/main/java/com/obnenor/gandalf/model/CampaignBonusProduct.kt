/*
 * Pairs a product id with its context for a bonus campaign.
 */
package com.obnenor.gandalf.model

data class CampaignBonusProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
) : CampaignProduct()
