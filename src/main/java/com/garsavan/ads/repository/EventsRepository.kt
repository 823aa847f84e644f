/*
 * Each public method names an event and hands its parameters to track, which builds one
 * EventsRequest holding a single Event and sends it through EventsApiClient. Nothing is batched,
 * queued or retried: every call is one request, and the caller gets back the Result from
 * sendEvents. Because the requests are separate, events can reach the backend in a different order
 * than they were tracked. trackAdClicked and trackAdHidden share trackShown, so both events carry
 * the same seven keys.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.backend.model.EventsRequest
import com.garsavan.ads.service.TimeProvider
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Sends each event to the ingest endpoint as it happens, stamped with the time and the user id.
 * Every property is named as the parameter that carries it.
 */
internal class EventsRepository(
    private val eventsApiClient: EventsApiClient,
    private val timeProvider: TimeProvider,
    private val userId: String,
) {

    /**
     * Carries no properties, so its properties object is empty.
     */
    suspend fun trackSdkInitializeAttempt() = track("sdk_initialize_attempt")

    suspend fun trackSdkInitializeFailed(errorMessage: String) =
        track("sdk_initialize_failed", "errorMessage" to errorMessage)

    /**
     * One load outcome for one ad unit: an interstitial load over two units yields two of these,
     * and each external success or failure yields one. Fields unknown for a failure, such as
     * revenue, go out as JSON null.
     */
    suspend fun trackSequentialCall(
        requestId: String,
        placementTag: String?,
        adType: String,
        network: String?,
        adUnitId: String,
        result: Boolean,
        reason: String?,
        revenue: Double?,
        creativeId: String?,
        cached: Boolean,
        latencyMs: Long?,
    ) = track(
        "sequential_call",
        "requestId" to requestId,
        "placementTag" to placementTag,
        "adType" to adType,
        "network" to network,
        "adUnitId" to adUnitId,
        "result" to result,
        "reason" to reason,
        "revenue" to revenue,
        "creativeId" to creativeId,
        "cached" to cached,
        "latencyMs" to latencyMs,
    )

    /**
     * Unlike sequential_call, network and revenue are non-null here.
     */
    suspend fun trackAdRevenue(
        requestId: String,
        placementTag: String?,
        adUnitId: String,
        adType: String,
        network: String,
        revenue: Double,
        creativeId: String?,
        cached: Boolean,
    ) = track(
        "ad_revenue",
        "requestId" to requestId,
        "placementTag" to placementTag,
        "adUnitId" to adUnitId,
        "adType" to adType,
        "network" to network,
        "revenue" to revenue,
        "creativeId" to creativeId,
        "cached" to cached,
    )

    /**
     * Carries no placementTag, unlike the clicked and hidden events.
     */
    suspend fun trackAdShowFailed(
        requestId: String,
        adFormat: String,
        networkName: String,
        creativeId: String?,
        isTimedOut: Boolean,
        errorMessage: String,
        adUnitId: String,
    ) = track(
        "ad_show_failed",
        "requestId" to requestId,
        "adFormat" to adFormat,
        "networkName" to networkName,
        "creativeId" to creativeId,
        "isTimedOut" to isTimedOut,
        "errorMessage" to errorMessage,
        "adUnitId" to adUnitId,
    )

    suspend fun trackAdClicked(
        requestId: String,
        placementTag: String?,
        adUnitId: String,
        adFormat: String,
        networkName: String,
        creativeId: String?,
        isTimedOut: Boolean,
    ) = trackShown("ad_clicked", requestId, placementTag, adUnitId, adFormat, networkName, creativeId, isTimedOut)

    suspend fun trackAdHidden(
        requestId: String,
        placementTag: String?,
        adUnitId: String,
        adFormat: String,
        networkName: String,
        creativeId: String?,
        isTimedOut: Boolean,
    ) = trackShown("ad_hidden", requestId, placementTag, adUnitId, adFormat, networkName, creativeId, isTimedOut)

    /**
     * Records the answer of a readiness check for one ad unit.
     */
    suspend fun trackIsAdReady(
        requestId: String,
        adFormat: String,
        networkName: String,
        adUnitId: String,
        isReady: Boolean,
    ) = track(
        "is_ad_ready",
        "requestId" to requestId,
        "adFormat" to adFormat,
        "networkName" to networkName,
        "adUnitId" to adUnitId,
        "isReady" to isReady,
    )

    private suspend fun trackShown(
        name: String,
        requestId: String,
        placementTag: String?,
        adUnitId: String,
        adFormat: String,
        networkName: String,
        creativeId: String?,
        isTimedOut: Boolean,
    ) = track(
        name,
        "requestId" to requestId,
        "placementTag" to placementTag,
        "adUnitId" to adUnitId,
        "adFormat" to adFormat,
        "networkName" to networkName,
        "creativeId" to creativeId,
        "isTimedOut" to isTimedOut,
    )

    /**
     * Returns the Result of sendEvents unchanged, so a failed send is only visible to callers that
     * read it.
     */
    private suspend fun track(name: String, vararg properties: Pair<String, Any?>): Result<Boolean> {
        // Numbers and Booleans keep their JSON types and anything else becomes a string: revenue
        // 0.004 becomes the number 0.004, result true stays a boolean, and null becomes JsonNull.
        // With associate, a repeated key would keep only its last value.
        val values = properties.associate { (key, value) ->
            key to when (value) {
                null -> JsonNull
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        }
        // The timestamp is read when track runs, from the injected TimeProvider.
        val event = EventsRequest.Event(name, timeProvider.currentTimeMillis(), userId, JsonObject(values))
        return eventsApiClient.sendEvents(EventsRequest(listOf(event)))
    }
}
