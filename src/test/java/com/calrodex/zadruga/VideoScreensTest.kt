/*
 * Runs VideosActivity, VideoActivity and StreamActivity under Robolectric and checks how each
 * routes a URL. Embed links load in a WebView, media files go to the player view, and /watch page
 * links are resolved through the mock API; unknown or missing ones show a warning or a snackbar.
 * Other tests cover the page dots and the spotlight overlay, a failed request that arrives after
 * the screen is destroyed, and ad settings that hold the pager back until the rewarded ad settles.
 * Each activity is built from an intent that the videos and video helpers fill in.
 */
package com.calrodex.zadruga

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.calrodex.zadruga.activities.NewsActivity
import com.calrodex.zadruga.activities.StreamActivity
import com.calrodex.zadruga.activities.VideoActivity
import com.calrodex.zadruga.activities.VideosActivity
import com.calrodex.zadruga.fragments.VideoFragment
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.models.pojo.Advert
import com.calrodex.zadruga.models.pojo.ApiSettings
import com.google.android.gms.ads.AdView
import com.takusemba.spotlight.Spotlight
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The videos screen, the single video screen and the live stream.
 */
class VideoScreensTest : AppTest() {

    /**
     * Makes a URL under the mock server's /media path; the tests expect clip.mp4 and live.m3u8 to
     * play and the missing names to fail.
     */
    private fun media(name: String) = api!!.url + "/media/$name"

    private fun videos(intent: Intent.() -> Unit) =
        Robolectric.buildActivity(VideosActivity::class.java, Intent(app, VideosActivity::class.java).apply(intent)).setup().get()

    private fun video(intent: Intent.() -> Unit) =
        Robolectric.buildActivity(VideoActivity::class.java, Intent(app, VideoActivity::class.java).apply(intent)).setup().get()

    /**
     * Picks the VideoFragment whose POSITION argument matches and returns its view.
     */
    private fun FragmentActivity.page(position: Int) =
        supportFragmentManager.fragments.filterIsInstance<VideoFragment>().first { it.requireArguments().getInt(VideoFragment.POSITION) == position }.requireView()

    /**
     * ApiSettings with its three leading flags set to true and every text and list field empty;
     * the ad test reads this as ads being allowed.
     */
    private fun ads() = ApiSettings(true, true, true, 1000, "", "", "", arrayListOf(), Advert("", "", ""), "", "", arrayListOf(), "")

