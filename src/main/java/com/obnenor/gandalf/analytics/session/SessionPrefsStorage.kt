/*
 * Keeps the current session's id, open time and last activity time in a private SharedPreferences
 * file. Without a stored value the id is null and the times are 0, and writes are applied
 * asynchronously.
 */
package com.obnenor.gandalf.analytics.session

import android.content.Context

internal class SessionPrefsStorage(context: Context) {
    private val prefs = context.getSharedPreferences("gandalf_session", Context.MODE_PRIVATE)

    var sessionId: String?
        get() = prefs.getString("session_id", null)
        set(value) = prefs.edit().putString("session_id", value).apply()

    var sessionOpenTimeMillis: Long
        get() = prefs.getLong("session_open_time", 0L)
        set(value) = prefs.edit().putLong("session_open_time", value).apply()

    var sessionLastTimeMillis: Long
        get() = prefs.getLong("session_last_time", 0L)
        set(value) = prefs.edit().putLong("session_last_time", value).apply()
}
