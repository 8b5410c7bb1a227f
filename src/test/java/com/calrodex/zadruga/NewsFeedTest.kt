/*
 * Checks the news and popular feeds in MainActivity. It covers what the first page stores, row and
 * button clicks, paging on scroll, pull to refresh, the cached fallback, the error and disabled
 * screens, and the rate dialog. Tests that need exact answers queue them with mockApi in the order
 * the feed asks. They then read each request back to check its query parameters p, s, nt and
 * period. Rows are reached by binding an adapter position, which also triggers the next page:
 * binding row 10 of 20, or row 30 of 40, is enough.
 */
package com.calrodex.zadruga

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.calrodex.zadruga.activities.MainActivity
import com.calrodex.zadruga.activities.NewsActivity
import com.calrodex.zadruga.activities.SearchActivity
import com.calrodex.zadruga.activities.StreamActivity
import com.calrodex.zadruga.fragments.CommentsFragment
import com.calrodex.zadruga.fragments.SettingsFragment
import com.calrodex.zadruga.helpers.Constants
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.services.NewsAdapter
import com.takusemba.spotlight.Spotlight
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.TimeUnit

class NewsFeedTest : AppTest() {

    /**
     * Each call builds and sets up a new MainActivity.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Row ids read from the adapter's list, as ints, so they compare directly with ranges.
     */
    private fun RecyclerView.ids() = (adapter as NewsAdapter).newsList!!.map { it.id!!.toInt() }

    /**
     * Two parents above the RecyclerView is the tab's screen, which holds its message, buttons and
     * fab.
     */
    private fun RecyclerView.screen() = parent.parent as View

    /**
     * Takes the next recorded request and returns its page number p. Each call consumes one
     * request.
     */
    private fun MockWebServer.page() = takeRequest().requestUrl!!.queryParameter("p")

    @Test
    fun theFeedLoadsAndKeepsWhatItsFirstPageCarries() {
        val activity = start()
        val feed = activity.list(Constants.TAB_NEWS)
        idleUntil { feed.count() == 16 }
        assertEquals(View.VISIBLE, feed.visibility)
        // The first page's data is stored: popular tags, the source set, the website, the
        // latest-news JSON and a stream URL on the mock server.
        assertEquals(setOf("*zadruga", "rijaliti", "muzika", "sport", "moda"), SettingsManager.getPopularTags(app))
        assertEquals(setOf("jutro", "vidik", "talas", "puls"), SettingsManager.getMySources(app))
        assertEquals("http://vesti.example", SettingsManager.getWebsite(app, false))
        assertTrue(SettingsManager.getLatestNews(app).contains("\"id\":101"))
        assertEquals(api!!.url + "/media/live.m3u8", app.streamUrl)

        // The news tab's bottom button reads watch live and opens StreamActivity.
        val live = feed.screen().findViewById<TextView>(R.id.bottom_btn)
        assertEquals(activity.getString(R.string.label_watch_live), live.text.toString())
        live.performClick()
        assertEquals(StreamActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Row 0 is article 101 and opens NewsActivity by id.
        feed.bind(0).performClick()
        val article = shadowOf(activity).nextStartedActivity
        assertEquals(NewsActivity::class.java.name, article.component!!.className)
        assertEquals(101L, article.getLongExtra("single_news_id", 0))

        // Row 6 is not an article, and its click opens a Play Store link.
        feed.bind(6).performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.startsWith("https://play.google.com/"))
    }

