/*
 * Bundles application and user models and a nullable geo-IP flag, and derives device, country and
 * language details from the Android context it keeps.
 */
package com.obnenor.gandalf.core

import android.content.Context

import com.obnenor.gandalf.model.config.Application
import com.obnenor.gandalf.model.config.Device
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.utils.extensions.getCountryCode
import com.obnenor.gandalf.utils.extensions.getLanguageWithRegion

internal data class GandalfConfig(
    @Transient private val context: Context,

    val application: Application,
    val user: User,
    var turnOffGeoIP: Boolean?,
) {
    /**
     * Built once at construction, while country and language below read the context again on every
     * access.
     */
    val device = Device(context)

    val country
        get() = context.getCountryCode()

    val language
        get() = context.getLanguageWithRegion()
}