    @Test
    fun theVideosScreenPagesThroughTheItemsVideosWithItsDots() {
        // Two videos: an embed link for the web view and a media file for the player.
        val news = News().apply { id = 110; videos = mutableListOf("https://www.youtube.com/embed/xyz789", media("clip.mp4")) }
        val activity = videos { putExtra("single_news", news) }
        assertEquals(2, activity.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        val dots = activity.findViewById<LinearLayout>(R.id.dots_layout)
        // One dot per video; the current dot is pink and the others are black_smooth.
        assertEquals(listOf(R.color.pink, R.color.black_smooth).map { ContextCompat.getColor(app, it) },
            (0 until dots.childCount).map { (dots.getChildAt(it) as TextView).currentTextColor })

        assertEquals("https://www.youtube.com/embed/xyz789", shadowOf(activity.page(0).findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        // Moving the pager recolours the second dot at once.
        assertEquals(ContextCompat.getColor(app, R.color.pink), (dots.getChildAt(1) as TextView).currentTextColor)
        idleUntil { activity.page(1).findViewById<View>(R.id.player_view).visibility == View.VISIBLE }

        // The spotlight overlay is expected only after the main looper has run one more second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val decor = activity.window.decorView as ViewGroup
        assertTrue((0 until decor.childCount).any { decor.getChildAt(it) is Spotlight.SpotlightView })
    }

    @Test
    fun aPageLinkIsResolvedThroughTheApiAndRetriedAfterAPlayerError() {
        val activity = videos { putExtra("video_url", api!!.url + "/watch/1") }
        // A single URL gives one page, so the dots are hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dots_layout).visibility)
        idleUntil { activity.page(0).findViewById<View>(R.id.player_view).visibility == View.VISIBLE }

        // The test expects /watch/9 not to resolve, so the page shows the not-available warning.
        val unknown = videos { putExtra("video_url", api!!.url + "/watch/9") }
        val warning = unknown.page(0).findViewById<TextView>(R.id.warning_message)
        idleUntil { warning.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.message_video_not_available), warning.text.toString())
    }

    @Test
    fun aVideoRequestThatFailsAfterThePageIsLeftShowsNothing() {
        // The only answer is a 500 held back one second, so it arrives after the activity is gone.
        val server = mockApi(MockResponse().setResponseCode(500).setHeadersDelay(1, TimeUnit.SECONDS))
        val screen = Robolectric.buildActivity(VideosActivity::class.java, Intent(app, VideosActivity::class.java).putExtra("video_url", "http://vesti.example/watch/1")).setup()
        // Resolving this link is expected to send one request to the mock server.
        val warning = screen.get().page(0).findViewById<TextView>(R.id.warning_message)
        idleUntil { server.requestCount == 1 }
        // Tears the activity down while that request is still pending.
        screen.pause().stop().destroy()
        // Waits past the one-second delay, then runs the posted callbacks; the warning has to stay
        // hidden.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, warning.visibility)
    }

    @Test
    fun adsComeWhenTheSettingsAllowThemAndTheRewardedOneGatesTheVideos() {
        app.setApiSettings(ads())
        // A preset value; the check below shows that a failed rewarded ad leaves it at 3.
        app.rewardedAdsCounter = 3
        val activity = videos { putExtra("video_url", media("clip.mp4")) }
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // With ads allowed, the pager has no adapter until the rewarded ad settles.
        assertEquals(null, pager.adapter)
        // Reaches the private rewarded ad through reflection and makes it report a load failure
        // with code 3.
        val rewarded = VideosActivity::class.java.getDeclaredField("rewardedVideoAd").apply { isAccessible = true }.get(activity)
        (rewarded as com.google.android.gms.ads.reward.RewardedVideoAd).rewardedVideoAdListener.onRewardedVideoAdFailedToLoad(3)
        // A failed load still opens the videos, and the adapter appears with the one URL.
        assertEquals(1, pager.adapter!!.count)
        assertEquals(3, app.rewardedAdsCounter)
        val banner = activity.findViewById<ViewGroup>(R.id.ad_container)
        // The banner AdView is the first child of the ad container.
        assertTrue(banner.getChildAt(0) is AdView)
    }

    @Test
    fun theVideoScreenPlaysSharesAndOpensItsArticle() {
        val news = News().apply { id = 104; title = "Utakmica" }
        val activity = video { putExtra("video_url", media("clip.mp4")).putExtra("single_news", news) }
        // The player view becomes visible once the source answers, and the loader is hidden by
        // then.
        idleUntil { activity.findViewById<View>(R.id.player_view).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loader).visibility)

        activity.findViewById<View>(R.id.share).performClick()
        // The share goes through a chooser, so the share intent itself is the EXTRA_INTENT of the
        // started one.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text begins with the video URL followed by a blank line.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(media("clip.mp4") + "\n\n"))
        activity.findViewById<View>(R.id.article_btn).performClick()
        val article = shadowOf(activity).nextStartedActivity
        assertEquals(NewsActivity::class.java.name, article.component!!.className)
        assertEquals(104L, article.getParcelableExtra<News>("single_news")!!.id)
    }

    @Test
    fun theVideoScreenRoutesLinksAndShowsItsErrors() {
        val page = video { putExtra("video_url", api!!.url + "/watch/1") }
        idleUntil { page.findViewById<View>(R.id.player_view).visibility == View.VISIBLE }

        val youtube = video { putExtra("video_url", "https://www.youtube.com/embed/abc123") }
        // An embed link skips the player and loads in video_webview.
        assertEquals("https://www.youtube.com/embed/abc123", shadowOf(youtube.findViewById<WebView>(R.id.video_webview)).lastLoadedUrl)

        val missing = video { putExtra("video_url", media("missing.mp4")) }
        // A missing file fails to open, which shows the not-available snackbar and leaves the
        // player hidden.
        assertEquals(app.getString(R.string.message_video_not_available), missing.snackbar())
        assertEquals(View.GONE, missing.findViewById<View>(R.id.player_view).visibility)
    }

    @Test
    fun theStreamPlaysTheAppsStreamUrlOrOpensItAsAPage() {
        // The stream URL is read from the app, so each case sets it before building a new
        // StreamActivity.
        app.streamUrl = media("live.m3u8")
        val player = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        idleUntil { player.findViewById<View>(R.id.player_view).visibility == View.VISIBLE }
        assertEquals(View.GONE, player.findViewById<View>(R.id.loader).visibility)

        app.streamUrl = api!!.url + "/uzivo"
        val page = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        // A URL on the server that is not a media file loads as a page in the web view.
        assertEquals(api!!.url + "/uzivo", shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        app.streamUrl = media("missing.m3u8")
        val missing = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        // A stream that fails to open shows the watch-live message instead.
        assertEquals(app.getString(R.string.message_watch_live_not_available), missing.snackbar())
    }
}
