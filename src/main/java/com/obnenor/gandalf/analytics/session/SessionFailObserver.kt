/*
 * Keeps session timing in a lazily created SessionPrefsStorage, and every property reads and
 * writes straight through to it. onForeground zeroes both timestamps, records the open time and
 * starts a heartbeat that stamps the current time as last activity. onSessionEvent stamps the last
 * activity the same way. onBackground stops the heartbeat and zeroes both timestamps, which stay
 * at zero until the next onForeground.
 */
package com.obnenor.gandalf.analytics.session

import android.content.Context
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit

class SessionFailObserver(private val context: Context) {
    private val prefs: SessionPrefsStorage by lazy { SessionPrefsStorage(context) }

    var sessionId: String?
        get() = prefs.sessionId
        set(value) {
            prefs.sessionId = value
        }

    var sessionOpenTimestamp: Long
        get() = prefs.sessionOpenTimeMillis
        set(value) {
            prefs.sessionOpenTimeMillis = value
        }

    var sessionLastActivityTimestamp: Long
        get() = prefs.sessionLastTimeMillis
        set(value) {
            prefs.sessionLastTimeMillis = value
        }

    private var activityDisposable: Disposable? = null

    fun onSessionStarted(startedSession: String) {
        sessionId = startedSession
    }

    fun onForeground(openTimestamp: Long) {
        resetState()
        sessionOpenTimestamp = openTimestamp
        startTrackingActivity()
    }

    fun onBackground() {
        activityDisposable?.dispose()
        resetState()
    }

    fun onSessionEvent() {
        sessionLastActivityTimestamp = System.currentTimeMillis()
    }

    private fun startTrackingActivity() {
        // Disposing first means a repeated onForeground replaces the running heartbeat instead of
        // adding a second one.
        activityDisposable?.dispose()
        // The first tick comes after 1 second and then one every 30 seconds. The ticks run on
        // RxJava's default computation scheduler, so the prefs writes happen off the calling
        // thread.
        activityDisposable = Observable.interval(1L, 30L, TimeUnit.SECONDS)
            .subscribeBy {
                sessionLastActivityTimestamp = System.currentTimeMillis()
            }
    }

    private fun resetState() {
        sessionOpenTimestamp = 0L
        sessionLastActivityTimestamp = 0L
    }
}
