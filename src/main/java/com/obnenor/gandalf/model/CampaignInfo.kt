/*
 * Groups a campaign's name, statuses, events and placements with its impression, click, purchase,
 * referrer and grant limits.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.PurchaseLimits
import com.obnenor.gandalf.model.internal.ReferrerLimits

/**
 * Reward and bonus grants are limited separately, each by its own GrantLimits value.
 */
data class CampaignInfo(
    val name: String,
    val subscriptionStatus: CampaignSubscriptionStatus,
    val inAppStatus: CampaignInAppStatus,
    val authorizationStatus: CampaignAuthorizationStatus,
    val events: List<Event>,
    val placements: List<String>,
    val impressionLimit: ImpressionLimit,
    val clickLimit: Int?,
    val purchaseLimits: PurchaseLimits,
    val referrerLimits: ReferrerLimits,
    val rewardGrantLimits: GrantLimits,
    val bonusGrantLimits: GrantLimits
)
