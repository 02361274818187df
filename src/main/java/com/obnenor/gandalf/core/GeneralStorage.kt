/*
 * Keeps the client id, the day and app version seen at the last session start, and the count of
 * sessions started, in a private SharedPreferences file.
 */
package com.obnenor.gandalf.core

import android.content.Context
import java.util.UUID

internal class GeneralStorage(context: Context) {
    private val prefs = context.getSharedPreferences("gandalf_general", Context.MODE_PRIVATE)

    /**
     * Made once and kept, for apps that don't give their own client id.
     */
    val clientId: String
        get() = prefs.getString(CLIENT_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(CLIENT_ID, it).apply() }

    var lastDay: String?
        get() = prefs.getString(LAST_DAY, null)
        set(value) = prefs.edit().putString(LAST_DAY, value).apply()

    var lastVersion: String?
        get() = prefs.getString(LAST_VERSION, null)
        set(value) = prefs.edit().putString(LAST_VERSION, value).apply()

    /**
     * 0 before the first session start and after a reset.
     */
    fun getGlobalSessionCounter(): Int = prefs.getInt(SESSIONS, 0)

    /**
     * Reads, adds one and writes. Two calls running at the same time could both read the same
     * value.
     */
    fun incrementGlobalSessionCounter() = prefs.edit().putInt(SESSIONS, getGlobalSessionCounter() + 1).apply()

    fun resetGlobalSessionCounter() = prefs.edit().remove(SESSIONS).apply()

    private companion object {
        const val CLIENT_ID = "client_id"
        const val LAST_DAY = "last_day"
        const val LAST_VERSION = "last_version"
        const val SESSIONS = "sessions"
    }
}
