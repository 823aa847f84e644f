/*
 * Wraps an AppLovin MaxAd as a GarsavanAd, copying its ad details and tagging it with the caller's
 * request id.
 */
package com.garsavan.ads.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.GarsavanAd

internal fun MaxAd.toGarsavanAd(requestId: String): GarsavanAd {
    return object : GarsavanAd {
        /**
         * Each property is read once when the wrapper is built, so later changes on the MaxAd are
         * not seen.
         */
        override val adUnitId: String = this@toGarsavanAd.adUnitId
        override val revenue: Double = this@toGarsavanAd.revenue
        override val networkName: String? = this@toGarsavanAd.networkName
        override val placementTag: String? = this@toGarsavanAd.placement
        override val adFormat: String = this@toGarsavanAd.format.label
        /**
         * requestId is the only mutable property, so callers can reassign it after wrapping.
         */
        override var requestId = requestId
        override val creativeId: String? = this@toGarsavanAd.creativeId
        override val latency: Long = this@toGarsavanAd.requestLatencyMillis
    }
}
