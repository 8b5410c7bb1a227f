/*
 * Drives CommentsActivity against the news API that AppTest starts. The tests show the comments
 * passed in the intent, pull to refresh them from the server, refuse and then post a comment, and
 * hide the footer after a post. They also delete a comment by long press, once when the server
 * agrees and once when it answers 404. commentsOf reads the server's own list back, to check that
 * a post or a delete reached it.
 */
package com.calrodex.zadruga

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calrodex.zadruga.activities.CommentsActivity
import com.calrodex.zadruga.models.News
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

class CommentsActivityTest : AppTest() {

    /**
     * Fetches the item's current comments straight from the API, bypassing the app, as a JSON
     * array of "user[::]message[::]millis" strings.
     */
    private fun commentsOf(id: Long) = Answers.gson.fromJson(URL(api!!.url + "/via/api/v5/comments?id=$id").readText(), Array<String>::class.java).toList()

    /**
     * posted sets the comment_posted extra that the screen reads when it starts.
     */
    private fun open(news: News, posted: Boolean = false) = Robolectric.buildActivity(CommentsActivity::class.java,
        Intent(app, CommentsActivity::class.java).putExtra("single_news", news).putExtra("comment_posted", posted)).setup().get()

    private fun news(id: Long, vararg comments: String) = News().apply { this.id = id; title = "Vest $id"; simpleComments = comments.toMutableList() }

    private fun rows(activity: Activity) = activity.findViewById<LinearLayout>(R.id.all_comments)

    /**
     * Children without a comment_message_text view are skipped, so this gives only the message
     * texts, top to bottom.
     */
    private fun LinearLayout.messages() = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.comment_message_text)?.text?.toString() }

    @Test
    fun theScreenShowsTheItemsCommentsRefreshesThemAndPostsOne() {
        val activity = open(news(103, "Ana[::]Prvi[::]1000"))
        assertEquals("Vest 103", activity.findViewById<TextView>(R.id.comments_news_title).text.toString())
        assertEquals(listOf("Prvi"), rows(activity).messages())

        activity.findViewById<SwipeRefreshLayout>(R.id.comments_swipe_refresh_listener).pull()
        // The refresh replaces the one passed-in comment with the server's four. The 7 children
        // against 4 messages show that three children hold no message.
        idleUntil { rows(activity).messages().size == 4 }
        assertEquals(7, rows(activity).childCount)
        // The messages follow the server's order, each being the second field of its stored
        // string.
        assertEquals(commentsOf(103).map { it.split("[::]")[1] }, rows(activity).messages())

        val footer = activity.findViewById<View>(R.id.comments_footer)
        activity.findViewById<EditText>(R.id.comment_username).setText("Jo")
        activity.findViewById<EditText>(R.id.comment_message).setText("Odlična epizoda")
        activity.findViewById<View>(R.id.comment_send).performClick()
        // A name of "Jo" is refused with the name warning. The Snackbar then moves the footer's
        // parent upward, so translationY goes below 0.
        assertEquals(activity.getString(R.string.message_warning_comments_name), activity.snackbar())
        idleUntil { (footer.parent as View).translationY < 0 }

        activity.findViewById<EditText>(R.id.comment_username).setText("Jovan")
        activity.findViewById<View>(R.id.comment_send).performClick()
        // A good post hides the footer and appends the message as the last row. The server stores
        // it first in its list, and the result is set to RESULT_OK.
        idleUntil { footer.visibility == View.GONE }
        assertEquals("Odlična epizoda", rows(activity).messages().last())
        assertTrue(commentsOf(103).first().startsWith("Jovan[::]Odlična epizoda[::]"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aCommentTextOfFewerThanFiveIsRefused() {
        val activity = open(news(104))
        activity.findViewById<EditText>(R.id.comment_username).setText("Jovan")
        // " Hej " is five characters only when its spaces are counted, yet it is refused.
        activity.findViewById<EditText>(R.id.comment_message).setText(" Hej ")
        activity.findViewById<View>(R.id.comment_send).performClick()
        assertEquals(activity.getString(R.string.message_warning_comments_text), activity.snackbar())
    }

    @Test
    fun openedAfterAPostTheScreenHidesItsFooter() {
        val activity = open(news(104), posted = true)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.comments_footer).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_comments_msg).visibility)
    }

    @Test
    fun aLongPressedConfirmedCommentIsDeletedAndDimmed() {
        val comment = commentsOf(101)[1]
        val activity = open(news(101, *commentsOf(101).toTypedArray()))
        val row = rows(activity).getChildAt(2)
        assertTrue(row.performLongClick())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Success takes the row from the 0.5 set on confirming down to 0.2, and the server no
        // longer lists the comment.
        idleUntil { row.alpha == .2f }
        assertFalse(commentsOf(101).contains(comment))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aFailedDeleteRestoresTheRowAndSaysSo() {
        // The single queued 404 answers the delete.
        val server = mockApi(MockResponse().setResponseCode(404))
        val activity = open(news(5, "Ana[::]Prvi[::]1000"))
        val row = rows(activity).getChildAt(0)
        row.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getLatestToast() != null }
        // Failure puts the row back at full opacity, and a toast reports it.
        assertEquals(1f, row.alpha)
        val sent = server.takeRequest()
        assertEquals("PUT", sent.method)
        // The delete is a form-encoded PUT of news_id and the whole comment string, with its
        // brackets and colons percent-encoded. Comparing the fields as a set ignores their order.
        assertEquals(setOf("news_id=5", "comment_data=Ana%5B%3A%3A%5DPrvi%5B%3A%3A%5D1000"), sent.body.readUtf8().split("&").toSet())
    }
}
