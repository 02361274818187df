/*
 * Builds config JSON for tests, starts a GandalfManager on the Robolectric Application the way the
 * game does, and pumps the main looper until work done on other threads shows up. It also runs a
 * local HTTP server that serves a config the test can change and keeps every request body. A test
 * builds a config, passes it to startManager, and calls waitUntil for results posted back to the
 * main thread.
 */
package com.obnenor.gandalf

import android.os.Looper
import com.obnenor.gandalf.plugin.GandalfManager
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A default config holding the given campaigns (JSON objects) and other top-level entries.
 */
fun config(vararg campaigns: String, extra: String = "") =
    """{"campaigns":[${campaigns.joinToString(",")}]${if (extra.isEmpty()) "" else ",$extra"}}"""

/**
 * A manager of its own, started as the game starts it, on the test's Application.
 */
fun startManager(defaultConfig: String, clientId: String? = "test-client") = GandalfManager().apply {
    // Every call makes a new manager on the same Application, which tests use as a game restart.
    init(RuntimeEnvironment.getApplication(), "TestGame", defaultConfig, clientId)
}

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Idles the main looper until the condition holds, for work done off the main thread.
 */
fun waitUntil(condition: () -> Boolean) {
    // 100 rounds with a 50 ms sleep give the condition about five seconds before the test fails.
    repeat(100) {
        idleMainLooper()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("condition not reached")
}

/**
 * A server on 127.0.0.1 that answers /config with [config] and keeps the bodies it receives.
 */
class TestServer : Closeable {
    @Volatile
    var config = "{}"
    val configRequests = CopyOnWriteArrayList<String>()
    val events = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val answer = if (exchange.requestURI.path == "/config") config.also { configRequests += body } else "{}".also { events += body }
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
