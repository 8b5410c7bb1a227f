/*
 * Base activity that keeps a typed reference to the App and deletes the app's cache directory each
 * time a subclass activity is destroyed.
 */
package com.calrodex.zadruga

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calrodex.zadruga.helpers.Utils
import com.google.firebase.crashlytics.FirebaseCrashlytics

open class BaseActivity : AppCompatActivity() {
    /**
     * Set in onCreate; reading it earlier throws, and the cast fails if the application is not
     * App.
     */
    lateinit var mApp: App

    companion object {
        const val NEWS = "single_news"
        const val NEWS_TAG = "news_tag"
        const val NEWS_ID = "single_news_id"
        const val VIDEO_URL = "video_url"
        const val COMMENT_POSTED = "comment_posted"
        const val IS_MAIN_IMAGE = "main_image"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mApp = applicationContext as App
    }

    /**
     * Deletion errors are recorded to Crashlytics rather than thrown, so a failed deletion does
     * not stop onDestroy.
     */
    fun clearCache() {
        try {
            val dir = cacheDir
            Utils.deleteDirectory(dir)
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
        }
    }

    override fun onDestroy() {
        clearCache()
        super.onDestroy()
    }
}
