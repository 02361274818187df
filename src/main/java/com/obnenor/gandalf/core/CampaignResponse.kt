/*
 * Pairs a campaign with the kind of source it was given for.
 */
package com.obnenor.gandalf.core

import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.ImpressionSource.SourceType

internal data class CampaignResponse(val campaign: Campaign, val sourceType: SourceType)
