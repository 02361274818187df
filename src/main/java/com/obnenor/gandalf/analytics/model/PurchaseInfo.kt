/*
 * Identifies a purchase by product id; the other three fields default to null.
 */
package com.obnenor.gandalf.analytics.model

data class PurchaseInfo(
    val productId: String,
    val price: String? = null,
    val currency: String? = null,
    val transactionId: String? = null
)
