package com.google.android.exoplayer2

// Stand-in for the video player library's playback error (ExoPlayer 2.9/2.10 API): an exception
// carrying the cause that made the source fail to open.
class ExoPlaybackException(cause: Throwable) : Exception(cause.message, cause)
