/*
 * Optional global, daily and session impression caps; the daily cap is read from either "daily" or
 * "day".
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class ImpressionLimit {
    @SerializedName("global")
    var global : Int? = null

    @SerializedName(value = "daily", alternate = ["day"])
    var daily : Int? = null

    @SerializedName("session")
    var session : Int? = null
}
