/*
 * Describes the host app as sent to the server. version may be null.
 */
package com.obnenor.gandalf.model.config

import com.google.gson.annotations.SerializedName

internal data class Application(
    @SerializedName("name") val name: String,
    @SerializedName("package_name") val packageName: String,
    @SerializedName("version") val version: String?
)
