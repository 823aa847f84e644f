package com.garsavan.ads.adapter.applovin

import android.app.Activity
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.adapter.ShowEvent
import kotlinx.coroutines.flow.Flow

/** One AppLovin MAX ad unit of one format, loaded and shown through the SDK. */
interface ApplovinAd : GarsavanAd {

    /** The last load's error, or null when it did not fail. */
    val loadErrorMsg: String?

    /** The last show's error, or null when it did not fail. */
    val showErrorMsg: String?

    fun isReady(): Boolean

    /** Loads the ad and suspends until the SDK answers; true when it loaded. */
    suspend fun loadAd(): Boolean

    /** Shows the ad when the returned flow is collected; the flow carries what happens to it. */
    fun showAd(activity: Activity): Flow<ShowEvent>

    fun destroy()

    fun print(): String =
        "$adFormat ad $adUnitId (requestId: $requestId, network: $networkName, revenue: $revenue, ready: ${isReady()})"
}
