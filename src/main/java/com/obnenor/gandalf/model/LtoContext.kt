/*
 * Collects a limited-time offer's settings from a CampaignModel into one LtoContext, and defines
 * the Gson records for its triggers, spots, tag and badge. from turns absent trigger and spot
 * lists into empty ones and converts the duration from minutes. The other values are passed on as
 * given and may be null.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.ActivationPeriod
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

class LtoContext(
    val triggers: List<Trigger>,
    val spots: List<Spot>,
    /**
     * In milliseconds; null when the campaign gives none.
     */
    val duration: Long?,
    val badge: BadgeCreativeInfo?,
    val tag: LtoTag?,
    val activationPeriod: ActivationPeriod?,
    val finishAt: Long?,
    val activationLimit: Int?,
    val dailyActivationLimit: Int?,
    val impressionLimitPerActivation: Int?
) {
    internal companion object {
        /**
         * A durationMinutes of 15 gives 15 × 60000 = 900000 milliseconds.
         */
        fun from(model: CampaignModel) = LtoContext(
            model.triggers.orEmpty(),
            model.spots.orEmpty(),
            model.durationMinutes?.let { TimeUnit.MINUTES.toMillis(it.toLong()) },
            model.ltoBadge,
            model.ltoTag,
            model.activationPeriod,
            model.finishAt,
            model.activationLimit,
            model.dailyActivationLimit,
            model.impressionLimitPerActivation
        )
    }
}

/**
 * An event that launches an LTO; shown at once when showOnStart is true.
 */
class Trigger : Event() {
    @SerializedName("show_on_start")
    var showOnStart: Boolean? = null
}

/**
 * name is lateinit and throws on read if the JSON has no name. image may be absent.
 */
class Spot {
    @SerializedName("name")
    lateinit var name: String

    @SerializedName("image")
    var image: String? = null
}

class LtoTag {
    @SerializedName("is_timer_hidden")
    var isTimerHidden: Boolean? = null
}

/**
 * Every field is optional, because Gson leaves missing ones null. The badge has its own
 * isTimerHidden, separate from the one in LtoTag.
 */
class BadgeCreativeInfo {
    @SerializedName("tag")
    var tag: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("label_text")
    var labelText: String? = null

    @SerializedName("lottie_url")
    var lottieUrl: String? = null

    @SerializedName("compressed_lottie_url")
    var compressedLottieUrl: String? = null

    @SerializedName("image_url")
    var imageUrl: String? = null

    @SerializedName("is_timer_hidden")
    var isTimerHidden: Boolean? = null

    @SerializedName("last_minutes_timer")
    var lastMinutesTimer: Int? = null

    @SerializedName("attributes")
    var attributes: Map<String, Any>? = null
}

/**
 * The same class under a second name, so either name can be used wherever the other is.
 */
typealias BadgeCreativeModel = BadgeCreativeInfo
