@file:JvmName("GDFLimitsKt")

package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.Limits

/**
 * Null fields, including a null interstitialLimits, fall back to the same values as
 * GDFLimits.empty.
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
