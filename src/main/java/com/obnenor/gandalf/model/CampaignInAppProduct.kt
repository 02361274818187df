/*
 * Holds an in-app campaign product's id, context and private product type.
 */
package com.obnenor.gandalf.model

data class CampaignInAppProduct(
    override val productId: String,
    override val productContext: Map<String, Any>,
    private val type: ProductType,
) : CampaignProduct() {
    /**
     * True for every type except NON_CONSUMABLE.
     */
    val isConsumable: Boolean
        get() = type != ProductType.NON_CONSUMABLE
}
