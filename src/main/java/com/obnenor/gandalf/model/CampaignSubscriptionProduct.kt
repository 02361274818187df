/*
 * A product that createFromModel builds for SUBSCRIPTION entries, holding only an id and a
 * context.
 */
package com.obnenor.gandalf.model

data class CampaignSubscriptionProduct(
    override val productId: String,
    override val productContext: Map<String, Any>
) : CampaignProduct()
