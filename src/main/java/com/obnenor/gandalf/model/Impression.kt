/*
 * Immutable record of one shown campaign, with impression counters overall, per session and per
 * campaign type, plus the triggering event's counters and its optional parameters.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.plugin.getJsonString

data class Impression (
        val campaignName:String,
        val isDefaultConfig:Boolean,
        val impressionNumber:Int,
        val sessionImpressionNumber:Int,
        val campaignTypeImpressionNumber:Int,
        val campaignTypeSessionImpressionNumber:Int,
        val eventName:String,
        val eventNumber:Int,
        val sessionEventNumber:Int,
        val sessionNumber: Int,
        val parameters: Map<String, String>?){
    /**
     * Recomputed from parameters on every read, through an extension that accepts a null map.
     */
    val parametersJsonString get() = parameters.getJsonString()
}
