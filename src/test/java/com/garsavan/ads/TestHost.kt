/*
 * Base class for Robolectric tests of GarsavanAds. Before each test it starts a loopback
 * GarsavanBackend, gives UnityPlayer a new activity and clears the AppLovin fill; after each test
 * it deinitializes GarsavanAds and stops the server. The callback objects append short strings to
 * calls, which tests then check. idleUntil runs the main looper so that posted callbacks get
 * delivered, and initialize uses it to wait for a new init result.
 */
package com.garsavan.ads

import android.app.Activity
import android.os.Looper
import com.applovin.sdk.AppLovinSdk
import com.garsavan.backend.GarsavanBackend
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the Unity side does for every test: a backend, an activity, and callbacks that record. */
abstract class TestHost {
    /**
     * A synchronized list, so that callback appends and the test's reads each take the list's
     * lock.
     */
    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    lateinit var backend: GarsavanBackend

    @Before
    fun startHost() {
        // "app-1" has two INTER units and one REWARD unit, with HOLDOUT_USER in holdout.
        // "bare-app" has no units, so its config reply leaves out the ad-unit key.
        backend = GarsavanBackend(
            mapOf(
                APP_ID to GarsavanBackend.App(
                    API_KEY,
                    mapOf(
                        "INTER" to listOf(GarsavanBackend.AdUnit("inter-a", 10), GarsavanBackend.AdUnit("inter-b", 10)),
                        "REWARD" to listOf(GarsavanBackend.AdUnit("reward-a", 10)),
                    ),
                    holdoutUsers = setOf(HOLDOUT_USER),
                ),
                "bare-app" to GarsavanBackend.App(API_KEY),
            )
        )
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With an empty fill, every load fails with "No fill" until a test names units and their
        // revenue.
        AppLovinSdk.fill = emptyMap()
    }

    @After
    fun stopHost() {
        GarsavanAds.deinitialize()
        backend.close()
    }

    /** Runs the main looper until [condition] holds, as the game's frame loop would. */
    fun idleUntil(condition: () -> Boolean) {
        // A ten-second wall-clock limit; on timeout the failure message lists the recorded calls
        // and the backend's events.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out; calls: $calls, events: ${backend.events}")
            // idle runs every task already due on the main looper, which is where the stub ads
            // post their answers; the sleep gives other threads time between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun initialize(userId: String = "player-1", appId: String = APP_ID, apiKey: String = API_KEY) {
        // Counting earlier init entries makes a second initialize wait for a new result. For
        // example, with one entry already recorded it waits until there are two.
        val before = calls.count { it.startsWith("init") }
        GarsavanAds.initialize(apiKey, appId, userId, backend.url, "1.0", initCallback)
        idleUntil { calls.count { it.startsWith("init") } > before }
    }

    /**
     * The !! throws if any received event has no "name".
     */
    fun events(name: String): List<JsonObject> = backend.events.filter { it["name"]!!.jsonPrimitive.content == name }

    fun JsonObject.property(key: String): String = this["properties"]!!.jsonObject[key]!!.jsonPrimitive.content

    val initCallback = object : GarsavanAdsInitCallback {
        override fun onInitialized(enabled: Boolean) { calls += "initialized $enabled" }
        override fun onFailed(reason: String) { calls += "init failed $reason" }
    }

    val loadCallback = object : GarsavanLoadAdCallback {
        override fun onAdLoadSuccess(garsavanAd: GarsavanAd) { calls += "loaded ${garsavanAd.adUnitId}" }
        override fun onAdLoadFailed(error: String) { calls += "load failed $error" }
    }

    val showCallback = object : GarsavanShowAdCallback {
        override fun onAdShowSuccess(garsavanAd: GarsavanAd) { calls += "shown ${garsavanAd.adUnitId}" }
        override fun onAdClicked(garsavanAd: GarsavanAd) { calls += "clicked ${garsavanAd.adUnitId}" }
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) { calls += "revenue ${garsavanAd.revenue}" }
        override fun onAdRewarded(garsavanAd: GarsavanAd) { calls += "rewarded ${garsavanAd.adUnitId}" }
        override fun onAdHidden(garsavanAd: GarsavanAd) { calls += "hidden ${garsavanAd.adUnitId}" }
        override fun onAdShowFailed(garsavanAd: GarsavanAd, error: String) { calls += "show failed $error" }
    }

    companion object {
        const val APP_ID = "app-1"
        const val API_KEY = "key-1234567890"
        const val HOLDOUT_USER = "holdout-player"
    }
}
