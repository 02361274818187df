/*
 * Exposes one Gandalf client to a plugin layer through plain arguments: JSON strings and integer
 * type codes go in, and JSON strings or GDF wrapper objects come out. Settings such as
 * environment, subscription and authorization status, referrer and logging can be set before init.
 * They are kept in fields, copied into the client when init builds it, and forwarded directly
 * after that. Members that go through gandalfClient throw IllegalStateException until init has
 * run, while the product getters and setters use the nullable client and do nothing instead.
 * Campaigns returned by provideCampaignFor are cached per GDFCampaignType for the getCurrent
 * methods, and client streams are relayed to the registered callbacks on the main thread.
 */
package com.obnenor.gandalf.plugin

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.util.Log
import com.obnenor.gandalf.Gandalf
import com.obnenor.gandalf.analytics.model.PurchaseInfo
import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.BonusCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.MixedCampaign
import com.obnenor.gandalf.model.NotificationCampaign
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.RewardedVideoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.MediaSource
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.model.GDFBonusInfo
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import com.obnenor.gandalf.plugin.model.GDFContentItem
import com.obnenor.gandalf.plugin.model.GDFLimits
import com.obnenor.gandalf.plugin.model.campaigns.GDFBannerCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFBonusCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFCampaignProduct
import com.obnenor.gandalf.plugin.model.campaigns.GDFInAppCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFInterstitialCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFMixedCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFNotificationCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFPromoCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFRewardedVideoCampaign
import com.obnenor.gandalf.plugin.model.campaigns.GDFSubscriptionCampaign
import com.obnenor.gandalf.plugin.model.mapToGDFContent
import com.obnenor.gandalf.plugin.model.mapToGDFLimits
import com.obnenor.gandalf.plugin.model.mapType
import com.obnenor.gandalf.plugin.model.lto.GDFLtoInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.safedk.android.utils.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import java.text.ParseException

/**
 * Holds the single client, the settings made before init and the callback slots. Each subscription
 * reads its callback field only when a value arrives, so callbacks can be registered before or
 * after init. Values emitted while no callback is set are dropped.
 */
class GandalfManager {

