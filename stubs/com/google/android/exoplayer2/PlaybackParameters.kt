package com.google.android.exoplayer2

// Stand-in for the video player library's playback parameters (ExoPlayer 2.9/2.10 API): a plain
// type named in listener signatures; the stand-in never changes speed or pitch.
class PlaybackParameters
