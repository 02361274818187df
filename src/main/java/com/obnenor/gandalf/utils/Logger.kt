/*
 * Writes debug log lines under one fixed tag, and writes nothing while isEnabled is false.
 */
package com.obnenor.gandalf.utils

import android.util.Log

internal object Logger {
    private const val TAG = "[Gandalf]"

    var isEnabled = true

    fun log(message: String, error: Throwable? = null) {
        if (isEnabled) Log.d(TAG, message, error)
    }
}
