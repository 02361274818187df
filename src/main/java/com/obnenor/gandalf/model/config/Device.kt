/*
 * Captures device facts once, at construction, from Build and from the display metrics of the
 * given context's resources.
 */
package com.obnenor.gandalf.model.config

import android.content.Context
import android.os.Build
import com.google.gson.annotations.SerializedName

internal class Device(context: Context) {
    @SerializedName("os_version")
    val osVersion: String = Build.VERSION.RELEASE

    @SerializedName("model")
    val model: String = Build.MODEL

    @SerializedName("manufacturer")
    val manufacturer: String = Build.MANUFACTURER

    /**
     * Pixel sizes as of construction. Later display changes aren't seen by this instance.
     */
    @SerializedName("screen_width")
    val screenWidth = context.resources.displayMetrics.widthPixels

    @SerializedName("screen_height")
    val screenHeight = context.resources.displayMetrics.heightPixels
}
