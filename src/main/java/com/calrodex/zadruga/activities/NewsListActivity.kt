/*
 * Screen that lists news for one tag, read from the launching intent's "news_tag" extra. It titles
 * the header from that tag and adds a NewsFragment for it. It marks the result OK so a caller
 * waiting on it can react, and a missing or empty tag closes the screen at once.
 */
package com.calrodex.zadruga.activities

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.calrodex.zadruga.BaseActivity
import com.calrodex.zadruga.R
import com.calrodex.zadruga.fragments.NewsFragment
import com.calrodex.zadruga.helpers.Utils

class NewsListActivity : BaseActivity() {

    private var newsTag: String? = null

    companion object {
        val TAG: String = NewsListActivity::class.java.simpleName
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_list)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)

        mApp.logEvent(TAG)

        // A missing extra becomes "" here, so the check below handles both cases. Leaving through
        // onBackPressed also plays the exit animation, and the return skips setup that needs a
        // non-empty tag.
        newsTag = intent.extras?.getString("news_tag") ?: ""

        if (newsTag.isNullOrEmpty()) {
            onBackPressed()
            return
        }

        findViewById<TextView>(R.id.header_title).typeface = Utils.getTypeface(this, "typeface_bold")

        findViewById<TextView>(R.id.header_title).text = Utils.getTabTitle(newsTag!!).toUpperCase()

        val newsFragment = NewsFragment.newInstance(newsTag!!, true)

        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_layout, newsFragment, NewsFragment.TAG)
            .commit()

        setResult(Activity.RESULT_OK)

    }
}
