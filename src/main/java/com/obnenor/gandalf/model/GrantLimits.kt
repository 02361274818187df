/*
 * Holds per-window caps on grants. NestedLimits adds an activation window to the global, session
 * and daily ones.
 */
package com.obnenor.gandalf.model

/**
 * Reward or bonus grants allowed to a campaign per window; null doesn't limit.
 */
data class GrantLimits(val global: Int?, val session: Int?, val daily: Int?)

internal class NestedLimits(limitOnGlobal: Int?, limitOnSession: Int?, limitOnDay: Int?, limitOnActivation: Int?) {
    val global = limitOnGlobal
    val session = limitOnSession
    val daily = limitOnDay
    val activation = limitOnActivation
}
