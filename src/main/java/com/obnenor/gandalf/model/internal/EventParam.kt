/*
 * Holds one required event parameter and tests an event's parameters against it. A missing
 * parameter matches a null value, because the map lookup then also gives null.
 */
package com.obnenor.gandalf.model.internal

import com.google.gson.annotations.SerializedName

/**
 * A parameter that an event must carry with this value.
 */
class EventParam {
    @SerializedName("name")
    lateinit var name: String

    @SerializedName("value")
    var value: Any? = null
}

/**
 * Values compare as Gson reads them, so a JSON number matches as a Double on both sides.
 */
internal fun EventParam.match(input: Map<String, Any>): Boolean = input[name] == value
