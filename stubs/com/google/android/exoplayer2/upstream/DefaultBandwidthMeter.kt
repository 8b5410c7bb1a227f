package com.google.android.exoplayer2.upstream

// Stand-in for the video player library's bandwidth meter (ExoPlayer 2.9/2.10 API): a plain object
// the app constructs and passes on as a TransferListener; nothing is streamed, so nothing is measured.
class DefaultBandwidthMeter : TransferListener
