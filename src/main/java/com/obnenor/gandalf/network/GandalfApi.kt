/*
 * Posts JSON to the server over HttpURLConnection and reads the answer. Both public calls go
 * through post, which blocks the calling thread, so they must run off Android's main thread.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.model.CampaignsContext
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The server's two calls: POST {url}/config answers the config, POST {url}/events takes one event.
 */
internal class GandalfApi(private val gson: Gson) {

    fun loadConfig(environment: Environment, config: GandalfConfig): CampaignsContext {
        // country and language are read on access, so Gson, which writes fields, doesn't see them.
        val body = gson.toJsonTree(config).asJsonObject.apply {
            addProperty("country", config.country)
            addProperty("language", config.language)
        }
        // The response text is parsed straight into CampaignsContext with the same Gson instance.
        return gson.fromJson(post("${environment.url}/config", gson.toJson(body)), CampaignsContext::class.java)
    }

    fun sendEvent(environment: Environment, event: Map<String, Any?>) {
        // The response body is read and then discarded. A non-2xx answer still throws.
        post("${environment.url}/events", gson.toJson(event))
    }

    private fun post(url: String, json: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Kotlin's toByteArray encodes as UTF-8, which matches the declared charset.
            connection.outputStream.use { it.write(json.toByteArray()) }
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} from $url")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs both on success and on every exception, releasing the connection.
            connection.disconnect()
        }
    }
}
