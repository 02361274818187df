/*
 * Runs the SDK end to end through GandalfManager in a single Robolectric test and prints each
 * result, first from the bundled default config and then after loading a config from a server. The
 * four callbacks are registered before init and setup, so they are in place for anything those
 * calls report. The callback and the polling loop share the configLoaded flag. The main looper is
 * idled by hand in several places: under Robolectric, work posted to the main thread runs only
 * when its looper is idled, so the test does this to let such work run.
 */
package com.obnenor.gandalf.example

import android.os.Looper
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.OnConfigLoadedCallback
import com.obnenor.gandalf.plugin.OnFeaturesUpdateCallback
import com.obnenor.gandalf.plugin.OnLtoCompleteCallback
import com.obnenor.gandalf.plugin.OnLtoUpdateCallback
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import com.google.gson.Gson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The engine's part, run under Robolectric as the Android host: it starts the SDK from a default
 * config, loads the server's config from the stand-in (-Dgandalf.url, by default
 * http://127.0.0.1:8080), asks for campaigns, tracks what it shows and prints what each call returns.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Used by show to turn non-string results into JSON. A null result prints as "null".
     */
    private val gson = Gson()
    /**
     * Set to true only by the config-loaded callback. The loop after setup polls it to decide when
     * to stop waiting.
     */
    private var configLoaded = false

    /**
     * Strings are printed as they are, so results that are already JSON strings are not quoted and
     * escaped a second time.
     */
    private fun show(call: String, result: Any?) = println("$call -> ${if (result is String) result else gson.toJson(result)}")

    @Test
    fun run() {
        // Callbacks go on the manager before init, so nothing that init or setup reports can reach
        // it before they are in place.
        val manager = GandalfManager.getInstance()
        manager.setConfigLoadedCallback(object : OnConfigLoadedCallback {
            override fun onLoaded() {
                configLoaded = true
                println("callback: config loaded")
            }
        })
        manager.setOnFeaturesUpdateCallback(object : OnFeaturesUpdateCallback {
            override fun onUpdate() = println("callback: features updated")
        })
        manager.setLtoUpdateCallback(object : OnLtoUpdateCallback {
            override fun onUpdate(offersJson: String) = println("callback: LTO offers $offersJson")
        })
        manager.setLtoCompleteCallback(object : OnLtoCompleteCallback {
            override fun onComplete(offerJson: String) = println("callback: LTO completed $offerJson")
        })

        // The path is relative to the test process's working directory. readText throws if the
        // file is missing, which ends the test before any SDK call.
        manager.init(RuntimeEnvironment.getApplication(), "HostExample", File("example/default_config.json").readText())
        show("isInitialized", manager.isInitialized)
        show("clientId", manager.clientId)
        // No server config has been asked for yet, so any campaign here can only come from the
        // default config.
        show("provideCampaignFor(main_menu) from the default config", manager.provideCampaignFor("main_menu"))
        show("inAppProducts", manager.inAppProducts)
        show("getAllFeatures", manager.getAllFeatures())

        // The gandalf.url system property overrides the local address. The environment, media
        // source and game level are all set before setup.
        manager.environment = Environment(System.getProperty("gandalf.url", "http://127.0.0.1:8080"))
        manager.setMediaSource("example_network", "winter", "group_a")
        manager.setGameLevel(3)
        manager.setup()
        // Ten seconds. At 100 ms per round, the loop below runs about 100 times at most.
        val deadline = System.currentTimeMillis() + 10_000
        while (!configLoaded && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            // Each round idles the main looper, so a callback posted there can run and set
            // configLoaded.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // After a timeout the run still goes on, and every later call answers from the default
        // config.
        if (!configLoaded) println("config not loaded: is the stand-in server running? The default config stays.")
        show("limits", manager.limits)
        show("getAllFeatures", manager.getAllFeatures())

        val banner = manager.provideCampaignFor("main_menu")
        show("provideCampaignFor(main_menu)", banner)
        // When no campaign is given, let skips the impression, the click and the lookup.
        banner?.let {
            manager.trackImpression(it.type)
            manager.trackClick(it.type)
            // The lookup uses the campaign's own type and name and the same event the campaign was
            // asked for, "main_menu".
            show("getLastImpression", manager.getLastImpression(it.type, it.name, "main_menu"))
        }
        // The request's params are passed as a JSON object string.
        show("provideCampaignFor(level_end)", manager.provideCampaignFor("level_end", """{"result":"win"}"""))
        // Idled again, so anything the level_end request posted to the main thread runs before the
        // active offers are read.
        shadowOf(Looper.getMainLooper()).idle()
        show("getActiveLtoOffers", manager.getActiveLtoOffers())
        show("provideCampaignFor(shop)", manager.provideCampaignFor("shop"))
        show("getCurrentInAppCampaign(LtoInApp)", manager.getCurrentInAppCampaign(GDFCampaignType.LtoInApp.value))
        show("getLatestContent(news, home)", manager.getLatestContent("news", "home"))

        manager.trackInApp("gems_500", "4.99", "USD")
        show("hasProcessedPurchase(gems_500)", manager.hasProcessedPurchase("gems_500"))
        manager.trackCustomEvent("tutorial_done", """{"step":5}""")
        // The bonuses go as a JSON array with one object per granted bonus.
        manager.trackIncomeTransaction("daily_reward", """[{"BonusName":"coins","Quantity":50,"FinalBalance":150}]""")
        manager.completeOffer("shop_sale")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(500) // lets the events reach the server
    }
}
