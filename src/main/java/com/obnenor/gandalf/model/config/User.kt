/*
 * Holds the player's id, fixed at creation, plus media source and game details declared as var so
 * they can change on the same instance. Data class equality covers all five fields.
 */
package com.obnenor.gandalf.model.config

import com.google.gson.annotations.SerializedName

/**
 * What the game tells about the player; sent with each config request.
 */
internal data class User(
    @SerializedName("id") val id: String,
    @SerializedName("media_source") var mediaSource: MediaSource? = null,
    @SerializedName("game_mode") var gameMode: String? = null,
    @SerializedName("game_level") var gameLevel: Int? = null,
    @SerializedName("game_max_level") var gameMaxLevel: Int? = null
)

data class MediaSource(
    @SerializedName("network") val network: String?,
    @SerializedName("campaign") val campaign: String?,
    @SerializedName("ad_group") val adGroup: String?
)
