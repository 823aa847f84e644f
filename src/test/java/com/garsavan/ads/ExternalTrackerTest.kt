/*
 * Checks the events sent for ads the game loads itself through GarsavanAdsExternalTracker. Each
 * notifyAdLoadAttempt starts a new request id, and the success, failure and revenue calls for that
 * unit that follow carry it. Calls made before initialize send nothing, while a success without an
 * attempt is still sent. Events are read back from TestHost's backend after idleUntil.
 */
package com.garsavan.ads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExternalTrackerTest : TestHost() {

    /**
     * Every ad from here has revenue 0.02, placement "menu", format INTER and creative
     * "creative-7".
     */
    private fun ad(adUnitId: String) = createGarsavanAd(adUnitId, 0.02, "Mintegral", "menu", "INTER", "creative-7")

    @Test
    fun eventsCarryTheLatestAttemptsRequestId() {
        initialize()

        GarsavanAdsExternalTracker.notifyAdLoadAttempt("ext-1")
        GarsavanAdsExternalTracker.notifyAdLoadSuccess(ad("ext-1"))
        GarsavanAdsExternalTracker.notifyAdRevenue(ad("ext-1"))
        idleUntil { events("sequential_call").isNotEmpty() && events("ad_revenue").isNotEmpty() }

        val success = events("sequential_call").single()
        val revenue = events("ad_revenue").single()
        // The success and revenue events share the request id of the attempt before them.
        assertEquals(success.property("requestId"), revenue.property("requestId"))
        // The ad's fields map onto event properties; revenue reads back as "0.02" and result as
        // "true".
        assertEquals(listOf("ext-1", "Mintegral", "creative-7", "0.02", "true"),
            listOf("adUnitId", "network", "creativeId", "revenue", "result").map { success.property(it) })
        assertEquals(listOf("menu", "0.02", "INTER"), listOf("placementTag", "revenue", "adType").map { revenue.property(it) })

        // A new attempt for the same unit gets a fresh id, so the failure's id differs from the
        // success's.
        GarsavanAdsExternalTracker.notifyAdLoadAttempt("ext-1")
        GarsavanAdsExternalTracker.notifyAdLoadFailed("ext-1", "network timeout")
        idleUntil { events("sequential_call").size == 2 }

        // Of the two sequential_call events, the failed one is the one whose result is "false".
        val failure = events("sequential_call").single { it.property("result") == "false" }
        assertEquals("network timeout", failure.property("reason"))
        assertNotEquals(success.property("requestId"), failure.property("requestId"))
    }

    @Test
    fun callsBeforeInitializeAreDroppedAndUnattemptedOnesStillSent() {
        GarsavanAdsExternalTracker.notifyAdLoadAttempt("ext-early")
        GarsavanAdsExternalTracker.notifyAdLoadSuccess(ad("ext-early"))
        initialize()

        // No attempt preceded this success, yet it is still sent, with an explanatory message in
        // place of a request id.
        GarsavanAdsExternalTracker.notifyAdLoadSuccess(ad("ext-late"))
        idleUntil { events("sequential_call").isNotEmpty() }

        val success = events("sequential_call").single()
        assertEquals("ext-late", success.property("adUnitId"))
        assertEquals("Missing request id. Was `notifyAdLoadAttempt` called?", success.property("requestId"))
        // Gives any late event about ext-early time to arrive before checking that none did.
        Thread.sleep(200)
        assertTrue(backend.events.none { it.toString().contains("ext-early") })
    }
}
