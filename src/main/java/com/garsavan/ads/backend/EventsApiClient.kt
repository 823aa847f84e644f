package com.garsavan.ads.backend

import com.garsavan.ads.backend.model.EventsRequest
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.util.GarsavanLogger
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext

/**
 * API client for sending events to the events ingestion backend.
 * This class handles the HTTP communication with the ingestion service.
 *
 * @property apiKey The API key sent with each request for authentication
 * @property baseEndpoint The base URL of the backend service
 */
class EventsApiClient(
    private val apiKey: String,
    baseEndpoint: String
) : BaseApiClient() {

    /**
     * baseEndpoint is joined as-is, so a trailing slash on it gives a double slash before
     * "ingest".
     */
    private val url = "$baseEndpoint/ingest/v1/events"

    /**
     * Sends a batch of events to the backend.
     * The request runs on the IO dispatcher and its outcome is logged.
     *
     * @param eventsRequest The events to send
     * @return Result wrapper containing success status or error
     */
    suspend fun sendEvents(eventsRequest: EventsRequest): Result<Boolean> {
        return withContext(DispatcherProvider().io) {
            GarsavanLogger.info(TAG, "Sending events: $eventsRequest")
            try {
                val response = client.post {
                    // Qualified so the class's url and contentType are used, not the request
                    // builder's members of the same name.
                    url(this@EventsApiClient.url)
                    contentType(this@EventsApiClient.contentType)
                    header(ConfigApiClient.API_KEY_HEADER, this@EventsApiClient.apiKey)
                    setBody(eventsRequest)
                }

                // Only 2xx statuses count as success; any other status becomes a failed Result
                // instead of an exception.
                if (response.status.isSuccess()) {
                    Result.success(true)
                } else {
                    GarsavanLogger.error(
                        TAG,
                        "Failed to send events: ${response.status}"
                    )
                    Result.failure(
                        Exception("Failed to send events: ${response.status}")
                    )
                }

            } catch (e: Exception) {
                // Errors thrown by the request go to handleApiException instead of propagating.
                handleApiException(e, TAG)
            }
        }
    }


    companion object {
        private const val TAG = "EventsApiClient"
    }
}
