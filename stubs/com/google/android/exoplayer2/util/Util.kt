package com.google.android.exoplayer2.util

import android.content.Context
import android.os.Build

// Stand-in for the video player library's Util (ExoPlayer 2.9/2.10 API): only getUserAgent.
object Util {

    /** The application name with the Android version, e.g. "Zadruga (Linux;Android 15) ExoPlayerLib-stand-in". */
    @JvmStatic
    fun getUserAgent(context: Context?, applicationName: String): String =
        "$applicationName (Linux;Android ${Build.VERSION.RELEASE}) ExoPlayerLib-stand-in"
}
