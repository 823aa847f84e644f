package com.garsavan.ads.util

import android.os.Handler
import android.os.Looper

internal object AndroidHandler {

    /**
     * A Handler on the calling thread's looper. Unity calls from a thread without one, so those
     * calls get the main looper.
     */
    fun createHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    /** android.os.SystemProperties is hidden, so it is read by reflection; null when it can't be. */
    fun getAndroidSystemProperty(name: String): String? = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as String?
    }.getOrNull()
}
