/*
 * Maps the user statuses a campaign asks for from their JSON names, and checks them against the
 * user's current statuses.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.google.gson.annotations.SerializedName

/**
 * The status a campaign asks for: ANY, or one of the user's statuses.
 */
enum class CampaignSubscriptionStatus {
    @SerializedName("any") ANY,
    @SerializedName("active") ACTIVE,
    @SerializedName("inactive") INACTIVE;

    /**
     * Matching is by constant name, so ACTIVE matches SubscriptionState.ACTIVE and ANY matches
     * every state. Renaming a constant on either side breaks the match without a compile error.
     */
    fun isCorresponded(status: SubscriptionState) = this == ANY || name == status.name
}

enum class CampaignInAppStatus {
    @SerializedName("any") ANY,
    @SerializedName("never_purchased") NEVER_PURCHASED,
    @SerializedName("purchased") PURCHASED;

    fun isCorresponded(status: InAppStatus) = this == ANY || name == status.name
}

enum class CampaignAuthorizationStatus {
    @SerializedName("any") ANY,
    @SerializedName("unknown") UNKNOWN,
    @SerializedName("authorized") AUTHORIZED,
    @SerializedName("not_authorized") NOT_AUTHORIZED;

    fun isCorresponded(status: AuthorizationStatus) = this == ANY || name == status.name
}
