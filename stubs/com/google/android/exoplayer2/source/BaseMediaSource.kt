package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource
import java.io.IOException

// Stand-in for the video player library's BaseMediaSource (ExoPlayer 2.9/2.10 API): a media URI and
// the data source factory it is read through. open() checks that the URI answers; nothing is
// parsed or decoded.
abstract class BaseMediaSource(val uri: Uri, val dataSourceFactory: DataSource.Factory) {

    /** Opens the URI through a new data source and closes it; throws when it does not answer. */
    @Throws(IOException::class)
    fun open() {
        val dataSource = dataSourceFactory.createDataSource()
        try {
            dataSource.open(uri)
        } finally {
            dataSource.close()
        }
    }
}
