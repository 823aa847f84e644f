package com.garsavan.ads.adapter.applovin

/**
 * Parses an Applovin version string into major, minor, and micro components, and provides a
 * method to check if the current version is greater than or equal to a specified version.
 *
 * @property applovinVersion The version string to be parsed.
 */
data class ApplovinVersionParser(
    private val applovinVersion: String
) {

    private val versionParts = applovinVersion.split(".")

    /**
     * A missing or non-numeric part becomes 0, e.g. "12.6.1-beta" gives 12, 6, 0 and "13" gives
     * 13, 0, 0.
     */
    val major: Int = versionParts.getOrNull(0)?.toIntOrNull() ?: 0

    val minor: Int = versionParts.getOrNull(1)?.toIntOrNull() ?: 0

    val micro: Int = versionParts.getOrNull(2)?.toIntOrNull() ?: 0

    /**
     * Check if the version is greater than or equal to the provided one.
     */
    fun isVersionAtLeast(majorVersion: Int, minorVersion: Int = 0, microVersion: Int = 0): Boolean {
        // Parts are compared from major down, e.g. 13.1.9 against 13.2 is false and 13.2.0 against
        // 13.2 is true.
        if (this.major > majorVersion) return true
        if (this.major < majorVersion) return false
        // major == majorVersion
        if (this.minor > minorVersion) return true
        if (this.minor < minorVersion) return false
        // minor == minorVersion
        if (this.micro >= microVersion) return true
        return false
    }
}
