/*
 * Holds small config records read by Gson: purchased and referrer ids, native elements, default
 * products and content items.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

data class PurchasedItem(@SerializedName("id") val id: String)

data class ReferrerItem(@SerializedName("id") val id: String)

/**
 * Gson sets the lateinit fields by reflection. If the JSON lacks them, reading them throws
 * UninitializedPropertyAccessException.
 */
internal class NativeElement {
    @SerializedName("name")
    lateinit var name: String

    @SerializedName("type")
    var type: String? = null

    @SerializedName("params")
    var params: List<Param>? = null

    class Param {
        @SerializedName("name")
        lateinit var name: String
    }
}

/**
 * Only productId is required. A missing type or product context stays null.
 */
internal class DefaultProduct {
    @SerializedName("product_id")
    lateinit var productId: String

    @SerializedName("type")
    var type: ProductType? = null

    @SerializedName("product_context")
    var productContext: Map<String, Any>? = null
}

/**
 * The items of a content group by key.
 */
internal class ContentGroup : HashMap<String, List<ContentItem>>()

/**
 * Open so that DefaultContentItem can add group and key. Only value, tags and date pass to the
 * engine, through mapToGDFContent.
 */
open class ContentItem {
    @SerializedName("value")
    var value: String? = null

    @SerializedName("tags")
    var tags: List<String>? = null

    /**
     * Epoch milliseconds.
     */
    @SerializedName("date")
    var date: Long? = null
}

internal class DefaultContentItem : ContentItem() {
    @SerializedName("group")
    var group: String? = null

    @SerializedName("key")
    var key: String? = null
}

class Timezone {
    @SerializedName("name")
    var name: String? = null
}

class VersionLimit {
    @SerializedName("min")
    var min: String? = null

    @SerializedName("max")
    var max: String? = null
}
