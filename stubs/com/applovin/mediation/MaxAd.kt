// Stand-in for the AppLovin MAX SDK's ad, error and listener types (an ad service that can't be
// had here): only the members this library calls.
package com.applovin.mediation

class MaxAdFormat private constructor(val label: String) {
    companion object {
        val INTERSTITIAL = MaxAdFormat("INTER")
        val REWARDED = MaxAdFormat("REWARDED")
    }
}

class MaxAd(
    val adUnitId: String,
    val format: MaxAdFormat,
    val revenue: Double,
    val networkName: String?,
    val placement: String?,
    val creativeId: String?,
    val requestLatencyMillis: Long,
)

class MaxError(val message: String, val requestLatencyMillis: Long)

/** What a rewarded ad grants; nothing reads its content. */
class MaxReward

interface MaxAdListener {
    fun onAdLoaded(maxAd: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(maxAd: MaxAd)
    fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError)
    fun onAdClicked(maxAd: MaxAd)
    fun onAdHidden(maxAd: MaxAd)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(maxAd: MaxAd, reward: MaxReward)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(maxAd: MaxAd)
}
