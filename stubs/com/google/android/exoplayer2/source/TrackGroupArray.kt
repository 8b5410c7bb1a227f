package com.google.android.exoplayer2.source

// Stand-in for the video player library's track groups (ExoPlayer 2.9/2.10 API): a plain type
// named in listener signatures; the stand-in reads no tracks.
class TrackGroupArray
