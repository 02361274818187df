/*
 * Keeps integer counts in a private SharedPreferences file per counter name, one entry per window
 * and key, stored under "WINDOW|key". increment bumps a key in every window of the counter in one
 * edit, getValue reads one window, reset drops a window's entries for one key or for all keys, and
 * clear wipes the file. The typealiases bind each counter use to its own window enum.
 */
package com.obnenor.gandalf.counter

import android.content.Context

/**
 * Counts per key in each window of T, kept in SharedPreferences; a window is cleared by its name.
 */
internal class Counter<T : Enum<T>>(context: Context, name: String, private val windows: Array<T>) {
    private val prefs = context.getSharedPreferences("gandalf_counter_$name", Context.MODE_PRIVATE)

    fun getValue(key: String, window: T): Int = prefs.getInt("${window.name}|$key", 0)

    fun increment(key: String) {
        val editor = prefs.edit()
        // Each window adds one to its own stored value, so windows drift apart once one is reset:
        // a key at GLOBAL 5 and SESSION 0 becomes GLOBAL 6 and SESSION 1.
        windows.forEach { editor.putInt("${it.name}|$key", getValue(key, it) + 1) }
        editor.apply()
    }

    fun reset(window: String, key: String? = null) {
        val editor = prefs.edit()
        prefs.all.keys.filter { it == "$window|$key" || key == null && it.startsWith("$window|") }
            .forEach { editor.remove(it) }
        editor.apply()
    }

    fun clear() = prefs.edit().clear().apply()
}

internal enum class EventCounterType { GLOBAL, SESSION, DAILY, VERSION }
internal enum class ImpressionCounterType { GLOBAL, SESSION, DAILY }
internal enum class RewardCounterType { GLOBAL, SESSION, DAILY }
internal enum class BonusCounterType { GLOBAL, SESSION, DAILY }
internal enum class NestedCounterType { GLOBAL, SESSION, DAILY, ACTIVATION }
internal enum class ClickCounterType { GLOBAL }

internal typealias EventCounter = Counter<EventCounterType>
internal typealias ImpressionCounter = Counter<ImpressionCounterType>
internal typealias RewardGrantCounter = Counter<RewardCounterType>
internal typealias BonusGrantCounter = Counter<BonusCounterType>
internal typealias NestedCampaignCounter = Counter<NestedCounterType>
internal typealias ClickCounter = Counter<ClickCounterType>
