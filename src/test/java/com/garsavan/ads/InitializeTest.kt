/*
 * Robolectric tests of GarsavanAds.initialize against TestHost's backend. They cover a normal user
 * and a holdout user, backend and argument failures, and the debug property that overrides the
 * user id. Results are read from the recorded callbacks, from initializationState and from the
 * requests and events the backend received.
 */
package com.garsavan.ads

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.initialization.InitializationType
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class InitializeTest : TestHost() {

    @Test
    fun normalUserInitializesAndDisablesB2bForTheConfiguredUnits() {
        initialize()

        assertEquals(listOf("initialized true"), calls)
        // initializationState keeps the outcome after initialize returns.
        assertEquals(InitializationType.NORMAL, GarsavanAds.initializationState.value)
        val settings = AppLovinSdk.getInstance(UnityPlayer.currentActivity).settings
        // The configured unit ids are joined with commas into the AppLovin extra parameter
        // disable_b2b_ad_unit_ids.
        assertEquals("inter-a,inter-b", settings.extraParameters["disable_b2b_ad_unit_ids"])
        // The attempt event is sent in the background, so it is awaited rather than checked at
        // once.
        idleUntil { events("sdk_initialize_attempt").isNotEmpty() }
    }

    @Test
    fun holdoutUserIsInitializedWithoutAds() {
        initialize(userId = HOLDOUT_USER)

        assertEquals(listOf("initialized false"), calls)
        assertEquals(InitializationType.HOLDOUT, GarsavanAds.initializationState.value)
    }

    @Test
    fun backendFailuresReachOnFailed() {
        initialize(apiKey = "wrong-key")
        // Only the prefix is checked, since the rest of the message comes from the backend's
        // rejection.
        assertTrue(calls.single().startsWith("init failed "))

        calls.clear()
        // This app's config lacks the AppLovin key, which is reported through onFailed.
        initialize(appId = "bare-app")
        assertEquals(listOf("init failed Empty Applovin bid floors config key"), calls)
        // A failed initialize leaves the state null, neither NORMAL nor HOLDOUT.
        assertNull(GarsavanAds.initializationState.value)
    }

    @Test
    fun emptyParameterThrowsAndReportsTheFailure() {
        // An empty user id throws at once instead of calling onFailed, yet the failure event below
        // is still sent.
        assertThrows(IllegalArgumentException::class.java) {
            GarsavanAds.initialize(API_KEY, APP_ID, "", backend.url, "1.0", initCallback)
        }
        idleUntil { events("sdk_initialize_failed").isNotEmpty() }
        assertEquals(
            "Initialization failed: UserId is empty",
            events("sdk_initialize_failed").single().property("errorMessage")
        )
    }

    @Test
    fun testUserPropertyReplacesTheUserId() {
        // The debug property replaces the user id that was passed in; set to the holdout user, it
        // makes the config request carry that id and initialization end without ads.
        ShadowSystemProperties.override("debug.garsavan.test_user_id", HOLDOUT_USER)

        initialize(userId = "player-1")

        assertEquals(HOLDOUT_USER, backend.configRequests.single()["customerUserId"]!!.jsonPrimitive.content)
        assertEquals(listOf("initialized false"), calls)
    }
}
