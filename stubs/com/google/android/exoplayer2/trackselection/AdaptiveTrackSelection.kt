package com.google.android.exoplayer2.trackselection

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

// Stand-in for the video player library's adaptive track selection (ExoPlayer 2.9/2.10 API): only
// its Factory, which holds the bandwidth meter it was given; the stand-in decodes no tracks.
class AdaptiveTrackSelection private constructor() {
    class Factory(val bandwidthMeter: DefaultBandwidthMeter)
}
