/*
 * Gathers the SDK's storage, tracker, limited-offer manager and campaign provider behind one
 * client. The fields are built in declaration order, and the init block then restores the purchase
 * status, picks up a session left open, starts session tracking and applies the default config
 * through use. update loads the server config on an io thread. On success it stores the loaded
 * campaigns and features and calls use, which swaps the config that the content and product
 * getters read and passes limits, spots and campaigns on to the provider and the offer manager.
 * Every track method first updates local state through the tracker and then calls track. track
 * needs environment to be set, and without it the event is only logged, while the local counters
 * still change.
 */
package com.obnenor.gandalf

import android.app.Application
import com.obnenor.gandalf.analytics.model.BonusInfo
import com.obnenor.gandalf.analytics.model.ImpressionDataParam
import com.obnenor.gandalf.analytics.model.PurchaseInfo
import com.obnenor.gandalf.analytics.model.Transaction
import com.obnenor.gandalf.analytics.session.SessionFailObserver
import com.obnenor.gandalf.core.CampaignsProvider
import com.obnenor.gandalf.core.CampaignsTracker
import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.core.lto.LtoCampaignManager
import com.obnenor.gandalf.counter.EventCounterType
import com.obnenor.gandalf.features.FeatureTrigger
import com.obnenor.gandalf.features.Features
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignInAppProduct
import com.obnenor.gandalf.model.CampaignProduct
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.ContentItem
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.ProductType
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.MediaSource
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.model.internal.PurchaseLimits
import com.obnenor.gandalf.model.internal.ReferrerLimits
import com.obnenor.gandalf.model.internal.isCorresponds
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.network.GandalfApi
import com.obnenor.gandalf.session.SessionStateOwner
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.toDayString
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * The SDK client. The default config (a CampaignsContext in JSON) is in use until the server's
 * config is loaded by initialSetup or update.
 */
