/*
 * Models a transaction whose id defaults to a freshly generated random UUID string. The companion
 * factories build income entries, which carry a source, and expense entries, which leave the
 * source null.
 */
package com.obnenor.gandalf.analytics.model

import java.util.UUID

data class Transaction(
    val id: String = UUID.randomUUID().toString(),
    val type: TransactionType,
    val source: String? = null
) {
    companion object {
        fun income(source: String): Transaction =
            Transaction(type = TransactionType.INCOME, source = source)

        fun expense(): Transaction =
            Transaction(type = TransactionType.EXPENSE)
    }
}
