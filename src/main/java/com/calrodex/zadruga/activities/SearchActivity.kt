/*
 * Search screen that shows two groups of topic chips, popular tags and the user's favourite tags,
 * both read from SettingsManager. Each chip built by createTagView saves its tag as a favourite
 * and opens NewsListActivity with request code 1025. When that screen comes back with RESULT_OK,
 * onActivityResult rebuilds the favourites so the tapped tag shows up. A section is hidden when
 * its list is empty.
 */
package com.calrodex.zadruga.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.calrodex.zadruga.BaseActivity
import com.calrodex.zadruga.R
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.helpers.Utils
import com.nex3z.flowlayout.FlowLayout

class SearchActivity : BaseActivity() {

    /**
     * Builds one clickable chip for a tag. Every '*' is stripped from the shown text and from what
     * is saved or passed on, so the marker only picks the colours and the logged label. The view
     * is inflated with no parent, so the layout params set below are the ones it carries.
     */
    private fun createTagView(tag: String): View? {

        val tagView = layoutInflater.inflate(R.layout.topic_layout, null) as CardView

        val topicText = tagView.findViewById<TextView>(R.id.topic_text)
        val cleanTag = tag.replace("*", "")
        topicText.text = cleanTag.toUpperCase()
        topicText.typeface = Utils.getTypeface(this@SearchActivity, "typeface_bold")
        // A '*' in the tag marks a highlighted topic
        if (tag.contains("*")) {
            topicText.setBackgroundColor(ContextCompat.getColor(this@SearchActivity, R.color.topic_bg_color))
            topicText.setTextColor(ContextCompat.getColor(this@SearchActivity, R.color.topic_tx_color))
        } else {
            topicText.setBackgroundColor(ContextCompat.getColor(this@SearchActivity, R.color.button_bg_color))
            topicText.setTextColor(ContextCompat.getColor(this@SearchActivity, R.color.button_tx_color))
        }
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(20, 2, 2, 20)
        tagView.layoutParams = lp

        topicText.setOnClickListener {
            // The tag is saved before the list opens. 1025 is the request code that
            // onActivityResult checks before refreshing the favourites.
            SettingsManager.addFavouriteTag(this, cleanTag)
            startActivityForResult(
                Intent(this, NewsListActivity::class.java).putExtra("news_tag", cleanTag),
                1025
            )

            mApp.logEvent(
                "topic_fom_search_activity",
                if (tag.contains("*")) "highlighted" else "regular"
            )
        }

        return tagView
    }


    /**
     * Rebuilds the favourites section from the stored list. removeAllViews drops the old chips so
     * repeated calls, after a return or a delete, do not add duplicates.
     */
    private fun showFavouriteTags() {
        val favouriteTagList = SettingsManager.getFavouriteTags(this)
        if (favouriteTagList.isNotEmpty()) {

            findViewById<FlowLayout>(R.id.favourite_tags_layout).removeAllViews()

            findViewById<RelativeLayout>(R.id.favourite_tags_header_layout).visibility = View.VISIBLE
            findViewById<FlowLayout>(R.id.favourite_tags_layout).visibility = View.VISIBLE

            for(tag in favouriteTagList) {
                findViewById<FlowLayout>(R.id.favourite_tags_layout).addView(createTagView(tag))
            }

            findViewById<TextView>(R.id.favourite_tags_title).typeface = Utils.getTypeface(this, "typeface_bold")

            // The delete handler calls this method again, so the section is redrawn from whatever
            // is stored afterwards and is hidden if that list is empty.
            findViewById<AppCompatImageView>(R.id.favourite_tags_delete).setOnClickListener {
                SettingsManager.deleteFavouriteTags(this)
                showFavouriteTags()
                mApp.logEvent("delete_favourite_topics")
            }

        } else {
            findViewById<RelativeLayout>(R.id.favourite_tags_header_layout).visibility = View.GONE
            findViewById<FlowLayout>(R.id.favourite_tags_layout).visibility = View.GONE
        }
    }

    private fun showPopularTags() {
        // Copied into an ArrayList so it can be sorted in place. The sort runs on the raw tags
        // before '*' is stripped, so in natural String order "*b" comes before "a".
        val popularTags = ArrayList(SettingsManager.getPopularTags(this))
        if (popularTags.isNotEmpty()) {
            findViewById<FlowLayout>(R.id.all_tags_layout).removeAllViews()
            findViewById<TextView>(R.id.all_tags_title).visibility = View.VISIBLE
            findViewById<FlowLayout>(R.id.all_tags_layout).visibility = View.VISIBLE
            popularTags.sort()

            for(tag in popularTags) {
                findViewById<FlowLayout>(R.id.all_tags_layout).addView(createTagView(tag))
            }

            findViewById<TextView>(R.id.all_tags_title).typeface = Utils.getTypeface(this, "typeface_bold")

        } else {
            findViewById<TextView>(R.id.all_tags_title).visibility = View.GONE
            findViewById<FlowLayout>(R.id.all_tags_layout).visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only chips launched from this screen (code 1025) whose list screen set OK cause a
        // refresh. When NewsListActivity closes early for an empty tag it never sets a result, so
        // the default RESULT_CANCELED arrives and nothing is redrawn.
        if (requestCode == 1025 && resultCode == Activity.RESULT_OK) {
            showFavouriteTags()
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)

        mApp.logEvent(TAG)

        findViewById<TextView>(R.id.search_title).typeface = Utils.getTypeface(this, "typeface_bold")

        // Popular tags are drawn once here, while favourites are redrawn later after returns and
        // deletes.
        showPopularTags()

        showFavouriteTags()
    }

    companion object {
        val TAG: String = SearchActivity::class.java.simpleName
    }

}
