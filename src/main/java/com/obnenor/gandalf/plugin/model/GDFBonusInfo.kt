/*
 * Holds one bonus record that Gson fills from JSON and turns into the analytics BonusInfo model.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.analytics.model.BonusInfo
import com.google.gson.annotations.SerializedName

data class GDFBonusInfo(
        @SerializedName("BonusName") val name: String,
        @SerializedName("Quantity") val quantity: Int,
        @SerializedName("FinalBalance") val finalBalance: Int
) {
        /**
         * Copies all three fields across in order, with no conversion.
         */
        fun mapInfo(): BonusInfo {
                return BonusInfo(name, quantity, finalBalance)
        }
}
