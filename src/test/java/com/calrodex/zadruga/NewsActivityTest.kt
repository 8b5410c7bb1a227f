/*
 * Opens NewsActivity with either an article id or a whole News object in its intent. It checks
 * what the article screen builds: text blocks and their typefaces, inline buttons, comments,
 * topics, ads, sharing and the error screen. open() runs Robolectric's setup() on an intent filled
 * in by the caller's lambda. texts() and children() flatten the views added to the body, so
 * assertions can walk them in order. Some tests first load MainActivity so the feed is already
 * fetched. Others queue their own answers with mockApi, listed in the order the requests will take
 * them.
 */
package com.calrodex.zadruga

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calrodex.zadruga.activities.CommentsActivity
import com.calrodex.zadruga.activities.MainActivity
import com.calrodex.zadruga.activities.NewsActivity
import com.calrodex.zadruga.activities.NewsListActivity
import com.calrodex.zadruga.activities.VideosActivity
import com.calrodex.zadruga.helpers.Constants
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.News
import com.google.android.gms.ads.AdView
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

class NewsActivityTest : AppTest() {

    /**
     * The lambda runs on the new Intent, so callers add only the extras they need.
     */
    private fun open(intent: Intent.() -> Unit) =
        Robolectric.buildActivity(NewsActivity::class.java, Intent(app, NewsActivity::class.java).apply(intent)).setup().get()

    private fun NewsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

    /**
     * Flattens depth first into TextView objects rather than strings, so typeface and clicks can
     * be checked too. The order follows the layout.
     */
    private fun View.texts(): List<TextView> =
        if (this is TextView) listOf(this) else if (this is ViewGroup) children().flatMap { it.texts() } else emptyList()

    @Test
    fun anArticleByIdShowsItsTextButtonsAndWhatTheSettingsAdd() {
        // Loading the main feed first means article 102 is among the news already fetched when
        // NewsActivity opens.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { main.list(Constants.TAB_NEWS).count() == 16 }
        val activity = open { putExtra("single_news_id", 102L) }
        idleUntil { activity.text(R.id.news_title) == "Koncert u dvorištu okupio sve ukućane" }
        idleUntil { activity.findViewById<View>(R.id.scroll_view).visibility == View.VISIBLE }
        // The lead paragraph is hidden for this article, unlike article 101 in the next test.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.news_description).visibility)

        val body = activity.findViewById<LinearLayout>(R.id.news_text_layout)
        val texts = body.texts()
        // The first body text is the gallery button, upper-cased.
        assertEquals(activity.getString(R.string.message_watch_gallery).uppercase(), texts[0].text.toString())
        val quote = texts.first { it.text.startsWith("- Ovo je") }
        // The quoted paragraph, which starts with a dash, must be italic, while plain paragraphs
        // stay regular.
        assertEquals(Utils.getTypeface(app, Utils.TYPEFACE_ITALIC), quote.typeface)
        assertEquals(Utils.getTypeface(app, Utils.TYPEFACE_REGULAR), texts.first { it.text.startsWith("Nastup je") }.typeface)
        // The advert line, the social line and a video row must appear in the body alongside the
        // article text.
        assertTrue(texts.any { it.text.toString() == "Oglas: posetite našu prodavnicu suvenira." })
        assertTrue(texts.any { it.text.toString() == "Pratite nas na mrežama" })
        assertTrue(body.children().any { it.findViewById<View>(R.id.video_title) != null })

        val comments = activity.findViewById<LinearLayout>(R.id.all_comments)
        // There are three rows under all_comments while the info line counts 2 comments, so the
        // container holds one view more than there are comments.
        assertEquals(3, comments.childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.comments_layout).visibility)
        assertTrue(activity.text(R.id.news_info).endsWith(activity.getString(R.string.label_comments) + " (2)"))
        assertTrue(activity.findViewById<LinearLayout>(R.id.latest_news_layout).childCount > 0)

