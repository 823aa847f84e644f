/*
 * Wraps an AppLovin MAX interstitial behind the ApplovinAd interface, turning SDK callbacks into
 * suspend and flow results. loadAd clears stored state, starts the SDK load and suspends until a
 * load callback sets the load state. showAd returns a flow that triggers the SDK show once
 * collected, and the display, click, hide and revenue callbacks emit events into that flow. The
 * metadata properties read the latest ad info and errors from volatile fields.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.garsavan.ads.AdFormatType
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.coroutines.DispatcherProvider

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch

class ApplovinInterstitialAd(
    override val adUnitId: String,
    private val interstitialRepository: ApplovinInterstitialRepository,
    context: Context,
    private val disableAutoRetry: Boolean
) : ApplovinAd {

    companion object {
        private const val TAG = "ApplovinInterstitialAd"
    }

    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    private val adFormatType = AdFormatType.INTER

    /**
     * No replay or buffer is configured, so events emitted while nobody collects are dropped.
     */
    private val showFlow = MutableSharedFlow<ShowEvent>()

    /**
     * Created on first access, and both listeners are attached at that point, before any load or
     * show call can reach the SDK.
     */
    private val ad: MaxInterstitialAd by lazy {
        interstitialRepository.getOrCreate(adUnitId, context).apply {
            setListener(loadShowCallback)
            setRevenueListener(revenueCallback)
            // Auto retries are only switched off when requested; otherwise the SDK default
            // applies.
            if (disableAutoRetry) setExtraParameter("disable_auto_retries", "true")
        }
    }

    /**
     * A null value means a load is pending, and the load callbacks replace it with true or false.
     */
    private val _loadState = MutableStateFlow<Boolean?>(null)
    /**
     * The value is read when each event is built, so events carry the id that is current at
     * callback time.
     */
    override var requestId: String = ""

    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    private val loadShowCallback: MaxAdListener = object : MaxAdListener {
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
            // The callbacks are not suspend functions, so each emission is launched as a coroutine
            // in the scope.
            scope.launch {
                showFlow.emit(
                    ShowEvent.Failed(
                        ad = maxAd.toGarsavanAd(requestId),
                        message = error.message
                    )
                )
            }
        }

        // Replaces the loaded ad's info, so the metadata properties describe the ad that was
        // displayed.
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

        override fun onAdHidden(maxAd: MaxAd) {
            scope.launch {
                showFlow.emit(ShowEvent.Hidden(maxAd.toGarsavanAd(requestId)))
            }
        }
    }

    private val revenueCallback = MaxAdRevenueListener { maxAd ->
        scope.launch { showFlow.emit(ShowEvent.Revenue(maxAd.toGarsavanAd(requestId))) }
    }

    /**
     * Returns -1.0 when no ad info is held, such as before a load or just after loadAd resets it.
     */
    override val revenue: Double
        get() = maxAdInfo?.revenue ?: -1.0

    override val networkName: String?
        get() = maxAdInfo?.networkName

    override val placementTag: String?
        get() = maxAdInfo?.placement

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = maxAdInfo?.creativeId

    override val latency: Long
        get() = maxAdInfo?.requestLatencyMillis ?: -1L

    override fun isReady(): Boolean = ad.isReady

    /**
     * For example, message "No fill" with a latency of 1500 ms gives "No fill. Latency 1.5s".
     */
    override val loadErrorMsg: String?
        get() = if (maxAdLoadErrorInfo != null) {
            "${maxAdLoadErrorInfo!!.message}. Latency ${
                maxAdLoadErrorInfo!!.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)
            }"
        } else null

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    override suspend fun loadAd(): Boolean {
        // Resetting to null stops filterNotNull from returning the previous load's result.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null

        ad.loadAd()

        // Suspends until one of the load callbacks reports a result
        return _loadState.filterNotNull().first()
    }


    /**
     * Every new collector runs onSubscription again, so each collection calls showAd again.
     */
    override fun showAd(activity: Activity): SharedFlow<ShowEvent> {
        // The SDK is called once the caller collects, so no result is emitted before anyone listens.
        return showFlow.asSharedFlow().onSubscription { ad.showAd(activity) }
    }

    /**
     * Once the scope is cancelled, coroutines launched by later callbacks are cancelled, so
     * collectors receive no further events.
     */
    override fun destroy() {
        scope.cancel()
    }

}
