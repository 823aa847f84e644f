/*
 * Wraps one AppLovin MAX rewarded ad unit behind the ApplovinAd interface, turning its listener
 * callbacks into a suspending load result and a flow of show events. The SDK object is built
 * lazily with both listeners attached, so the first call to isReady, loadAd or showAd creates it.
 * Load callbacks write the volatile info fields and the nullable load state that loadAd waits on.
 * Show and revenue callbacks launch emits on showFlow in the class's own scope. loadAd clears all
 * of this state before each request, and destroy cancels that scope.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.AdFormatType
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.coroutines.DispatcherProvider

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

class ApplovinRewardedAd internal constructor(
    private val context: Context,
    override val adUnitId: String,
    private val versionParser: ApplovinVersionParser,
    private val disableAutoRetry: Boolean)  : ApplovinAd {

    companion object {
        private const val TAG = "ApplovinRewardedAd"
    }

    override var requestId = ""
    override val adFormat = AdFormatType.REWARD.name
    override val creativeId: String? get() = maxAdInfo?.creativeId
    /**
     * Latency and revenue fall back to -1 and -1.0 while no ad info is held, for example before
     * the first successful load or right after loadAd resets it.
     */
    override val latency: Long get() = maxAdInfo?.requestLatencyMillis ?: -1
    /**
     * A load error with message "No fill" and a request latency of 250 gives "No fill. Latency
     * 250ms".
     */
    override val loadErrorMsg: String? get() = maxAdLoadErrorInfo?.run {
        "$message. Latency ${requestLatencyMillis.milliseconds}"
    }

    override val networkName: String? get() = maxAdInfo?.networkName
    override val placementTag: String? get() = maxAdInfo?.placement
    override val revenue: Double get() = maxAdInfo?.revenue ?: -1.0
    override val showErrorMsg: String? get() = maxAdShowErrorInfo?.message

    /**
     * Written from the listener callbacks and read through the getters above; onAdDisplayed
     * replaces the loaded ad's info with that of the displayed ad.
     */
    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    /**
     * With no replay or buffer, emit suspends until every current collector takes the event, and
     * the event is dropped when no one is collecting, so events reach only those collecting the
     * flow that showAd returns.
     */
    internal val showFlow = MutableSharedFlow<ShowEvent>()

    private val ad : MaxRewardedAd by lazy {
        (if (versionParser.isVersionAtLeast(13, 2)) {
            MaxRewardedAd.getInstance(adUnitId)
        } else {
            MaxRewardedAd.getInstance(adUnitId, context)
        }).apply {
            setListener(loadShowCallback)
            setRevenueListener(revenueCallback)

            if (disableAutoRetry) {
                setExtraParameter("disable_auto_retries", "true")
            }
        }
    }

    /**
     * null means a load is in flight or has not started, true means an ad loaded, and false means
     * the load failed.
     */
    private val _loadState = MutableStateFlow<Boolean?>(null)

    private val scope = CoroutineScope(DispatcherProvider().unconfined)
    private val loadShowCallback = object : MaxRewardedAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            maxAdLoadErrorInfo = error
            _loadState.value = false
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            maxAdShowErrorInfo = error
            // requestId is read when each launched emit runs, so the event carries the value
            // current at that moment.
            scope.launch {
                showFlow.emit(ShowEvent.Failed(maxAd.toGarsavanAd(requestId), error.message))
            }
        }
        override fun onAdDisplayed(maxAd: MaxAd) {
            maxAdInfo = maxAd
            scope.launch {
                showFlow.emit(ShowEvent.Success(maxAd.toGarsavanAd(requestId)))
            }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            scope.launch {
                showFlow.emit(ShowEvent.Clicked(maxAd.toGarsavanAd(requestId)))
            }
        }

        override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
            scope.launch {
                showFlow.emit(ShowEvent.Reward(maxAd.toGarsavanAd(requestId)))
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            scope.launch {
                showFlow.emit(ShowEvent.Hidden(maxAd.toGarsavanAd(requestId)))
            }
        }
    }

    private val revenueCallback = MaxAdRevenueListener { maxAd ->
        scope.launch {
            showFlow.emit(ShowEvent.Revenue(maxAd.toGarsavanAd(requestId)))
        }
    }

    override fun isReady(): Boolean = ad.isReady

    override suspend fun loadAd(): Boolean {
        // All four resets must come before ad.loadAd(), or a true or false left over from an
        // earlier load would satisfy first() at once, and that load's info would leak into this
        // result.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        ad.loadAd()
        // Suspends until onAdLoaded or onAdLoadFailed sets a non-null state, then returns that
        // value.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity): SharedFlow<ShowEvent> {
        // The SDK is called once the caller collects, so no result is emitted before anyone listens.
        return showFlow.asSharedFlow().onSubscription { ad.showAd(activity) }
    }

    override fun destroy(){
        // Once the scope is cancelled, later callbacks can no longer emit their events through it.
        scope.cancel()
    }
}
