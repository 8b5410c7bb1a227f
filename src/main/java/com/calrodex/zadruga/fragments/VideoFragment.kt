/*
 * Shows one video page that plays a URL either in an ExoPlayer view or in a WebView, first asking
 * the backend for a playable link when the URL is neither a youtube.com page nor a direct mp4 or
 * m3u8 link. Playback starts lazily: page 0 starts in onActivityCreated, and later pages start on
 * their first visible hint. After that, visibility hints and onPause/onResume only pause or resume
 * the WebView and the player. load picks the renderer from the URL text, and a player error
 * triggers one backend re-fetch with a retry flag. The flags started, paused, visible and
 * retryPending carry this state between the lifecycle callbacks and the network callbacks.
 */
package com.calrodex.zadruga.fragments

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView

import com.calrodex.zadruga.BaseFragment
import com.calrodex.zadruga.R
import com.calrodex.zadruga.helpers.DeviceInfo
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.services.AppNetworkService
import com.calrodex.zadruga.services.ServiceGenerator
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoFragment : BaseFragment() {

    /**
     * Created in load and released in stopPlayback; load also releases the previous instance
     * before it creates a new one.
     */
    private var player: SimpleExoPlayer? = null
    private var webView: WebView? = null
    private var playerView: PlayerView? = null

    private var progressBar: ProgressBar? = null
    private var warningMessage: AppCompatTextView? = null

    /**
     * Set on the first startPlayback, even when that call ends in the warning, so later visibility
     * hints pause or resume instead of starting again.
     */
    private var started: Boolean = false
    /**
     * Set by onPause so that onResume resumes only after a real pause.
     */
    private var paused: Boolean = false
    /**
     * Once set, every backend fetch sends retry=true, and the next player error loads videoUrl
     * directly instead of fetching again.
     */
    private var retryPending: Boolean = false
    /**
     * The last visibility hint, which onResume reads to decide whether this page should play
     * again.
     */
    private var visible: Boolean = false
    /**
     * Page index from the arguments; getInt gives 0 when the key is missing, so such a fragment
     * behaves as the first page.
     */
    private var position: Int = 0
    /**
     * Installed as the process-wide default CookieHandler before the player loads, so
     * HttpURLConnection, used by DefaultHttpDataSource, keeps cookies across the stream requests.
     */
    private val cookieManager = CookieManager()
    /**
     * Stays empty when the argument is missing, and startPlayback shows the warning for an empty
     * URL.
     */
    private var videoUrl = ""

    init {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate $position $visible $videoUrl")
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getString can return null, so the empty string stands in and leads to the
            // unavailable path.
            videoUrl = it.getString("video_url") ?: ""
            position = it.getInt(POSITION)
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Utils.log(TAG, "onCreateView $position $visible $videoUrl")
        val view = inflater.inflate(R.layout.fragment_video, container, false)
        // The view fields stay nullable, and every later use goes through a null-safe call.
        webView = view?.findViewById(R.id.web_view)
        playerView = view?.findViewById(R.id.player_view)
        progressBar = view?.findViewById(R.id.progress_bar)
        warningMessage = view?.findViewById(R.id.warning_message)
        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(TAG, "setUserVisibleHint $position $visible $videoUrl $isVisibleToUser")
        super.setUserVisibleHint(isVisibleToUser)
        // For example, page 2 with a true hint and started false calls startPlayback. Page 0 is
        // excluded here because onActivityCreated starts it.
        if (isVisibleToUser && !started && position > 0) {
            startPlayback()
        }
        else if (started) {
            if (isVisibleToUser) {
                resumePlayback()
            } else {
                pausePlayback()
            }
        }
        // Recorded after the branches, so that onResume can tell whether this page is the one on
        // screen.
        visible = isVisibleToUser
    }

    fun startPlayback() {
        started = true
        // mApp must be non-null here. Setting started first means a failed start is not retried by
        // later hints.
        if (!DeviceInfo.isNetworkAvailable(mApp!!) || videoUrl.isEmpty()) {
            showUnavailable()
            return
        } else if (videoUrl.contains("youtube.com") ||
                videoUrl.contains("mp4") || videoUrl.contains("m3u8")) {
            load(videoUrl)
            return
        }
        fetchLiveVideo(videoUrl)
    }

    fun pausePlayback() {
        // Only one renderer is set up for a given load, and the null-safe calls turn the call on
        // the other one into a no-op.
        webView?.onPause()
        player?.playWhenReady = false
    }

    fun resumePlayback() {
        webView?.onResume()
        player?.playWhenReady = true
    }

    fun stopPlayback() {
        // A blank page ends any media playing in the WebView, and the player is released.
        webView?.loadUrl("about:blank")
        player?.release()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onActivityCreated $position $visible $videoUrl")
        super.onActivityCreated(savedInstanceState)
        // The first page starts at once; later pages wait until they become visible
        if (isLive() && position == 0) {
            startPlayback()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        Utils.log(TAG, "onDestroy() $position $visible $videoUrl")
        // Releases the player and blanks the WebView before the fragment goes away.
        stopPlayback()
        super.onDestroy()
    }

    override fun onPause() {
        Utils.log(TAG, "onPause() $position $visible $videoUrl")
        super.onPause()
        pausePlayback()
        paused = true
    }

    override fun onResume() {
        Utils.log(TAG, "onResume() $position $visible $videoUrl")
        super.onResume()
        // An off-screen page stays paused when the activity returns, because visible is false for
        // it.
        if (paused && visible) {
            resumePlayback()
        }
    }

    fun load(url: String) {
        // Anything without mp4 or m3u8 in it, including youtube links and page links returned by
        // the backend, is shown in the WebView.
        if (!url.contains("mp4") && !url.contains("m3u8")) {
            webView?.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            webView?.webChromeClient = WebChromeClient()
            webView?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // Swaps in the WebView only once the page has finished, so the progress bar
                    // stays visible until then.
                    webView?.visibility = View.VISIBLE
                    playerView?.visibility = View.GONE
                    progressBar?.visibility = View.GONE
                }

                // The link is loaded here, so true keeps the WebView from loading it again.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    view?.loadUrl(request?.url.toString())
                    return true
                }
            }

            webView?.clearCache(true)
            android.webkit.CookieManager.getInstance().setAcceptCookie(true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            }

            val settings = webView?.settings
            settings?.javaScriptEnabled = true
            settings?.defaultTextEncodingName = "utf-8"
            settings?.loadWithOverviewMode = true
            settings?.useWideViewPort = true
            settings?.setAppCacheEnabled(false)
            settings?.cacheMode = WebSettings.LOAD_NO_CACHE

            // These assignments run after the earlier cache settings, so the cache mode ends as
            // LOAD_CACHE_ELSE_NETWORK and the app cache ends enabled.
            settings?.setRenderPriority(WebSettings.RenderPriority.HIGH)
            settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            settings?.setAppCacheEnabled(true)
            settings?.domStorageEnabled = true
            settings?.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            settings?.setEnableSmoothTransition(true)

            try {
                // Dailymotion links are wrapped in a full-page iframe and loaded as data. In the
                // format string, %% yields a literal %, so width:100%% becomes width:100%.
                if(url.contains("dailymotion")) {
                    val html = StringBuilder()
                        .append("<!DOCTYPE html>")
                        .append("<html><body>")
                        .append(String.format("<iframe src=\"%s\" style=\"border: 0; position: absolute; top:0; left:0; right:0; bottom:0; width:100%%; height:100%%\"></iframe>", url))
                        .append("</body></html>")
                    webView?.loadData(html.toString(), "text/html", "utf-8")
                } else {
                    webView?.loadUrl(url)
                }
            } catch (e: Exception) {
                // A failure in loading is recorded but shows no warning, so the progress bar stays
                // up.
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
            return
        } else {
            // The default handler is process-wide, so it is replaced only when a different one is
            // installed.
            if (CookieHandler.getDefault() !== cookieManager) {
                CookieHandler.setDefault(cookieManager)
            }
            val bandwidthMeter = DefaultBandwidthMeter()
            val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
            val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
            // A load after a player error makes a new player, so the failed one is released.
            player?.release()
            player = ExoPlayerFactory.newSimpleInstance(mApp, trackSelector)
            playerView?.player = player

            // The user agent is built from the app name. The final true allows redirects between
            // http and https.
            val dataSourceFactory = DefaultHttpDataSourceFactory(Util.getUserAgent(mApp,
                    getString(R.string.app_name)), null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                true)
            val defaultDataSourceFactory = DefaultDataSourceFactory(mApp, null,
                dataSourceFactory)

            // A URL containing m3u8 is played as HLS, even if it also contains mp4. Anything else
            // goes to the extractor source.
            val mediaSource: BaseMediaSource = if (url.contains("m3u8")) {
                HlsMediaSource.Factory(defaultDataSourceFactory).createMediaSource(Uri.parse(url))
            } else {
                ExtractorMediaSource.Factory(defaultDataSourceFactory).createMediaSource(Uri.parse(url))
            }
            player!!.prepare(mediaSource)
            player!!.playWhenReady = true

            player!!.addListener(object: Player.EventListener {
                override fun onPlayerError(error: ExoPlaybackException) {
                    // Direct links fail for good; other links are fetched again once with the retry flag
                    if (!videoUrl.contains("mp4") && !videoUrl.contains("m3u8")) {
                        if (!retryPending) {
                            retryPending = true
                            fetchLiveVideo(videoUrl)
                        } else {
                            load(videoUrl)
                        }
                    } else {
                        // A direct mp4 or m3u8 link has no fallback, so the warning is shown.
                        showUnavailable()
                    }
                }

                override fun onLoadingChanged(isLoading: Boolean) {
                }

                override fun onPositionDiscontinuity(reason: Int) {
                }

                override fun onRepeatModeChanged(repeatMode: Int) {
                }

                override fun onSeekProcessed() {
                }

                override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // Only STATE_READY swaps in the player view, so while buffering the progress
                    // bar stays visible.
                    if (playbackState == Player.STATE_READY) {
                        playerView?.visibility = View.VISIBLE
                        webView?.visibility = View.GONE
                        progressBar?.visibility = View.GONE
                    }
                }

                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                }

                override fun onTimelineChanged(timeline: Timeline,
                                               manifest: Any?,
                                               reason: Int) {
                }

                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                }

            })
        }
    }

    fun fetchLiveVideo(url: String) {
        // A page that is no longer live makes no request.
        if (!isLive()) { return }
        val service: AppNetworkService = ServiceGenerator.createService(AppNetworkService::class.java)
        val params = HashMap<String, String>()
        params["url"] = url
        // The retry key is added only when the flag is true, so the first request carries just the
        // url parameter.
        if (retryPending) {
            params["retry"] = retryPending.toString()
        }
        val call = service.fetchVideo(params)
        Utils.logRequest(TAG, call.request().url().toString())
        call.enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                // A page left while the request was out has no context to show the warning in.
                if (isLive()) showUnavailable()
                mApp?.logEvent(TAG, "fail_fetch_video")
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                // A response that arrives after the page is gone is dropped before it touches any
                // views.
                if (!isLive()) return
                try {
                    val body = response.body()
                    Utils.logResponse(TAG, body.toString())
                    if (body != null) {
                        if (response.isSuccessful) {
                            // The returned text is routed by load on its own content. For example,
                            // a returned link containing m3u8 goes to the HLS player.
                            load(body)
                        } else {
                            onFailure(call, Exception("1) ${call.request().url()}}"))
                        }
                    } else {
                        onFailure(call, Exception("2) ${call.request().url()}}"))
                    }
                } catch (e: Exception) {
                    // An exception thrown by load is handled like a failed request, which shows
                    // the warning and records the error.
                    onFailure(call, e)
                }
            }
        })
    }

    /**
     * Hides both renderers and the progress bar in favour of the warning text. It needs mApp to be
     * non-null and the fragment to be attached for getString.
     */
    fun showUnavailable() {
        warningMessage?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
        playerView?.visibility = View.GONE
        webView?.visibility = View.GONE
        warningMessage?.typeface = Utils.getTypeface(mApp!!, "typeface_regular")
        warningMessage?.text = getString(R.string.message_video_not_available)
    }

    companion object {

        /**
         * The argument key shared by newInstance and onCreate. The URL key is the literal
         * "video_url" in both places.
         */
        const val POSITION = "position"
        val TAG: String = VideoFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(video: String, position: Int):VideoFragment {
            val fragment = VideoFragment()
            val args = Bundle()
            args.putString("video_url", video)
            args.putInt(POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }
}
