/*
 * Base long-click listener carrying a view and CommentsActivity, both lateinit and assigned before
 * use.
 */
package com.calrodex.zadruga.activities

import android.view.View

abstract class CommentLongClickListener: View.OnLongClickListener {
    lateinit var view: View
    lateinit var activity: CommentsActivity
}
