/*
 * Holds a bonus's name, a quantity and a final balance.
 */
package com.obnenor.gandalf.analytics.model

data class BonusInfo(
    val name: String,
    val quantity: Int,
    val finalBalance: Int
)
