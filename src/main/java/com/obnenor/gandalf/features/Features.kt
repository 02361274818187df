/*
 * Resolves feature values from two maps, the defaults and the loaded set, and lets callers observe
 * updates. Both maps pass through resolve, and loaded entries override defaults key by key. A
 * loaded entry that resolves to nothing is simply absent, so the default value for that key stays
 * in place.
 */
package com.obnenor.gandalf.features

import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The app's features: an entry is a plain value, or an object with a "value" and a "trigger" whose
 * value applies only when the trigger matches the user; otherwise the default stands.
 */
class Features internal constructor(private val matches: (FeatureTrigger) -> Boolean) {
    private val gson = Gson()
    private val updates = PublishSubject.create<Unit>()
    internal var defaults: Map<String, Any> = emptyMap()
    internal var loaded: Map<String, Any> = emptyMap()

    val allDefaultFeatures: Map<String, Any>
        get() = resolve(defaults)

    val allFeatures: Map<String, Any>
        get() = allDefaultFeatures + resolve(loaded)

    fun observeUpdate(): Observable<Unit> = updates

    internal fun notifyUpdate() = updates.onNext(Unit)

    private fun resolve(features: Map<String, Any>): Map<String, Any> = features.mapNotNull { (key, entry) ->
        val triggered = (entry as? Map<*, *>)?.takeIf { it.containsKey(TRIGGER) } ?: return@mapNotNull key to entry
        val trigger = gson.fromJson(gson.toJsonTree(triggered[TRIGGER]), FeatureTrigger::class.java)
        // A trigger entry is dropped when it has no value or its trigger doesn't match. matches is
        // called only when a value is present.
        triggered[VALUE]?.takeIf { matches(trigger) }?.let { key to it }
    }.toMap()

    private companion object {
        const val TRIGGER = "trigger"
        const val VALUE = "value"
    }
}
