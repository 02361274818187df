/*
 * Holds a limited-time offer read through Gson and derives its end time and badge creative from
 * the optional campaign context. Both getters walk campaign, ltoContext, then badge or tag,
 * replacing each missing link with a default.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.BadgeCreative
import com.obnenor.gandalf.model.internal.BadgeResource
import com.obnenor.gandalf.model.internal.BadgeResourceType
import com.google.gson.annotations.SerializedName

data class LtoInfo(
    /**
     * Название кампании
     */
    @field:SerializedName("campaign")
    val campaignName: String,

    @field:SerializedName("spot")
    val spot: String,

    @field:SerializedName("spotImage")
    internal val defaultSpotImage: String?,

    /**
     * Время начала, в миллисекундах
     */
    @field:SerializedName("startTime")
    val startTimeMillis: Long,

    /**
     * Данные кампании
     */
    @field:SerializedName("campaignInfo")
    internal val campaign: ILtoCampaign?,

    /**
     * Время окончания предложения
     */
    @field:SerializedName("endTime")
    internal val offerEndTime: Long?
) {
    /**
     * An explicit end time wins; otherwise it is start plus the context duration, or just the
     * start when no duration exists. Example: start 1000 and duration 500 give 1500.
     */
    val endTimeMillis: Long
        get() = offerEndTime ?: (startTimeMillis + (campaign?.ltoContext
            ?.duration
            ?: 0L))

    val badgeCreative: BadgeCreative
        get() {
            val badge = campaign?.ltoContext?.badge
            val tag = campaign?.ltoContext?.badge?.tag ?: ""
            val title = campaign?.ltoContext?.badge?.title ?: ""
            val labelText = campaign?.ltoContext?.badge?.labelText ?: ""
            // A missing badge becomes an IMAGE resource with an empty URL.
            val resource = badge?.getResource() ?: BadgeResource(BadgeResourceType.IMAGE, "")
            val defaultSpotImage = defaultSpotImage
            // The badge setting wins when a badge exists; otherwise the tag setting is used
            val isTimerHidden =
                if (badge != null) badge.isTimerHidden else campaign?.ltoContext?.tag?.isTimerHidden
            // Only an explicit true hides the timer; a null from a missing badge or tag leaves it
            // visible.
            val isVisible = isTimerHidden != true
            val lastMinutesTimer = badge?.lastMinutesTimer
            val attributes = badge?.attributes ?: emptyMap()
            return BadgeCreative(
                tag, title, labelText, resource, defaultSpotImage, isVisible, lastMinutesTimer,
                attributes
            )
        }
}

/**
 * A Lottie URL takes precedence over a compressed Lottie URL, which takes precedence over the
 * image; a missing image URL becomes empty.
 */
internal fun BadgeCreativeInfo.getResource(): BadgeResource = if (lottieUrl != null) {
    BadgeResource(BadgeResourceType.LOTTIE, lottieUrl!!)
} else if (compressedLottieUrl != null) {
    BadgeResource(BadgeResourceType.COMPRESSED_LOTTIE, compressedLottieUrl!!)
} else {
    BadgeResource(BadgeResourceType.IMAGE, imageUrl ?: "")
}
