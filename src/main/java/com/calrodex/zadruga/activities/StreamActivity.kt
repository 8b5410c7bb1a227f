/*
 * Plays one stream URL held by the application object, either in an ExoPlayer view for URLs
 * containing mp4 or m3u8 or in a WebView for any other URL. When the app says ads should load,
 * onCreate first requests a rewarded video, and the stream starts only after that ad closes with a
 * reward or fails to load; otherwise the stream starts at once. startStream picks the player or
 * the page, and may add a banner and preload an interstitial. Back or close shows that
 * interstitial once if it has loaded, and closing it finishes the activity. releaseResources tears
 * down the page, player and ads on an error, before the interstitial, and on destroy.
 */
package com.calrodex.zadruga.activities

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

import com.calrodex.zadruga.BaseActivity
import com.calrodex.zadruga.R
import com.calrodex.zadruga.helpers.DeviceInfo
import com.calrodex.zadruga.helpers.Utils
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
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.android.synthetic.main.activity_stream.*

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

class StreamActivity : BaseActivity() {

    /**
     * Set by onPause so that onResume resumes playback and ads only after a real pause, not on the
     * first resume that follows onCreate.
     */
    private var paused: Boolean = false
    /**
     * Stays null on the WebView path, which is why the lifecycle methods reach it through
     * null-safe calls.
     */
    private var player: SimpleExoPlayer? = null
    private var adView: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    private var mRewardedVideoAd: RewardedVideoAd? = null
    /**
     * Set only by onRewarded; when the rewarded ad closes, it decides whether the stream starts or
     * the activity is left.
     */
    private var rewarded: Boolean = false
    /**
     * Installed as the process-wide default CookieHandler before ExoPlayer opens its HTTP
     * connections, so cookies set by the stream server are sent back on later playlist and segment
     * requests.
     */
    private val cookieManager = CookieManager()
    /**
     * Starts true so that back presses skip the interstitial until onAdLoaded clears it. It is set
     * back to true once the ad is shown, so at most one interstitial appears per activity.
     */
    private var isAdShown: Boolean = true

