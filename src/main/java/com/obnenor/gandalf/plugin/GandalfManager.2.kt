package com.obnenor.gandalf.plugin

import android.app.Application
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private const val TAG = "[Gandalf]"
/**
 * Returns null when parsing fails and logs the raw input. Gson reads JSON numbers in an untyped
 * map as Double.
 */
fun Gson.parseMapFromString(json: String): Map<String, Any>? {
    return try {
        fromJson<Map<String, Any>>(json, object: TypeToken<Map<String, Any>>(){}.type)
    } catch (e: Exception) {
        Log.e(TAG, "Can't parse map from json string: $json", e)
        null
    }
}

private inline fun <reified T> Gson.parseArray(json: String): List<T>? {
    return try {
        fromJson<List<T>>(json, object: TypeToken<List<T>>(){}.type)
    } catch (e: Exception) {
        Log.e(TAG, "Can't parse list of objects from json string: $json", e)
        null
    }
}

/**
 * A null map serializes as "{}" rather than "null".
 */
fun Map<String, Any>?.getJsonString(): String = this?.let { Gson().toJson(this) } ?: "{}"

fun List<Any>.getJsonString(): String = Gson().toJson(this)

internal fun Application.getCurrentOrientation() = resources.configuration.orientation
