package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player

// Stand-in for the video player library's PlayerView (ExoPlayer 2.9/2.10 API), used in the
// layouts: a plain view that holds the player it is given. No frames are rendered, since the
// stand-in player decodes nothing.
class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var player: Player? = null
}
