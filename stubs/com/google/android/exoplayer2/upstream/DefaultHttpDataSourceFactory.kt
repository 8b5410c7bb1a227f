package com.google.android.exoplayer2.upstream

// Stand-in for the video player library's HTTP data source factory (ExoPlayer 2.9/2.10 API): makes
// DefaultHttpDataSources with the user agent, timeouts and redirect flag it was built with. The
// listener is kept only as the type the app passes; nothing is reported to it.
class DefaultHttpDataSourceFactory(
    private val userAgent: String,
    listener: TransferListener?,
    private val connectTimeoutMillis: Int,
    private val readTimeoutMillis: Int,
    private val allowCrossProtocolRedirects: Boolean
) : DataSource.Factory {

    override fun createDataSource(): DataSource =
        DefaultHttpDataSource(userAgent, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects)
}
