package com.garsavan.ads

/**
 * onInitialized(false) means initialization completed with reporting disabled, which is distinct
 * from onFailed.
 */
interface GarsavanAdsInitCallback {

  /**
   * Notifies interested parties that Garsavan has been initialized.
   *
   * @param enabled `true` if Garsavan reporting is enabled, or `false` if it is
   * disabled.
   */
  fun onInitialized(enabled: Boolean)

  /**
   * Notifies interested parties that Garsavan cannot be initialized.
   *
   * @param reason Reason to initialization failure.
   */
  fun onFailed(reason: String)
}
