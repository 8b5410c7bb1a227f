package com.google.android.exoplayer2

import android.content.Context
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

// Stand-in for the video player library's ExoPlayerFactory (ExoPlayer 2.9/2.10 API): makes the
// stand-in SimpleExoPlayer.
object ExoPlayerFactory {

    @JvmStatic
    fun newSimpleInstance(context: Context?, trackSelector: DefaultTrackSelector): SimpleExoPlayer =
        SimpleExoPlayer(trackSelector)
}
