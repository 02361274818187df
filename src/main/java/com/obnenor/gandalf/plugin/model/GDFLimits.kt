package com.obnenor.gandalf.plugin.model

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
         * Each access builds a new instance. Zero intervals and Int.MAX_VALUE per-session counts
         * match the fallbacks in mapToGDFLimits.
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
