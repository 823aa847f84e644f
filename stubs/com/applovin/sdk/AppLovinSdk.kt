// Stand-in for the AppLovin MAX SDK's entry point (an ad service that can't be had here): only
// the members this library calls, plus `fill`, the one setting that says which units fill.
package com.applovin.sdk

import android.content.Context
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class AppLovinSdk private constructor() {

    val settings = AppLovinSdkSettings()

    val configuration = AppLovinSdkConfiguration()

    var sdkKey: String = ""

    companion object {
        const val VERSION = "13.3.1"

        private val instance = AppLovinSdk()

        /**
         * Ad unit id to the revenue of the ad that unit fills with. A unit that is not here
         * answers no fill. Tests and the example host set it.
         */
        @Volatile
        @JvmStatic
        var fill: Map<String, Double> = emptyMap()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}

class AppLovinSdkSettings {
    /** Every extra parameter as it was last set. */
    val extraParameters: MutableMap<String, String> = ConcurrentHashMap()

    fun setExtraParameter(key: String, value: String?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }
}

class AppLovinSdkConfiguration {
    /** The device locale's country. */
    val countryCode: String
        get() = Locale.getDefault().country
}
