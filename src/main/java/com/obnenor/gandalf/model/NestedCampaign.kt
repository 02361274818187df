/*
 * Describes one product entry inside a campaign, filled by Gson from JSON, with separate limit
 * fields for rewarded videos, purchases and bonuses. The limits property looks at the product type
 * and hands off to one of three extension builders. Each builder packs the four matching fields
 * into a NestedLimits, so the limit fields of the other groups are not read there.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * Every limit field is nullable, so a key missing from the JSON stays null and is passed into
 * NestedLimits unchanged.
 */
internal data class NestedCampaign(
    @SerializedName("name") val name: String,
    @SerializedName("product_id") val productId: String,
    @SerializedName("type") val type: ProductType,
    @SerializedName("product_context") val productContext: Map<String, Any> = emptyMap(),
    @SerializedName("count") val count: Int? = null,
    @SerializedName("global_rv_limit") val globalRewardLimit: Int? = null,
    @SerializedName("session_rv_limit") val sessionRewardLimit: Int? = null,
    @SerializedName("daily_rv_limit") val dailyRewardLimit: Int? = null,
    @SerializedName("activation_rv_limit") val activationRewardLimit: Int? = null,
    @SerializedName("is_over_after_watching_rv") val rewardOverAfterWatchLimit: Int? = null,
    @SerializedName("global_purchase") val globalPurchaseLimit: Int? = null,
    @SerializedName("session_purchase") val sessionPurchaseLimit: Int? = null,
    @SerializedName("daily_purchase") val dailyPurchaseLimit: Int? = null,
    @SerializedName("activation_purchase") val activationPurchaseLimit: Int? = null,
    @SerializedName("global_bonus") val globalBonusLimit: Int? = null,
    @SerializedName("session_bonus") val sessionBonusLimit: Int? = null,
    @SerializedName("daily_bonus") val dailyBonusLimit: Int? = null,
    @SerializedName("activation_bonus") val activationBonusLimit: Int? = null
) {
    /**
     * For Gson: with a no-arg constructor, keys absent from the JSON keep the defaults above.
     */
    private constructor() : this("", "", ProductType.CONSUMABLE)

    // Limits matching the product type; subscriptions have none.
    val limits: NestedLimits?
        get() = when (type) {
            // Rewarded products read the rv keys, for example JSON with daily_rv_limit 3 and
            // nothing else gives limitOnDay 3 and null for the other three scopes.
            ProductType.REWARDED -> compileRewardLimits()
            // Both purchase kinds share the same purchase keys.
            ProductType.CONSUMABLE, ProductType.NON_CONSUMABLE -> compilePurchaseLimits()
            ProductType.BONUS -> compileBonusLimits()
            ProductType.SUBSCRIPTION -> null
        }
}

/**
 * Maps the fields one-to-one by scope: global, session, day, then activation.
 */
internal fun NestedCampaign.compileRewardLimits() = NestedLimits(
    limitOnGlobal = globalRewardLimit,
    limitOnSession = sessionRewardLimit,
    limitOnDay = dailyRewardLimit,
    limitOnActivation = activationRewardLimit,
)

internal fun NestedCampaign.compilePurchaseLimits() =
    NestedLimits(
        limitOnGlobal = globalPurchaseLimit,
        limitOnSession = sessionPurchaseLimit,
        limitOnDay = dailyPurchaseLimit,
        limitOnActivation = activationPurchaseLimit,
    )

internal fun NestedCampaign.compileBonusLimits() =
    NestedLimits(
        limitOnGlobal = globalBonusLimit,
        limitOnSession = sessionBonusLimit,
        limitOnDay = dailyBonusLimit,
        limitOnActivation = activationBonusLimit,
    )
