/*
 * A rewarded product with a count, which createFromModel sets to 0 when the source has none.
 */
package com.obnenor.gandalf.model

data class CampaignRewardedProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
    val count: Int
) : CampaignProduct()
