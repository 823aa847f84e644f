package com.garsavan.ads.adapter

import com.garsavan.ads.GarsavanAd

/** What happens to an ad while it is shown, in the order the ad network reports it. */
sealed class ShowEvent(val garsavanAd: GarsavanAd) {
    class Success(garsavanAd: GarsavanAd) : ShowEvent(garsavanAd)
    class Clicked(garsavanAd: GarsavanAd) : ShowEvent(garsavanAd)
    class Revenue(garsavanAd: GarsavanAd) : ShowEvent(garsavanAd)
    class Reward(garsavanAd: GarsavanAd) : ShowEvent(garsavanAd)
    class Hidden(garsavanAd: GarsavanAd) : ShowEvent(garsavanAd)
    class Failed(ad: GarsavanAd, message: String) : ShowEvent(ad) {
        val error: String = message
    }
}
