/*
 * Reads the AppLovin configuration's country code for Unity's current activity, fresh on each
 * call.
 */
package com.garsavan.ads

import com.applovin.sdk.AppLovinSdk
import com.unity3d.player.UnityPlayer

internal object CountryCodeProvider : () -> String {
    override fun invoke(): String {
        return AppLovinSdk.getInstance(UnityPlayer.currentActivity).configuration.countryCode
    }
}
