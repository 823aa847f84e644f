/*
 * Loads one ad of a fixed format per call. It fetches ad unit ids from the config repository, asks
 * the AppLovin adapter for a result flow and reports success or failure to the caller's callback
 * through a Handler. Only one load coroutine runs at a time, and overlapping load calls are logged
 * and dropped.
 */
package com.garsavan.ads.service

import android.content.Context
import android.os.Handler
import com.garsavan.ads.AdFormatType
import com.garsavan.ads.GarsavanLoadAdCallback
import com.garsavan.ads.adapter.applovin.ApplovinAdapter
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.util.AndroidHandler
import com.garsavan.ads.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

internal class AdLoader(
  private val eventsRepository: EventsRepository,
  private val configRepository: ConfigRepository,
  private val adapter: ApplovinAdapter,
  private val adFormatType: AdFormatType,
  private val scope: CoroutineScope,
  private val requestIdGenerator: RequestIdGenerator,
) {
  private var _requestId: String = ""
  /**
   * Holds the latest load coroutine, and load checks its isActive to decide whether a new request
   * may start.
   */
  var loadJob: Job? = null

  /**
   * Synchronized so two threads can't both see no active job and launch two loads. A dropped call
   * never invokes its callback.
   */
  @Synchronized fun load(context: Context, callback: GarsavanLoadAdCallback) {
    if (loadJob?.isActive == true) {
      GarsavanLogger.info(TAG, "$adFormatType ad load already in progress")
      return
    } else {
      // The handler is created before launching, so every callback for this request is posted
      // through it rather than run on the coroutine's thread.
      loadJob = startLoadJob(AndroidHandler.createHandler(), context, callback)
    }
  }

  private fun startLoadJob(
    handler: Handler,
    context: Context,
    callback: GarsavanLoadAdCallback
  ): Job {
    return scope.launch {
      val requestId = requestIdGenerator.invoke()
      _requestId = requestId

      val adErrorMessage = "Unknown error"
      val adUnitIdResult = configRepository.fetchAdUnitIds(adFormatType, requestId)
      if (adUnitIdResult.isFailure) {
        val message = adUnitIdResult.exceptionOrNull()?.message ?: adErrorMessage
        // A failed ad unit fetch is tracked as an event first, then reported with the exception
        // message or the fallback text.
        eventsRepository.trackSequentialCall(
          requestId,
          null,
          adFormatType.name,
          null,
          "",
          false,
          "Fetching ad units for $adFormatType failed from BE. $message",
          null,
          null,
          false,
          null,
        )
        handler.post { callback.onAdLoadFailed(message) }
      } else {
        val adUnitIds = adUnitIdResult.getOrThrow()
        GarsavanLogger.info(
          TAG,
          "AdUnitIds to be used for fetching $adFormatType $adUnitIds"
        )
        val adResultFlow = adapter.loadAd(adFormatType, context, adUnitIds, requestId)

        // Wait until we get a non-null result from the flow
        val adResult = adResultFlow.firstOrNull { it != null }

        // firstOrNull yields null if the flow ends with no non-null value, which gets its own
        // failure message.
        handler.post {
          if (adResult == null) {
            callback.onAdLoadFailed("No result available for `adapter.loadAd`")
          } else {
            adResult
              .onSuccess { ad -> callback.onAdLoadSuccess(ad) }
              .onFailure { error -> callback.onAdLoadFailed(error.message ?: adErrorMessage) }
          }
        }
      }
    }
  }

  companion object {
    private const val TAG = "AdLoader"
  }
}
