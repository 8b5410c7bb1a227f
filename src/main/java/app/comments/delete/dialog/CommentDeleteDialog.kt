package app.comments.delete.dialog

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.calrodex.zadruga.R
import com.calrodex.zadruga.activities.CommentDeleteCallback
import com.calrodex.zadruga.activities.CommentLongClickListener
import com.calrodex.zadruga.services.AppNetworkService
import com.calrodex.zadruga.services.ServiceGenerator

/**
 * A long press on a comment row asks to confirm, then sends the delete call for that comment
 * ("user[::]message[::]millis") of the news item. The row stays dimmed while the call runs;
 * CommentDeleteCallback dims it further on success or restores it on failure.
 */
class CommentDeleteDialog(private val newsId: Long?, private val comment: String) : CommentLongClickListener() {

    override fun onLongClick(v: View): Boolean {
        AlertDialog.Builder(activity)
            .setTitle(R.string.label_delete_comment)
            .setPositiveButton(R.string.label_ok) { _, _ -> deleteComment() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        return true
    }

    private fun deleteComment() {
        view.alpha = .5f
        val params = HashMap<String, String>()
        params[AppNetworkService.COMMENT_NEWS_ID] = newsId.toString()
        params[AppNetworkService.COMMENT_DATA] = comment
        val callback = CommentDeleteCallback()
        callback.holder = CommentViewHolder(this)
        ServiceGenerator.createService(AppNetworkService::class.java).deleteComment(params).enqueue(callback)
    }
}
