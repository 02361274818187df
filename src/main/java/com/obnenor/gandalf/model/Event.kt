/*
 * Gson-mapped event rule with an id, optional parameters, positioning for global, daily, session
 * and app-version scope, and optional impression caps per scope and kind. Fields are filled from
 * the serialized keys, so a Kotlin name may differ from its JSON key, as version does from
 * app_version.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.EventParam
import com.google.gson.annotations.SerializedName

open class Event {
    /**
     * Declared lateinit: if the JSON has no id, the property stays unset and reading it throws.
     */
    @SerializedName("id")
    lateinit var id: String

    @SerializedName("params")
    var params: List<EventParam>? = null

    @SerializedName("global")
    var global: Positioning? = null

    @SerializedName("daily")
    var daily: Positioning? = null

    @SerializedName("session")
    var session: Positioning? = null

    @SerializedName("app_version")
    var version: Positioning? = null

    @SerializedName("global_limit")
    var globalLimit: Int? = null
    @SerializedName("daily_limit")
    var dailyLimit: Int? = null
    /**
     * The rv and bonus caps have private setters, so other code can only read them, while Gson
     * still writes their backing fields.
     */
    @SerializedName("global_rv_limit")
    var globalRewardLimit: Int? = null
        private set
    @SerializedName("daily_rv_limit")
    var dailyRewardLimit: Int? = null
        private set
    @SerializedName("global_bonus_limit")
    var globalBonusLimit: Int? = null
        private set
    @SerializedName("daily_bonus_limit")
    var dailyBonusLimit: Int? = null
        private set
    @SerializedName("session_limit")
    var sessionLimit: Int? = null

    @SerializedName("global_click_limit")
    var globalClickLimit: Int? = null

    @SerializedName("session_rv_limit")
    var sessionRewardLimit: Int? = null
        private set

    @SerializedName("session_bonus_limit")
    var sessionBonusLimit: Int? = null
        private set

    @SerializedName("event_in_session")
    var eventInSession: SessionPositioning? = null
}
