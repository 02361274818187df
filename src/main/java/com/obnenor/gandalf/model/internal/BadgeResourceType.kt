/*
 * Lists the kinds of asset a badge resource can point to.
 */
package com.obnenor.gandalf.model.internal

 enum class BadgeResourceType { IMAGE, LOTTIE, COMPRESSED_LOTTIE }
