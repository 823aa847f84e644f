package com.garsavan.ads.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The config service's answer; it holds only the keys that were asked for. */
@Serializable
data class ConfigServiceResponse(
    @SerialName("adunits_applovin")
    val adunitsApplovin: AdUnitsResponse? = null,
)

data class ConfigResponse(
    val adunitsApplovin: AdUnitsResponse,
)

@Serializable
data class AdUnitsResponse(
    val adUnits: List<AdUnit>,
    val inHoldout: Boolean,
)

@Serializable
data class AdUnit(
    val adUnitId: String,
    val timeoutSecs: Int,
)
