package com.google.android.exoplayer2.upstream

import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// Stand-in for the video player library's HTTP data source (ExoPlayer 2.9/2.10 API): open() makes
// a real GET with HttpURLConnection, sending the user agent and using the timeouts it was given.
// Redirects are followed by hand: within the same protocol always, between http and https only
// when cross-protocol redirects are allowed. Any status other than 2xx is an IOException.
class DefaultHttpDataSource(
    private val userAgent: String,
    private val connectTimeoutMillis: Int,
    private val readTimeoutMillis: Int,
    private val allowCrossProtocolRedirects: Boolean
) : DataSource {

    private var connection: HttpURLConnection? = null

    override fun open(uri: Uri) {
        close()
        var url = URL(uri.toString())
        var redirects = 0
        while (true) {
            if (url.protocol != "http" && url.protocol != "https") {
                throw IOException("Unsupported protocol: ${url.protocol}")
            }
            val conn = url.openConnection() as HttpURLConnection
            connection = conn
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = false
            conn.connectTimeout = connectTimeoutMillis
            conn.readTimeout = readTimeoutMillis
            conn.setRequestProperty("User-Agent", userAgent)
            val code = conn.responseCode
            if (code in REDIRECT_CODES) {
                val location = conn.getHeaderField("Location")
                    ?: throw IOException("Redirect $code without a Location from $url")
                val next = URL(url, location)
                close()
                if (next.protocol != url.protocol && !allowCrossProtocolRedirects) {
                    throw IOException("Cross-protocol redirect from $url to $next")
                }
                if (++redirects > MAX_REDIRECTS) {
                    throw IOException("Too many redirects from $uri")
                }
                url = next
                continue
            }
            if (code !in 200..299) {
                close()
                throw IOException("Response code $code from $url")
            }
            return
        }
    }

    override fun close() {
        connection?.disconnect()
        connection = null
    }

    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000
        const val DEFAULT_READ_TIMEOUT_MILLIS = 8000

        private const val MAX_REDIRECTS = 20
        private val REDIRECT_CODES = setOf(300, 301, 302, 303, 307, 308)
    }
}
