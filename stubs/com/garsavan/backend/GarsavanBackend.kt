// Replacement for the Garsavan backend (a server that can't be had here): a small HTTP server on
// loopback that serves the config and ingest endpoints from its app config and keeps the events
// it receives. Tests and the example host start it and pass its url as baseEndpoint.
package com.garsavan.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class GarsavanBackend(private val apps: Map<String, App>) : AutoCloseable {

    /** One app: its API key, its ad units per format ("INTER", "REWARD") and its holdout users. */
    class App(
        val apiKey: String,
        val adUnits: Map<String, List<AdUnit>> = emptyMap(),
        val holdoutUsers: Set<String> = emptySet(),
    )

    class AdUnit(val adUnitId: String, val timeoutSecs: Int)

    /** Every event received, in the order it arrived. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** Every config request received. */
    val configRequests: MutableList<JsonObject> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/configs/v1/apps/") { exchange -> answer(exchange, ::config) }
        server.createContext("/ingest/v1/events") { exchange -> answer(exchange, ::ingest) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun config(exchange: HttpExchange, body: JsonObject): Pair<Int, String> {
        val app = apps[exchange.requestURI.path.removePrefix("/configs/v1/apps/")]
            ?: return 404 to "Unknown app"
        if (exchange.requestHeaders.getFirst(API_KEY_HEADER) != app.apiKey) return 401 to "Invalid API key"
        configRequests.add(body)
        val keys = exchange.requestURI.query.orEmpty().substringAfter("keys=").split(",")
        val format = body["ads"]!!.jsonObject["applovin"]!!.jsonObject["adFormatType"]!!.jsonPrimitive.content
        val userId = body["customerUserId"]!!.jsonPrimitive.content
        val response = buildJsonObject {
            if (ADUNITS_KEY in keys && app.adUnits.isNotEmpty()) {
                putJsonObject(ADUNITS_KEY) {
                    putJsonArray("adUnits") {
                        app.adUnits[format].orEmpty().forEach { unit ->
                            add(buildJsonObject {
                                put("adUnitId", unit.adUnitId)
                                put("timeoutSecs", unit.timeoutSecs)
                            })
                        }
                    }
                    put("inHoldout", userId in app.holdoutUsers)
                }
            }
        }
        return 200 to response.toString()
    }

    private fun ingest(exchange: HttpExchange, body: JsonObject): Pair<Int, String> {
        val key = exchange.requestHeaders.getFirst(API_KEY_HEADER)
        if (apps.values.none { it.apiKey == key }) return 401 to "Invalid API key"
        body["events"]!!.jsonArray.forEach { events.add(it.jsonObject) }
        return 202 to "{}"
    }

    private fun answer(exchange: HttpExchange, handle: (HttpExchange, JsonObject) -> Pair<Int, String>) {
        val (status, text) = if (exchange.requestMethod != "POST") {
            405 to "POST only"
        } else {
            runCatching {
                handle(exchange, Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject)
            }.getOrElse { 400 to "Bad request: ${it.message}" }
        }
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val API_KEY_HEADER = "X-API-KEY"
        const val ADUNITS_KEY = "adunits_applovin"
    }
}
