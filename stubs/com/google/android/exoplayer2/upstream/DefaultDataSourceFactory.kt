package com.google.android.exoplayer2.upstream

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

// Stand-in for the video player library's default data source factory (ExoPlayer 2.9/2.10 API):
// its data sources hand http and https URIs to the HTTP factory they were built with, and open
// file URIs themselves (the file must exist).
class DefaultDataSourceFactory(
    context: Context?,
    listener: TransferListener?,
    private val baseDataSourceFactory: DataSource.Factory
) : DataSource.Factory {

    /** HTTP goes through a DefaultHttpDataSourceFactory with this user agent and the default timeouts. */
    constructor(context: Context?, userAgent: String, listener: TransferListener?) : this(
        context,
        listener,
        DefaultHttpDataSourceFactory(
            userAgent,
            listener,
            DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
            DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
            false
        )
    )

    override fun createDataSource(): DataSource = LocalOrHttpDataSource()

    private inner class LocalOrHttpDataSource : DataSource {
        private var http: DataSource? = null

        override fun open(uri: Uri) {
            close()
            when (uri.scheme?.lowercase()) {
                "http", "https" -> baseDataSourceFactory.createDataSource().also { http = it }.open(uri)
                null, "file" -> {
                    val path = uri.path ?: throw FileNotFoundException(uri.toString())
                    if (!File(path).isFile) throw FileNotFoundException(path)
                }
                else -> throw IOException("Unsupported scheme: ${uri.scheme}")
            }
        }

        override fun close() {
            http?.close()
            http = null
        }
    }
}
