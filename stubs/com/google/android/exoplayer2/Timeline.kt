package com.google.android.exoplayer2

// Stand-in for the video player library's timeline (ExoPlayer 2.9/2.10 API): a plain type named
// in listener signatures; the stand-in has no timeline to report.
class Timeline
