/*
 * Turns activity lifecycle callbacks into session, foreground and background signals for a single
 * listener. start registers on the application, dropping any earlier one. It resets the counters
 * and at once reports a new session and foreground. A count of started activities shows when the
 * last one stops, which records a background time. The next first activity start compares the
 * elapsed time with the session interval to decide whether a fresh random session id comes before
 * the foreground signal.
 */
package com.obnenor.gandalf.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Follows the app's activities: a session starts with the SDK and again when the app comes back
 * after more than the sessions interval in background.
 */
internal object SessionStateOwner : Application.ActivityLifecycleCallbacks {
    /**
     * This is thirty minutes in milliseconds. start restores it, so an updateSessionInterval call
     * only lasts if it comes after start.
     */
    private val DEFAULT_SESSION_INTERVAL = TimeUnit.MINUTES.toMillis(30)

    interface Listener {
        fun onSessionStarted(sessionId: String)
        fun onForeground()
        fun onBackground()
    }

    private var application: Application? = null
    private var listener: Listener? = null
    private var sessionInterval = DEFAULT_SESSION_INTERVAL
    private var startedActivities = 0
    /**
     * Holds the elapsed-realtime stamp of when the started count last fell to zero. It is null
     * right after start and again once the app returns.
     */
    private var backgroundSince: Long? = null

    fun updateSessionInterval(millis: Long) {
        sessionInterval = millis
    }

    /**
     * Starts the first session and follows the application from now on.
     */
    fun start(application: Application, listener: Listener) {
        if (this.application !== application) {
            this.application?.unregisterActivityLifecycleCallbacks(this)
            application.registerActivityLifecycleCallbacks(this)
            this.application = application
        }
        this.listener = listener
        sessionInterval = DEFAULT_SESSION_INTERVAL
        startedActivities = 0
        backgroundSince = null
        listener.onSessionStarted(UUID.randomUUID().toString())
        listener.onForeground()
    }

    override fun onActivityStarted(activity: Activity) {
        // Only the step from zero started activities goes on. Without a background stamp nothing
        // is reported, because start already reported foreground.
        if (startedActivities++ > 0) return
        val since = backgroundSince ?: return
        backgroundSince = null
        // The check is strictly greater. With the 30-minute default, exactly 30 minutes away keeps
        // the session and 31 minutes starts a new one.
        if (SystemClock.elapsedRealtime() - since > sessionInterval) {
            listener?.onSessionStarted(UUID.randomUUID().toString())
        }
        listener?.onForeground()
    }

    override fun onActivityStopped(activity: Activity) {
        // Background is reported only when no activity is left started, so one activity stopping
        // while another stays started does nothing.
        if (--startedActivities > 0) return
        backgroundSince = SystemClock.elapsedRealtime()
        listener?.onBackground()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
