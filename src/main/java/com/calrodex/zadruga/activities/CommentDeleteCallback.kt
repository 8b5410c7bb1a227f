/*
 * Handles the response to a comment-delete request. A successful response dims the comment's view
 * to 0.2 alpha and sets RESULT_OK on the holder's activity. A non-successful response, or any
 * exception while handling one, goes to onFailure, which restores full alpha, shows a toast and
 * records the error to Crashlytics.
 */
package com.calrodex.zadruga.activities

import android.app.Activity
import android.view.View
import android.widget.Toast

import app.comments.delete.dialog.CommentViewHolder

import com.google.firebase.crashlytics.FirebaseCrashlytics

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentDeleteCallback : Callback<String> {

    /**
     * Lateinit, so it must be assigned before the call is enqueued; a callback firing first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var holder: CommentViewHolder

    override fun onFailure(call: Call<String>, t: Throwable) {
        holder.listener.view.alpha=1f
        Toast.makeText(holder.listener.activity, "ERROR deleteComment()", Toast.LENGTH_LONG).show()
        FirebaseCrashlytics.getInstance().recordException(t)
        t.printStackTrace()
    }

    override fun onResponse(call: Call<String>, response: Response<String>) {
        try {
            if (response.isSuccessful) {
                holder.listener.view.alpha=.2f
                holder.listener.activity.setResult(Activity.RESULT_OK)
            } else {
                onFailure(call, Exception("deleteComment() response.isSuccessful == false"))
            }
        } catch (e: Exception) {
            onFailure(call, e)
        }
    }
}
