@file:JvmName("LtoInfoKt")

package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.BadgeResource
import com.obnenor.gandalf.model.internal.BadgeResourceType

/**
 * Lottie comes first, then compressed Lottie, then the image, with an empty URL when none is set.
 */
internal fun BadgeCreativeInfo.getResource(): BadgeResource = if (lottieUrl != null) {
    BadgeResource(BadgeResourceType.LOTTIE, lottieUrl!!)
} else if (compressedLottieUrl != null) {
    BadgeResource(BadgeResourceType.COMPRESSED_LOTTIE, compressedLottieUrl!!)
} else {
    BadgeResource(BadgeResourceType.IMAGE, imageUrl ?: "")
}
