package com.google.android.exoplayer2.trackselection

// Stand-in for the video player library's track selections (ExoPlayer 2.9/2.10 API): a plain type
// named in listener signatures; the stand-in selects no tracks.
class TrackSelectionArray
