/*
 * Shows a scrolling list of comments, each with the title and source icon of its news item, the
 * author, the message and a formatted time. The owner supplies the list and sets three listener
 * fields: two receive the comment's news item when its title, message or reply label is tapped,
 * and one is asked to load more rows as the user nears the end. Loading more only works while
 * mMoreNewsAvailable is true, and the owner has to add the new rows to the same list it passed in.
 */
package com.calrodex.zadruga.services

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.calrodex.zadruga.App
import com.calrodex.zadruga.R
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.models.pojo.CommentData

/**
 * A null list is treated as empty, so the adapter shows nothing and never binds.
 */
class CommentsAdapter(val mApp: App, val commentsList: ArrayList<CommentData>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val mLayoutInflater: LayoutInflater
    /**
     * While true, binding the row LIMIT places before the end asks for the next page; the owner
     * clears it once no more data exists.
     */
    var mMoreNewsAvailable = true
    var mLargeScreen: Boolean = false

    var mOnLoadMoreListener: OnLoadMoreListener? = null
    var mOnCommentTitleClickListener: OnCommentTitleClickListener? = null
    var mOnCommentClickListener: OnCommentClickListener? = null

    init {
        // The inflater comes from the application object, not from an activity.
        mLayoutInflater = mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getItemCount(): Int {
        return if (commentsList != null) commentsList.size else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This cast only works because onCreateViewHolder always returns a CommentHolder.
        val commentHolder = holder as CommentHolder
        val commentData = commentsList?.get(position)

        if (commentData != null) {
            commentHolder.mNewsTitle.text = commentData.news.title
            // The icon URL comes from the app, looked up by the news item's source.
            Utils.loadImageUrl(mApp.getSourceIcon(commentData.news.source), commentHolder.mNewsSourceIcon, false, null)

            commentHolder.mUsername.text = commentData.username
            commentHolder.mMessage.text = commentData.message

            commentHolder.mTimestamp.text = Utils.formatTime(mApp, commentData.date.time)

            // Each lambda reads the listener field at click time, so a listener set after binding
            // still receives the click, and a null listener makes the tap do nothing.
            commentHolder.mNewsTitle.setOnClickListener { if (mOnCommentTitleClickListener != null) mOnCommentTitleClickListener!!.onCommentTitleClick(commentData.news) }

            commentHolder.mMessage.setOnClickListener { if (mOnCommentClickListener != null) mOnCommentClickListener!!.onCommentClick(commentData.news) }

            // The reply label reports the same news item as tapping the message.
            commentHolder.mCommentReply.setOnClickListener { if (mOnCommentClickListener != null) mOnCommentClickListener!!.onCommentClick(commentData.news) }
        }

        // The trigger sits LIMIT rows before the end. With 40 rows it fires when row 20 is bound.
        // With exactly 20 rows it fires at row 0, and with fewer it never fires. It fires again
        // whenever that row is bound again.
        if (mMoreNewsAvailable && position == itemCount - LIMIT) {
            if (mOnLoadMoreListener != null) mOnLoadMoreListener!!.onLoadMore()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = mLayoutInflater.inflate(R.layout.single_comment_layout, parent, false)
        val holder = CommentHolder(view)

        holder.mNewsTitle.typeface = Utils.getTypeface(mApp, "typeface_italic")
        holder.mUsername.typeface = Utils.getTypeface(mApp, "typeface_regular")
        holder.mMessage.typeface = Utils.getTypeface(mApp, "typeface_regular")
        holder.mTimestamp.typeface = Utils.getTypeface(mApp, "typeface_regular")
        holder.mCommentReply.typeface = Utils.getTypeface(mApp, "typeface_regular")

        holder.mNewsDataLayout.visibility = View.VISIBLE
        holder.mCommentMarker.visibility = View.VISIBLE
        holder.mCommentBottomLayout.visibility = View.VISIBLE
        // Long messages are cut at 8 lines; the full text is left to whatever the click listener
        // opens.
        holder.mMessage.maxLines = 8

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        // Returning the position gives every row its own view type, so a holder is only reused for
        // the same position.
        return position
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    interface OnCommentTitleClickListener {
        fun onCommentTitleClick(news: News)
    }

    interface OnCommentClickListener {
        fun onCommentClick(news: News)
    }

    /**
     * Looks up the row's views once when the holder is created, so binding does not repeat
     * findViewById.
     */
    class CommentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mCardView: CardView = itemView.findViewById(R.id.comment_card_view)
        var mNewsDataLayout: RelativeLayout = itemView.findViewById(R.id.comment_news_data_layout)

        var mNewsSourceIcon: AppCompatImageView = itemView.findViewById(R.id.comment_news_source_icon)
        var mNewsTitle: AppCompatTextView = itemView.findViewById(R.id.comment_news_title)

        var mCommentBottomLayout: LinearLayout = itemView.findViewById(R.id.comment_bottom)

        var mCommentMarker: FrameLayout = itemView.findViewById(R.id.comment_marker)
        val mUsername: AppCompatTextView = itemView.findViewById(R.id.comment_username_text)
        val mMessage: AppCompatTextView = itemView.findViewById(R.id.comment_message_text)

        val mTimestamp: AppCompatTextView = itemView.findViewById(R.id.comment_timestamp_text)
        var mCommentReply: AppCompatTextView = itemView.findViewById(R.id.comment_reply)
    }

    companion object {

        val TAG: String = CommentsAdapter::class.java.simpleName
        /**
         * Number of rows before the end at which onLoadMore is requested.
         */
        const val LIMIT = 20
    }
}
