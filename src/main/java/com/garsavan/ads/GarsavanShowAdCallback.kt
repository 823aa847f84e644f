package com.garsavan.ads

/** Callback for the events of an ad that is shown. */
interface GarsavanShowAdCallback {
    fun onAdShowSuccess(garsavanAd: GarsavanAd)

    fun onAdClicked(garsavanAd: GarsavanAd)

    fun onAdRevenuePaid(garsavanAd: GarsavanAd)

    /** Called for rewarded ads only. */
    fun onAdRewarded(garsavanAd: GarsavanAd)

    fun onAdHidden(garsavanAd: GarsavanAd)

    fun onAdShowFailed(garsavanAd: GarsavanAd, error: String)
}
