// Stand-in for the AppLovin MAX SDK's interstitial and rewarded ads (an ad service that can't be
// had here). Like the real SDK it answers asynchronously on the main looper; which units fill,
// and at what revenue, comes from AppLovinSdk.fill.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk
import java.util.concurrent.TimeUnit

abstract class MaxFullscreenAd(private val adUnitId: String, private val format: MaxAdFormat) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private val extraParameters = mutableMapOf<String, String>()
    private var loads = 0

    @Volatile
    private var loadedAd: MaxAd? = null

    val isReady: Boolean
        get() = loadedAd != null

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    fun setExtraParameter(key: String, value: String) {
        extraParameters[key] = value
    }

    fun loadAd() {
        val start = System.nanoTime()
        val creativeId = "$adUnitId-creative-${++loads}"
        mainHandler.post {
            val latency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
            val revenue = AppLovinSdk.fill[adUnitId]
            if (revenue == null) {
                listener?.onAdLoadFailed(adUnitId, MaxError("No fill", latency))
            } else {
                val ad = MaxAd(adUnitId, format, revenue, NETWORK_NAME, null, creativeId, latency)
                loadedAd = ad
                listener?.onAdLoaded(ad)
            }
        }
    }

    /** A shown ad is used up: it is no longer ready. */
    fun showAd(activity: Activity) {
        val ad = loadedAd
        loadedAd = null
        // The activity is ignored and nothing is displayed, unlike the AppLovin SDK, which
        // presents the ad in that activity.
        mainHandler.post {
            if (ad == null) {
                val notLoaded = MaxAd(adUnitId, format, -1.0, null, null, null, -1)
                listener?.onAdDisplayFailed(notLoaded, MaxError("Ad is not ready", 0))
                return@post
            }
            listener?.onAdDisplayed(ad)
            // Every successful show reports a click here, unlike the real SDK, which calls
            // onAdClicked only when the user taps the ad.
            listener?.onAdClicked(ad)
            revenueListener?.onAdRevenuePaid(ad)
            (listener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxReward())
            listener?.onAdHidden(ad)
        }
    }

    private companion object {
        const val NETWORK_NAME = "AppLovin"
    }
}

class MaxInterstitialAd(adUnitId: String) : MaxFullscreenAd(adUnitId, MaxAdFormat.INTERSTITIAL) {
    constructor(adUnitId: String, context: Context) : this(adUnitId)
}

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId, MaxAdFormat.REWARDED) {
    companion object {
        private val instances = mutableMapOf<String, MaxRewardedAd>()

        @JvmStatic
        @Synchronized
        fun getInstance(adUnitId: String): MaxRewardedAd = instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }

        @JvmStatic
        fun getInstance(adUnitId: String, context: Context): MaxRewardedAd = getInstance(adUnitId)
    }
}
