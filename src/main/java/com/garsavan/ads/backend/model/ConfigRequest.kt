/*
 * kotlinx-serializable body of the config request, nested as ConfigRequest holding DeviceInfo and
 * Ads, which holds the AppLovin ad parameters.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfigRequest(
    val customerUserId: String,
    val deviceInfo: DeviceInfo,
    val ads: Ads,
)

@Serializable
data class DeviceInfo(
    val appStoreApp: AppStoreType,
    val timezone: String,
    val locale: String,
    val appVersion: String,
)

@Serializable
enum class AppStoreType {
    /**
     * The only value, so every request carries this store.
     */
    GooglePlayStore
}

@Serializable
data class Ads(
    val applovin: ApplovinAd,
)

@Serializable
data class ApplovinAd(
    val adFormatType: String,
    val countryCode: String,
    val adPlatform: String,
    val applovinMaxAdvertisingId: String,
)
