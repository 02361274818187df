/*
 * Records which campaign was handed out for which request, and builds the string keys that tie a
 * campaign or a type to its source.
 */
package com.obnenor.gandalf.model

/**
 * Where a campaign was asked for: the event or placement id and how it matched.
 */
data class ImpressionSource(val eventId: String, val type: SourceType) {
    enum class SourceType { EVENT, PLACEMENT, TRIGGER }
}

/**
 * A campaign given for a request, as it was given.
 */
internal data class CampaignImpression(
    val campaign: Campaign,
    val source: ImpressionSource,
    val isDefault: Boolean,
    val params: Map<String, Any>?
)

/**
 * For example, "promo" with event "level_up" and EVENT gives "promo|level_up|EVENT". The two
 * functions below drop the event id.
 */
internal fun String.keyCampaignWithSource(eventId: String, source: ImpressionSource.SourceType) =
    "$this|$eventId|$source"

internal fun String.keyCampaignWithSourceType(source: ImpressionSource.SourceType) = "$this|$source"

internal fun CampaignType.keyCampaignTypeWithSourceType(source: ImpressionSource.SourceType) = "$name|$source"
