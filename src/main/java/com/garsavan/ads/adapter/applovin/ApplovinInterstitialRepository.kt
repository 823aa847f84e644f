/*
 * Caches one MaxInterstitialAd per ad unit id and builds it on first use with the constructor that
 * the running SDK version accepts.
 */
package com.garsavan.ads.adapter.applovin

import android.content.Context
import com.applovin.mediation.ads.MaxInterstitialAd

/** Holds one MaxInterstitialAd per ad unit. */
class ApplovinInterstitialRepository(private val versionParser: ApplovinVersionParser) {

    /**
     * Touched only inside the synchronized getOrCreate, so concurrent callers asking for one unit
     * get the same instance.
     */
    private val ads = mutableMapOf<String, MaxInterstitialAd>()

    /** SDK 13.2 and later take no Context. */
    @Synchronized
    fun getOrCreate(adUnitId: String, context: Context): MaxInterstitialAd = ads.getOrPut(adUnitId) {
        // For example, 13.1.9 is below 13.2 and gets the Context constructor.
        if (versionParser.isVersionAtLeast(13, 2)) {
            MaxInterstitialAd(adUnitId)
        } else {
            MaxInterstitialAd(adUnitId, context)
        }
    }
}
