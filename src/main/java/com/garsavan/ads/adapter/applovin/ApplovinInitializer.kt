/*
 * Gets the AppLovin SDK instance and writes the IDs of all given ad units, comma-joined, into its
 * settings as the "disable_b2b_ad_unit_ids" extra parameter.
 */
package com.garsavan.ads.adapter.applovin

import android.content.Context

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.util.GarsavanLogger

/**
 * Responsible for initializing the Applovin SDK.
 */
internal class ApplovinInitializer(private val context: Context) {

    operator fun invoke(adUnits: List<AdUnit>) {
        GarsavanLogger.info(TAG, "Calling `AppLovinSdk.getInstance(context)` +++")
        val applovinSdk = AppLovinSdk.getInstance(context)

        // Disable B2B Ad Units.
        val disabledAdUnits = adUnits.joinToString(",") { adUnit -> adUnit.adUnitId }
        // The IDs are joined in list order with no spaces, so units "a" and "b" give "a,b".
        applovinSdk.settings.setExtraParameter("disable_b2b_ad_unit_ids", disabledAdUnits)
        GarsavanLogger.info(TAG, "Calling `AppLovinSdk.getInstance(context)` disabled B2b for ad units $disabledAdUnits ---")
    }

    companion object {
        private const val TAG = "ApplovinInitializer"
    }
}
