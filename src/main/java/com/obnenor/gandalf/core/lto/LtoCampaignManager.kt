/*
 * Starts and ends limited-time offers among the campaigns that implement ILtoCampaign.
 * launchCampaign checks the activation limits against the stored history, and on success records
 * the start and resets the offer's impression count. limitedOffers, isActive and the spot lookups
 * all work out from that start time whether the offer is still running. Changes to the offers are
 * pushed through offersUpdates, and completions through completedOffers. Gandalf sets campaigns
 * and configSpots each time it applies a config.
 */
package com.obnenor.gandalf.core.lto

import android.content.Context
import com.obnenor.gandalf.counter.NestedCampaignCounter
import com.obnenor.gandalf.counter.NestedCounterType
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.ICampaignWithCreative
import com.obnenor.gandalf.model.ILtoCampaign
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.internal.BundleCreative
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.toDayString
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.net.URL

/**
 * Launches limited-time offers and keeps their activations in SharedPreferences: the start of the
 * running one, the times of all of them and the impressions of the running one.
 */
internal class LtoCampaignManager(private val context: Context, private val nestedCounter: NestedCampaignCounter) {
    /**
     * Per campaign it holds "start|name" as millis, "activations|name" as a comma-separated list
     * of millis, and "impressions|name" as a count.
     */
    private val prefs = context.getSharedPreferences("gandalf_lto", Context.MODE_PRIVATE)
    private val offersUpdates = PublishSubject.create<List<LtoInfo>>()
    private val completedOffers = PublishSubject.create<LtoInfo>()

    /**
     * The campaigns that may hold offers: the loaded ones and the defaults.
     */
    var campaigns: List<Campaign> = emptyList()

    /**
     * The config's spots.
     */
    var configSpots: List<String> = emptyList()

    private val ltoCampaigns
        get() = campaigns.filterIsInstance<ILtoCampaign>()

    /**
     * One entry for each spot of each active offer. An active offer with two spots gives two
     * entries that share one start and end time.
     */
    val limitedOffers: List<LtoInfo>
        get() = ltoCampaigns.filter(::isActive).flatMap { campaign ->
            val start = startTime(campaign.name)
            campaign.ltoContext.spots.map { LtoInfo(campaign.name, it.name, it.image, start, campaign, endTime(campaign, start)) }
        }

    fun getSpots() = configSpots

    fun isCampaignActive(name: String) = ltoCampaigns.any { it.name == name && isActive(it) }

    fun isSuitableBySpot(name: String, spot: String) = ltoCampaigns.any { it.name == name && isActiveOn(it, spot) }

    /**
     * Follows the order of campaigns, where loaded campaigns precede the defaults.
     */
    fun findActiveOfferBySpot(spot: String): Campaign? = ltoCampaigns.firstOrNull { isActiveOn(it, spot) } as Campaign?

    private fun isActiveOn(campaign: ILtoCampaign, spot: String) =
        isActive(campaign) && campaign.ltoContext.spots.any { it.name == spot }

    /**
     * Refused after the finish time, outside the activation period, or once the activation limits
     * (in all, per day, per period) are reached.
     */
    fun launchCampaign(campaign: ILtoCampaign): Boolean {
        val lto = campaign.ltoContext
        val now = System.currentTimeMillis()
        // No stored history means an empty list.
        val activations = prefs.getString("$ACTIVATIONS|${campaign.name}", null)
            ?.split(",")?.map { it.toLong() }.orEmpty()
        val period = lto.activationPeriod
        // 0 when there is no period. The period checks below run only when a period exists.
        val periodStart = period?.getStartTimeMillis() ?: 0L
        // The daily limit compares day strings. With a limit of 2 and activations at 9:00 and
        // 12:00 today, a third activation on the same day is refused. The period limit counts only
        // activations at or after the period's start.
        val refused = lto.finishAt?.let { now >= it } == true ||
                lto.activationLimit?.let { activations.size >= it } == true ||
                lto.dailyActivationLimit?.let { limit ->
                    activations.count { it.toDayString() == now.toDayString() } >= limit
                } == true ||
                period != null && (now < periodStart || now >= period.getEndTimeMillis() ||
                        period.activationLimit?.let { limit -> activations.count { it >= periodStart } >= limit } == true)
        if (refused) return false

        // A new activation restarts the offer: the start becomes now, now is added to the history,
        // and the impression count returns to 0.
        prefs.edit()
            .putLong("$START|${campaign.name}", now)
            .putString("$ACTIVATIONS|${campaign.name}", (activations + now).joinToString(","))
            .putInt("$IMPRESSIONS|${campaign.name}", 0)
            .apply()
        (campaign as Campaign).nestedCampaigns?.forEach { nestedCounter.reset(NestedCounterType.ACTIVATION.name, it.name) }
        offersUpdates.onNext(limitedOffers)
        return true
    }

