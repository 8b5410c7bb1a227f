package com.google.android.exoplayer2.upstream

import android.net.Uri
import java.io.IOException

// Stand-in for the video player library's DataSource (ExoPlayer 2.9/2.10 API), reduced to what
// joins the app's factories to the stand-in player: open a URI (throwing when it does not answer)
// and close it again.
interface DataSource {

    @Throws(IOException::class)
    fun open(uri: Uri)

    fun close()

    interface Factory {
        fun createDataSource(): DataSource
    }
}
