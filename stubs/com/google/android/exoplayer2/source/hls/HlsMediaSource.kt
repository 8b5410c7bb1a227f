package com.google.android.exoplayer2.source.hls

import android.net.Uri
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.upstream.DataSource

// Stand-in for the video player library's HlsMediaSource (ExoPlayer 2.9/2.10 API), for HLS
// playlists: a BaseMediaSource made by its Factory from a data source factory and a URI.
class HlsMediaSource private constructor(uri: Uri, dataSourceFactory: DataSource.Factory) :
    BaseMediaSource(uri, dataSourceFactory) {

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri): HlsMediaSource = HlsMediaSource(uri, dataSourceFactory)
    }
}
