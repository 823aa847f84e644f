/*
 * Ad formats the plug-in loads and shows: interstitial and rewarded.
 */
package com.garsavan.ads

enum class AdFormatType {
    INTER,
    REWARD
}
