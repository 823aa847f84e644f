/*
 * Fetches per-app ad unit configuration from the config service on the IO dispatcher. sendRequest
 * posts the ConfigRequest with the API key header and a keys query parameter. It then decodes the
 * reply and keeps only the AppLovin ad units. Every Exception is turned into a failed Result, so
 * callers always receive a Result.
 */
package com.garsavan.ads.backend

import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.ConfigRequest
import com.garsavan.ads.backend.model.ConfigResponse
import com.garsavan.ads.backend.model.ConfigServiceResponse
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.util.GarsavanLogger

import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType

import kotlinx.coroutines.withContext

internal class ConfigApiClient(
    private val apiKey: String,
    appId: String,
    baseEndpoint: String,
) : BaseApiClient() {

    /**
     * The URL is built by plain concatenation. For example, endpoint "E" and app id "42" give
     * "E/configs/v1/apps/42", and a trailing slash on baseEndpoint would produce a double slash.
     */
    private val url = baseEndpoint + "/configs/v1/apps/" + appId

    suspend fun sendRequest(configRequest: ConfigRequest): Result<ConfigResponse> {
        return withContext(DispatcherProvider().io) {
            GarsavanLogger.info(TAG, "Sending request with body:\n$configRequest")
            try {
                val response = client.post(url) {
                    // Requests only the AppLovin ad unit key, which matches the field checked
                    // after decoding.
                    parameter("keys", DEFAULT_KEYS)
                    contentType(contentType)
                    header(API_KEY_HEADER, apiKey)
                    setBody(configRequest)
                }
                val responseText = response.bodyAsText()
                val result = json.decodeFromString<ConfigServiceResponse>(responseText)

                // A reply that decodes but lacks the AppLovin key counts as a failure, not an
                // empty success. The logged message carries more detail than the exception's.
                if (result.adunitsApplovin != null) {
                    return@withContext Result.success(ConfigResponse(result.adunitsApplovin))
                } else {
                    val message = "Empty Applovin bid floors key. Is the application configured correctly in the Garsavan platform?"
                    GarsavanLogger.error(TAG, message)
                    return@withContext Result.failure(Exception("Empty Applovin bid floors config key"))
                }

            } catch (e: Exception) {
                // Network, HTTP and decoding errors all land here, and the returned Result becomes
                // the value of withContext.
                handleApiException<ConfigResponse>(e, TAG)
            }
        }
    }

    companion object {
        private const val TAG = "ConfigApiClient"

        internal const val API_KEY_HEADER = "X-API-KEY"

        private val TEST_INTERSTITIAL_CONFIG_RESPONSE = ConfigResponse(
            AdUnitsResponse(
                listOf(
                    AdUnit("AD_UNIT_ID_1", 35_000),
                    AdUnit("AD_UNIT_ID_2", 35_000),
                    AdUnit("AD_UNIT_ID_3", 35_000),
                ),
                false,
            )
        )

        private const val DEFAULT_KEYS = "adunits_applovin"
    }
}
