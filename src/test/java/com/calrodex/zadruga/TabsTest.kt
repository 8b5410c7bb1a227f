/*
 * Drives MainActivity under Robolectric, moving its view pager to the comments (2), videos (4) and
 * settings (0) tabs, and checks what each tab shows and opens. Tests that pass answers to mockApi
 * script the server's responses in request order; the other tests assert the counts the app shows
 * without them (26 comments, 7 videos, 16 news). The list tests cover ordering, pages loaded as
 * rows are bound, a refresh that starts again from page 1, a retry after an error, and late pages
 * dropped after a refresh.
 */
package com.calrodex.zadruga

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.calrodex.zadruga.activities.CommentsActivity
import com.calrodex.zadruga.activities.MainActivity
import com.calrodex.zadruga.activities.NewsActivity
import com.calrodex.zadruga.activities.VideosActivity
import com.calrodex.zadruga.helpers.Constants
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.services.CommentsAdapter
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The comments, videos and settings tabs of the main screen.
 */
class TabsTest : AppTest() {

    /**
     * Runs the activity through create, start and resume, and returns it.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.open(tab: Int) {
        // Tabs are switched by setting the pager's page index, not by tapping a tab.
        findViewById<ViewPager>(R.id.view_pager).currentItem = tab
    }

    /**
     * Reads the adapter's backing list, so the assertions see the data order rather than the drawn
     * rows.
     */
    private fun RecyclerView.comments() = (adapter as CommentsAdapter).commentsList!!