    companion object {
        private const val TAG = "[Gandalf]"

        /**
         * Created eagerly when the companion is first loaded, so getInstance needs no locking and
         * never returns null.
         */
        private val instance = GandalfManager()

        /**
         * Every call returns the same manager, so a client set up by init is reached by later calls.
         */
        @JvmStatic
        fun getInstance(): GandalfManager = instance

        // Logged wrapper around Context.startActivity; a null intent is ignored.
        @JvmStatic
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) return
            context.startActivity(intent)
        }
    }

    /**
     * Assigned before the already-initialized check, so a repeated init still replaces the context
     * used by isPortraitOrientation and openCampaignDestination, even though the client stays the
     * same.
     */
    private var application: Application? = null

    private var client: Gandalf? = null
    /**
     * Non-null view of client for members that cannot work without it; checkNotNull throws
     * IllegalStateException with this message while init has not run.
     */
    private val gandalfClient: Gandalf
        get() {
            return checkNotNull(client) {
                "Gandalf client was not initialized."
            }
        }

    /**
     * The field keeps the value so init can copy it into a client built later. A null is stored
     * but never forwarded, so clearing this does not change an existing client's environment.
     */
    var environment: Environment? = null
        set(value) {
            field = value
            if (value == null) return
            client?.run {
                environment = value
            }
        }

    var subscriptionStatus: SubscriptionState? = null
        set(value) {
            field = value
            if (value == null) return
            client?.run {
                subscriptionStatus = value
            }
        }

    var authorizationStatus: AuthorizationStatus? = null
        set(value) {
            field = value
            if (value == null) return
            client?.run {
                authorizationStatus = value
            }
        }

    /**
     * Unlike the three setters above, null is forwarded to an existing client too. init, however,
     * copies only a non-null value.
     */
    var referrerId: String? = null
        set(value) {
            field = value
            client?.run {
                referrerId = value
            }
        }

    private var configLoadedCallback: OnConfigLoadedCallback? = null
    private var featureUpdateCallback: OnFeaturesUpdateCallback? = null
    private var ltoUpdateCallback: OnLtoUpdateCallback? = null
    private var ltoCompleteCallback: OnLtoCompleteCallback? = null
    /**
     * Holds at most one raw campaign per type code. A newer campaign of the same type overwrites
     * the older one, and nothing in this class removes entries, including reset.
     */
    private val currentCampaigns = mutableMapOf<GDFCampaignType, Campaign>()

    /**
     * Defaults to true and is copied into the client at init, so logging is on unless it is turned
     * off first.
     */
    var isLoggingEnabled: Boolean = true
        set(value) {
            field = value
            client?.isLoggingEnabled = value
        }

    /**
     * Products are mapped through GDFCampaignProduct.from before serializing. Before init the list
     * is empty, so the result is "[]".
     */
    val inAppProducts: String
        get() {
            val products = client?.getInappProducts().orEmpty()
            val gdfProducts = products.map(GDFCampaignProduct::from)
            return gdfProducts.getJsonString()
        }

    /**
     * Serializes the client's products as they are, without a wrapper mapping. Before init the
     * result is "[]".
     */
    val subscriptionProducts: String
        get() {
            val products = client?.getSubscriptionProducts().orEmpty()
            return products.getJsonString()
        }

    val clientId: String
        get() = gandalfClient.clientId

    val limits: GDFLimits
        get() = gandalfClient.limits.mapToGDFLimits

    val isInitialized: Boolean
        get() = client != null

    /**
     * A second call only updates application and ignores appName, defaultConfig and clientId. On
     * the first call, client must be assigned before the observe methods run, because they
     * dereference it with !!.
     */
    fun init(application: Application, appName: String, defaultConfig: String, clientId: String? = null) {
        this.application = application
        if (isInitialized) {
            Log.d(TAG, "Gandalf sdk already initialized.")
            return
        }
        // Only settings that are non-null are copied in, so an unset value leaves the client's own
        // default in place.
        client = Gandalf(application, appName, defaultConfig, clientId).also {
            environment?.let { env -> it.environment = env }
            subscriptionStatus?.let { status -> it.subscriptionStatus = status }
            authorizationStatus?.let { status -> it.authorizationStatus = status }
            referrerId?.let { id -> it.referrerId = id }
            it.isLoggingEnabled = this.isLoggingEnabled
        }
        observeConfigLoaded()
        observeFeaturesUpdate()
        observeLtoEvents()
        Log.d(TAG, "Gandalf sdk initialization complete.")
    }

    /**
     * The returned Disposable is not kept, so the subscription lasts as long as the client's
     * stream does.
     */
    private fun observeConfigLoaded() {
        client!!.observeConfigLoaded()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { configLoadedCallback?.onLoaded() }
    }

    private fun observeFeaturesUpdate() {
        client!!.features
            .observeUpdate()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { featureUpdateCallback?.onUpdate() }
    }

    /**
     * Two streams are relayed. Each offer-list update is mapped to a JSON array of GDFLtoInfo, and
     * each completed offer is sent on its own as a single JSON object.
     */
    private fun observeLtoEvents() {
        client!!.observeLimitedOffers()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { ltoList ->
                ltoUpdateCallback?.onUpdate(ltoList.map(GDFLtoInfo::from).getJsonString())
            }
        client!!.observeCompleteOfferEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                ltoCompleteCallback?.onComplete(
                    Gson().toJson(GDFLtoInfo.from(it))
                )
            }
    }

    /**
     * Returns false before init because application is still null.
     */
    fun isPortraitOrientation(): Boolean =
        application?.run {
            getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT
        } ?: false

    /**
     * The next three calls are passed straight through and throw if init has not run.
     */
    fun setup() {
        gandalfClient.initialSetup()
    }

    fun update() {
        gandalfClient.update()
    }

    fun reset() {
        gandalfClient.resetState()
    }

    fun setConfigLoadedCallback(callback: OnConfigLoadedCallback) {
        configLoadedCallback = callback
    }

    fun setMediaSource(network: String?, campaign: String?, adGroup: String?) {
        gandalfClient.setMediaSource(MediaSource(network, campaign, adGroup))
    }

    fun setGameMode(mode: String) {
        gandalfClient.setGameMode(mode)
    }

    fun setGameLevel(level: Int) {
        gandalfClient.setGameLevel(level)
    }

    fun setGameMaxLevel(level: Int) {
        gandalfClient.setGameMaxLevel(level)
    }

    fun setOnFeaturesUpdateCallback(callback: OnFeaturesUpdateCallback) {
        featureUpdateCallback = callback
    }

    fun getAllFeatures(): String =
        gandalfClient.features.allFeatures.getJsonString()

    fun getAllDefaultFeatures(): String =
        gandalfClient.features.allDefaultFeatures.getJsonString()

    fun setLtoUpdateCallback(callback: OnLtoUpdateCallback) {
        ltoUpdateCallback = callback
    }

    fun setLtoCompleteCallback(callback: OnLtoCompleteCallback) {
        ltoCompleteCallback = callback
    }

    fun getActiveLtoOffers(): String =
        gandalfClient.limitedOffers.map(GDFLtoInfo::from).getJsonString()

    fun completeOffer(offerName: String) {
        gandalfClient.completeOffer(offerName)
    }

    /**
     * The integer code is first converted to a GDFCampaignType and then through mapType to the
     * client's own type.
     */
    fun getLastImpression(campaignType: Int, campaignName: String, event: String): Impression? =
        gandalfClient.getLastImpression(GDFCampaignType.from(campaignType).mapType, campaignName, event)

    fun hasProcessedPurchase(product: String): Boolean =
        gandalfClient.hasProcessedPurchase(product)

    /**
     * If params is malformed JSON, parseMapFromString logs the error and returns null, so the
     * client is asked with null parameters rather than the call failing. A returned campaign is
     * cached under the wrapper type derived from its own type before being converted. For example,
     * if an event returns an interstitial, getCurrentInterstitialCampaign will return it until
     * another interstitial replaces it.
     */
    @Throws(ParseException::class)
    fun provideCampaignFor(event: String, params: String? = null): GDFCampaign? {
        val parameters = params?.let {
            Gson().parseMapFromString(it)
        }
        return gandalfClient.campaign(event, parameters)?.also {
            currentCampaigns[GDFCampaignType.from(it.type)] = it
        }?.let(GDFCampaign::from)
    }

    /**
     * The safe cast makes this return null, rather than throw, if the slot holds a campaign of a
     * different class.
     */
    fun getCurrentInterstitialCampaign(): GDFInterstitialCampaign? {
        return currentCampaigns[GDFCampaignType.Interstitial]?.let {
            (it as? InterstitialCampaign)?.let(GDFInterstitialCampaign::from)
        }
    }

    /**
     * The caller picks the cache slot by its integer code, so any code whose slot holds a
     * SubscriptionCampaign yields a result.
     */
    fun getCurrentSubscriptionCampaign(campaignType: Int): GDFSubscriptionCampaign? {
        return currentCampaigns[GDFCampaignType.from(campaignType)]?.let {
            (it as? SubscriptionCampaign)?.let(GDFSubscriptionCampaign::from)
        }
    }

    fun getCurrentInAppCampaign(campaignType: Int): GDFInAppCampaign? {
        return currentCampaigns[GDFCampaignType.from(campaignType)]?.let {
            (it as? InAppCampaign)?.let(GDFInAppCampaign::from)
        }
    }

    fun getCurrentCrossPromoCampaign(campaignType: Int): GDFPromoCampaign? {
        return currentCampaigns[GDFCampaignType.from(campaignType)]?.let {
            (it as? PromoCampaign)?.let(GDFPromoCampaign::from)
        }
    }

    fun getCurrentExternalCampaign(campaignType: Int): GDFPromoCampaign? {
        return currentCampaigns[GDFCampaignType.from(campaignType)]?.let {
            (it as? PromoCampaign)?.let(GDFPromoCampaign::from)
        }
    }

    fun getCurrentBannerCampaign(): GDFBannerCampaign? {
        return currentCampaigns[GDFCampaignType.Banner]?.let {
            (it as? BannerCampaign)?.let(GDFBannerCampaign::from)
        }

    }

    fun getCurrentRewardedCampaign(campaignType: Int): GDFRewardedVideoCampaign? {
        return currentCampaigns[GDFCampaignType.from(campaignType)]?.let {
            (it as? RewardedVideoCampaign)?.let(GDFRewardedVideoCampaign::from)
        }
    }

    fun getCurrentNotificationCampaign(): GDFNotificationCampaign? {
        return currentCampaigns[GDFCampaignType.Notification]?.let {
            (it as? NotificationCampaign)?.let(GDFNotificationCampaign::from)
        }

    }

    fun getCurrentBonusCampaign(campaignType: Int): GDFBonusCampaign? {
        return currentCampaigns[GDFCampaignType.from(campaignType)]?.let {
            (it as? BonusCampaign)?.let(GDFBonusCampaign::from)
        }
    }

    fun getCurrentMixedCampaign(campaignType: Int): GDFMixedCampaign? {
        return currentCampaigns[GDFCampaignType.from(campaignType)]?.let {
            (it as? MixedCampaign)?.let(GDFMixedCampaign::from)
        }
    }

    /**
     * A null or malformed tagsString becomes an empty list, so the query runs as if no tags were
     * given. For example, "[\"a\",\"b\"]" becomes listOf("a", "b").
     */
    fun getContentList(group: String, key: String, tagsString: String? = null): String {
        val localTags = tagsString?.let {
            val gson = Gson()
            try {
                gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type)
            }
            catch (e: Exception) {
                Log.e(TAG, "Can't parse list of objects from json string: $it", e)
                null
            }
        } ?: emptyList()
        return gandalfClient.getContentList(group, key, localTags).getJsonString()
    }

    fun getEarliestContent(group: String, key: String): GDFContentItem? {
        return gandalfClient.getEarliestContent(group, key)?.mapToGDFContent
    }

    fun getLatestContent(group: String, key: String): GDFContentItem? {
        return gandalfClient.getLatestContent(group, key)?.mapToGDFContent
    }

    /**
     * Malformed params are logged and then reach the client as a null map.
     */
    fun trackCustomEvent(event: String, params: String) {
        val parameters = Gson().parseMapFromString(params)
        gandalfClient.trackCustomEvent(event, parameters)
    }

    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: String, currency: String) {
        gandalfClient.trackSubscriptionActivation(isTrial, productId, price, currency)
    }

    fun trackInApp(productId: String, price: String, currency: String) {
        gandalfClient.trackInApp(productId, price, currency)
    }

    fun trackExternalInApp(productId: String, price: String, currency: String) {
        gandalfClient.trackExternalInApp(productId, price, currency)
    }

    fun trackRewardGranted(productId: String) {
        gandalfClient.trackRewardGranted(productId)
    }

    fun trackFreeBonusGranted(productId: String) {
        gandalfClient.trackFreeBonusGranted(productId)
    }

    fun trackImpression(campaignType: Int) {
        gandalfClient.trackImpression(GDFCampaignType.from(campaignType).mapType)
    }

    /**
     * Unlike trackCustomEvent, malformed info becomes an empty map, not null.
     */
    fun trackAdsImpression(campaignType: Int, info: String) {
        val impressionInfo = Gson().parseMapFromString(info) ?: emptyMap()
        gandalfClient.trackAdsImpression(GDFCampaignType.from(campaignType).mapType, impressionInfo)
    }

    fun trackImpressionFail(campaignType: Int, reason: String) {
        gandalfClient.trackImpressionFail(GDFCampaignType.from(campaignType).mapType, reason)
    }

    fun trackClick(campaignType: Int) {
        gandalfClient.trackClick(GDFCampaignType.from(campaignType).mapType)
    }

    fun trackProductClick(campaignType: Int, productId: String) {
        gandalfClient.trackProductClick(GDFCampaignType.from(campaignType).mapType, productId)
    }

    fun trackAdsClick(campaignType: Int) {
        gandalfClient.trackAdsClick(GDFCampaignType.from(campaignType).mapType)
    }

    fun trackAdsProductClick(campaignType: Int, productId: String) {
        gandalfClient.trackAdsProductClick(GDFCampaignType.from(campaignType).mapType, productId)
    }

    /**
     * Malformed bonusesJson is logged and treated as an empty bonus list. PurchaseInfo is built
     * only when productId is non-null, so price and currency without a productId are dropped,
     * while a productId without a price or currency still creates one with nulls.
     */
    fun trackIncomeTransaction(source: String, bonusesJson: String, productId: String? = null, price: String? = null, currency: String? = null) {
        val bonuses = Gson().run {
            try {
                this.fromJson<List<GDFBonusInfo>>(bonusesJson, object : TypeToken<List<GDFBonusInfo>>() {}.type)
            }
            catch (e: Exception) {
                Log.e(TAG, "Can't parse list of objects from json string: $bonusesJson", e)
                null
            }
        } ?: emptyList()
        gandalfClient.trackIncomeTransaction(source, bonuses.map { it.mapInfo() }, productId?.let { PurchaseInfo(productId, price, currency) })
    }

    /**
     * Bonus parsing follows the same rules as trackIncomeTransaction: a parse failure is logged
     * and results in an empty list.
     */
    fun trackExpenseTransaction(bonusesJson: String) {
        val bonuses = Gson().run {
            try {
                fromJson<List<GDFBonusInfo>>(bonusesJson, object : TypeToken<List<GDFBonusInfo>>() {}.type)
            }
            catch (e: Exception) {
                Log.e(TAG, "Can't parse list of objects from json string: $bonusesJson", e)
                null
            }
        } ?: emptyList()
        gandalfClient.trackExpenseTransaction(bonuses.map { it.mapInfo() })
    }

    /**
     * Does nothing before init, because there is no application context yet.
     */
    fun openCampaignDestination(url: String) {
        application?.run {
            openPromoLink(this, url)
        }
    }

    /**
     * The context here is the Application, not an Activity, so Android requires
     * FLAG_ACTIVITY_NEW_TASK to start the view. Only ActivityNotFoundException is caught, so other
     * failures, such as from an unusual URL scheme, still reach the caller.
     */
    private fun openPromoLink(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityLogged(context, intent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG,"Can't resolve app to open promo link: $url", e)
        }
    }
}

