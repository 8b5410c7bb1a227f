package com.google.android.exoplayer2.trackselection

// Stand-in for the video player library's track selector (ExoPlayer 2.9/2.10 API): holds the
// selection factory it was built with; the stand-in decodes no tracks to choose from.
class DefaultTrackSelector(val trackSelectionFactory: AdaptiveTrackSelection.Factory)
