/*
 * Describes a campaign's meta block as Gson reads it. createFrom turns it into a BundleCreative
 * and a promo destination.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * The campaign's creative and, for a promo, its destination.
 */
internal class MetaInfo {
    @SerializedName("url")
    var url: String? = null

    @SerializedName("background")
    var background: CreativeBackground? = null

    @SerializedName("show_button_timeout")
    var showButtonTimeout: Int? = null

    @SerializedName("attributes")
    var attributes: Map<String, Any>? = null

    /**
     * When present, createFrom makes the destination a PromoApp for this package. When absent,
     * only link is kept.
     */
    @SerializedName("package_name")
    var packageName: String? = null

    @SerializedName("link")
    var link: String? = null
}

class CreativeBackground {
    @SerializedName("color")
    var color: String? = null

    @SerializedName("image_url")
    var imageUrl: String? = null
}
