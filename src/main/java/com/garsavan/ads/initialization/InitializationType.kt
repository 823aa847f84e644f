/*
 * How initialize ended: with ads enabled, or for a holdout user without them.
 */
package com.garsavan.ads.initialization

enum class InitializationType {
    NORMAL,
    HOLDOUT
}
