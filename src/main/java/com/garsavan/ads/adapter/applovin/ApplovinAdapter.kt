/*
 * Loads and shows AppLovin interstitial and rewarded ads across several ad units, keeping one
 * ApplovinAd instance per ad unit id for each format so that cached ads carry over between loads.
 * loadAd reuses or creates those instances, publishes into a per-call StateFlow either the best
 * already-cached ad or the first ad that finishes loading, and publishes a failure result once
 * every load has ended without one. showAd later picks among the ready instances, using the
 * per-format ad unit order that loadAd rewrites. Each format has at most one running load job, and
 * a new loadAd call for that format cancels the previous one. The ad units given to initialize are
 * read only when an instance is first created.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.AdFormatType
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.createEmptyGarsavanAd
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.util.GarsavanLogger

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf

private const val TAG = "ApplovinAdapter"

internal class ApplovinAdapter(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val initializer: ApplovinInitializer,
    private val versionParser: ApplovinVersionParser,
) {

    /**
     * The running load coroutine for each format; replaced and cancelled by the next loadAd call
     * for the same format.
     */
    @Volatile
    private var interstitialLoadJob: Job? = null

    @Volatile
    private var rewardedLoadJob: Job? = null

    /**
     * Keyed by adUnitId and never cleared, so an instance and its loaded ad outlive the loadAd
     * call that created it. mutableMapOf keeps insertion order, which decides which ready ad
     * isAdReady finds first.
     */
    private val interstitialInstances = mutableMapOf<String, ApplovinAd>()
    private val rewardedInstances = mutableMapOf<String, ApplovinAd>()
    /**
     * A single repository shared by every interstitial instance; rewarded instances get
     * versionParser directly instead.
     */
    private val interstitialAdRepository = ApplovinInterstitialRepository(versionParser)
    /**
     * Set by initialize to every ad unit passed there; any instance whose id appears here is
     * created with disableAutoRetry true, and instances created before initialize see an empty
     * list.
     */
    private var autoRetryDisabledAdUnitIds = emptyList<AdUnit>()
    /**
     * Filled from the adUnits of the latest loadAd call and used by findHighestCpmAd to rank ads
     * that lack revenue.
     */
    private val interstitialAdUnitOrderList = mutableListOf<String>()
    private val rewardedAdUnitOrderList = mutableListOf<String>()

    /**
     * Reports whether any instance of the format is ready, taking the first ready one in map order
     * only for tracking. The tracking call is launched without waiting, and empty strings stand in
     * for the fields when no ad is ready.
     */
    fun isAdReady(adFormatType: AdFormatType): Boolean {
        val ad = when (adFormatType) {
            AdFormatType.INTER -> interstitialInstances.values.firstOrNull { it.isReady() }
            AdFormatType.REWARD -> rewardedInstances.values.firstOrNull { it.isReady() }
        }

        scope.launch {
            eventsRepository.trackIsAdReady(
                requestId = ad?.requestId ?: "",
                adFormat = ad?.adFormat ?: "",
                networkName = ad?.networkName ?: "",
                adUnitId = ad?.adUnitId ?: "",
                isReady = ad != null
            )
        }

        return ad != null
    }

    fun initialize(adUnits: List<AdUnit>) {
        this.autoRetryDisabledAdUnitIds = adUnits
        initializer.invoke(adUnits)
    }

    /**
     * Returns at once with a flow whose null value means still loading; the coroutine that fills
     * it runs on scope, outside this lock.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    @Synchronized
    fun loadAd(
        adFormatType: AdFormatType,
        context: Context,
        adUnits: List<AdUnit>,
        requestId: String,
    ): StateFlow<Result<GarsavanAd>?> {
        // Done before the launch, so showAd uses the new order even while the load is still
        // running.
        createAdUnitOrderList(adFormatType, adUnits)
        val stateFlow = MutableStateFlow<Result<GarsavanAd>?>(null)
        // The SDK key is read only for the log line.
        val sdkKey = AppLovinSdk.getInstance(context).sdkKey
        GarsavanLogger.info(
            TAG,
            "Loading for $adFormatType with AppLovin key $sdkKey, has started"
        )

        val loadProcess: suspend CoroutineScope.() -> Unit = {
            val loadingTasks = mutableListOf<Deferred<Boolean>>()
            val alreadyCachedAds = mutableListOf<ApplovinAd>()

            adUnits.forEach { adUnit ->
                GarsavanLogger.info(
                    TAG, "Loading $adFormatType ad with adUnitId: $adUnit"
                )
                // Overwrites the instance's requestId, so tracking for ads reused from an earlier
                // load reports this request.
                val ad = createOrGetAdInstance(adFormatType, adUnit.adUnitId, context, requestId)
                // Ready ads are not reloaded or tracked again; they are only candidates for the
                // cached pick below.
                if (ad.isReady()) {
                    val adUnitId = ad.adUnitId
                    // Revenue per impression times 1000 gives CPM, e.g. 0.0025 becomes 2.5.
                    val cpm = ad.revenue * 1_000
                    GarsavanLogger.info(
                        TAG,
                        "Already cached $adFormatType ad with adUnitId: $adUnitId, cpm: $cpm"
                    )
                    alreadyCachedAds.add(ad)
                    return@forEach
                }

                // Launched as a child of the load coroutine, so cancelling that coroutine cancels
                // every pending unit load. A timeoutSecs of 8 gives an 8-second limit.
                val asyncJob = startLoadingAdAsync(
                    scope = this,
                    type = adFormatType,
                    ad = ad,
                    timeout = adUnit.timeoutSecs.toDuration(DurationUnit.SECONDS),
                )
                loadingTasks.add(asyncJob)

                // The first ad that finishes loading successfully is published
                asyncJob.invokeOnCompletion { reason ->
                    if (reason != null) {
                        // Cancellation from a newer load or from the load job itself is expected
                        // and not logged; kotlinx CancellationException is this same class.
                        if (reason !is CancellationException) {
                            GarsavanLogger.warn(
                                TAG,
                                "Error loading $adFormatType ad with adUnitId: ${ad.adUnitId}. Reason $reason"
                            )
                        }
                        return@invokeOnCompletion
                    }
                    // Only the first completed load that finds the flow still empty can publish.
                    if (stateFlow.value != null) return@invokeOnCompletion

                    // getCompleted is safe here because the job has finished without an exception;
                    // false means the load failed or timed out.
                    if (asyncJob.getCompleted()) {
                        stateFlow.value = Result.success(ad.createGarsavanAdDto())
                    }
                }
            }

            val adUnitIdOrder = when (adFormatType) {
                AdFormatType.INTER -> interstitialAdUnitOrderList
                AdFormatType.REWARD -> rewardedAdUnitOrderList
            }
            val bestAlreadyCachedAd = findHighestCpmAd(alreadyCachedAds, adUnitIdOrder)
            if (bestAlreadyCachedAd != null) {
                // Set after all unit loads have been started, with no check of the current value.
                stateFlow.value = Result.success(bestAlreadyCachedAd.createGarsavanAdDto())
            }

            loadingTasks.awaitAll()
            if (stateFlow.value == null) {
                // Also reached when adUnits is empty or every unit load returned false.
                stateFlow.value = noAdResult
            }
        }

        when (adFormatType) {
            AdFormatType.INTER -> {
                // The cancelled call's flow keeps whatever value it had, possibly null.
                interstitialLoadJob?.cancel()
                interstitialLoadJob = scope.launch { loadProcess() }
            }

            AdFormatType.REWARD -> {
                rewardedLoadJob?.cancel()
                rewardedLoadJob = scope.launch { loadProcess() }
            }
        }
        return stateFlow.asStateFlow()
    }

    /**
     * Clears and refills the same list object, so findHighestCpmAd and showAd keep reading the
     * field they already hold.
     */
    private fun createAdUnitOrderList(type: AdFormatType, list: List<AdUnit>) {
        val adUnitIdOrder = when (type) {
            AdFormatType.INTER -> interstitialAdUnitOrderList
            AdFormatType.REWARD -> rewardedAdUnitOrderList
        }.apply { clear() }
        adUnitIdOrder.addAll(list.map { it.adUnitId })
    }

    private fun createOrGetAdInstance(
        type: AdFormatType,
        adUnitId: String,
        context: Context,
        requestId: String
    ): ApplovinAd {
        return when (type) {
            AdFormatType.INTER -> {
                // The instance is created only on the first request for this id; later calls reuse
                // it with the context it was first given.
                val ad = interstitialInstances.getOrPut(adUnitId) {
                    val disableAutoRetry =
                        autoRetryDisabledAdUnitIds.any { it.adUnitId == adUnitId }
                    ApplovinInterstitialAd(
                        adUnitId = adUnitId,
                        interstitialRepository = interstitialAdRepository,
                        context = context,
                        disableAutoRetry = disableAutoRetry,
                    )
                }
                ad.requestId = requestId
                ad
            }

            AdFormatType.REWARD -> {
                val ad = rewardedInstances.getOrPut(adUnitId) {
                    ApplovinRewardedAd(
                        context, adUnitId, versionParser,
                        autoRetryDisabledAdUnitIds.any { it.adUnitId == adUnitId }
                    )
                }
                ad.requestId = requestId
                ad
            }
        }
    }

    /**
     * The Deferred yields true only for a filled ad; each finished load, filled or not, is
     * reported through trackAdSequentialCall.
     */
    private fun startLoadingAdAsync(
        scope: CoroutineScope,
        type: AdFormatType,
        ad: ApplovinAd,
        timeout: Duration,
    ) = scope.async {
        try {
            withTimeout(timeout) {
                val isSuccess = ad.loadAd()
                if (isSuccess) {
                    val latencyDuration = ad.latency.toDuration(DurationUnit.MILLISECONDS)
                    val adUnitId = ad.adUnitId
                    val cpm = ad.revenue * 1_000
                    GarsavanLogger.info(
                        TAG,
                        "Load success ($latencyDuration) $type ad with adUnitId: $adUnitId, cpm: $cpm"
                    )
                    trackAdSequentialCall(ad, isSuccess)
                } else {
                    val adUnitId = ad.adUnitId
                    val errorMsg = ad.loadErrorMsg
                    val failMessage = "Load failed $type ad with adUnitId: $adUnitId. Reason: $errorMsg"
                    GarsavanLogger.info(TAG, failMessage)
                    trackAdSequentialCall(ad, isFilled = false, loadFailMessage = failMessage)
                }
                isSuccess
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException extends CancellationException, so this catch must stay
            // before the general cancellation one; a timeout counts as not filled.
            val failMessage =
                "Load timeout (" + timeout + ") " + type + " ad with adUnitId: " + ad.adUnitId
            GarsavanLogger.info(TAG, failMessage)
            trackAdSequentialCall(ad, isFilled = false, loadFailMessage = failMessage)
            false
        } catch (e: CancellationException) {
            // A newer load for the same format cancelled this one: no load result to report.
            throw e
        } catch (e: Exception) {
            // Any other exception is turned into false so that awaitAll in loadAd does not fail.
            val failMessage = "Load failed $type ad with adUnitId: ${ad.adUnitId}. Reason: ${e.message}"
            GarsavanLogger.info(TAG, failMessage)
            trackAdSequentialCall(ad, isFilled = false, loadFailMessage = failMessage)
            false
        }
    }

    /**
     * Picks among ready instances only, with the same ranking loadAd uses for cached ads.
     */
    fun showAd(adFormatType: AdFormatType, activity: Activity): Flow<ShowEvent> {
        val ad = when (adFormatType) {
            AdFormatType.INTER -> {
                findHighestCpmAd(
                    ads = interstitialInstances.values.filter { it.isReady() },
                    adUnitOrder = interstitialAdUnitOrderList
                )
            }

            AdFormatType.REWARD -> {
                findHighestCpmAd(
                    ads = rewardedInstances.values.filter { it.isReady() },
                    adUnitOrder = rewardedAdUnitOrderList
                )
            }
        }
        // With no ready ad, the Failed event uses an empty ad, and the warning is logged when this
        // flow is built, before anyone collects it.
        return ad?.showAd(activity) ?: flowOf(
            ShowEvent.Failed(
                createEmptyGarsavanAd(),
                "Show error: No loaded $adFormatType ad."
            ).also {
                GarsavanLogger.warn(
                    TAG,
                    "Show error: No loaded $adFormatType ad."
                )
            }
        )
    }

    // Falls back to the configured ad unit order when any ad has no revenue info
    private fun findHighestCpmAd(ads: List<ApplovinAd>, adUnitOrder: List<String>): ApplovinAd? {
        // With ads A (revenue 0.0, order index 2) and B (revenue 0.4, order index 0), A lacks
        // revenue, so B wins by order. Ids missing from the order rank last via Int.MAX_VALUE; an
        // empty list yields null.
        return if (ads.any { it.revenue <= 0.0 }) {
            val adsWithoutRevenue = ads.filter { it.revenue <= 0.0 }
            adsWithoutRevenue.forEach { ad ->
                GarsavanLogger.info(
                    TAG,
                    "Network ${ad.networkName} with adUnitId ${ad.adUnitId} has no revenue info. Revenue: ${ad.revenue}"
                )
            }
            // minByOrNull returns the first of equal keys, so ties keep the list's iteration
            // order.
            ads.minByOrNull { adUnitOrder.indexOf(it.adUnitId).takeIf { it != -1 } ?: Int.MAX_VALUE }
        } else {
            ads.maxByOrNull { it.revenue }
        }
    }

    /**
     * Launched on the adapter scope rather than the load coroutine, so a tracking call already
     * started is not cancelled by a newer loadAd. cached is always reported false.
     */
    private fun trackAdSequentialCall(
        ad: GarsavanAd,
        isFilled: Boolean,
        loadFailMessage: String? = null
    ) = scope.launch {
        eventsRepository.trackSequentialCall(
            requestId = ad.requestId,
            placementTag = ad.placementTag,
            adType = ad.adFormat,
            network = ad.networkName,
            adUnitId = ad.adUnitId,
            result = isFilled,
            reason = loadFailMessage,
            revenue = ad.revenue,
            creativeId = ad.creativeId,
            cached = false,
            latencyMs = ad.latency,
        )
    }

    companion object {

        /**
         * One shared failure instance, published by every load that ends with no ad.
         */
        private val noAdResult: Result<GarsavanAd> = Result.failure(
            Exception("No ad available")
        )

        // Snapshot of the ad's current values
        private fun ApplovinAd.createGarsavanAdDto() = object : GarsavanAd {
            override val adUnitId: String = this@createGarsavanAdDto.adUnitId
            override val revenue: Double = this@createGarsavanAdDto.revenue
            override val networkName: String? = this@createGarsavanAdDto.networkName
            override val placementTag: String? = this@createGarsavanAdDto.placementTag
            override val adFormat: String = this@createGarsavanAdDto.adFormat
            // Setting requestId on the copy leaves the ApplovinAd unchanged.
            override var requestId: String = this@createGarsavanAdDto.requestId
            override val creativeId: String? = this@createGarsavanAdDto.creativeId
            override val latency: Long = this@createGarsavanAdDto.latency
        }
    }
}
