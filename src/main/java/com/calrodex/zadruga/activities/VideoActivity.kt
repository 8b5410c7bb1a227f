/*
 * Shows one video full screen. It may first require a rewarded ad, then plays direct mp4 or m3u8
 * links in ExoPlayer, loads other links in a WebView, and asks the backend to resolve links it
 * cannot play directly. Control runs from onCreate to loadRewardedAd or loadVideo, then to
 * playVideo or fetchVideo, and fetchVideo passes the backend's answer to playVideo. The
 * rewarded-ad listener calls loadVideo when the ad closes with a reward or fails to load. The
 * lifecycle methods pause and resume media and ads, and releaseResources tears them down on
 * errors, on destroy and before the exit interstitial is shown.
 */
package com.calrodex.zadruga.activities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.calrodex.zadruga.BaseActivity
import com.calrodex.zadruga.R
import com.calrodex.zadruga.helpers.DeviceInfo
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.News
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
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tuyenmonkey.mkloader.MKLoader

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoActivity : BaseActivity() {

    companion object {
        /**
         * Used as the log tag, and also as the analytics event name logged in onCreate.
         */
        val TAG = VideoActivity::class.java.simpleName
    }

    /**
     * Only onRewarded sets this. onRewardedVideoAdClosed reads it to choose between playing the
     * video and leaving the screen.
     */
    private var rewarded = false
    /**
     * Set by onPause, so onResume resumes media and ads only after a real pause and not on the
     * first resume after onCreate.
     */
    private var paused = false
    /**
     * Once true, fetchVideo sends retry=true, and any further player error replays the video
     * instead of fetching again.
     */
    private var retried = false

    private var player: SimpleExoPlayer? = null
    private var news: News? = null
    private var bannerAd: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    private var mRewardedVideoAd: RewardedVideoAd? = null

    /**
     * playVideo installs this as the process-wide default CookieHandler before ExoPlayer playback.
     * The init block limits it to cookies from the server that sent them.
     */
    private val cookieManager = CookieManager()

    /**
     * Taken from the launching intent. It is empty when the extra is missing, and then loadVideo
     * shows the error snackbar instead of playing.
     */
    private var videoLink = ""

    /**
     * Starts true, so back presses leave directly. The interstitial's onAdLoaded sets it to false,
     * and onBackPressed shows the ad once and then sets it back to true.
     */
    private var isAdShown = true

    /**
     * Sends the page link to the backend and passes the string body to playVideo as the link to
     * play. A null body, a non-2xx response, or an exception while handling the response all go
     * through this callback's own onFailure. That onFailure logs an event, shows the error
     * snackbar and records the throwable.
     */
    private fun fetchVideo(url: String) {
        val appNetworkService: AppNetworkService = ServiceGenerator.createService(AppNetworkService::class.java)

        val params = HashMap<String, String>()
        params["url"] = url

        // This is true only after a player error on a link that needed resolving, so the backend
        // can tell this second request apart from the first.
        if (retried) {
            params["retry"] = retried.toString()
        }

        val call: Call<String> = appNetworkService.fetchVideo(params)
        val requestUrl = call.request().url().toString()

        Utils.logRequest(TAG, requestUrl)

        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                try {
                    val jsonString: String? = response.body()

                    Utils.logResponse(TAG, jsonString.toString())

                    // Retrofit gives a null body for non-2xx responses, so an error status usually
                    // ends in the null-body branch rather than the isSuccessful one.
                    if (jsonString != null) {
                        if (response.isSuccessful) {
                            playVideo(jsonString)
                        } else {
                            onFailure(call, Exception("fetchVideo() response.isSuccessful == false"))
                        }
                    } else {
                        onFailure(call, Exception("fetchVideo() response.body() == null"))
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                mApp.logEvent("fetch_video_fail")
                showErrorSnackbar()
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
    }


    /**
     * Width in dp for an anchored adaptive banner: the container's pixel width divided by the
     * screen density. When the container is not yet laid out and reports 0, the full screen width
     * is used instead. For example, 1080 px at density 2.75 gives 392 dp after truncation.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            val adContainer = findViewById<FrameLayout>(R.id.ad_view_container)
            var adWidthPixels = adContainer.width.toFloat()

            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * The first back press after the interstitial has loaded releases the player and ads and shows
     * the ad instead of leaving. The ad's onAdClosed then finishes the activity. When no
     * interstitial exists or it has not loaded, normal back navigation runs with the exit
     * animation.
     */
    override fun onBackPressed() {
        if (!isAdShown) {
            interstitialAd?.let { ad ->
                if (ad.isLoaded) {
                    // Released before showing, so the video and any WebView page stop behind the
                    // full-screen ad.
                    releaseResources()
                    ad.show()
                    // Keeps a second back press from trying to show the same ad again.
                    isAdShown = true
                    return
                }
            }
        }

        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        // prevent screen timeout
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        videoLink = intent.extras?.getString("video_url") ?: ""
        // Optional. When it is absent, loadVideo leaves the article button as the layout defines
        // it.
        news = intent.extras?.getParcelable("single_news")

        findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
            // Goes through onBackPressed, so the close button can also trigger the exit
            // interstitial.
            onBackPressed()
        }

        findViewById<AppCompatImageView>(R.id.share).setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, videoLink)
            // The shared text is the video link, followed by the localized share message filled
            // with the app name and the store address.
            intent.putExtra(Intent.EXTRA_TEXT, videoLink + "\n\n" + getString(R.string.message_share, getString(R.string.app_name), "https://play.google.com/store/apps/details?id=com.calrodex.zadruga"))
            startActivity(Intent.createChooser(intent, getString(R.string.label_share_video)))
            mApp.logEvent("share_video")
        }

        // With rewarded ads enabled, playback waits for the rewarded ad's callbacks, which call
        // loadVideo. Otherwise the video loads right away.
        if (mApp.shouldLoadRewardedAds(true)) {
            loadRewardedAd()
        } else {
            loadVideo()
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. The layout flags keep content
     * laid out as if the bars were absent, so it does not shift when they reappear.
     */
    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    private fun loadBannerAd() {
        // The ad unit and the adaptive size must be set before loadAd. The container is made
        // visible only once the banner is added.
        bannerAd = AdView(this).also { ad ->
            findViewById<FrameLayout>(R.id.ad_view_container).addView(ad)

            ad.adUnitId = getString(R.string.banner_video)
            ad.adSize = adSize

            val adRequest = Utils.getAdRequest(mApp.location)
            ad.loadAd(adRequest)

            findViewById<FrameLayout>(R.id.ad_view_container).visibility = View.VISIBLE
        }
    }

    private fun loadInterstitialAd() {
        // Preloaded during playback so it can be shown on exit. Its loaded callback arms
        // onBackPressed through isAdShown, and closing the ad finishes the activity.
        interstitialAd = InterstitialAd(this).also { ad ->
            ad.adUnitId = getString(R.string.interstitial_video)
            val adRequest = Utils.getAdRequest(mApp.location)
            ad.loadAd(adRequest)

            ad.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    isAdShown = false
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                }

                override fun onAdOpened() {
                }

                override fun onAdLeftApplication() {
                }

                override fun onAdClosed() {
                    finish()
                }
            }
        }
    }

    private fun loadRewardedAd() {
        // The ad is shown as soon as it loads. Closing it after a reward plays the video. Closing
        // it without a reward, or a failed load, both call shouldLoadRewardedAds(false). After
        // that, the unrewarded close leaves the screen and the failed load plays the video anyway.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this).also { ad ->
            ad.rewardedVideoAdListener = object : RewardedVideoAdListener {
                override fun onRewarded(item: RewardItem?) {
                    rewarded = true
                }

                override fun onRewardedVideoAdOpened() {
                }

                override fun onRewardedVideoAdClosed() {
                    if (rewarded) {
                        loadVideo()
                    }
                    else {
                        // user canceled rewarded video, do not load any more
                        mApp.shouldLoadRewardedAds(false)
                        // loadVideo has not run on this path, so no interstitial exists and this
                        // always takes the normal back navigation.
                        onBackPressed()
                    }
                }

                override fun onRewardedVideoCompleted() {
                }

                override fun onRewardedVideoAdLoaded() {
                    ad.show()
                }

                override fun onRewardedVideoStarted() {
                }

                override fun onRewardedVideoAdFailedToLoad(i: Int) {
                    // once rewarded ad fails to load, disable loading rewarded ads

                    mApp.shouldLoadRewardedAds(false)
                    // The video still plays when the rewarded ad cannot load.
                    loadVideo()
                }

                override fun onRewardedVideoAdLeftApplication() {
                }
            }

            ad.loadAd(getString(R.string.rewarded_video), Utils.getAdRequest(mApp.location))
        }
    }

    /**
     * Stops playback without releasing anything, so onResume can continue from the same position.
     */
    override fun onPause() {
        Utils.log(TAG, "onPause")
        super.onPause()
        findViewById<WebView?>(R.id.video_webview)?.onPause()
        player?.playWhenReady = false
        bannerAd?.pause()
        mRewardedVideoAd?.pause(this)
        paused = true
    }

    override fun onDestroy() {
        Utils.log(TAG, "onDestroy")
        // Releases before super.onDestroy, while the views and ads still exist.
        releaseResources()
        super.onDestroy()
    }

    override fun onResume() {
        Utils.log(TAG, "onResume")
        super.onResume()
        if (paused) {
            findViewById<WebView?>(R.id.video_webview)?.onResume()
            player?.playWhenReady = true
            bannerAd?.resume()
            mRewardedVideoAd?.resume(this)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Utils.log(TAG, "onWindowFocusChanged")
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on every focus gain, for example after a dialog or a full-screen ad closes.
        if (hasFocus) {
            hideSystemUi()
        }
    }

    /**
     * Picks the path by substrings of the link. Links containing youtube.com, mp4 or m3u8 go
     * straight to playVideo, and any other link is first resolved by fetchVideo. A youtube.com
     * link contains neither mp4 nor m3u8, so playVideo loads it in the WebView. With no network or
     * an empty link, the error snackbar shows, but the article button and ads are still set up
     * afterwards.
     */
    private fun loadVideo() {
        // fetch video & play
        if (DeviceInfo.isNetworkAvailable(this) && videoLink.isNotEmpty()) {
            if (videoLink.contains("youtube.com") || videoLink.contains("mp4") || videoLink.contains("m3u8")) {
                playVideo(videoLink)
            }
            else {
                fetchVideo(videoLink)
            }
        }
        else {
            showErrorSnackbar()
        }

        if (news != null) {
            // Opens the full article for the same news item that launched this screen.
            findViewById<MaterialButton>(R.id.article_btn).setOnClickListener {
                startActivity(Intent(this, NewsActivity::class.java).putExtra("single_news", news))
                mApp.logEvent("article_from_video")
            }

            findViewById<Button>(R.id.article_btn).apply {
                typeface = Utils.getTypeface(this@VideoActivity, "typeface_regular")

                visibility = View.VISIBLE
            }
        }

        if (mApp.shouldLoadAds()) {
            // The banner also needs isGreen, while the interstitial only needs shouldLoadAds.
            if (mApp.isGreen) {
                loadBannerAd()
            }

            loadInterstitialAd()
        }
    }

    /**
     * Hides the loader and shows an indefinite snackbar whose action goes back. The message is
     * chosen by whether the network is available at that moment. It also releases the player, the
     * WebView page and the ads, so a failure after playback started stops everything.
     */
    private fun showErrorSnackbar() {
        findViewById<MKLoader>(R.id.loader).visibility = View.GONE

        val message = if (DeviceInfo.isNetworkAvailable(this)) R.string.message_video_not_available else R.string.message_no_internet

        Snackbar.make(findViewById<RelativeLayout>(R.id.video_root), message, Snackbar.LENGTH_INDEFINITE).apply {
            setAction(R.string.label_go_back, object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                }
            })
            setActionTextColor(ContextCompat.getColor(mApp, R.color.red))
            show()
        }

        releaseResources()
    }

    private fun releaseResources() {
        // Loading about:blank replaces any page still playing audio or video in the WebView.
        findViewById<WebView?>(R.id.video_webview)?.loadUrl("about:blank")
        player?.release()
        bannerAd?.destroy()
        mRewardedVideoAd?.destroy(this)
    }


    /**
     * Plays the given link, which is either the intent's link or the backend's answer. Links
     * containing mp4 or m3u8 go to a new ExoPlayer, and everything else goes into the WebView. The
     * visible view switches only when the player reaches READY or the WebView finishes a page, and
     * both of those also destroy the rewarded ad. The loader stays up until then.
     */
    @Suppress("ControlFlowWithEmptyBody")
    private fun playVideo(videoLink: String) {

        if (videoLink.contains("mp4") || videoLink.contains("m3u8")) {

            // The HTTP data source uses HttpURLConnection, which reads this default handler, so
            // cookies from the stream's responses are kept between segment requests.
            if (CookieHandler.getDefault() != cookieManager) {
                CookieHandler.setDefault(cookieManager)
            }

            val bandwidthMeter = DefaultBandwidthMeter()
            val adaptiveTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
            // A replay after a player error makes a new player, so the failed one is released.
            player?.release()
            player = ExoPlayerFactory.newSimpleInstance(this, DefaultTrackSelector(adaptiveTrackSelectionFactory))

            findViewById<PlayerView>(R.id.player_view)?.player = player

            // The last argument allows cross-protocol redirects, so an http link that redirects to
            // https, or the reverse, is still followed.
            val httpDataSourceFactory = DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name)), null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true)
            val dataSourceFactory = DefaultDataSourceFactory(this, null, httpDataSourceFactory)

            // HLS playlists need HlsMediaSource, and other files go through the extractor-based
            // source. A link containing both substrings is treated as HLS.
            val source: BaseMediaSource =
                if (videoLink.contains("m3u8")) {
                    HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoLink))
                }
                else {
                    ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoLink))
                }

            player?.prepare(source)
            player?.playWhenReady = true

            player?.addListener(object : Player.EventListener {

                override fun onPlayerError(error: ExoPlaybackException) {
                    // This reads the activity's field, not the parameter. When the intent link was
                    // itself mp4 or m3u8, there is nothing to resolve and the error is shown. For
                    // a link that needed the backend, the first error fetches it again with
                    // retry=true, and any later error calls playVideo with the intent link.
                    if (this@VideoActivity.videoLink.contains("mp4") || this@VideoActivity.videoLink.contains("m3u8")) {
                        showErrorSnackbar()
                    }
                    else {
                        if (!retried) {
                            retried = true
                            fetchVideo(this@VideoActivity.videoLink)
                        } else {
                            playVideo(this@VideoActivity.videoLink)
                        }
                    }
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // READY means enough media is buffered to start. Only then does the player
                    // view replace the loader and the WebView.
                    if (playbackState == Player.STATE_READY) {
                        mRewardedVideoAd?.destroy(this@VideoActivity)
                        findViewById<MKLoader>(R.id.loader).visibility = View.GONE
                        findViewById<PlayerView>(R.id.player_view)?.visibility = View.VISIBLE
                        findViewById<WebView?>(R.id.video_webview)?.visibility = View.GONE
                    }
                }

                override fun onLoadingChanged(isLoading: Boolean) { }

                override fun onPositionDiscontinuity(reason: Int) { }

                override fun onRepeatModeChanged(repeatMode: Int) { }

                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) { }

                override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) { }

                override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) { }

                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) { }

                override fun onSeekProcessed() { }

            })

        }
        else {

            // Reached for youtube.com links and for any resolved link without mp4 or m3u8.
            findViewById<WebView>(R.id.video_webview).apply {
                scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
                webChromeClient = WebChromeClient()

                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        // Same switch as the player's READY state, but showing the WebView and
                        // hiding the player view.
                        mRewardedVideoAd?.destroy(this@VideoActivity)
                        this@VideoActivity.findViewById<MKLoader>(R.id.loader).visibility = View.GONE
                        this@VideoActivity.findViewById<PlayerView>(R.id.player_view)?.visibility = View.GONE
                        this@VideoActivity.findViewById<WebView>(R.id.video_webview).visibility = View.VISIBLE
                    }

                    // The link is loaded here, so true keeps the WebView from loading it again.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        view?.loadUrl(request?.url.toString())
                        return true
                    }
                }

                // Clears the WebView cache, including files on disk, before this load.
                clearCache(true)

                android.webkit.CookieManager.getInstance().setAcceptCookie(true)

                // setAcceptThirdPartyCookies exists only from API 21. Cookies from iframes of
                // other domains depend on it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                }

                settings.apply {
                    // JavaScript and DOM storage are enabled for the page's own player scripts.
                    javaScriptEnabled = true
                    setDefaultTextEncodingName("utf-8")

                    loadWithOverviewMode = true
                    useWideViewPort = true
                    setAppCacheEnabled(false)
                    cacheMode = WebSettings.LOAD_NO_CACHE

                    setRenderPriority(WebSettings.RenderPriority.HIGH)

                    // These later lines override the earlier cache settings, so the final state is
                    // LOAD_CACHE_ELSE_NETWORK with the app cache on.
                    cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                    setAppCacheEnabled(true)
                    domStorageEnabled = true

                    layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
                    setEnableSmoothTransition(true)
                }
            }

            try {
                // Links containing dailymotion are wrapped in an iframe inside generated HTML
                // instead of being loaded as a page.
                if (videoLink.contains("dailymotion")) {

                    // embed the video in a full-size iframe

                    val padding = "position: absolute; top:0; left:0; right:0; bottom:0; width:100%%; height:100%%"
                    // Each %% in padding becomes a single % after format, giving width:100% and
                    // height:100%. The link is escaped because it sits inside a double-quoted
                    // attribute.
                    val iframe = "<iframe src=\"%s\" style=\"border: 0; $padding\"></iframe>".format(escapeHtmlAttribute(videoLink))
                    val html = "<!DOCTYPE html><html><body>" + iframe + "</body></html>"

                    // loadData takes the HTML itself, and the iframe then requests the link.
                    findViewById<WebView>(R.id.video_webview)?.loadData(html, "text/html", "utf-8")
                }
                else {
                    findViewById<WebView>(R.id.video_webview)?.loadUrl(videoLink)
                }
            } catch (e: Exception) {
                // Load failures are only recorded. No snackbar is shown, so the loader stays
                // visible.
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
    }

    /**
     * The & replacement must run first, or the & of the entities added after it would be escaped
     * again. For example, a"b&c becomes a&amp;quot;b&amp;amp;c in the wrong order, and
     * a&quot;b&amp;c in this one.
     */
    private fun escapeHtmlAttribute(value: String): String =
        value.replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

    init {
        // Runs at construction, before any playVideo call installs the manager.
        // ACCEPT_ORIGINAL_SERVER rejects cookies whose domain does not match the host that sent
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    }
}
