package com.garsavan.ads.adapter.applovin

import android.content.Context
import android.os.Bundle

import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.RequestIdGenerator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The `ApplovinIlrd` class is responsible for tracking ad revenue events from the AppLovin SDK.
 * It subscribes to AppLovin revenue events, processes the data, and forwards it to the events repository.
 *
 * **Note:** This functionality has been superseded by a custom API call.
 * Please refer to [GarsavanAdsExternalTracker.notifyAdShowSuccess] for the current implementation.
 */
@Deprecated(message = "Superseded by custom API call. [GarsavanAdsExternalTracker.notifyAdShowSuccess]")
internal class ApplovinIlrd(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val versionParser: ApplovinVersionParser,
    private val requestIdGenerator: RequestIdGenerator
) {

    /**
     * Serialized across threads; every call registers the same callback object for the revenue
     * topic.
     */
    @Synchronized
    fun subscribe(context: Context) {
        // The context-free getInstance exists only from 13.2 on, so older SDKs need the context
        // overload.
        if (versionParser.isVersionAtLeast(13, 2)) {
            // A non-deprecated implementation added in `13.2.0`
            AppLovinCommunicator.getInstance()
        } else {
            // A deprecated implementation
            @Suppress("DEPRECATION")
            AppLovinCommunicator.getInstance(context)
        }.subscribe(callback, MAX_REVENUE_EVENTS)
    }

    private val callback = object : AppLovinCommunicatorSubscriber {
        override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
            // Ignore any revenue event once the scope is no longer active.
            if (!scope.isActive) return

            val data: Bundle = message.messageData
            // Each message gets its own coroutine, and its result is not observed here.
            scope.launch {
                sendRevenueEvent(data)
            }
        }

        override fun getCommunicatorId(): String = "Garsavan"
    }

    private suspend fun sendRevenueEvent(data: Bundle): Result<Boolean> {
        // Missing keys fall back to defaults: revenue reads as 0.0 and absent strings as empty, so
        // an event is still sent.
        val revenue: Double = data.getDouble("revenue")
        val network: String = data.getString("network_name") ?: ""
        val adUnitId: String = data.getString("max_ad_unit_id") ?: ""
        // Any format starting with REWARDED, in any case, is reported as REWARD; e.g.
        // "rewarded_interstitial" becomes "REWARD", while other formats pass through unchanged.
        val adFormat: String = data.getString("ad_format")?.let {
            if (it.startsWith("REWARDED", ignoreCase = true)) "REWARD" else it
        } ?: ""

        return eventsRepository.trackAdRevenue(
            requestIdGenerator.invoke(),
            null,
            adUnitId,
            adFormat,
            network,
            revenue,
            null,
            false
        )
    }

    companion object {
        private const val MAX_REVENUE_EVENTS = "max_revenue_events"
        private const val TAG = "ApplovinIlrd"
    }
}
