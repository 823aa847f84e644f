/*
 * Drives the plug-in's public API in the order a game would: initialize, load and show an
 * interstitial, load and show a rewarded ad, report ads the game loaded itself, deinitialize, then
 * try one more load. A local GarsavanBackend with one app config serves the plug-in, and
 * AppLovinSdk.fill sets the revenue each ad unit answers with. Every callback goes through say,
 * which counts it. step waits on that count, so each call's asynchronous answers are printed
 * before the next call starts. At the end it prints every event the backend stored.
 */
package com.garsavan.example

import android.app.Activity
import android.os.Looper
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsExternalTracker
import com.garsavan.ads.GarsavanAdsInitCallback
import com.garsavan.ads.GarsavanLoadAdCallback
import com.garsavan.ads.GarsavanShowAdCallback
import com.garsavan.ads.createGarsavanAd
import com.garsavan.ads.util.GarsavanLogger
import com.garsavan.backend.GarsavanBackend
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example host: does what the Unity game does with the plug-in, against the backend
 * replacement and the AppLovin stand-in, and prints every callback and the events the backend got.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * Number of callbacks seen so far; step compares it with its target, so it only ever grows.
     */
    private var answers = 0

    private fun say(line: String) {
        answers++
        println("callback: $line")
    }

    /**
     * Prints the step, runs it, then idles the main looper, as the game's frame loop would, until
     * [count] callbacks came or 10 s passed.
     */
    private fun step(name: String, count: Int, block: () -> Unit) {
        println("> $name")
        // For example, after one callback a step with count 4 waits until answers reaches 5.
        val target = answers + count
        block()
        val end = System.currentTimeMillis() + 10_000
        // Robolectric's main looper is paused, so callbacks posted to it run only when idle() is
        // called here; the short sleep gives the HTTP work on other threads time to finish.
        while (answers < target && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A timeout only prints a note; the run goes on and nothing is asserted.
        if (answers < target) println("(no answer within 10 s)")
    }

    private val initCallback = object : GarsavanAdsInitCallback {
        override fun onInitialized(enabled: Boolean) = say("onInitialized($enabled)")
        override fun onFailed(reason: String) = say("onFailed($reason)")
    }

    private val loadCallback = object : GarsavanLoadAdCallback {
        override fun onAdLoadSuccess(garsavanAd: GarsavanAd) =
            say("onAdLoadSuccess(${garsavanAd.adUnitId}, revenue ${garsavanAd.revenue})")
        override fun onAdLoadFailed(error: String) = say("onAdLoadFailed($error)")
    }

    private val showCallback = object : GarsavanShowAdCallback {
        override fun onAdShowSuccess(garsavanAd: GarsavanAd) = say("onAdShowSuccess(${garsavanAd.adUnitId})")
        override fun onAdClicked(garsavanAd: GarsavanAd) = say("onAdClicked(${garsavanAd.adUnitId})")
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = say("onAdRevenuePaid(${garsavanAd.revenue})")
        override fun onAdRewarded(garsavanAd: GarsavanAd) = say("onAdRewarded(${garsavanAd.adUnitId})")
        override fun onAdHidden(garsavanAd: GarsavanAd) = say("onAdHidden(${garsavanAd.adUnitId})")
        override fun onAdShowFailed(garsavanAd: GarsavanAd, error: String) = say("onAdShowFailed($error)")
    }

    @Test
    fun runAsTheGameWould() {
        val app = GarsavanBackend.App(
            apiKey = "example-api-key",
            adUnits = mapOf(
                "INTER" to listOf(GarsavanBackend.AdUnit("inter-low", 5), GarsavanBackend.AdUnit("inter-high", 5)),
                "REWARD" to listOf(GarsavanBackend.AdUnit("reward-1", 5)),
            ),
        )
        // use closes the backend when the block ends, also when it throws.
        GarsavanBackend(mapOf("example-app" to app)).use { backend ->
            AppLovinSdk.fill = mapOf("inter-low" to 0.002, "inter-high" to 0.006, "reward-1" to 0.015)
            // The plug-in shows ads on this Activity.
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
            GarsavanLogger.enableLogs = true
            GarsavanLogger.addListener(object : GarsavanLogger.LoggerListener {
                override fun onLog(tag: String, msg: String) = println("log: $tag $msg")
            })

            // Expects one answer: onInitialized or onFailed.
            step("initialize", 1) {
                GarsavanAds.initialize("example-api-key", "example-app", "player-42", backend.url, "1.0.0", initCallback)
            }
            step("loadInterstitial", 1) { GarsavanAds.loadInterstitial(loadCallback) }
            // isInterstitialReady answers synchronously, so no callback is awaited.
            step("isInterstitialReady", 0) { println("ready: ${GarsavanAds.isInterstitialReady()}") }
            // Four callbacks for an interstitial: shown, clicked, revenue paid and hidden, in that
            // order per AdsTest.
            step("showInterstitial", 4) { GarsavanAds.showInterstitial(showCallback) }
            step("loadRewarded", 1) { GarsavanAds.loadRewarded(loadCallback) }
            // A rewarded show adds onAdRewarded before hidden, so five callbacks.
            step("showRewarded", 5) { GarsavanAds.showRewarded(showCallback) }
            // The tracker calls produce backend events but no callbacks, so the count is 0.
            step("external tracker: ads the game loaded itself", 0) {
                val ad = createGarsavanAd("external-unit", 0.01, "OtherNetwork", "main_menu", "INTER", "creative-1")
                GarsavanAdsExternalTracker.notifyAdLoadAttempt(ad.adUnitId)
                GarsavanAdsExternalTracker.notifyAdLoadSuccess(ad)
                GarsavanAdsExternalTracker.notifyAdRevenue(ad)
                GarsavanAdsExternalTracker.notifyAdLoadAttempt("external-unit-2")
                GarsavanAdsExternalTracker.notifyAdLoadFailed("external-unit-2", "no fill")
            }
            step("deinitialize", 0) { GarsavanAds.deinitialize() }
            // After deinitialize the load still answers once, with the "SDK not initialized"
            // failure.
            step("loadInterstitial", 1) { GarsavanAds.loadInterstitial(loadCallback) }

            // Each event is sent in its own request in the background, so this pause lets the last
            // ones reach the backend before they are printed.
            Thread.sleep(500)
            println("Events the backend received (${backend.events.size}):")
            backend.events.forEach { println("event: $it") }
        }
    }
}
