/*
 * Shows one news item's comments and lets the user post a new one. onCreate takes the news from
 * the intent and renders its simpleComments with no network call. Swipe-to-refresh calls
 * loadComments, which rebuilds the list from the server. Every comment is a string of the form
 * "name[::]message[::]millis" that createCommentView splits into its three text views. sendComment
 * validates the input and posts it asynchronously; on success it appends the comment locally,
 * hides the input footer and sets RESULT_OK. Both network methods dereference news with !!, so
 * they are only reachable after onCreate has confirmed news is non-null.
 */
package com.calrodex.zadruga.activities

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import app.comments.delete.dialog.CommentDeleteDialog

import com.calrodex.zadruga.BaseActivity
import com.calrodex.zadruga.R
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.services.AppNetworkService
import com.calrodex.zadruga.services.ServiceGenerator
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_comments.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentsActivity : BaseActivity() {

    companion object {
        /**
         * Used as the log tag and, in onCreate, as the name of the screen-open analytics event.
         */
        val TAG: String = CommentsActivity::class.java.simpleName
    }

    /**
     * Null until onCreate reads the "single_news" extra; stays null if the extra is absent.
     */
    private var news: News? = null
    /**
     * Read from the "comment_posted" extra, defaulting to false; when true, onCreate hides the
     * input footer.
     */
    var commentPosted: Boolean = false

    /**
     * Fetches the comment strings for news.id and replaces every child of all_comments with them.
     * The refresh listener dims the list to 0.2 alpha before calling this, and both callbacks
     * restore alpha 1 and stop the refresh spinner.
     */
    fun loadComments() {
        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        val body: MutableMap<String, String> = HashMap()
        body["id"] = news!!.id.toString()
        val call = service.fetchComments(body)
        val url = call.request().url().toString()
        Utils.logRequest(TAG, url)
        call.enqueue(object: Callback<ArrayList<String>> {
            override fun onResponse(call: Call<ArrayList<String>>, response: Response<ArrayList<String>>) {
                try {
                    // The body can be null. On a successful response the !! below then throws, and
                    // the catch routes that to onFailure.
                    val arrayList = response.body()
                    Utils.logResponse(TAG, Gson().toJson(arrayList))
                    if (response.isSuccessful) {
                        // Clearing first keeps a refresh from duplicating comments. An empty list
                        // leaves the container empty, and no_comments_msg is not touched here.
                        all_comments.removeAllViews()
                        all_comments.alpha = 1f
                        val size = arrayList!!.size
                        for (i in 0 until size) {
                            all_comments.addView(createCommentView(arrayList[i]))
                            // Dividers go only between comments; three comments give the children
                            // C, D, C, D, C.
                            if (i < arrayList.size - 1) {
                                all_comments.addView(createDividerView())
                            }
                        }
                    } else {
                        onFailure(call, Exception("fetchComments() response.isSuccessful == false"))
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
                comments_swipe_refresh_listener.isRefreshing = false
            }

            override fun onFailure(call: Call<ArrayList<String>>, t: Throwable) {
                all_comments.alpha = 1f
                comments_swipe_refresh_listener.isRefreshing = false
                mApp.logEvent("fetch_comments_fail")
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
    }

    /**
     * Splits on the literal "[::]" because Kotlin's String delimiter is not a regex. For example,
     * "Ana[::]Hi[::]1700000000000" gives name "Ana", message "Hi" and a timestamp formatted from
     * that long. A string with fewer than three parts throws IndexOutOfBoundsException, and a
     * non-numeric third part throws NumberFormatException.
     */
    fun createCommentView(comment: String): View {
        val split = comment.split("[::]")
        // Inflated with a null root, so the layout's own root params are dropped and addView
        // supplies default ones.
        val inflatedView = LayoutInflater.from(this).inflate(R.layout.single_comment_layout, null)
        // A long press opens CommentDeleteDialog with the news id and the raw comment string,
        // wired to this view and activity.
        inflatedView.setOnLongClickListener(CommentDeleteDialog(news?.id, comment).also {
            it.view = inflatedView
            it.activity = this
        })
        val username = inflatedView.findViewById<AppCompatTextView>(R.id.comment_username_text)
        val message = inflatedView.findViewById<AppCompatTextView>(R.id.comment_message_text)
        val timestamp = inflatedView.findViewById<AppCompatTextView>(R.id.comment_timestamp_text)
        // Lifts any line cap so the whole message is shown.
        message.maxLines = Integer.MAX_VALUE
        username.text = split[0]
        message.text = split[1]
        timestamp.text = Utils.formatTime(this, split[2].toLong())
        username.typeface = Utils.getTypeface(this, "typeface_regular")
        message.typeface = Utils.getTypeface(this, "typeface_regular")
        timestamp.typeface = Utils.getTypeface(this, "typeface_regular")
        return inflatedView
    }

    fun createDividerView(): View {
        // Passing the parent with attachToRoot false gives the view LinearLayout.LayoutParams,
        // which the cast below relies on. The caller adds the view to the list itself.
        val view = LayoutInflater.from(this).inflate(R.layout.divider_layout, all_comments, false)
        val layoutParams = view.layoutParams as LinearLayout.LayoutParams
        // Sets 100dp margins on the left and right and 10dp on the top and bottom.
        layoutParams.setMargins(Utils.dpToPx(this, 100f), Utils.dpToPx(this, 10f), Utils.dpToPx(this, 100f), Utils.dpToPx(this, 10f))
        return view
    }

    /**
     * Returns true only when the request was enqueued; the click handler then swaps the send
     * button for the progress indicator. The name is checked before the message. A trimmed name
     * needs at least 3 characters, so "  Al " becomes "Al" (2) and shows the name warning. A
     * trimmed message needs at least 5 characters.
     */
    fun sendComment(): Boolean {

        val newCommenter = comment_username.text.toString().trim()
        val newComment = comment_message.text.toString().trim()

        if (newCommenter.length < 3) {
            val snackbar = Snackbar.make(comments_root, R.string.message_warning_comments_name, Snackbar.LENGTH_LONG)
            snackbar.setAction(R.string.label_ok, NameWarningDismissListener(snackbar))
            snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.red))
            snackbar.show()
            return false
        }

        if (newComment.length < 5) {
            val snackbar = Snackbar.make(comments_root, R.string.message_warning_comments_text, Snackbar.LENGTH_LONG)
            snackbar.setAction(R.string.label_ok, TextWarningDismissListener(snackbar))
            snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.red))
            snackbar.show()
            return false
        }

        // Blocks repeat posts while the request is in flight. onFailure re-enables the button, and
        // success hides the whole footer instead.
        comment_send.isEnabled = false
        // Built only for local display, using the device clock. The server receives just the news
        // id, username and message.
        val fullComment = "$newCommenter[::]$newComment[::]${System.currentTimeMillis()}"

        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        val body: MutableMap<String, String> = HashMap()
        body["news_id"] = news!!.id.toString()
        body["username"] = newCommenter
        body["message"] = newComment
        val call = service.postComment(body)
        val url = call.request().url().toString()
        Utils.logRequest(TAG, url)
        call.enqueue(object: Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                try {
                    if (response.isSuccessful) {
                        val news = this@CommentsActivity.news
                        val simpleComments = news?.simpleComments
                        // A divider goes before the new comment unless the news arrived with an
                        // empty simpleComments list. That list comes from the intent, not from
                        // what loadComments last rendered.
                        if (news == null || simpleComments == null || simpleComments.size != 0) {
                            all_comments.addView(createDividerView())
                        }
                        all_comments.addView(createCommentView(fullComment))
                        no_comments_msg.visibility = View.GONE
                        all_comments.visibility = View.VISIBLE
                        comments_footer.visibility = View.GONE
                        // Stores the posted comment against this news id and saves the username;
                        // onCreate reads getMyUsername into the name field.
                        SettingsManager.addComment(this@CommentsActivity, this@CommentsActivity.news!!.id.toString())
                        SettingsManager.setMyUsername(this@CommentsActivity, newCommenter)
                        setResult(Activity.RESULT_OK)
                        mApp.logEvent("comment_posted_from_comments")
                    } else {
                        onFailure(call, Exception("postComment() response.isSuccessful == false"))
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            // Reverses the click handler's swap: it hides the progress indicator, shows and
            // re-enables the send button, and explains the failure in a snackbar.
            override fun onFailure(call: Call<String>, t: Throwable) {
                comment_sending_progress.visibility = View.GONE
                comment_send.visibility = View.VISIBLE
                comment_send.isEnabled = true
                mApp.logEvent("post_comment_fail")
                val snackbar = Snackbar.make(comments_root, R.string.message_error_sending_comment, Snackbar.LENGTH_LONG)
                snackbar.setAction(R.string.label_ok, SendErrorDismissListener(snackbar))
                snackbar.setActionTextColor(ContextCompat.getColor(this@CommentsActivity, R.color.red))
                snackbar.show()
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })

        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the reverse slide animation when leaving the screen.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)

        mApp.logEvent(TAG)

        news = intent.extras?.getParcelable("single_news")
        commentPosted = intent.extras?.getBoolean("comment_posted", false) ?: false

        // With no news, no listeners are attached and nothing is rendered, so neither network
        // method can run.
        if (news == null) {
            return
        }

        // The dimming is undone by either loadComments callback.
        comments_swipe_refresh_listener.setOnRefreshListener { all_comments.alpha=.2f; loadComments() }

        comments_news_title.typeface = Utils.getTypeface(this, "typeface_regular")
        all_comments_title.typeface = Utils.getTypeface(this, "typeface_regular")
        user_comment_title.typeface = Utils.getTypeface(this, "typeface_regular")
        comment_username.typeface = Utils.getTypeface(this, "typeface_regular")
        comment_message.typeface = Utils.getTypeface(this, "typeface_regular")
        comment_send.typeface = Utils.getTypeface(this, "typeface_regular")

        comment_send.setOnClickListener {
            Utils.closeSoftKeyboard(this)
            // The send button is swapped for the spinner only if validation passed and the request
            // was enqueued.
            if (sendComment()) {
                comment_send.visibility = View.GONE
                comment_sending_progress.visibility = View.VISIBLE
                mApp.logEvent("comment_sent_from_comments")
            }
        }

        comment_username.setText(SettingsManager.getMyUsername(this))
        user_comment_title.visibility = View.VISIBLE

        if (commentPosted) { // hide the input when a comment was already posted
            comments_footer.visibility = View.GONE
        }

        comments_news_title.visibility = View.VISIBLE
        comments_news_title_divider.visibility = View.VISIBLE
        comments_news_title.text = news!!.title
        // Renders the intent's comments without a network call, using the same
        // divider-between-items pattern as loadComments.
        if (news!!.simpleComments.isEmpty()) {
            no_comments_msg.visibility = View.VISIBLE
            no_comments_msg.typeface = Utils.getTypeface(this, "typeface_regular")
        } else {
            all_comments.visibility = View.VISIBLE
            val size = news!!.simpleComments.size
            for (i in 0 until size) {
                all_comments.addView(createCommentView(news!!.simpleComments[i]))
                if (i < news!!.simpleComments.size - 1) {
                    all_comments.addView(createDividerView())
                }
            }
        }
    }
}
