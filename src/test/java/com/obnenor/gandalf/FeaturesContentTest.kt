/*
 * These Robolectric tests check app features and content lookups. load points the manager at a
 * TestServer serving the given features, runs setup, and waits for the features-update callback,
 * so later assertions see the loaded values. The tests show that loaded features override defaults
 * key by key, that a triggered feature waits for its condition, and how content items are ordered,
 * filtered by tags and backed by default content.
 */
package com.obnenor.gandalf

import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.OnFeaturesUpdateCallback
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeaturesContentTest {
    private fun GandalfManager.load(server: TestServer, features: String) {
        var updated = false
        // The callback is set before setup so that it is in place when the update arrives.
        // waitUntil then polls the flag.
        setOnFeaturesUpdateCallback(object : OnFeaturesUpdateCallback { override fun onUpdate() { updated = true } })
        server.config = """{"app_features":$features}"""
        environment = Environment(server.url)
        setup()
        waitUntil { updated }
    }

    @Test
    fun defaultFeaturesAnswerUntilLoadedOnesOverrideThem() = TestServer().use { s ->
        val m = startManager("""{"app_features":{"bonus":50,"theme":"plain"}}""")
        assertEquals(50, JSONObject(m.getAllFeatures()).getInt("bonus"))
        // The loaded bonus of 100 replaces the default 50. theme is absent from the load and keeps
        // its default, and getAllDefaultFeatures still reports 50.
        m.load(s, """{"bonus":100}""")
        val all = JSONObject(m.getAllFeatures())
        assertEquals(100, all.getInt("bonus"))
        assertEquals("plain", all.getString("theme"))
        assertEquals(50, JSONObject(m.getAllDefaultFeatures()).getInt("bonus"))
    }

    @Test
    fun triggeredFeatureKeepsDefaultUntilSubscriptionIsActive() = TestServer().use { s ->
        val m = startManager("""{"app_features":{"theme":"plain"}}""")
        // The loaded theme carries a trigger, so getAllFeatures keeps the default plain until the
        // subscription status turns active.
        m.load(s, """{"theme":{"value":"gold","trigger":{"subscription_status":"active"}}}""")
        assertEquals("plain", JSONObject(m.getAllFeatures()).getString("theme"))
        m.subscriptionStatus = SubscriptionState.ACTIVE
        assertEquals("gold", JSONObject(m.getAllFeatures()).getString("theme"))
    }

    @Test
    fun contentByDateAndTagsWithDefaultContentForMissingKey() {
        // Each date is the day number followed by twelve zeros, so 17 < 18 < 19 orders old, mid
        // and new.
        fun item(v: String, tags: String, d: Int) = """{"value":"$v","tags":[$tags],"date":${d}000000000000}"""
        val m = startManager("""{"content":{"news":{"home":[${item("mid", "\"a\",\"b\"", 18)},${item("old", "\"a\"", 17)},${item("new", "\"b\",\"a\",\"c\"", 19)}]}},
            "default_content":[{"group":"news","key":"tips","value":"dflt"},{"group":"news","key":"home","value":"unused"}]}""")
        assertEquals("old", m.getEarliestContent("news", "home")?.value)
        assertEquals("new", m.getLatestContent("news", "home")?.value)
        fun values(tags: String?, key: String = "home") =
            JSONArray(m.getContentList("news", key, tags)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("value") } }
        // The tag filter keeps only items carrying both a and b. That is mid and new, in their
        // config order.
        assertEquals(listOf("mid", "new"), values("""["a","b"]"""))
        // A tags string that is not valid JSON filters nothing and returns all items in config
        // order.
        assertEquals(listOf("mid", "old", "new"), values("{bad"))
        // tips has no content items, so its default content entry answers. home has items, so its
        // default is not used above.
        assertEquals(listOf("dflt"), values(null, "tips"))
    }
}
