// Stand-in for Unity's UnityPlayer (the engine that loads this plug-in): only the activity the
// engine holds, which the host sets.
package com.unity3d.player

import android.app.Activity

object UnityPlayer {
    @JvmStatic
    lateinit var currentActivity: Activity
}
