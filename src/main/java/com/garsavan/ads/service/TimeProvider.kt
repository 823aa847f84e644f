/*
 * Returns wall-clock time in milliseconds through an instance, not a static call.
 */
package com.garsavan.ads.service

class TimeProvider {
  fun currentTimeMillis(): Long = System.currentTimeMillis()
}
