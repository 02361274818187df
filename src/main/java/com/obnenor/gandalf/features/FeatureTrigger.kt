/*
 * Holds the optional conditions of a feature trigger as read from JSON by Gson. These are the
 * required subscription, in-app and social authorization statuses, referrer ids to include or
 * exclude, and purchased-item lists that include or exclude when all or any items were bought. It
 * holds no logic of its own.
 */
package com.obnenor.gandalf.features

import com.obnenor.gandalf.model.CampaignAuthorizationStatus
import com.obnenor.gandalf.model.CampaignInAppStatus
import com.obnenor.gandalf.model.CampaignSubscriptionStatus
import com.obnenor.gandalf.model.PurchasedItem
import com.obnenor.gandalf.model.ReferrerItem
import com.google.gson.annotations.SerializedName

data class FeatureTrigger(
    @SerializedName("subscription_status")
    var subscriptionStatus: CampaignSubscriptionStatus? = null,

    @SerializedName("inapp_status")
    var inappStatus: CampaignInAppStatus? = null,

    @SerializedName("social_authorization_status")
    var authorizationStatus: CampaignAuthorizationStatus? = null,

    @SerializedName("include_referrer_ids")
    var includeReferrerIds: List<ReferrerItem>? = null,

    @SerializedName("exclude_referrer_ids")
    var excludeReferrerIds: List<ReferrerItem>? = null,

    @SerializedName("exclude_if_all_purchased")
    var excludeIfAllPurchased: List<PurchasedItem>? = null,

    @SerializedName("exclude_if_any_purchased")
    var excludeIfAnyPurchased: List<PurchasedItem>? = null,

    @SerializedName("include_if_all_purchased")
    var includeIfAllPurchased: List<PurchasedItem>? = null,

    @SerializedName("include_if_any_purchased")
    var includeIfAnyPurchased: List<PurchasedItem>? = null
)
