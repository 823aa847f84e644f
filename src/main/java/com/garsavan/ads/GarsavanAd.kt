/*
 * Defines the ad record that the game reports, and a factory that wraps the given values in an
 * anonymous object. Only requestId can change after creation.
 */
package com.garsavan.ads

/** An ad as the game sees it: what was loaded, from where, and for how much. */
interface GarsavanAd {
    val adUnitId: String
    val revenue: Double
    val networkName: String?
    val placementTag: String?
    val adFormat: String
    val creativeId: String?
    /** Load latency in milliseconds. */
    val latency: Long
    var requestId: String
}

fun createGarsavanAd(
    adUnitId: String,
    revenue: Double,
    networkName: String?,
    placementTag: String?,
    adFormat: String,
    creativeId: String?
): GarsavanAd {
    return object : GarsavanAd {
        override val adUnitId: String = adUnitId
        override val revenue: Double = revenue
        override val networkName: String? = networkName
        override val placementTag: String? = placementTag
        override val adFormat: String = adFormat
        override val creativeId: String? = creativeId
        /**
         * Latency is not a factory parameter, so every ad built here reports -1.
         */
        override val latency: Long = -1
        override var requestId: String = ""
    }
}

/**
 * Builds an ad with no network, placement or creative, and a revenue of -1.0.
 */
internal fun createEmptyGarsavanAd() = createGarsavanAd(
    adUnitId = "",
    revenue = -1.0,
    networkName = null,
    placementTag = null,
    adFormat = "",
    creativeId = null
)