    @Test
    fun theSearchButtonOpensTheSearchAndShowsItsIntroOnce() {
        // Both main-screen intros are marked as shown, so the overlay found after one second must
        // be the search intro.
        SettingsManager.setIntroLoaded(app, SettingsFragment.TAG, CommentsFragment.TAG)
        val activity = start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val decor = activity.window.decorView as ViewGroup
        assertTrue((0 until decor.childCount).any { decor.getChildAt(it) is Spotlight.SpotlightView })
        assertFalse(SettingsManager.shouldLoadIntro(app, SearchActivity.TAG))

        activity.list(Constants.TAB_NEWS).screen().findViewById<View>(R.id.fab).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun thePopularTabLoadsWhenFirstShownAskingForTheLast48Hours() {
        val activity = start()
        val popular = activity.list(Constants.TAB_POPULAR)
        // The popular tab starts empty and loads only once pager page 3 is shown.
        assertEquals(0, popular.count())
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 3
        idleUntil { popular.count() > 0 }
        assertEquals(listOf(103, 101, 108), popular.ids().take(3))
    }

    @Test
    fun theFeedAsksForMySourcesAndThePopularTabForItsPeriodOnly() {
        // After source jutro is added, the feed's s parameter is "jutro," with a trailing comma,
        // and nt is absent.
        SettingsManager.addSource(app, "jutro")
        val server = mockApi(Answers.page(1..3), Answers.page(4..6))
        val activity = start()
        val feed = server.takeRequest().requestUrl!!
        assertEquals("jutro,", feed.queryParameter("s"))
        assertNull(feed.queryParameter("nt"))
        // Opening the popular page sends a second request with nt=popular and period=48 and no
        // sources.
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 3
        idleUntil { server.requestCount == 2 }
        val popular = server.takeRequest().requestUrl!!
        assertEquals("popular", popular.queryParameter("nt"))
        assertEquals("48", popular.queryParameter("period"))
        assertNull(popular.queryParameter("s"))
    }

    @Test
    fun morePagesLoadOnScrollUntilAnEmptyPage() {
        // Three pages are queued: 20 items, 20 more, then an empty page that ends paging.
        val server = mockApi(Answers.page(1..20), Answers.page(21..40), Answers.page(IntRange.EMPTY))
        val feed = start().list(Constants.TAB_NEWS)
        idleUntil { feed.count() == 20 }
        assertEquals("1", server.page())
        // Row 9 reads as ten minutes ago in the time_min wording.
        assertEquals(app.getString(R.string.time_min, "10"), feed.bind(9).findViewById<TextView>(R.id.news_time).text.toString())
        feed.bind(10)
        idleUntil { feed.count() == 40 }
        assertEquals("2", server.page())
        // Row 30 of 40 asks for page 3. Its empty answer clears mMoreNewsAvailable and adds
        // nothing, leaving ids 1 to 40.
        feed.bind(30)
        idleUntil { !(feed.adapter as NewsAdapter).mMoreNewsAvailable }
        assertEquals("3", server.page())
        assertEquals((1..40).toList(), feed.ids())
    }

    @Test
    fun pullToRefreshReplacesTheListWithPageOne() {
        val server = mockApi(Answers.page(1..20), Answers.page(101..105))
        val feed = start().list(Constants.TAB_NEWS)
        idleUntil { feed.count() == 20 }
        val swipe = feed.parent as SwipeRefreshLayout
        // The refresh page 101..105 replaces the 20 rows rather than being appended.
        swipe.pull()
        idleUntil { feed.ids() == (101..105).toList() }
        // The first recorded request was the initial page 1. It is discarded so the refresh
        // request can be checked, which must also ask for page 1.
        server.page()
        assertEquals("1", server.page())
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun aRefreshCancelsAPageStillLoading() {
        // The second page is delayed by 300 ms, so it is still in flight when the refresh starts.
        val server = mockApi(Answers.page(1..20), Answers.page(21..40).setBodyDelay(300, TimeUnit.MILLISECONDS), Answers.page(101..105))
        val feed = start().list(Constants.TAB_NEWS)
        idleUntil { feed.count() == 20 }
        feed.bind(10)
        idleUntil { server.requestCount == 2 }
        (feed.parent as SwipeRefreshLayout).pull()
        idleUntil { feed.count() == 5 }
        // Sleeping past the 300 ms delay and idling the looper gives the late page 2 time to land.
        // The list must still hold only 101 to 105.
        Thread.sleep(800)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals((101..105).toList(), feed.ids())
    }

    @Test
    fun aRowBoundAgainWithAnImageFromAListedHostShowsIt() {
        // Builds five items whose images are on the given host.
        fun page(host: String) = Answers.news((1..5).map { Answers.item(it, "image" to "http://$host/$it.jpg") })
        mockApi(page("slike.example"), page("cdn.alpha-media.example"))
        val feed = start().list(Constants.TAB_NEWS)
        idleUntil { feed.count() == 5 }
        // With images on slike.example the card at row 3 stays hidden. After a refresh onto
        // cdn.alpha-media.example and a fresh bind, it is shown.
        assertEquals(View.GONE, feed.bind(3).findViewById<View>(R.id.news_image_card).visibility)
        (feed.parent as SwipeRefreshLayout).pull()
        idleUntil { feed.count() == 5 }
        assertEquals(View.VISIBLE, feed.bind(3).findViewById<View>(R.id.news_image_card).visibility)
    }

    @Test
    fun aFailedFirstPageShowsTheCachedOneWithoutPaging() {
        // The first launch stores page 1..20. The second launch gets a 500 and must show those
        // stored 20 rows with paging switched off.
        mockApi(Answers.page(1..20), MockResponse().setResponseCode(500))
        val first = start().list(Constants.TAB_NEWS)
        idleUntil { first.count() == 20 }
        val feed = start().list(Constants.TAB_NEWS)
        idleUntil { feed.count() == 20 }
        assertFalse((feed.adapter as NewsAdapter).mMoreNewsAvailable)
        assertEquals(View.VISIBLE, feed.visibility)
    }

    @Test
    fun aFailedFirstPageWithoutACacheShowsTheErrorAndRetries() {
        // The first request fails and the retry gets five items, for exactly two requests.
        val server = mockApi(MockResponse().setResponseCode(500), Answers.page(1..5))
        val activity = start()
        val feed = activity.list(Constants.TAB_NEWS)
        val message = feed.screen().findViewById<TextView>(R.id.screen_message)
        val retry = feed.screen().findViewById<TextView>(R.id.reload_btn)
        idleUntil { retry.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.message_server_error), message.text.toString())
        assertEquals(activity.getString(R.string.message_try_again), retry.text.toString())
        retry.performClick()
        idleUntil { feed.count() == 5 }
        assertEquals(View.GONE, message.visibility)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aDisabledFeedShowsTheServersMessageAndButton() {
        // With enabled false, the settings carry the message, button text and URL that replace the
        // feed.
        val settings = Answers.settings("enabled" to false, "errorMessage" to "Nova verzija je spremna",
            "errorButtonText" to "Preuzmi", "errorButtonActionUrl" to "http://vesti.example/app")
        mockApi(Answers.page(1..5, settings))
        val activity = start()
        val feed = activity.list(Constants.TAB_NEWS)
        val button = feed.screen().findViewById<TextView>(R.id.reload_btn)
        idleUntil { button.visibility == View.VISIBLE }
        assertEquals("Nova verzija je spremna", feed.screen().findViewById<TextView>(R.id.screen_message).text.toString())
        assertEquals("Preuzmi", button.text.toString())
        // No rows are shown, although the page carried five items.
        assertEquals(0, feed.count())
        button.performClick()
        assertEquals("http://vesti.example/app", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun theRateDialogShowsOnceWhenPageFiveLoads() {
        // Six pages of 20 are queued, one more than the test uses.
        mockApi(Answers.page(1..20), Answers.page(21..40), Answers.page(41..60), Answers.page(61..80), Answers.page(81..100), Answers.page(101..120))
        val feed = start().list(Constants.TAB_NEWS)
        // Pages 1 to 4 arrive without a dialog. Each pass binds row count minus 10 to ask for the
        // next page, for example row 70 of 80 for page 5.
        for (page in 1..4) {
            idleUntil { feed.count() == page * 20 }
            assertNull(ShadowDialog.getLatestDialog())
            feed.bind(feed.count() - 10)
        }
        idleUntil { feed.count() == 100 }
        // Once page 5 brings the total to 100, the rate dialog shows and showRateDialog clears, so
        // the dialog does not come again.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(app.showRateDialog)
        // The positive button sets app_rated in preferences.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { preferences.getBoolean("app_rated", false) }
    }
}
