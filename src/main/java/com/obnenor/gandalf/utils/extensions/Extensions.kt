/*
 * Small helpers: typed JSON parsing, the country and language tag of the device's first configured
 * locale, a package presence check, and a day string for an epoch time.
 */
package com.obnenor.gandalf.utils.extensions

import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun <T> Gson.parseJsonString(json: String, classOfT: Class<T>): T = fromJson(json, classOfT)

/**
 * Reads only the first configured locale. The country is an empty string when that locale has no
 * region.
 */
internal fun Context.getCountryCode(): String = resources.configuration.locales[0].country

internal fun Context.getLanguageWithRegion(): String = resources.configuration.locales[0].toLanguageTag()

/**
 * Asks the package manager for the package with no flags. A NameNotFoundException is the only
 * failure turned into false.
 */
internal fun Context.isAppInstalled(packageName: String): Boolean = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/**
 * The local calendar day of an epoch time, e.g. "20261216".
 */
internal fun Long.toDayString(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(this))