        val topics = activity.findViewById<LinearLayout>(R.id.topics_layout)
        // Topic labels are shown upper-cased.
        assertEquals(listOf("ZADRUGA", "MUZIKA"), topics.texts().map { it.text.toString() })
        // Tapping the second topic opens NewsListActivity for the lower-case tag. It also records
        // that tag as a favourite, with a trailing asterisk.
        topics.texts()[1].performClick()
        val list = shadowOf(activity).nextStartedActivity
        assertEquals(NewsListActivity::class.java.name, list.component!!.className)
        assertEquals("muzika", list.getStringExtra("news_tag"))
        assertEquals(listOf("muzika*"), SettingsManager.getFavouriteTags(app))
    }

    @Test
    fun aShortIntroIsTheLeadAndAVideoGetsItsButton() {
        val activity = open { putExtra("single_news_id", 101L) }
        idleUntil { activity.text(R.id.news_title).isNotEmpty() }
        // For article 101 the short intro fills news_description and is shown.
        assertEquals("Veče puno iznenađenja.", activity.text(R.id.news_description))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.news_description).visibility)
        // last picks the final matching button if more than one carries the watch-video label.
        val video = activity.findViewById<LinearLayout>(R.id.news_text_layout).texts()
            .last { it.text.toString() == activity.getString(R.string.message_watch_video).uppercase() }
        video.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(VideosActivity::class.java.name, opened.component!!.className)
        // The video screen receives the whole article as a Parcelable, not just its id.
        assertEquals(101L, opened.getParcelableExtra<News>("single_news")!!.id)
    }

    @Test
    fun aCommentNeedsANameOfThreeAndATextOfFiveAndIsPostedOnce() {
        val activity = open { putExtra("single_news_id", 104L) }
        idleUntil { activity.findViewById<View>(R.id.comments_layout).visibility == View.VISIBLE }
        val name = activity.findViewById<EditText>(R.id.comment_username)
        val message = activity.findViewById<EditText>(R.id.comment_message)
        val send = activity.findViewById<View>(R.id.comment_send)

        // " Al " has four characters but only two after trimming, so spaces do not count towards
        // the three-character name.
        name.setText(" Al ")
        message.setText("Sjajna vest")
        send.performClick()
        assertEquals(activity.getString(R.string.message_warning_comments_name), activity.snackbar())
        name.setText("Ana")
        // " Hej " trims to three characters, below the five a message needs.
        message.setText(" Hej ")
        send.performClick()
        assertEquals(activity.getString(R.string.message_warning_comments_text), activity.snackbar())

        // A valid post hides the footer and leaves the comment list at three rows. It also starts
        // CommentsActivity with comment_posted set.
        message.setText("Sjajna vest")
        send.performClick()
        idleUntil { activity.findViewById<View>(R.id.comments_footer).visibility == View.GONE }
        assertEquals(3, activity.findViewById<LinearLayout>(R.id.all_comments).childCount)
        val posted = shadowOf(activity).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, posted.component!!.className)
        assertTrue(posted.getBooleanExtra("comment_posted", false))
        // The name used is kept as the user's own name.
        assertEquals("Ana", SettingsManager.getMyUsername(app))
        // Reads the comment list straight from the mock server. The post must be there in the same
        // name[::]message form that CommentData splits.
        assertTrue(URL(api!!.url + "/via/api/v5/comments?id=104").readText().contains("Ana[::]Sjajna vest"))
    }

    @Test
    fun withoutTheApiTheArticleShowsItsInMemoryCopyOrTheErrorWithARetry() {
        // The feed takes the first answer. Article 2 and the first try for article 9 meet the two
        // 500s, and the retry for article 9 gets the last answer.
        val server = mockApi(Answers.page(1..3), MockResponse().setResponseCode(500), MockResponse().setResponseCode(500),
            MockResponse().setBody(Answers.gson.toJson(mapOf("news" to Answers.item(9), "newsList" to emptyList<Any>(), "settings" to Answers.settings()))))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { main.list(Constants.TAB_NEWS).count() == 3 }

        val copy = open { putExtra("single_news_id", 2L) }
        // Article 2 still shows despite its failed request, because it is in the feed loaded
        // above.
        idleUntil { copy.text(R.id.news_title) == "Vest 2" }

        val missing = open { putExtra("single_news_id", 9L) }
        val retry = missing.findViewById<TextView>(R.id.reload_btn)
        idleUntil { retry.visibility == View.VISIBLE }
        assertEquals(missing.getString(R.string.message_server_error), missing.text(R.id.screen_message))
        retry.performClick()
        idleUntil { missing.text(R.id.news_title) == "Vest 9" }
        // Skips the first three requests and checks that the fourth, the retry, asks with
        // t=single.
        assertEquals("single", server.run { takeRequest(); takeRequest(); takeRequest(); takeRequest().requestUrl!!.queryParameter("t") })
    }

    @Test
    fun shareFullStoryAndTheShareAppDialogOnTheFifthBack() {
        // The article is handed over whole under single_news instead of an id.
        val news = News().apply { id = 7L; title = "Naslov"; link = "http://vesti.example/7"; date = java.util.Date() }
        val activity = open { putExtra("single_news", news) }
        activity.findViewById<View>(R.id.news_share).performClick()
        // Sharing goes through a chooser, so the real share intent sits in EXTRA_INTENT. Its text
        // starts with the link and a blank line.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("http://vesti.example/7\n\n"))
        activity.findViewById<View>(R.id.news_full_story).performClick()
        assertEquals("http://vesti.example/7", shadowOf(activity).nextStartedActivity.dataString)

        // With the open counter at 5 and the share-dialog counter at 4, this back shows the
        // share-app dialog instead of closing. The back after that finishes the activity.
        preferences.edit().putInt(SettingsManager.KEY_APP_ON_COUNTER, 5).apply()
        app.shareAppDialogCounter = 4
        activity.onBackPressed()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun adsShowWhenTheSettingsAllowThem() {
        // The article has an intro and five parts, the fourth being 120 characters of d, and the
        // settings turn adsEnabled on.
        mockApi(MockResponse().setBody(Answers.gson.toJson(mapOf("news" to Answers.item(9, "intro" to "Kratak uvod", "articleParts_2" to listOf("a", "b", "c", "d".repeat(120), "e")),
            "newsList" to emptyList<Any>(), "settings" to Answers.settings("adsEnabled" to true)))))
        val activity = open { putExtra("single_news_id", 9L) }
        idleUntil { activity.text(R.id.news_title) == "Vest 9" }
        // One AdView sits in its own container, and ad_view_2 is visible.
        assertTrue(activity.findViewById<ViewGroup>(R.id.ad_view_1_container).children().any { it is AdView })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ad_view_2).visibility)
        val body = activity.findViewById<ViewGroup>(R.id.news_text_layout).children()
        // Finds the indices of body children that are groups holding an AdView. Exactly one is
        // expected, placed directly before the long fourth part.
        val ads = body.indices.filter { body[it] is ViewGroup && (body[it] as ViewGroup).children().any { ad -> ad is AdView } }
        assertEquals(1, ads.size)
        assertTrue((body[ads[0] + 1] as TextView).text.startsWith("ddd"))
    }

    @Test
    fun instagramPostLinksAreReplacedByTheirMediaUrls() {
        val activity = open { putExtra("single_news_id", 105L) }
        idleUntil { activity.text(R.id.news_title).isNotEmpty() }
        // currentNews is private, so reflection reads the article the activity holds once its
        // image list has been rewritten.
        val news = NewsActivity::class.java.getDeclaredField("currentNews").apply { isAccessible = true }
        idleUntil { (news.get(activity) as News).images.size == 3 }
        // The final image order is checked by file name alone, with path and extension stripped.
        assertEquals(listOf("photo3", "photo2", "photo4"), (news.get(activity) as News).images.map { it.substringAfterLast('/').substringBefore('.') })
    }
}
