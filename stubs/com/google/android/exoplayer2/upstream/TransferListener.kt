package com.google.android.exoplayer2.upstream

// Stand-in for the video player library's TransferListener (ExoPlayer 2.9/2.10 API): the type the
// data source factories accept. The stand-in streams no media, so it reports no transfers to it.
interface TransferListener
