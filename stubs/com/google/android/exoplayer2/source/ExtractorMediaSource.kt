package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource

// Stand-in for the video player library's ExtractorMediaSource (ExoPlayer 2.9/2.10 API), for plain
// media files: a BaseMediaSource made by its Factory from a data source factory and a URI.
class ExtractorMediaSource private constructor(uri: Uri, dataSourceFactory: DataSource.Factory) :
    BaseMediaSource(uri, dataSourceFactory) {

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri): ExtractorMediaSource = ExtractorMediaSource(uri, dataSourceFactory)
    }
}
