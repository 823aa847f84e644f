package com.garsavan.ads

/** Callback for when the ads were loaded. */
interface GarsavanLoadAdCallback {
    /**
     * Called if an ad is received successfully.
     *
     * @param garsavanAd The associated ad with information.
     */
    fun onAdLoadSuccess(garsavanAd: GarsavanAd)

    /**
     * Failed to load the ads.
     *
     * @param error Describe the reason the load was failed.
     */
    fun onAdLoadFailed(error: String)
}
