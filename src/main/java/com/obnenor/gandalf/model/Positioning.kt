/*
 * Gson-read rules for choosing positions by number, either as a fixed list or as a start, end and
 * period. SessionPositioning pairs two such rules, one for sessions and one for events. Any field
 * is null when the JSON omits it.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * Positions of an event's occurrence (1 is the first) at which a campaign is given.
 */
class Positioning {
    @SerializedName("fixed_positions")
    var fixedPositions: List<Int>? = null

    @SerializedName("start_position")
    var startPosition: Int? = null

    @SerializedName("end_position")
    var endPosition: Int? = null

    @SerializedName("period")
    var period: Int? = null
}

/**
 * The sessions (by number) and the event's occurrences within each of them.
 */
class SessionPositioning {
    @SerializedName("session")
    var session: Positioning? = null

    @SerializedName("event")
    var event: Positioning? = null
}
