/*
 * Flattens the CampaignProduct subtypes into one data class with a numeric product type code. The
 * from function picks the subtype with a when expression and copies productId and productContext
 * along with the type code. Only rewarded products carry a count; the others keep the default of
 * zero.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.CampaignBonusProduct
import com.obnenor.gandalf.model.CampaignInAppProduct
import com.obnenor.gandalf.model.CampaignProduct
import com.obnenor.gandalf.model.CampaignRewardedProduct
import com.obnenor.gandalf.model.CampaignSubscriptionProduct

data class GDFCampaignProduct(
    val productId: String,
    val productType: Int,
    val productContext: Map<String, Any>,
    val count: Int = 0
) {


    companion object {
        fun from(product: CampaignProduct): GDFCampaignProduct {
            // The when is an expression with no else branch, so it compiles only while it covers
            // every CampaignProduct subtype, and a new subtype needs a branch here.
            return when (product) {
                is CampaignInAppProduct -> {
                    // isConsumable chooses between the Consumable and NonConsumable codes.
                    GDFCampaignProduct(
                        product.productId,
                        if (product.isConsumable) GDFProductType.Consumable.value else GDFProductType.NonConsumable.value,
                        product.productContext
                    )
                }
                is CampaignRewardedProduct -> {
                    GDFCampaignProduct(
                        product.productId,
                        GDFProductType.Rewarded.value,
                        product.productContext,
                        product.count
                    )
                }
                is CampaignSubscriptionProduct -> {
                    GDFCampaignProduct(
                        product.productId,
                        GDFProductType.Subscription.value,
                        product.productContext
                    )
                }
                is CampaignBonusProduct -> {
                    GDFCampaignProduct(
                        product.productId,
                        GDFProductType.Bonus.value,
                        product.productContext
                    )
                }
            }
        }
    }
}
