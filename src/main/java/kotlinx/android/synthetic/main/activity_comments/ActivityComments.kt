/*
 * Gives CommentsActivity typed access to its layout's views by id. Each property runs findViewById
 * on every read, so nothing is cached and every read searches the view tree again. Each declared
 * type must match the view in the layout.
 */
package kotlinx.android.synthetic.main.activity_comments

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calrodex.zadruga.R
import com.tuyenmonkey.mkloader.MKLoader

// The views of activity_comments that CommentsActivity uses, in place of the ones the
// kotlin-android-extensions plugin generated (it does not run under Maven): each finds its view
// in the activity.

val Activity.comments_root: View get() = findViewById(R.id.comments_root)
/**
 * Typed as SwipeRefreshLayout, so the view with this id must be one for the cast to hold.
 */
val Activity.comments_swipe_refresh_listener: SwipeRefreshLayout get() = findViewById(R.id.comments_swipe_refresh_listener)
val Activity.comments_news_title: AppCompatTextView get() = findViewById(R.id.comments_news_title)
val Activity.comments_news_title_divider: View get() = findViewById(R.id.comments_news_title_divider)
val Activity.all_comments_title: AppCompatTextView get() = findViewById(R.id.all_comments_title)
/**
 * The LinearLayout that takes one child per shown row; the tests count and read its children.
 */
val Activity.all_comments: LinearLayout get() = findViewById(R.id.all_comments)
val Activity.no_comments_msg: AppCompatTextView get() = findViewById(R.id.no_comments_msg)
val Activity.user_comment_title: AppCompatTextView get() = findViewById(R.id.user_comment_title)
val Activity.comments_footer: LinearLayout get() = findViewById(R.id.comments_footer)
/**
 * The name field that the post reads, beside the message field below.
 */
val Activity.comment_username: AppCompatEditText get() = findViewById(R.id.comment_username)
val Activity.comment_message: AppCompatEditText get() = findViewById(R.id.comment_message)
val Activity.comment_send: AppCompatTextView get() = findViewById(R.id.comment_send)
val Activity.comment_sending_progress: MKLoader get() = findViewById(R.id.comment_sending_progress)