    init {
        // Cookies are accepted only from the host that served the response.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    }

    /**
     * Needs both a connection and a non-empty URL, or the error snackbar appears instead. Ads are
     * still requested afterwards whether the stream started or not, and the banner only when
     * isGreen holds.
     */
    private fun startStream() {
        if (DeviceInfo.isNetworkAvailable(this) && mApp.streamUrl.isNotEmpty()) {
            loadStreamContent()
        } else {
            showStreamError()
        }
        if (mApp.shouldLoadAds()) {
            if (mApp.isGreen) showBannerAd()
            loadInterstitialAd()
        }
    }

    /**
     * Sticky immersive mode lets a swipe bring the bars back briefly before they hide again. It is
     * reapplied on every focus gain because the system clears these flags when focus leaves.
     */
    private fun hideSystemUi() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Closing this ad finishes the activity, so the ad works as the exit step. onAdLoaded arms
     * onBackPressed to show it, and a failed load leaves the back press a plain exit.
     */
    private fun loadInterstitialAd() {
        interstitialAd = InterstitialAd(this)
        interstitialAd!!.adUnitId = getString(R.string.interstitial_stream)
        interstitialAd!!.loadAd(Utils.getAdRequest(mApp.location))
        interstitialAd!!.adListener = object : AdListener() {
            override fun onAdClosed() {
                finish()
            }

            override fun onAdLoaded() {
                isAdShown = false
            }

            override fun onAdFailedToLoad(p0: Int) {}

            override fun onAdLeftApplication() {}

            override fun onAdOpened() {}
        }
    }

    /**
     * The ad is shown as soon as it loads. Closing it without a reward calls onBackPressed, and
     * since no interstitial has been requested yet, isAdShown is still true and the activity is
     * left directly.
     */
    private fun loadRewardedAd() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd!!.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewarded(p0: RewardItem?) {
                rewarded = true
            }

            override fun onRewardedVideoAdClosed() {
                if (rewarded) {
                    startStream()
                } else {
                    onBackPressed()
                }
            }

            // A failed load does not block the viewer; the stream starts as if no ad were
            // required.
            override fun onRewardedVideoAdFailedToLoad(p0: Int) {
                startStream()
            }

            override fun onRewardedVideoAdLoaded() {
                mRewardedVideoAd!!.show()
            }

            override fun onRewardedVideoAdLeftApplication() {}

            override fun onRewardedVideoAdOpened() {}

            override fun onRewardedVideoCompleted() {}

            override fun onRewardedVideoStarted() {}
        }
        mRewardedVideoAd!!.loadAd(getString(R.string.rewarded_stream), Utils.getAdRequest(mApp.location))
    }

    private fun loadStreamContent() {
        // A plain substring test: a path ending in index.m3u8 goes to HLS, one ending in clip.mp4
        // goes to the extractor source, and every other URL goes to the WebView.
        if (mApp.streamUrl.contains("mp4") || mApp.streamUrl.contains("m3u8")) {
            val handler = CookieHandler.getDefault()
            // Compared by identity, so the default handler is replaced only when it is not this
            // activity's own manager.
            if (handler !== cookieManager) {
                CookieHandler.setDefault(cookieManager)
            }

            // The same meter feeds both the adaptive track selector and the data source, so
            // throughput measured while loading drives the choice of quality.
            val bandwidthMeter = DefaultBandwidthMeter()
            val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)

            player = ExoPlayerFactory.newSimpleInstance(this, DefaultTrackSelector(videoTrackSelectionFactory))
            player_view.player = player

            val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "yourApplicationName"), bandwidthMeter)
            // An HLS playlist needs the HLS source; a plain mp4 file is read by the extractor source.
            val videoSource: BaseMediaSource = if (mApp.streamUrl.contains("m3u8")) {
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mApp.streamUrl))
            } else {
                ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mApp.streamUrl))
            }
            player!!.prepare(videoSource)
            player!!.playWhenReady = true

            player!!.addListener(object : Player.EventListener {
                // Any playback error shows the snackbar, which also releases this player.
                override fun onPlayerError(error: ExoPlaybackException) {
                    showStreamError()
                }

                override fun onLoadingChanged(isLoading: Boolean) {}

                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

                override fun onPositionDiscontinuity(reason: Int) {}

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // Runs each time the player reaches READY, including after rebuffering. The
                    // first time, the rewarded ad is destroyed and the loader gives way to the
                    // player view.
                    if (playbackState == Player.STATE_READY) {
                        mRewardedVideoAd?.destroy(this@StreamActivity)
                        loader.visibility = View.GONE
                        player_view.visibility = View.VISIBLE
                        web_view.visibility = View.GONE
                    }
                }

                override fun onRepeatModeChanged(repeatMode: Int) {}

                override fun onSeekProcessed() {}

                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

                override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {}

                override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}
            })
        } else {
            web_view.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            web_view.webChromeClient = WebChromeClient()
            web_view.webViewClient = object : WebViewClient() {
                // Swaps the loader for the page once loading completes, mirroring the player's
                // READY handling.
                override fun onPageFinished(view: WebView, url: String) {
                    mRewardedVideoAd?.destroy(this@StreamActivity)
                    loader.visibility = View.GONE
                    player_view.visibility = View.GONE
                    web_view.visibility = View.VISIBLE
                }

                // Navigation is limited to the stream URL itself, which is loaded here; returning
                // true keeps the WebView from loading it a second time and from following any other
                // URL.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    if (request?.url.toString() == mApp.streamUrl) {
                        view?.loadUrl(request?.url.toString())
                    }
                    return true
                }
            }
            // Passing true also removes the cache files on disk, not only those in memory.
            web_view?.clearCache(true)
            android.webkit.CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookie control exists only from Lollipop on, so older devices keep their
            // default.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web_view, true)
            }
            val settings: WebSettings = web_view.settings

            settings.javaScriptEnabled = true
            settings.defaultTextEncodingName = "utf-8"
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.setAppCacheEnabled(false)
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            settings.setAppCacheEnabled(true)
            settings.domStorageEnabled = true
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            settings.setEnableSmoothTransition(true)
            // Load failures are recorded to Crashlytics and printed rather than rethrown.
            try {
                web_view.loadUrl(mApp.streamUrl)
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                ex.printStackTrace()
            }
        }
    }

    /**
     * The banner is built in code and added to the container, which stays hidden until this point;
     * SMART_BANNER fits the banner's width to the screen.
     */
    private fun showBannerAd() {
        adView = AdView(this)
        ad_view_container.addView(adView)
        adView!!.adUnitId = getString(R.string.banner_stream)
        adView!!.adSize = AdSize.SMART_BANNER
        adView!!.loadAd(Utils.getAdRequest(mApp.location))
        ad_view_container.visibility = View.VISIBLE
    }

    /**
     * Connectivity is checked again at the time of the call: with a connection the stream is
     * reported as unavailable, and without one a no-internet message shows. The snackbar stays
     * until its go-back action is tapped, and the player or page is released at once.
     */
    fun showStreamError() {
        loader.visibility = View.GONE
        val snackbar = Snackbar.make(stream_root, if (DeviceInfo.isNetworkAvailable(this)) R.string.message_watch_live_not_available else R.string.message_no_internet, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(R.string.label_go_back, object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
        snackbar.setActionTextColor(ContextCompat.getColor(mApp, R.color.red))
        snackbar.show()
        releaseResources()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onBackPressed() {
        // The first back press after the interstitial loads releases playback and shows the ad.
        // Leaving then happens through onAdClosed calling finish. Any other back press restores
        // portrait and leaves with the slide animation.
        if (!isAdShown && interstitialAd?.isLoaded == true) {
            releaseResources()
            interstitialAd?.show()
            isAdShown = true
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            super.onBackPressed()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    /**
     * Whether the stream starts now or only after the rewarded ad depends on the app's ad check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stream)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        // Keeps the display awake for as long as this window is visible during playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        close.setOnClickListener { onBackPressed() }

        if (mApp.shouldLoadAds()) {
            loadRewardedAd()
        } else {
            startStream()
        }
    }

    override fun onDestroy() {
        Utils.log(TAG, "onDestroy")
        releaseResources()
        super.onDestroy()
    }

    /**
     * Stops the page, the player and both kinds of ad together, so nothing keeps playing in the
     * background.
     */
    override fun onPause() {
        Utils.log(TAG, "onPause")
        super.onPause()

        web_view?.onPause()
        player?.playWhenReady = false
        adView?.pause()
        mRewardedVideoAd?.pause(this)
        paused = true
    }

    override fun onResume() {
        Utils.log(TAG, "onResume")
        super.onResume()

        if (paused) {
            web_view?.onResume()
            player?.playWhenReady = true
            adView?.resume()
            mRewardedVideoAd?.resume(this)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Utils.log(TAG, "onWindowFocusChanged")
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }

    /**
     * Reached from the error path, from the interstitial path and from onDestroy, so it can run
     * more than once for one activity. Loading about:blank stops any media the page was playing.
     */
    private fun releaseResources() {
        web_view?.loadUrl("about:blank")
        player?.release()
        adView?.destroy()
        mRewardedVideoAd?.destroy(this)
    }

    companion object {
        /**
         * Used as the log tag and as the event name sent from onCreate.
         */
        val TAG: String = StreamActivity::class.java.simpleName
    }
}
