/*
 * Checks a campaign's purchase and referrer lists against the user's purchased ids and referrer
 * id. Every condition must hold for a match.
 */
package com.obnenor.gandalf.model.internal

import com.obnenor.gandalf.model.PurchasedItem
import com.obnenor.gandalf.model.ReferrerItem

data class PurchaseLimits(
    val includeIfAnyPurchased: List<PurchasedItem>?,
    val includeIfAllPurchased: List<PurchasedItem>?,
    val excludeIfAllPurchased: List<PurchasedItem>?,
    val excludeIfAnyPurchased: List<PurchasedItem>?
)

data class ReferrerLimits(
    val includeReferrerIds: List<ReferrerItem>?,
    val excludeReferrerIds: List<ReferrerItem>?
)

/**
 * An empty or missing list doesn't restrict.
 */
internal fun isCorresponds(limits: PurchaseLimits, purchased: Set<String>): Boolean {
    fun List<PurchasedItem>?.ids() = orEmpty().map { it.id }
    val includeAny = limits.includeIfAnyPurchased.ids()
    val includeAll = limits.includeIfAllPurchased.ids()
    val excludeAll = limits.excludeIfAllPurchased.ids()
    /**
     * With includeAny [a, b] and purchased {b}, the first test passes. excludeAll [a, b] with
     * purchased {a} doesn't exclude, but excludeIfAny [a] would.
     */
    return (includeAny.isEmpty() || includeAny.any { it in purchased }) &&
            (includeAll.isEmpty() || purchased.containsAll(includeAll)) &&
            (excludeAll.isEmpty() || !purchased.containsAll(excludeAll)) &&
            limits.excludeIfAnyPurchased.ids().none { it in purchased }
}

internal fun isCorresponds(limits: ReferrerLimits, referrerId: String?): Boolean {
    val include = limits.includeReferrerIds.orEmpty().map { it.id }
    val exclude = limits.excludeReferrerIds.orEmpty().map { it.id }
    // A null referrerId fails any non-empty include list but passes the exclude test.
    return (include.isEmpty() || referrerId in include) && referrerId !in exclude
}
