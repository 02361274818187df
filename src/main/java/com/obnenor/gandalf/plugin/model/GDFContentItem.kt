/*
 * Converts a ContentItem into the engine's form, turning null tags into an empty list.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.ContentItem

data class GDFContentItem(val value: String?, val tags: List<String>, val date: Long?)

val ContentItem.mapToGDFContent
    get() = GDFContentItem(value, tags.orEmpty(), date)
