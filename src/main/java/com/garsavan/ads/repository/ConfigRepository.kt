/*
 * Builds config requests from fixed user, version, time zone and locale values plus per-call
 * format, country and request id, sends them through the config API client, and unwraps the
 * Applovin part of the response. Both public calls share createRequest and pass any client failure
 * back unchanged as a failed Result. The init call uses the interstitial format with fixed country
 * and id values and returns the whole ad-unit response. The fetch call asks the country provider
 * for a code each time and returns only the ad-unit list.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.AdFormatType
import com.garsavan.ads.backend.ConfigApiClient
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.Ads
import com.garsavan.ads.backend.model.AppStoreType
import com.garsavan.ads.backend.model.ApplovinAd
import com.garsavan.ads.backend.model.ConfigRequest
import com.garsavan.ads.backend.model.DeviceInfo
import com.garsavan.ads.service.CountryCodeProvider
import java.util.Locale
import java.util.TimeZone

/**
 * this repository talks to the Garsavan backend to fetch Config and AdUnits.
 */
internal class ConfigRepository(
    private val configApiClient: ConfigApiClient,
    private val countryCodeProvider: CountryCodeProvider,
    private val userId: String,
    private val version: String,
    private val timeZone: TimeZone,
    private val locale: Locale
) {

    suspend fun initializeGarsavan(): Result<AdUnitsResponse> {
        val request = createRequest(adFormatType = AdFormatType.INTER, countryCode = "", requestId = "init")
        val requestResult = configApiClient.sendRequest(configRequest = request)

        // Returning early here means the getOrThrow below runs only on success, so it never
        // throws.
        requestResult.exceptionOrNull()?.let { throwable ->
            return Result.failure(exception = throwable)
        }
        val result = requestResult.getOrThrow()
        return Result.success(result.adunitsApplovin)
    }

    suspend fun fetchAdUnitIds(adFormatType: AdFormatType, requestId: String): Result<List<AdUnit>> {
        // The provider is invoked on every fetch rather than cached, so each request carries
        // whatever country it reports at that moment.
        val request = createRequest(adFormatType, countryCodeProvider(), requestId)
        val requestResult = configApiClient.sendRequest(configRequest = request)

        requestResult.exceptionOrNull()?.let { throwable ->
            return Result.failure(exception = throwable)
        }

        val result = requestResult.getOrThrow()

        // A successful response with zero ad units becomes a failure, so any success this method
        // returns holds a non-empty list.
        if (result.adunitsApplovin.adUnits.isEmpty()) {
            return Result.failure(Exception("Garsavan backend did *not* return AdUnitIds"))
        }

        return Result.success(result.adunitsApplovin.adUnits)
    }

    private fun createRequest(
        adFormatType: AdFormatType,
        countryCode: String,
        requestId: String
    ): ConfigRequest {
        // The store is always Google Play and the platform always "android". The time zone is sent
        // by id and the locale as a language tag, so English (US) becomes "en-US". The request id
        // goes into applovinMaxAdvertisingId.
        return ConfigRequest(
            customerUserId = userId,
            deviceInfo = DeviceInfo(
                appStoreApp = AppStoreType.GooglePlayStore,
                timezone = timeZone.id,
                locale = locale.toLanguageTag(),
                appVersion = version
            ),
            ads = Ads(
                ApplovinAd(
                    adFormatType = adFormatType.name,
                    countryCode = countryCode,
                    adPlatform = "android",
                    applovinMaxAdvertisingId = requestId
                )
            )
        )
    }

    private fun addDebugAdUnits() {
        val adUnits: MutableList<AdUnit> = ArrayList()
        adUnits.add(AdUnit(adUnitId = "e6204ff1d59d2894", timeoutSecs = 120))
        adUnits.add(AdUnit(adUnitId = "8c63ff91a4a47584", timeoutSecs = 120))
    }

    companion object {
        private const val TAG = "ConfigRepository"
    }
}
