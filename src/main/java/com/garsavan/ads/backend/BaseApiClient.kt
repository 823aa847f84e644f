/*
 * Base for backend clients: one CIO HttpClient whose content negotiation uses a shared JSON
 * format, plus a helper that logs a failed request and turns it into a failed Result.
 */
package com.garsavan.ads.backend

import com.garsavan.ads.util.GarsavanLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.ContentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** What every backend client shares: the HTTP client, its JSON format and the error handling. */
abstract class BaseApiClient {

    /**
     * Unknown keys in responses are skipped instead of failing decoding.
     */
    protected val json = Json { ignoreUnknownKeys = true }

    protected val contentType = ContentType.Application.Json

    protected val client = HttpClient(CIO) {
        install(ContentNegotiation) { json(json) }
    }

    /**
     * The exception is logged with the tag and returned inside Result.failure, not rethrown, so
     * callers handle failure through the Result.
     */
    protected fun <T> handleApiException(e: Exception, tag: String): Result<T> {
        GarsavanLogger.error(tag, "Request failed: ${e.message}", e)
        return Result.failure(e)
    }
}
