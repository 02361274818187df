/*
 * Two transaction directions, each paired with its string key.
 */
package com.obnenor.gandalf.analytics.model

enum class TransactionType(val key: String) {
    INCOME("receive"),
    EXPENSE("spend")
}