class Gandalf(
    private val application: Application,
    private val appName: String,
    defaultConfig: String,
    clientId: String? = null
) {
    private val gson = Gson()
    private val api = GandalfApi(gson)
    private val storage = GeneralStorage(application)
    private val tracker = CampaignsTracker(application)
    /**
     * The manager gets the tracker's nested counter, so that launching an offer can reset the
     * ACTIVATION window of the offer's nested campaigns.
     */
    private val ltoCampaignManager = LtoCampaignManager(application, tracker.getNestedCampaignCounter())
    private val provider = CampaignsProvider(application, tracker, ltoCampaignManager, storage)
    private val sessionFailObserver = SessionFailObserver(application)
    /**
     * Parsed once with Gson, and malformed JSON makes the constructor throw. It is kept after a
     * loaded config replaces it because contentItems falls back to its defaultContent.
     */
    private val defaultContext = gson.fromJson(defaultConfig, CampaignsContext::class.java)
    /**
     * Replaced only by use. getInappProducts, getSubscriptionProducts and contentItems all read
     * through it.
     */
    private var config = defaultContext
    /**
     * A PublishSubject does not replay, so a subscriber hears only of loads that finish after it
     * subscribes.
     */
    private val configLoaded = PublishSubject.create<Unit>()
    /**
     * Sent in every config request, and compared in startSession to decide whether the VERSION
     * window is reset.
     */
    private val appVersion = application.packageManager.getPackageInfo(application.packageName, 0).versionName

    /**
     * A client id given by the app wins. Otherwise GeneralStorage returns the id it keeps,
     * creating it on first use.
     */
    val clientId: String = clientId ?: storage.clientId
    /**
     * The media source, game mode and level setters change this object, and update sends it in
     * each request, so their values reach the server only with the next update.
     */
    private val user = User(this.clientId)

    /**
     * A session left open by an earlier run (the process ended in foreground), sent at setup.
     */
    private var failedSession: Map<String, Any?>? = null

    val features = Features(::matches)

    var environment: Environment? = null
    var subscriptionStatus by provider::subscriptionStatus
    var authorizationStatus by provider::authorizationStatus
    var referrerId by provider::referrerId
    var isLoggingEnabled by Logger::isEnabled

    internal val limits: Limits
        get() = provider.limits ?: Limits()

    val limitedOffers: List<LtoInfo>
        get() = ltoCampaignManager.limitedOffers

    init {
        if (tracker.hasInAppPurchase()) provider.inAppStatus = InAppStatus.PURCHASED
        // A sessionOpenTimestamp of 0 means no open session is recorded, and failedSession stays
        // null. The values are read before SessionStateOwner starts, ahead of any session the
        // listener reports.
        failedSession = sessionFailObserver.takeIf { it.sessionOpenTimestamp != 0L }?.let {
            mapOf(
                "session_id" to it.sessionId,
                "open_time" to it.sessionOpenTimestamp,
                "last_activity_time" to it.sessionLastActivityTimestamp
            )
        }
        SessionStateOwner.start(application, object : SessionStateOwner.Listener {
            override fun onSessionStarted(sessionId: String) = startSession(sessionId)
            override fun onForeground() = sessionFailObserver.onForeground(System.currentTimeMillis())
            override fun onBackground() = sessionFailObserver.onBackground()
        })
        // Default campaigns must be set before use runs below, because use copies
        // provider.defaultCampaigns into the offer manager.
        provider.defaultCampaigns = defaultContext.parsedCampaigns(this.clientId).orEmpty()
        features.defaults = defaultContext.features.orEmpty()
        use(defaultContext)
    }

    fun initialSetup() {
        // Sent at most once. failedSession is cleared even when no environment is set, in which
        // case track only logs the event and does not send it.
        failedSession?.let { track("session_failed", it) }
        failedSession = null
        update()
    }

    /**
     * Loads the config off the main thread; on failure the config in use stays.
     */
    fun update() {
        val env = environment ?: return Logger.log("Config is not loaded: no environment is set.")
        // Carries the app's name, package and version, plus the same user object the setters
        // change.
        val request = GandalfConfig(
            application,
            com.obnenor.gandalf.model.config.Application(appName, application.packageName, appVersion),
            user,
            null
        )
        // Without observeOn, the success and error handlers also run on the io thread, so
        // configLoaded subscribers and features.notifyUpdate are called there.
        Single.fromCallable { api.loadConfig(env, request) }
            .subscribeOn(Schedulers.io())
            .subscribe({ loaded ->
                provider.campaigns = loaded.parsedCampaigns(clientId)
                features.loaded = loaded.features.orEmpty()
                use(loaded)
                Logger.log("Config loaded from ${env.url}")
                // Emitted only after use, so subscribers already see the new config, limits and
                // campaigns.
                configLoaded.onNext(Unit)
                features.notifyUpdate()
            }, { Logger.log("Can't load config from ${env.url}", it) })
    }

    /**
     * Loaded campaigns come before the defaults in the merged list. findActiveOfferBySpot takes
     * the first match, so a loaded offer wins over a default one on the same spot.
     */
    private fun use(context: CampaignsContext) {
        config = context
        provider.limits = context.limits
        ltoCampaignManager.configSpots = context.getSpots()
        ltoCampaignManager.campaigns = provider.campaigns.orEmpty() + provider.defaultCampaigns
    }

    /**
     * Run for each new session the listener reports. The SESSION window is always reset, while
     * DAILY and VERSION are reset only when the stored value differs. On the very first run both
     * stored values are null, so both windows are reset. If the stored day is yesterday's string,
     * DAILY is cleared and today's string is stored.
     */
    private fun startSession(sessionId: String) {
        storage.incrementGlobalSessionCounter()
        tracker.resetWindow(EventCounterType.SESSION.name)
        val today = System.currentTimeMillis().toDayString()
        if (storage.lastDay != today) tracker.resetWindow(EventCounterType.DAILY.name)
        if (storage.lastVersion != appVersion) tracker.resetWindow(EventCounterType.VERSION.name)
        storage.lastDay = today
        storage.lastVersion = appVersion
        sessionFailObserver.onSessionStarted(sessionId)
    }

    /**
     * The same status, referrer and purchase checks as a campaign's; a missing status is ANY.
     */
    private fun matches(trigger: FeatureTrigger): Boolean = with(trigger) {
        // A status condition passes when the trigger's status is null, because null != false, or
        // when isCorresponded returns true. For example, a trigger with no subscription status and
        // an in-app status that matches passes these two checks. The referrer and purchase checks
        // must also pass.
        subscriptionStatus?.isCorresponded(provider.subscriptionStatus) != false &&
                inappStatus?.isCorresponded(provider.inAppStatus) != false &&
                authorizationStatus?.isCorresponded(provider.authorizationStatus) != false &&
                isCorresponds(ReferrerLimits(includeReferrerIds, excludeReferrerIds), provider.referrerId) &&
                isCorresponds(
                    PurchaseLimits(includeIfAnyPurchased, includeIfAllPurchased, excludeIfAllPurchased, excludeIfAnyPurchased),
                    tracker.getAllPurchasedProducts()
                )
    }

    fun observeConfigLoaded(): Observable<Unit> = configLoaded

    fun observeLimitedOffers() = ltoCampaignManager.observeLimitedOffers()

    fun observeCompleteOfferEvents() = ltoCampaignManager.observeCompleteOfferEvents()

    fun completeOffer(name: String) = ltoCampaignManager.completeOffer(name)

    /**
     * Returns null when the provider gives no response for the event.
     */
    fun campaign(event: String, params: Map<String, Any>?): Campaign? = provider.provideCampaign(event, params)?.campaign

    fun getLastImpression(type: CampaignType, campaignName: String, event: String): Impression? =
        tracker.getLastImpression(type, campaignName, event)

    fun hasProcessedPurchase(productId: String) = tracker.hasPurchase(productId)

    /**
     * The !! cannot fail, because the filter keeps only items whose type equals one of two
     * non-null values.
     */
    fun getInappProducts(): List<CampaignProduct> = config.defaultProducts.orEmpty()
        .filter { it.type == ProductType.CONSUMABLE || it.type == ProductType.NON_CONSUMABLE }
        .map { CampaignInAppProduct(it.productId, it.productContext.orEmpty(), it.type!!) }

    fun getSubscriptionProducts(): List<String> = config.defaultProducts.orEmpty()
        .filter { it.type == ProductType.SUBSCRIPTION }.map { it.productId }

    fun setMediaSource(mediaSource: MediaSource) {
        user.mediaSource = mediaSource
    }

    fun setGameMode(mode: String) {
        user.gameMode = mode
    }

    fun setGameLevel(level: Int) {
        user.gameLevel = level
    }

    fun setGameMaxLevel(level: Int) {
        user.gameMaxLevel = level
    }

    /**
     * The items of the group and key that carry every tag; the default content answers where the
     * content has none.
     */
    fun getContentList(group: String, key: String, tags: List<String>): List<ContentItem> =
        contentItems(group, key).filter { it.tags.orEmpty().containsAll(tags) }

    /**
     * Items with no date count as 0, so they come first here and never win in getLatestContent.
     * Both return null when no item is found.
     */
    fun getEarliestContent(group: String, key: String) = contentItems(group, key).minByOrNull { it.date ?: 0L }

    fun getLatestContent(group: String, key: String) = contentItems(group, key).maxByOrNull { it.date ?: 0L }

    /**
     * The config's content map answers first. If it has nothing for the group and key, the
     * fallback is the config's defaultContent, or else the default file's, filtered by group and
     * key. For example, a loaded config with no news/home content and no defaultContent answers
     * with the default file's news/home items.
     */
    private fun contentItems(group: String, key: String): List<ContentItem> = config.content[group]?.get(key)
        ?: (config.defaultContent ?: defaultContext.defaultContent).orEmpty().filter { it.group == group && it.key == key }

    fun trackImpression(type: CampaignType) {
        // Null when no campaign of this type was requested since the last reset. Then the offer's
        // impression is not counted and no event is sent.
        val impression = tracker.trackImpression(type, storage.getGlobalSessionCounter())
            ?: return Logger.log("No campaign of type $type was given to track its impression.")
        ltoCampaignManager.trackImpression(impression.campaignName)
        track("impression", campaignParams(type))
    }

    /**
     * Unlike trackImpression, the event is sent even when no campaign was requested for the type.
     * Its campaign and event params are then null.
     */
    fun trackClick(type: CampaignType) {
        tracker.trackClick(type)
        track("click", campaignParams(type))
    }

    fun trackProductClick(type: CampaignType, productId: String) {
        tracker.trackClick(type)
        track("product_click", campaignParams(type) + ("product_id" to productId))
    }

    fun trackAdsImpression(type: CampaignType, info: Map<String, Any>) {
        tracker.trackAdsImpression(type)
        // Only keys listed in ImpressionDataParam are copied from info, and any other keys are
        // dropped.
        track("ads_impression", campaignParams(type) + ImpressionDataParam.values().mapNotNull { param ->
            info[param.key]?.let { param.key to it }
        })
    }

    /**
     * Ads clicks only send an event and change no local counter.
     */
    fun trackAdsClick(type: CampaignType) = track("ads_click", campaignParams(type))

    fun trackAdsProductClick(type: CampaignType, productId: String) =
        track("ads_product_click", campaignParams(type) + ("product_id" to productId))

    fun trackImpressionFail(type: CampaignType, reason: String) =
        track("impression_fail", campaignParams(type) + ("reason" to reason))

    fun trackInApp(productId: String, price: String, currency: String) =
        trackInAppPurchase("inapp", PurchaseInfo(productId, price, currency))

    fun trackExternalInApp(productId: String, price: String, currency: String) =
        trackInAppPurchase("external_inapp", PurchaseInfo(productId, price, currency))

    /**
     * The tracker keeps the in-app flag, which the init block reads in later runs. The provider's
     * status becomes PURCHASED at once for this run.
     */
    private fun trackInAppPurchase(event: String, purchase: PurchaseInfo) {
        tracker.trackPurchase(purchase.productId, true)
        provider.inAppStatus = InAppStatus.PURCHASED
        track(event, mapOf("purchase" to purchase))
    }

    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: String, currency: String) {
        // Passing false means a subscription is recorded as a purchase without setting the in-app
        // flag.
        tracker.trackPurchase(productId, false)
        track("subscription", mapOf("is_trial" to isTrial, "purchase" to PurchaseInfo(productId, price, currency)))
    }

    fun trackRewardGranted(productId: String) {
        tracker.trackRewardGranted(productId)
        track("reward_granted", mapOf("product_id" to productId))
    }

    fun trackFreeBonusGranted(productId: String) {
        tracker.trackBonusGranted(productId)
        track("bonus_granted", mapOf("product_id" to productId))
    }

    fun trackCustomEvent(event: String, params: Map<String, Any>?) = track(event, params.orEmpty())

    fun trackIncomeTransaction(source: String, bonuses: List<BonusInfo>, purchase: PurchaseInfo?) =
        trackTransaction(Transaction.income(source), bonuses, purchase)

    fun trackExpenseTransaction(bonuses: List<BonusInfo>) = trackTransaction(Transaction.expense(), bonuses, null)

    /**
     * A null purchase is sent as a null value under "purchase".
     */
    private fun trackTransaction(transaction: Transaction, bonuses: List<BonusInfo>, purchase: PurchaseInfo?) =
        track(
            "transaction", mapOf(
                "transaction_id" to transaction.id,
                "type" to transaction.type.key,
                "source" to transaction.source,
                "bonuses" to bonuses,
                "purchase" to purchase
            )
        )

    /**
     * Clears the counters, purchases, impressions, offer history and session count. The client id
     * and the stored day and version are kept.
     */
    fun resetState() {
        tracker.reset()
        ltoCampaignManager.reset()
        storage.resetGlobalSessionCounter()
        provider.inAppStatus = InAppStatus.NEVER_PURCHASED
    }

    /**
     * Reads the last campaign request for the type. When there is none, the campaign and event
     * values are null.
     */
    private fun campaignParams(type: CampaignType): Map<String, Any?> = tracker.getCampaignRequest(type).let {
        mapOf("campaign_type" to type, "campaign" to it?.campaign?.name, "event" to it?.source?.eventId)
    }

    /**
     * Sends one event to the server off the main thread: no retries, no batching.
     */
    private fun track(event: String, params: Map<String, Any?>) {
        // Counted as session activity even when the event is not sent for lack of an environment.
        sessionFailObserver.onSessionEvent()
        val env = environment ?: return Logger.log("Event \"$event\" is not sent: no environment is set.")
        val body = mapOf(
            "event" to event,
            "client_id" to clientId,
            "session_id" to sessionFailObserver.sessionId,
            "timestamp" to System.currentTimeMillis(),
            "params" to params
        )
        Completable.fromAction { api.sendEvent(env, body) }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { Logger.log("Can't send event \"$event\"", it) })
    }
}
