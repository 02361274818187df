/*
 * A Creative that carries a bundle URL, an optional background, a button timeout and its own
 * attribute map.
 */
package com.obnenor.gandalf.model.internal

import com.obnenor.gandalf.model.CreativeBackground

data class BundleCreative(
    val url: String,
    val background: CreativeBackground?,
    val showButtonTimeout: Int,
    override val attributes: Map<String, Any>
) : Creative()
