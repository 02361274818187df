/*
 * Holds the top-level campaigns payload as Gson reads it, including campaigns, native elements,
 * limits, tracked app ids, default products, features and content. Its methods turn the raw lists
 * into Campaign objects tied to a user, an element-to-parameter-names map and the list of spot
 * names.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

internal class CampaignsContext {
    @SerializedName("campaigns")
    var campaignModels: List<CampaignModel>? = null

    @SerializedName("native_elements")
    var elementModels: List<NativeElement>? = null

    @SerializedName("limits")
    var limits: Limits? = null

    @SerializedName("tracked_app_ids")
    var trackedAppIds: Set<String>? = null

    @SerializedName("product_ids")
    var defaultProducts: List<DefaultProduct>? = null

    @SerializedName("app_features")
    var features: Map<String, Any>? = null

    @SerializedName("default_content")
    var defaultContent: List<DefaultContentItem>? = null

    @SerializedName("content")
    var content: Map<String, ContentGroup> = emptyMap()

    /**
     * Returns null, not an empty list, when "campaigns" is missing; otherwise it returns one
     * Campaign per model, in order.
     */
    fun parsedCampaigns(userId: String) = campaignModels?.map { Campaign.createFrom(it, userId) }
    /**
     * Keys by element name, so when two elements share a name the later one wins; an element
     * without params maps to an empty list.
     */
    fun getNativeElements() =
            elementModels?.associateBy({ it.name }, { it.params?.map { param -> param.name } ?: emptyList() }) ?: emptyMap()

    /**
     * Keeps only elements whose type equals "spot" exactly and returns their names in order; the
     * result is empty when elementModels is null.
     */
    fun getSpots() = elementModels?.filter { it.type == "spot" }?.map { it.name } ?: emptyList()
}
