/*
 * Holds a limited-time offer in a plain shape: its name, its spot, its start and end times and its
 * badge creative. from copies these fields across one to one from an LtoInfo.
 */
package com.obnenor.gandalf.plugin.model.lto

import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.internal.BadgeCreative

data class GDFLtoInfo(
    val name: String,
    val spot: String,
    val startTime: Long,
    val endTime: Long,
    val badge: BadgeCreative
) {
    companion object {
        fun from(info: LtoInfo) =
            GDFLtoInfo(info.campaignName, info.spot, info.startTimeMillis, info.endTimeMillis, info.badgeCreative)
    }
}