    /**
     * With no per-activation limit, an offer always fits. With a limit of 3, it fits while fewer
     * than 3 impressions are stored.
     */
    fun fitsImpressionPerActivationLimit(campaign: ILtoCampaign) =
        campaign.ltoContext.impressionLimitPerActivation?.let {
            prefs.getInt("$IMPRESSIONS|${campaign.name}", 0) < it
        } ?: true

    /**
     * Impressions are counted only while the offer is active, and for other campaigns nothing is
     * stored.
     */
    fun trackImpression(name: String) {
        if (isCampaignActive(name)) {
            prefs.edit().putInt("$IMPRESSIONS|$name", prefs.getInt("$IMPRESSIONS|$name", 0) + 1).apply()
        }
    }

    /**
     * Downloads the bundle creative's url into the cache folder, off the main thread.
     */
    fun cacheCreative(campaign: Campaign) {
        val url = ((campaign as? ICampaignWithCreative)?.creative as? BundleCreative)?.url
        if (url.isNullOrEmpty()) return
        // The file name comes from the url's hash, so caching the same url again overwrites the
        // same file.
        val file = File(context.cacheDir, "gandalf_creative_${url.hashCode()}")
        Completable.fromAction {
            URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ Logger.log("Creative cached: $url") }, { Logger.log("Can't cache creative: $url", it) })
    }

    fun observeLimitedOffers(): Observable<List<LtoInfo>> = offersUpdates

    fun observeCompleteOfferEvents(): Observable<LtoInfo> = completedOffers

    fun completeOffer(name: String) {
        // Only active offers can be completed. For an inactive or unknown name, nothing happens.
        val offer = limitedOffers.firstOrNull { it.campaignName == name } ?: return
        // Removing the start makes startTime return 0, so isActive is false from now on. The
        // activation history is kept.
        prefs.edit().remove("$START|$name").apply()
        completedOffers.onNext(offer)
        offersUpdates.onNext(limitedOffers)
    }

    /**
     * Also clears the activation history, so every activation limit starts over.
     */
    fun reset() {
        prefs.edit().clear().apply()
        offersUpdates.onNext(limitedOffers)
    }

    private fun startTime(name: String) = prefs.getLong("$START|$name", 0L)

    private fun isActive(campaign: ILtoCampaign): Boolean {
        val start = startTime(campaign.name)
        // A start of 0 means the offer was never launched or was completed.
        return start > 0L && System.currentTimeMillis() < endTime(campaign, start)
    }

    /**
     * The earliest of the end of its duration, its finish time and, when it stops with it, the end
     * of its activation period.
     */
    private fun endTime(campaign: ILtoCampaign, start: Long): Long = with(campaign.ltoContext) {
        // For example, with a start of 1000, a duration of 500 and finishAt at 1200, the end is
        // 1200. With none of the three values, the end equals the start, so the offer is never
        // active.
        listOfNotNull(
            duration?.let { start + it },
            finishAt,
            activationPeriod?.takeIf { it.forceStop }?.getEndTimeMillis()
        ).minOrNull() ?: start
    }

    private companion object {
        const val START = "start"
        const val ACTIVATIONS = "activations"
        const val IMPRESSIONS = "impressions"
    }
}
