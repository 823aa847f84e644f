/*
 * Checks how ApplovinVersionParser reads major, minor and micro from a version string and compares
 * them with a minimum.
 */
package com.garsavan.ads

import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApplovinVersionParserTest {

    @Test
    fun missingOrNonNumericPartsCountAsZero() {
        // "1-beta" is not a plain number, so micro reads as 0 while 12 and 6 are kept.
        val beta = ApplovinVersionParser("12.6.1-beta")
        assertEquals(listOf(12, 6, 0), listOf(beta.major, beta.minor, beta.micro))
        val major = ApplovinVersionParser("13")
        assertEquals(listOf(13, 0, 0), listOf(major.major, major.minor, major.micro))
    }

    @Test
    fun partsAreComparedFromMajorDown() {
        assertFalse(ApplovinVersionParser("13.1.9").isVersionAtLeast(13, 2))
        assertTrue(ApplovinVersionParser("13.2.0").isVersionAtLeast(13, 2))
        assertTrue(ApplovinVersionParser("14.0").isVersionAtLeast(13, 2))
        // A lower major fails no matter what the later parts are.
        assertFalse(ApplovinVersionParser("12.9.9").isVersionAtLeast(13))
        // 13.2.0 is below 13.2.1 because micro 0 is less than 1.
        assertFalse(ApplovinVersionParser("13.2.0").isVersionAtLeast(13, 2, 1))
    }
}
