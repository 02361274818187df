/*
 * Pairs three impression-data parameters with string keys; one key is snake case.
 */
package com.obnenor.gandalf.analytics.model

enum class ImpressionDataParam(val key: String) {
    AD_UNIT_ID("adUnitId"),
    NETWORK_NAME("networkName"),
    IMPRESSION_ID("impression_id")
}
