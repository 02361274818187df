/*
 * Models the products a campaign offers as a sealed hierarchy. createFromModel picks one subclass
 * per ProductType of a NestedCampaign. parsedContext turns the untyped context map into a class
 * the caller names.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson

sealed class CampaignProduct {
    abstract val productId: String
    abstract val productContext: Map<String, Any>

    /**
     * Converts productContext to JSON with a new Gson, then passes that JSON to parseJsonString
     * with classOfT, so the map keys must match T's field names.
     */
    fun <T> parsedContext(classOfT: Class<T>): T =
        Gson().let { gson ->
            gson.parseJsonString(gson.toJson(productContext), classOfT)
        }

    companion object {
        internal fun createFromModel(campaign: NestedCampaign): CampaignProduct {
            return when (campaign.type) {
                ProductType.CONSUMABLE,
                ProductType.NON_CONSUMABLE -> {
                    CampaignInAppProduct(campaign.productId, campaign.productContext, campaign.type)
                }
                ProductType.REWARDED -> {
                    // A nested campaign without a count gives a rewarded product with count 0.
                    CampaignRewardedProduct(campaign.productId, campaign.productContext, campaign.count ?: 0)
                }
                ProductType.SUBSCRIPTION -> {
                    CampaignSubscriptionProduct(campaign.productId, campaign.productContext)
                }
                ProductType.BONUS -> {
                    CampaignBonusProduct(campaign.productId, campaign.productContext)
                }
            }
        }
    }
}
