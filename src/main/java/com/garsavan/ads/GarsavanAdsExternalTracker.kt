package com.garsavan.ads

import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object GarsavanAdsExternalTracker {
  private const val TAG = "GarsavanAdsExternalTracker"

  private val scope = CoroutineScope(DispatcherProvider().unconfined)
  private val requestIdGenerator = SdkServiceLocator.getRequestIdGenerator()

  /**
   * Holds only the latest request id per ad unit. A new attempt overwrites the previous one, and
   * entries are never removed.
   */
  private val externalRequestIdMap = java.util.concurrent.ConcurrentHashMap<String, String>()

  /**
   * Notifies Garsavan that an ad load attempt has begun.
   * A new request id is generated for the ad unit on every call.
   *
   * @param adUnitId The ad unit id that is being loaded.
   */
  @Suppress("unused")
  @JvmStatic
  fun notifyAdLoadAttempt(adUnitId: String) {
    scope.launch {
      // Calls made before initialization are dropped, not queued, so no request id is generated
      // for them.
      if (!checkInitialization("notifyAdLoadAttempt")) {
        return@launch
      }

      val requestId = requestIdGenerator()
      externalRequestIdMap[adUnitId] = requestId
      GarsavanLogger.info(TAG, "Started tracking external ad: $adUnitId, requestId: $requestId")
    }
  }

  /**
   * Notifies Garsavan of an ad load success for the request that was previously notified.
   *
   * @param ad The [GarsavanAd] instance representing the loaded ad.
   */
  @Suppress("unused")
  @JvmStatic
  fun notifyAdLoadSuccess(ad: GarsavanAd) {
    scope.launch {
      if (!checkInitialization("notifyAdLoadSuccess")) {
        return@launch
      }

      // Success, failure and revenue events all reuse the id from the latest attempt on this ad
      // unit, which links them to that attempt.
      val requestId = getRequestIdForAdUnit(ad.adUnitId)
      SdkServiceLocator.getEventsRepository()
        .trackSequentialCall(
          requestId = requestId,
          placementTag = ad.placementTag,
          adType = ad.adFormat,
          network = ad.networkName,
          adUnitId = ad.adUnitId,
          result = true,
          reason = null,
          revenue = ad.revenue,
          creativeId = ad.creativeId,
          cached = true,
          latencyMs = ad.latency
        )
      GarsavanLogger.info(TAG, "Tracked external ad load success: ${ad.adUnitId}, requestId: $requestId, creativeId: ${ad.creativeId}")
    }
  }

  /**
   * Notifies Garsavan of an ad load failure for the request that was previously notified.
   *
   * @param adUnitId The ad unit corresponding to the failed load.
   * @param message The failure message.
   */
  @Suppress("unused")
  @JvmStatic
  fun notifyAdLoadFailed(adUnitId: String, message: String) {
    scope.launch {
      if (!checkInitialization("notifyAdLoadFailed")) {
        return@launch
      }

      val requestId = getRequestIdForAdUnit(adUnitId)

      // A failure carries no ad, so the format is empty and network, revenue, creative and latency
      // are null.
      SdkServiceLocator.getEventsRepository()
        .trackSequentialCall(
          requestId = requestId,
          placementTag = null,
          adType = "",
          network = null,
          adUnitId = adUnitId,
          result = false,
          reason = message,
          revenue = null,
          creativeId = null,
          cached = true,
          latencyMs = null
        )
      GarsavanLogger.info(TAG, "Tracked external ad load failure: $adUnitId, requestId: $requestId - $message")
    }
  }

  /**
   * Notifies Garsavan of the revenue associated with an ad that was previously notified in a [notifyAdLoadSuccess] call.
   *
   * @param ad The [GarsavanAd] instance representing the ad whose revenue is being notified.
   */
  @Suppress("unused")
  @JvmStatic
  fun notifyAdRevenue(ad: GarsavanAd) {
    scope.launch {
      if (!checkInitialization("notifyAdRevenue")) {
        return@launch
      }

      val requestId = getRequestIdForAdUnit(ad.adUnitId)
      // A missing network name is sent as an empty string here, while load success passes null
      // through.
      SdkServiceLocator.getEventsRepository()
        .trackAdRevenue(
          requestId = requestId,
          placementTag = ad.placementTag,
          adUnitId = ad.adUnitId,
          adType = ad.adFormat,
          network = ad.networkName ?: "",
          revenue = ad.revenue,
          creativeId = ad.creativeId,
          cached = true
        )
      GarsavanLogger.info(TAG, "Tracked external ad revenue: ${ad.adUnitId}, requestId: $requestId, creativeId: ${ad.creativeId} - $${ad.revenue}")
    }
  }

  private fun checkInitialization(methodName: String): Boolean {
    // Only a null state counts as uninitialized. Any non-null state passes.
    val state = GarsavanAds.initializationState.value
    if (state == null) {
      GarsavanLogger.warn(TAG, "$methodName was called prior to initialization. Please call [GarsavanAds.initialize] first.")
      return false
    }

    return true
  }

  private fun getRequestIdForAdUnit(adUnitId: String): String {
    // Without an earlier attempt for this ad unit, a fixed placeholder text stands in as the
    // request id, so the event is still tracked rather than dropped.
    return externalRequestIdMap[adUnitId] ?: run {
      GarsavanLogger.info(TAG, "$adUnitId is not part of the external tracking map. Please call notifyAdLoadAttempt first.")
      "Missing request id. Was `notifyAdLoadAttempt` called?"
    }
  }
}
