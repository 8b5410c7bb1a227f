package app.comments.delete.dialog

import com.calrodex.zadruga.activities.CommentLongClickListener

/**
 * Holds the long-press listener of the comment row being deleted; CommentDeleteCallback reaches
 * the row and the screen through it.
 */
class CommentViewHolder(val listener: CommentLongClickListener)