/**
 * The top-level functions below cannot see the companion's private TAG, so it is declared again
 * here with the same value.
 */
private const val TAG = "[Gandalf]"
/**
 * Parsing into Map<String, Any> makes Gson turn JSON numbers into Double, so {"level":3} arrives
 * as 3.0. Any parse exception is logged and results in null.
 */
fun Gson.parseMapFromString(json: String): Map<String, Any>? {
    return try {
        fromJson<Map<String, Any>>(json, object: TypeToken<Map<String, Any>>(){}.type)
    } catch (e: Exception) {
        Log.e(TAG, "Can't parse map from json string: $json", e)
        null
    }
}

private inline fun <reified T> Gson.parseArray(json: String): List<T>? {
    return try {
        fromJson<List<T>>(json, object: TypeToken<List<T>>(){}.type)
    } catch (e: Exception) {
        Log.e(TAG, "Can't parse list of objects from json string: $json", e)
        null
    }
}

/**
 * A null receiver serializes as "{}" instead of the literal "null".
 */
fun Map<String, Any>?.getJsonString(): String = this?.let { Gson().toJson(this) } ?: "{}"

/**
 * Serializes as a JSON array, so an empty list gives "[]".
 */
fun List<Any>.getJsonString(): String = Gson().toJson(this)

/**
 * Reads the orientation from the current configuration of the application's resources, which is
 * compared with ORIENTATION_PORTRAIT by isPortraitOrientation.
 */
internal fun Application.getCurrentOrientation() = resources.configuration.orientation
