/*
 * Checks that ready queries made before initialize return false, and that a load fails through its
 * callback, with nothing escaping to the calling thread.
 */
package com.garsavan.ads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** A plain JVM test, so GarsavanAds is as fresh as in a game that has not called initialize yet. */
class BeforeInitializeTest {

    @Test
    fun readyChecksAndLoadsAnswerWithoutThrowing() {
        val crashes = mutableListOf<Throwable>()
        val failures = mutableListOf<String>()
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        // Collects anything that reaches this thread's uncaught handler; finally restores the
        // previous handler so later tests are unaffected.
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            assertFalse(GarsavanAds.isInterstitialReady())
            assertFalse(GarsavanAds.isRewardedReady())
            GarsavanAds.loadRewarded(object : GarsavanLoadAdCallback {
                override fun onAdLoadSuccess(garsavanAd: GarsavanAd) { failures += "loaded" }
                override fun onAdLoadFailed(error: String) { failures += error }
            })
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
        // Exactly one answer, the public not-initialized message, and never a success.
        assertEquals(listOf(GarsavanAds.SDK_NOT_INITIALIZED_MSG), failures)
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
