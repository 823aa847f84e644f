/*
 * Robolectric tests of the load and show path through GarsavanAds, using TestHost's backend with
 * the units inter-a, inter-b and reward-a. Each test sets AppLovinSdk.fill for the units that
 * should fill and calls initialize, which records "initialized true" as the first entry in calls.
 * It then drives loads and shows and waits with idleUntil. Results are read from the recorded
 * callback strings in calls and from the events the backend received.
 */
package com.garsavan.ads

import android.os.Looper
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.adapter.applovin.ApplovinAdapter
import com.garsavan.ads.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.TimeProvider
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest : TestHost() {

    @Test
    fun interstitialLoadsAndShowsTheHigherRevenueAd() {
        // inter-b pays more, 0.004 against 0.001, so it is the one shown first.
        AppLovinSdk.fill = mapOf("inter-a" to 0.001, "inter-b" to 0.004)
        initialize()

        GarsavanAds.loadInterstitial(loadCallback)
        // Two entries: "initialized true" and the load's answer.
        idleUntil { calls.size == 2 }
        assertTrue(calls[1].startsWith("loaded inter-"))
        // Readiness and both sequential_call events arrive asynchronously, so both are awaited;
        // each unit filled, so each result is true.
        idleUntil { GarsavanAds.isInterstitialReady() && events("sequential_call").size == 2 }
        assertEquals(listOf(true, true), events("sequential_call").map { it.property("result").toBoolean() })

        GarsavanAds.showInterstitial(showCallback)
        // 2 earlier entries plus shown, clicked, revenue and hidden make 6.
        idleUntil { calls.size == 6 }
        assertEquals(
            listOf("shown inter-b", "clicked inter-b", "revenue 0.004", "hidden inter-b"),
            calls.drop(2)
        )
        // The second show takes the remaining inter-a; after it no interstitial is loaded, so
        // readiness turns false.
        GarsavanAds.showInterstitial(showCallback)
        // 6 plus the second show's 4 callbacks make 10.
        idleUntil { calls.size == 10 }
        assertEquals("shown inter-a", calls[6])
        assertFalse(GarsavanAds.isInterstitialReady())
        // Each event is its own request, so the first show's events are found by ad unit, not by arrival.
        fun interB(name: String) = events(name).filter { it.property("adUnitId") == "inter-b" }
        idleUntil { listOf("ad_clicked", "ad_revenue", "ad_hidden").all { interB(it).isNotEmpty() } }
        // single also checks that inter-b produced exactly one ad_revenue event.
        assertEquals("0.004", interB("ad_revenue").single().property("revenue"))
    }

    @Test
    fun rewardedShowGrantsTheReward() {
        AppLovinSdk.fill = mapOf("reward-a" to 0.01)
        initialize()

        GarsavanAds.loadRewarded(loadCallback)
        idleUntil { calls.size == 2 }
        assertTrue(GarsavanAds.isRewardedReady())
        GarsavanAds.showRewarded(showCallback)
        // 7 = initialized, loaded, then five show callbacks, with rewarded coming after revenue
        // and before hidden.
        idleUntil { calls.size == 7 }

        assertEquals(
            listOf("loaded reward-a", "shown reward-a", "clicked reward-a", "revenue 0.01", "rewarded reward-a", "hidden reward-a"),
            calls.drop(1)
        )
    }

    @Test
    fun unknownRevenueFallsBackToTheConfiguredOrder() {
        // A revenue of 0.0 leaves the order to the configured unit list, so inter-a is shown
        // although inter-b reports 0.5.
        AppLovinSdk.fill = mapOf("inter-a" to 0.0, "inter-b" to 0.5)
        initialize()
        GarsavanAds.loadInterstitial(loadCallback)
        idleUntil { calls.size == 2 && events("sequential_call").size == 2 }

        GarsavanAds.showInterstitial(showCallback)
        idleUntil { calls.size == 6 }

        assertEquals("shown inter-a", calls[2])
    }

    @Test
    fun aNewerLoadCancelsThePendingOneWithoutReportingATimeout() {
        AppLovinSdk.fill = mapOf("inter-a" to 0.001, "inter-b" to 0.004)
        val activity = UnityPlayer.currentActivity
        val repository = EventsRepository(EventsApiClient(API_KEY, backend.url), TimeProvider(), "player-1")
        // Built directly on an Unconfined scope, without GarsavanAds, so the test controls when
        // each of two loads runs.
        val adapter = ApplovinAdapter(
            CoroutineScope(Dispatchers.Unconfined), repository,
            ApplovinInitializer(activity), ApplovinVersionParser(AppLovinSdk.VERSION)
        )
        // Ten-second timeouts are far longer than the test runs, so no real timeout can occur.
        val units = listOf(AdUnit("inter-a", 10), AdUnit("inter-b", 10))
        // Drains what is already queued, so the following runOneTask runs only a task from the
        // first load.
        shadowOf(Looper.getMainLooper()).idle()
        adapter.loadAd(AdFormatType.INTER, activity, units, "first")
        // Only inter-a answers before the newer load cancels the first one's inter-b.
        shadowOf(Looper.getMainLooper()).runOneTask()
        // Waits until the second load's result is set and both sequential_call events have
        // arrived.
        val second = adapter.loadAd(AdFormatType.INTER, activity, units, "second")
        idleUntil { second.value != null && events("sequential_call").size == 2 }
        // Gives a late event from the cancelled load time to arrive; a third event or a false
        // result would fail the check below.
        Thread.sleep(200)

        assertEquals(listOf("true", "true"), events("sequential_call").map { it.property("result") })
    }

    @Test
    fun noFillAndNothingToShowFail() {
        // No unit has fill here, so both interstitial units fail to load.
        initialize()

        GarsavanAds.loadInterstitial(loadCallback)
        idleUntil { calls.size == 2 }
        // The callback gets the general message, while each unit's event carries its own "No fill"
        // reason.
        assertEquals("load failed No ad available", calls[1])
        idleUntil { events("sequential_call").size == 2 }
        assertTrue(events("sequential_call").all { it.property("reason").contains("No fill") })

        GarsavanAds.showInterstitial(showCallback)
        idleUntil { calls.size == 3 }
        // Showing with nothing loaded answers through onAdShowFailed, naming the format.
        assertEquals("show failed Show error: No loaded INTER ad.", calls[2])
    }

    @Test
    fun loadAndShowAreRefusedOutsideNormalState() {
        // Refusals come before initialize, after deinitialize, and after a holdout initialize, and
        // one list check fixes their order against the initialize results.
        GarsavanAds.loadInterstitial(loadCallback)
        GarsavanAds.showRewarded(showCallback)
        initialize()
        GarsavanAds.deinitialize()
        GarsavanAds.loadRewarded(loadCallback)
        initialize(userId = HOLDOUT_USER)
        GarsavanAds.loadInterstitial(loadCallback)
        GarsavanAds.showInterstitial(showCallback)

        assertEquals(
            listOf(
                "load failed SDK not initialized",
                "show failed SDK not initialized",
                "initialized true",
                "load failed SDK not initialized",
                "initialized false",
                "load failed User in holdout group",
                "show failed User in holdout group",
            ),
            calls
        )
    }
}
