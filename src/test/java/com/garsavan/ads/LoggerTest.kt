/*
 * Checks that GarsavanLogger hands tagged lines to its listeners on the main looper, and only
 * while enableLogs is on and the listener is registered. An initialize with "bare-app", whose
 * config lacks the AppLovin key, fails and so produces lines from the config client, the events
 * client and GarsavanAds.
 */
package com.garsavan.ads

import android.os.Looper
import com.garsavan.ads.util.GarsavanLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggerTest : TestHost() {

    private val lines = mutableListOf<String>()
    private val listener = object : GarsavanLogger.LoggerListener {
        override fun onLog(tag: String, msg: String) {
            // Any line delivered off the main looper gets a prefix, so the test can reject it.
            lines += (if (Looper.myLooper() == Looper.getMainLooper()) "" else "off main: ") + "$tag $msg"
        }
    }

    /**
     * GarsavanLogger's settings are global, so finally always removes the listener and turns logs
     * off, also when the block throws.
     */
    private fun logging(enabled: Boolean, block: () -> Unit) {
        GarsavanLogger.enableLogs = enabled
        GarsavanLogger.addListener(listener)
        try {
            block()
        } finally {
            GarsavanLogger.removeListener(listener)
            GarsavanLogger.enableLogs = false
        }
    }

    /**
     * Matches a line by its tag prefix and by the message as a substring.
     */
    private fun logged(tag: String, msg: String) = lines.any { it.startsWith("$tag ") && msg in it }

    @Test
    fun listenersGetInfoWarnAndErrorLinesOnTheMainLooper() {
        logging(enabled = true) {
            initialize(appId = "bare-app")
            // The failure event is sent and logged in the background, so it is awaited.
            idleUntil { logged("EventsApiClientGarsavan", "sdk_initialize_failed") }
            assertTrue(logged("ConfigApiClientGarsavan", "Sending request with body"))
            assertTrue(logged("ConfigApiClientGarsavan", "Empty Applovin bid floors key"))
            assertTrue(logged("GarsavanAds", "] Failed to initialize Garsavan ads"))
            assertTrue(lines.none { it.startsWith("off main") })

            // Once the listener is removed, nothing reaches it even though logs stay on.
            GarsavanLogger.removeListener(listener)
            lines.clear()
            initialize(appId = "bare-app")
            assertEquals(emptyList<String>(), lines)
        }
    }

    @Test
    fun nothingIsLoggedWhenLogsAreOff() {
        logging(enabled = false) {
            initialize(appId = "bare-app")
        }
        // The listener was registered but logs were off, so it got no line.
        assertEquals(emptyList<String>(), lines)
    }
}
