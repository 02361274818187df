/*
 * Holds a badge's display data. parsedAttributes turns the untyped attribute map into the
 * requested class by writing it back to JSON with Gson and parsing that string.
 */
package com.obnenor.gandalf.model.internal

import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson

data class BadgeCreative(
    val tag: String,
    val title: String,
    val labelText: String,
    val resource: BadgeResource,
    val placeholder: String?,
    val hasTimer: Boolean,
    val lastMinutesTimer: Int?,
    val attributes: Map<String, Any>
) {

    fun <T> parsedAttributes(classOfT: Class<T>): T? {
        val gson = Gson()
        return gson
            .parseJsonString(gson.toJson(attributes), classOfT)
    }
}