    @Test
    fun theCommentsTabListsEveryCommentNewestFirstAndOpensItsNewsOrComments() {
        val activity = start()
        val list = activity.list(Constants.TAB_COMMENTS)
        activity.open(2)
        idleUntil { list.count() == 26 }
        val dates = list.comments().map { it.date.time }
        // Equality with the descending sort proves that every row is ordered newest first.
        assertEquals(dates.sortedDescending(), dates)

        val first = list.comments()[0]
        // Tapping the news title has to start NewsActivity, with only the news id passed as a long
        // extra.
        list.bind(0).findViewById<View>(R.id.comment_news_title).performClick()
        val article = shadowOf(activity).nextStartedActivity
        assertEquals(NewsActivity::class.java.name, article.component!!.className)
        assertEquals(first.news.id, article.getLongExtra("single_news_id", 0))

        // Tapping the message opens CommentsActivity instead, with the whole News passed as a
        // parcelable.
        list.bind(0).findViewById<View>(R.id.comment_message_text).performClick()
        val comments = shadowOf(activity).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, comments.component!!.className)
        assertEquals(first.news.id, comments.getParcelableExtra<News>("single_news")!!.id)
    }

    @Test
    fun commentPagesAppendSortedWithinThemselvesAndRefreshStartsOver() {
        // Each simpleComments entry is the user, the message and an epoch-millis time joined by
        // [::]; for example, comments(21, 1, 500) gives u21 two comments, one minute and 500
        // minutes old.
        fun comments(id: Int, vararg minutesAgo: Long) = Answers.item(id, "simpleComments" to minutesAgo.map { "u$id[::]poruka[::]${System.currentTimeMillis() - it * 60000}" })
        // Responses in order: an empty first page, 20 items with one comment each, a second
        // comments page of three comments, and one comment for the refresh.
        val server = mockApi(
            Answers.page(IntRange.EMPTY),
            Answers.news((1..20).map { comments(it, it.toLong()) }),
            Answers.news(listOf(comments(21, 1, 500), comments(22, 30))),
            Answers.news(listOf(comments(1, 5)))
        )
        val activity = start()
        val list = activity.list(Constants.TAB_COMMENTS)
        activity.open(2)
        // With 20 rows the first one is already 20 from the end, so the next page follows at once.
        idleUntil { list.count() == 23 }
        // The second page is sorted within itself (u21 at 1, u22 at 30, u21 at 500 minutes) and
        // appended after row 20, even though 1 minute is newer than the earlier rows.
        assertEquals(listOf("u21", "u22", "u21"), list.comments().drop(20).map { it.username })
        // The first request, answered with the empty page, has no nt parameter; both comment pages
        // send nt=comments.
        assertEquals(listOf(null, "comments", "comments"), (1..3).map { server.takeRequest().requestUrl!!.queryParameter("nt") })

        val swipe = list.parent as SwipeRefreshLayout
        swipe.pull()
        idleUntil { list.count() == 1 }
        // The fourth request is the refresh: it asks for p=1 again, and its single comment
        // replaces the list.
        assertEquals("1", server.takeRequest().requestUrl!!.queryParameter("p"))
    }

    @Test
    fun aFailedCommentsPageShowsTheErrorWithARetry() {
        // The 500 answers the first comments page; the retry then gets one item with one comment.
        mockApi(Answers.page(IntRange.EMPTY), MockResponse().setResponseCode(500), Answers.news(listOf(Answers.item(1, "simpleComments" to listOf("a[::]b[::]1")))))
        val activity = start()
        val list = activity.list(Constants.TAB_COMMENTS)
        activity.open(2)
        // The retry button sits in the view that holds the swipe layout, two levels above the
        // list.
        val retry = (list.parent.parent as View).findViewById<TextView>(R.id.reload_btn)
        idleUntil { retry.visibility == View.VISIBLE }
        retry.performClick()
        idleUntil { list.count() == 1 }
    }

    @Test
    fun theVideosTabListsVideoNewsAndOpensTheVideosScreen() {
        val activity = start()
        val list = activity.list(Constants.TAB_VIDEO)
        activity.open(4)
        idleUntil { list.count() == 7 }
        list.bind(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(VideosActivity::class.java.name, opened.component!!.className)
        // Unlike the comments tab, the video row passes the whole News, with id 101, as a
        // parcelable.
        assertEquals(101L, opened.getParcelableExtra<News>("single_news")!!.id)
    }

    @Test
    fun videoPagesLoadOnScrollAndRefreshStartsOver() {
        // Responses in order: the empty first page, 20 video items, 2 more for page 2, and 3 for
        // the refresh.
        val server = mockApi(Answers.page(IntRange.EMPTY), Answers.page(1..20), Answers.page(21..22), Answers.page(1..3))
        val activity = start()
        val list = activity.list(Constants.TAB_VIDEO)
        activity.open(4)
        idleUntil { list.count() == 20 }
        // Binding row 10 of 20 acts as a scroll there and has to request page 2.
        list.bind(10)
        idleUntil { list.count() == 22 }
        val swipe = list.parent as SwipeRefreshLayout
        swipe.pull()
        idleUntil { list.count() == 3 }
        // Skips the request that got the empty page, so the next three are the video requests.
        server.takeRequest()
        // Page numbers go 1, then 2, then back to 1 for the refresh.
        assertEquals(listOf("1", "2", "1"), (1..3).map { server.takeRequest().requestUrl!!.queryParameter("p") })
    }

    @Test
    fun aRefreshOfTheCommentsOrVideosTabCancelsAPageStillLoading() {
        fun comments(id: Int) = Answers.item(id, "simpleComments" to listOf("u$id[::]poruka[::]${System.currentTimeMillis()}"))
        // Both second pages, comment 21 and videos 21–22, are held back 300 ms so that each
        // refresh starts while one is still pending.
        val server = mockApi(Answers.page(IntRange.EMPTY), Answers.news((1..20).map { comments(it) }),
            Answers.news(listOf(comments(21))).setBodyDelay(300, TimeUnit.MILLISECONDS), Answers.news(listOf(comments(1))),
            Answers.page(1..20), Answers.page(21..22).setBodyDelay(300, TimeUnit.MILLISECONDS), Answers.page(1..3))
        val activity = start()
        val comments = activity.list(Constants.TAB_COMMENTS)
        activity.open(2)
        // After three requests, the delayed second comments page has been sent but not yet
        // answered.
        idleUntil { server.requestCount == 3 }
        (comments.parent as SwipeRefreshLayout).pull()
        idleUntil { comments.count() == 1 }
        val videos = activity.list(Constants.TAB_VIDEO)
        activity.open(4)
        idleUntil { videos.count() == 20 }
        videos.bind(10)
        // After six requests, the delayed second video page is the one pending.
        idleUntil { server.requestCount == 6 }
        (videos.parent as SwipeRefreshLayout).pull()
        idleUntil { videos.count() == 3 }
        // Sleeps past both 300 ms delays, then runs the main looper so that any late answer would
        // already have been delivered.
        Thread.sleep(800)
        shadowOf(Looper.getMainLooper()).idle()
        // The counts stay at the refreshed 1 and 3, so the late pages were dropped rather than
        // appended.
        assertEquals(1, comments.count())
        assertEquals(3, videos.count())
    }

    @Test
    fun theSettingsTabSwitchesSourcesAndNotifications() {
        val activity = start()
        // Lets the news tab show its 16 items before the settings tab is opened.
        idleUntil { activity.list(Constants.TAB_NEWS).count() == 16 }
        activity.open(0)
        // The settings fragment is found by the simple name of its class among the attached
        // fragments.
        val settings = activity.supportFragmentManager.fragments.first { it.javaClass.simpleName == "SettingsFragment" }.requireView()
        val sources = settings.findViewById<LinearLayout>(R.id.settings_sources)
        // Each child of settings_sources holds one switch; all four start checked.
        val switches = (0 until sources.childCount).map { sources.getChildAt(it).findViewById<SwitchCompat>(R.id.switch_text) }
        assertEquals(listOf("Jutro", "Puls", "Talas", "Vidik"), switches.map { it.text.toString() })
        assertTrue(switches.all { it.isChecked })

        switches[1].performClick()
        // Unchecking Puls removes its lowercase key from the stored set, and checking it again
        // puts the key back.
        assertEquals(setOf("jutro", "talas", "vidik"), SettingsManager.getMySources(app))
        switches[1].performClick()
        assertTrue(SettingsManager.getMySources(app).contains("puls"))

        val notifications = settings.findViewById<CheckBox>(R.id.settings_notifications_checkbox)
        assertTrue(notifications.isChecked)
        notifications.performClick()
        // The notifications box starts checked, and one click turns the stored preference off.
        assertFalse(SettingsManager.shouldShowNotifications(app))

        settings.findViewById<View>(R.id.settings_privacy_policy_title).performClick()
        // The privacy policy link starts an intent whose data URI ends with /pravila.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.endsWith("/pravila"))
    }
}
