/*
 * Lists the product kinds, where each SerializedName string is the JSON value Gson maps to that
 * constant.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

enum class ProductType {
    @SerializedName("consumable_product_id")
    CONSUMABLE,
    @SerializedName("non_consumable_product_id")
    NON_CONSUMABLE,
    @SerializedName("subscription_product_id")
    SUBSCRIPTION,
    @SerializedName("rewarded_product_id")
    REWARDED,
    @SerializedName("bonus_product_id")
    BONUS
}
