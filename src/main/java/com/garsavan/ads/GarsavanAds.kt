/*
 * Serves as the static entry point a Unity game calls to set up the ad SDK and to load and show
 * interstitial and rewarded ads. initialize builds the shared objects and checks its inputs. These
 * objects are the events and config repositories, the AppLovin adapter, and one AdLoader per
 * format. It then launches a coroutine that calls the config repository and sets
 * _initializationState to NORMAL or HOLDOUT. Every load and show call reads that state first and
 * fails at once with a fixed message unless it is NORMAL. During a show, the adapter's Flow of
 * events is tracked through the events repository on the shared scope and forwarded to the game's
 * callback through a handler.
 */
package com.garsavan.ads

import android.os.Handler
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.adapter.applovin.ApplovinAdapter
import com.garsavan.ads.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import com.garsavan.ads.backend.ConfigApiClient
import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.initialization.InitializationType
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.AdLoader
import com.garsavan.ads.service.TimeProvider
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.AndroidHandler
import com.garsavan.ads.util.GarsavanLogger
import com.garsavan.ads.util.TestUserUtil
import com.unity3d.player.UnityPlayer
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GarsavanAds {
    private const val TAG = "GarsavanAds"

    internal const val SDK_NOT_INITIALIZED_MSG = "SDK not initialized"
    internal const val USER_IN_HOLDOUT_MSG = "User in holdout group"

    private lateinit var adapter: ApplovinAdapter
    private lateinit var configRepository: ConfigRepository
    private lateinit var eventsRepository: EventsRepository
    private var initJob: Job? = null
    private lateinit var interstitialAdLoader: AdLoader
    private lateinit var rewardedAdLoader: AdLoader
    /**
     * Stays null until the config call succeeds, and again after deinitialize; a failed config
     * call leaves it unchanged. loadAd and showAd gate on this value.
     */
    internal val _initializationState = MutableStateFlow<InitializationType?>(null)

    /**
     * Read-only view of _initializationState, exposed as a static getter for Java callers.
     */
    @JvmStatic
    val initializationState: StateFlow<InitializationType?>
        get() = _initializationState.asStateFlow()

    /**
     * Read on every use, so loads and shows target whichever activity Unity reports as current at
     * that moment.
     */
    private val activity
        get() = UnityPlayer.currentActivity
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the others launched on
     * this scope.
     */
    private val scope = CoroutineScope(DispatcherProvider().unconfined + SupervisorJob())

    /**
     * Must run before any load or show, because it assigns the lateinit fields that loadAd and
     * showAd use. It returns before initialization finishes; the outcome arrives later through
     * callback, posted on the handler created here.
     */
    @JvmStatic
    fun initialize(
        apiKey: String,
        appId: String,
        userId: String,
        baseEndpoint: String,
        version: String,
        callback: GarsavanAdsInitCallback
    ) {
        // The resolved playerId, not the raw userId, is what both repositories and the empty check
        // see.
        val playerId = TestUserUtil.resolvePlayerId(userId)
        eventsRepository = EventsRepository(EventsApiClient(apiKey, baseEndpoint), TimeProvider(), playerId)
        SdkServiceLocator.setEventsRepository(eventsRepository)
        configRepository = ConfigRepository(
            ConfigApiClient(apiKey, appId, baseEndpoint),
            CountryCodeProvider,
            playerId,
            version,
            TimeZone.getDefault(),
            Locale.getDefault()
        )
        // Validation runs after eventsRepository exists because each failed check launches a
        // failure event through it before throwing. For example, an empty apiKey launches
        // trackSdkInitializeFailed and then throws IllegalArgumentException. In that case this
        // call does not set adapter or the loaders, and it does not start initJob.
        checkInitializationParameters(apiKey, appId, playerId, baseEndpoint)
        adapter = ApplovinAdapter(
            scope,
            eventsRepository,
            ApplovinInitializer(activity),
            ApplovinVersionParser(AppLovinSdk.VERSION)
        )
        // Both loaders share this one request id generator.
        val requestIdGenerator = SdkServiceLocator.getRequestIdGenerator()
        interstitialAdLoader =
            AdLoader(eventsRepository, configRepository, adapter, AdFormatType.INTER, scope, requestIdGenerator)
        rewardedAdLoader =
            AdLoader(eventsRepository, configRepository, adapter, AdFormatType.REWARD, scope, requestIdGenerator)
        initJob = initializeJob(AndroidHandler.createHandler(), callback, apiKey, appId, baseEndpoint)
    }

    /**
     * Checks the four values in order and stops at the first empty one, so only that value is
     * logged and tracked. Only empty strings fail; whitespace passes. The tracking is launched on
     * scope and not awaited, so the exception reaches the caller of initialize right away.
     */
    private fun checkInitializationParameters(
        apiKey: String,
        appId: String,
        userId: String,
        baseEndpoint: String
    ) {
        if (apiKey.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: ApiKey is empty")
            scope.launch {
                eventsRepository.trackSdkInitializeFailed(
                    errorMessage = "Initialization failed: ApiKey is empty"
                )
            }
            throw IllegalArgumentException("ApiKey must be set before initializing")
        }
        if (appId.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: AppId is empty")
            scope.launch {
                eventsRepository.trackSdkInitializeFailed(
                    errorMessage = "Initialization failed: AppId is empty"
                )
            }
            throw IllegalArgumentException("AppId must be set before initializing")
        }
        if (userId.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: UserId is empty")
            scope.launch {
                eventsRepository.trackSdkInitializeFailed(
                    errorMessage = "Initialization failed: UserId is empty"
                )
            }
            throw IllegalArgumentException("UserId must be set before initializing")
        }
        if (baseEndpoint.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: BaseEndpoint is empty")
            scope.launch {
                eventsRepository.trackSdkInitializeFailed(
                    errorMessage = "Initialization failed: BaseEndpoint is empty"
                )
            }
            throw IllegalArgumentException("BaseEndpoint must be set before initializing")
        }
    }

    /**
     * Tracks an attempt, then folds the Result of initializeGarsavan. A holdout response sets
     * HOLDOUT and skips adapter initialization; otherwise the state becomes NORMAL and the adapter
     * receives the returned ad units. onInitialized gets true only for NORMAL, so a holdout user
     * sees onInitialized(false), not onFailed. On failure the state is left as it was, and
     * onFailed receives the exception message or "Unknown error".
     */
    private fun initializeJob(
        handler: Handler,
        callback: GarsavanAdsInitCallback,
        apiKey: String,
        appId: String,
        baseEndpoint: String
    ) = scope.launch {
        eventsRepository.trackSdkInitializeAttempt()
        configRepository.initializeGarsavan().fold(
            onSuccess = { response ->
                response.also { result ->
                    val type = if (result.inHoldout) {
                        InitializationType.HOLDOUT
                    } else {
                        InitializationType.NORMAL
                    }
                    // The state is set before adapter.initialize and before the callback is
                    // posted, so a load issued from onInitialized already sees NORMAL.
                    _initializationState.value = type
                    if (type == InitializationType.NORMAL) {
                        adapter.initialize(result.adUnits)
                    }
                    // Posted so the game's callback runs through the handler rather than on the
                    // coroutine's thread.
                    handler.post { callback.onInitialized(type == InitializationType.NORMAL) }
                    // Masks the key: a 20-character key logs its first 4 characters, 12 asterisks
                    // and its last 4. coerceAtLeast(0) stops repeat from receiving a negative
                    // count on keys shorter than 8.
                    GarsavanLogger.info(
                        TAG,
                        "SDK initialized successfully with:\n" +
                                "  - API Key: ${apiKey.take(4)}${"*".repeat((apiKey.length - 8).coerceAtLeast(0))}${
                                    apiKey.takeLast(
                                        4
                                    )
                                }\n" +
                                "  - App ID: $appId\n" +
                                "  - Base Endpoint: $baseEndpoint\n" +
                                "  - Initialization type: $type"
                    )
                }
            }, onFailure = { exception ->
                val errorMsg = exception.message ?: "Unknown error"
                GarsavanLogger.warn(
                    TAG,
                    "Failed to initialize Garsavan ads: $errorMsg",
                    exception
                )
                eventsRepository.trackSdkInitializeFailed(errorMessage = errorMsg)
                handler.post { callback.onFailed(errorMsg) }
            })
    }

    /**
     * Each cancel is wrapped in runCatching because the loaders are lateinit. Before any
     * initialize, reading interstitialAdLoader throws, and the wrapper swallows that so the state
     * is still reset. After the reset, load and show fail with SDK_NOT_INITIALIZED_MSG until
     * initialize runs again.
     */
    fun deinitialize() {
        runCatching {
            initJob?.cancel()
        }
        runCatching {
            interstitialAdLoader.loadJob?.cancel()
        }
        runCatching {
            rewardedAdLoader.loadJob?.cancel()
        }
        _initializationState.value = null
    }

    /**Interstitial */
    @Synchronized
    @JvmStatic
    fun loadInterstitial(callback: GarsavanLoadAdCallback) =
        loadAd(AdFormatType.INTER, callback)

    @JvmStatic
    fun showInterstitial(callback: GarsavanShowAdCallback) =
        showAd(AdFormatType.INTER, callback)

    /**
     * Checks isInitialized first, so calling this before initialize returns false instead of
     * throwing.
     */
    @JvmStatic
    fun isInterstitialReady() =
        ::adapter.isInitialized && adapter.isAdReady(AdFormatType.INTER)

    /**Rewarded */
    @Synchronized
    @JvmStatic
    fun loadRewarded(callback: GarsavanLoadAdCallback) =
        loadAd(AdFormatType.REWARD, callback)

    @JvmStatic
    fun showRewarded(callback: GarsavanShowAdCallback) =
        showAd(AdFormatType.REWARD, callback)

    /**
     * Same guard as isInterstitialReady, for the rewarded format.
     */
    @JvmStatic
    fun isRewardedReady() =
        ::adapter.isInitialized && adapter.isAdReady(AdFormatType.REWARD)

    /** Ad Loading and Showing */
    private fun loadAd(
        type: AdFormatType,
        callback: GarsavanLoadAdCallback
    ) {
        // Both load entry points are @Synchronized on GarsavanAds, so load requests run one at a
        // time.
        val errorMsg = when (_initializationState.value) {
            // A null result means proceed. No state (never initialized, or deinitialized) and
            // HOLDOUT both fail at once, without reaching an AdLoader.
            null -> SDK_NOT_INITIALIZED_MSG
            InitializationType.NORMAL -> null
            InitializationType.HOLDOUT -> USER_IN_HOLDOUT_MSG
        }
        if (errorMsg != null) {
            // Before the first initialize there is no repository, and nowhere to send the event.
            if (::eventsRepository.isInitialized) scope.launch {
                // Only the format name and errorMsg come from this call; the other arguments are
                // fixed empty, null or false values, since no request was made.
                eventsRepository.trackSequentialCall(
                    "",
                    null,
                    type.name,
                    null,
                    "",
                    false,
                    errorMsg,
                    null,
                    null,
                    false,
                    null
                )
            }
            // Called directly on the caller's thread, without a handler post.
            callback.onAdLoadFailed(errorMsg)
            return
        }
        // Each format has its own AdLoader, so interstitial and rewarded loads keep separate load
        // jobs.
        when (type) {
            AdFormatType.INTER -> interstitialAdLoader.load(activity, callback)
            AdFormatType.REWARD -> rewardedAdLoader.load(activity, callback)
        }
    }

    private fun showAd(
        type: AdFormatType,
        callback: GarsavanShowAdCallback,
    ) {
        // Same gate as loadAd: only NORMAL lets the show go ahead.
        val errorMsg = when (_initializationState.value) {
            null -> SDK_NOT_INITIALIZED_MSG
            InitializationType.NORMAL -> null
            InitializationType.HOLDOUT -> USER_IN_HOLDOUT_MSG
        }
        if (errorMsg != null) {
            // Before the first initialize there is no repository, and nowhere to send the event.
            if (::eventsRepository.isInitialized) scope.launch {
                eventsRepository.trackAdShowFailed(
                    requestId = "",
                    adFormat = type.name,
                    networkName = "",
                    creativeId = null,
                    isTimedOut = false,
                    errorMessage = "Show failed for ${type.name}, Error: $errorMsg",
                    adUnitId = "",
                )
            }
            // onAdShowFailed receives an empty ad here because no ad was shown.
            callback.onAdShowFailed(createEmptyGarsavanAd(), errorMsg)
            return
        }
        // Created once per show, before the coroutine starts; every callback for this show is
        // posted through it.
        val handler = AndroidHandler.createHandler()
        scope.launch {
            // Collecting this Flow inside showAdImpl keeps the coroutine running until the flow
            // ends or a Hidden or Failed event cancels it.
            val flow = adapter.showAd(type, activity)
            // coroutineContext here belongs to this launched coroutine, which showAdImpl cancels
            // to stop collecting.
            showAdImpl(handler, callback, flow, type, coroutineContext)
        }
    }

    /**
     * Handles each ShowEvent in arrival order. Click, revenue and hidden tracking are launched
     * separately on scope; Failed tracking is called inside the collector. All game callbacks are
     * posted through handler. Hidden and Failed are terminal: they cancel the passed-in context,
     * which ends the collect.
     */
    private suspend fun showAdImpl(
        handler: Handler,
        callback: GarsavanShowAdCallback,
        flow: Flow<ShowEvent>,
        type: AdFormatType,
        coroutineContext: CoroutineContext
    ) {
        flow.collect { event ->
            when (event) {
                is ShowEvent.Success -> {
                    // Success is not tracked here; only the callback is posted.
                    handler.post { callback.onAdShowSuccess(event.garsavanAd) }
                }

                is ShowEvent.Clicked -> {
                    val ad = event.garsavanAd
                    // Launched instead of awaited, so a slow events call does not delay the
                    // collector or the callback post below.
                    scope.launch {
                        eventsRepository.trackAdClicked(
                            requestId = ad.requestId,
                            placementTag = ad.placementTag,
                            adUnitId = ad.adUnitId,
                            adFormat = ad.adFormat,
                            networkName = ad.networkName ?: "",
                            creativeId = ad.creativeId,
                            isTimedOut = false
                        )
                    }

                    handler.post { callback.onAdClicked(ad) }
                }

                is ShowEvent.Revenue -> {
                    // Tracked with cached = false and the revenue carried on the event's ad.
                    scope.launch {
                        val ad = event.garsavanAd
                        eventsRepository.trackAdRevenue(
                            requestId = ad.requestId,
                            placementTag = ad.placementTag,
                            adUnitId = ad.adUnitId,
                            adType = ad.adFormat,
                            network = ad.networkName ?: "",
                            revenue = ad.revenue,
                            creativeId = ad.creativeId,
                            cached = false
                        )
                    }

                    handler.post { callback.onAdRevenuePaid(event.garsavanAd) }
                }

                is ShowEvent.Reward -> {
                    // Reward events are forwarded only for rewarded shows; any that arrive during
                    // an interstitial are dropped.
                    if (type == AdFormatType.REWARD) {
                        handler.post { callback.onAdRewarded(event.garsavanAd) }
                    }
                }

                is ShowEvent.Hidden -> {
                    val ad = event.garsavanAd
                    scope.launch {
                        eventsRepository.trackAdHidden(
                            requestId = ad.requestId,
                            placementTag = ad.placementTag,
                            adUnitId = ad.adUnitId,
                            adFormat = ad.adFormat,
                            networkName = ad.networkName ?: "",
                            creativeId = ad.creativeId,
                            isTimedOut = false
                        )
                    }

                    // Posting happens before the cancel below. Cancelling only stops the
                    // collection; work already posted to the handler still runs.
                    handler.post { callback.onAdHidden(ad) }

                    // Hidden signifies completion of the ad show operation
                    coroutineContext.cancel()
                }

                is ShowEvent.Failed -> {
                    val garsavanAd = event.garsavanAd
                    // Unlike the other branches, this tracking call is made directly in the
                    // collector, before the callback is posted.
                    eventsRepository.trackAdShowFailed(
                        requestId = garsavanAd.requestId,
                        adFormat = type.name,
                        networkName = garsavanAd.networkName ?: "",
                        creativeId = garsavanAd.creativeId,
                        isTimedOut = false,
                        errorMessage = "Show failed for ${type.name}, Error: ${event.error}",
                        adUnitId = garsavanAd.adUnitId,
                    )
                    // The callback receives the raw event.error, while the tracked message wraps
                    // it with the format name.
                    handler.post { callback.onAdShowFailed(garsavanAd, event.error) }

                    // Failed signifies completion of the ad show operation
                    coroutineContext.cancel()
                }
            }
        }
    }
}
