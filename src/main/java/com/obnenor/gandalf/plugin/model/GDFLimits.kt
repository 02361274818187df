/*
 * Holds ad pacing limits as non-null values, and converts the nullable Limits model by filling any
 * missing field with a fixed default.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.Limits

data class GDFLimits(
    val globalInterval: Double,
    val sessionsInterval: Double,
    val interstitialInterval: Double,
    val rewardInterstitialInterval: Double,
    val interstitialPerSession: Int,
    val impressionPerSession: Int
) {
    companion object {
        /**
         * A getter, so each access builds a new instance, with zero intervals and Int.MAX_VALUE
         * for both per-session counts.
         */
        val empty
            get() = GDFLimits(
                0.0,
                0.0,
                0.0,
                0.0,
                Int.MAX_VALUE,
                Int.MAX_VALUE
            )
    }
}

/**
 * Uses the same defaults as empty, so a Limits whose fields are all null, including a null
 * interstitialLimits, maps to a value equal to empty.
 */
internal val Limits.mapToGDFLimits
    get() = GDFLimits(
        globalInterval ?: 0.0,
        sessionsInterval ?: 0.0,
        interstitialInterval ?: 0.0,
        rewardedInterstitialInterval ?: 0.0,
        interstitialLimits?.session ?: Int.MAX_VALUE,
        impressionsPerSession ?: Int.MAX_VALUE
    )
