/*
 * Pairs a badge asset's URL with the kind of content it holds.
 */
package com.obnenor.gandalf.model.internal

data class BadgeResource(
    val type: BadgeResourceType,
    val url: String
)
