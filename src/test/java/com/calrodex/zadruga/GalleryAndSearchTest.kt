/*
 * Checks three screens against the API. GalleryActivity is checked for paging, its counter and
 * sharing. SearchActivity is checked for its popular and favourite tag chips and their colours.
 * NewsListActivity is checked for the feed of one tag. SettingsManager's favourite-tag rules are
 * also checked directly. Media URLs point at the API's /media path, so the images load from it.
 */
package com.calrodex.zadruga

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.calrodex.zadruga.activities.GalleryActivity
import com.calrodex.zadruga.activities.NewsListActivity
import com.calrodex.zadruga.activities.SearchActivity
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.services.NewsAdapter
import com.calrodex.zadruga.services.SimpleGalleryAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The gallery, the search screen and the tag list it opens.
 */
class GalleryAndSearchTest : AppTest() {

    private fun media(name: String) = api!!.url + "/media/$name"

    /**
     * main_image chooses whether the item's image leads the gallery. images already lists it
     * first, so any reordering is visible.
     */
    private fun gallery(mainImage: Boolean) = Robolectric.buildActivity(GalleryActivity::class.java,
        Intent(app, GalleryActivity::class.java).putExtra("main_image", mainImage).putExtra("single_news", News().apply {
            id = 102; image = media("photo1.png"); images = (1..4).map { media("photo$it.png") }.toMutableList()
        })).setup().get()

    private fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

    /**
     * Treats each child as a chip ViewGroup whose first TextView holds the tag text.
     */
    private fun ViewGroup.texts(): List<TextView> = children().map { (it as ViewGroup).children().filterIsInstance<TextView>().first() }

    @Test
    fun theGalleryPagesTheImagesWithTheMainOneFirstAndSharesTheShownOne() {
        val activity = gallery(mainImage = true)
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // With the main image leading, photo1 to photo4 stay in order, since photo1 is both image
        // and images[0].
        assertEquals((1..4).map { media("photo$it.png") }, (pager.adapter as SimpleGalleryAdapter).images)
        val pagination = activity.findViewById<TextView>(R.id.pagination)
        // The counter shows the current position plus one over the count.
        assertEquals("1 / 4", pagination.text.toString())
        assertEquals(View.VISIBLE, pagination.visibility)

        pager.setCurrentItem(2, false)
        assertEquals("3 / 4", pagination.text.toString())
        // The page whose left edge matches the pager's scroll offset is the one on screen.
        val shown = pager.children().first { it.left == pager.scrollX } as ViewGroup
        shown.children().filterIsInstance<TextView>().single().performClick()
        // The share goes out inside a chooser, so the real intent is its EXTRA_INTENT. Its text
        // starts with the shown image's URL and a blank line.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(media("photo3.png") + "\n\n"))

        val last = gallery(mainImage = false).findViewById<ViewPager>(R.id.view_pager).adapter as SimpleGalleryAdapter
        // Without main_image the first image moves to the end, so photo1 follows 2, 3 and 4.
        assertEquals(listOf(2, 3, 4, 1).map { media("photo$it.png") }, last.images)
    }

    @Test
    fun searchShowsSortedPopularTagsAndKeepsOpenedOnesAsFavourites() {
        SettingsManager.setPopularTags(app, arrayListOf("sport", "*zadruga", "muzika", "vesti"))
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val all = activity.findViewById<ViewGroup>(R.id.all_tags_layout).texts()
        // Tags show upper-cased, with the starred one first and the rest sorted. The star is not
        // shown and instead gives that chip the topic colour.
        assertEquals(listOf("ZADRUGA", "MUZIKA", "SPORT", "VESTI"), all.map { it.text.toString() })
        assertEquals(ContextCompat.getColor(app, R.color.topic_bg_color), (all[0].background as ColorDrawable).color)
        assertEquals(ContextCompat.getColor(app, R.color.button_bg_color), (all[1].background as ColorDrawable).color)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.favourite_tags_header_layout).visibility)

        // Tapping a chip starts NewsListActivity for a result with the lower-case tag. A RESULT_OK
        // coming back adds the tag to the favourites, which show in the topic colour.
        all[1].performClick()
        val opened = shadowOf(activity).nextStartedActivityForResult
        assertEquals(NewsListActivity::class.java.name, opened.intent.component!!.className)
        assertEquals("muzika", opened.intent.getStringExtra("news_tag"))
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null)
        val favourites = activity.findViewById<ViewGroup>(R.id.favourite_tags_layout).texts()
        assertEquals(listOf("MUZIKA"), favourites.map { it.text.toString() })
        assertEquals(ContextCompat.getColor(app, R.color.topic_bg_color), (favourites[0].background as ColorDrawable).color)

        // Deleting clears the stored favourites and hides their header.
        activity.findViewById<View>(R.id.favourite_tags_delete).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.favourite_tags_header_layout).visibility)
        assertEquals(emptyList<String>(), SettingsManager.getFavouriteTags(app))
    }

    @Test
    fun favouriteTagsArePopularOnesNewestFirstAtMostTen() {
        SettingsManager.setPopularTags(app, ArrayList((1..12).map { "tag$it" }))
        SettingsManager.addFavouriteTag(app, "nepoznat")
        // A tag that is not among the popular ones is not kept.
        assertEquals(emptyList<String>(), SettingsManager.getFavouriteTags(app))
        (1..12).forEach { SettingsManager.addFavouriteTag(app, "tag$it") }
        SettingsManager.addFavouriteTag(app, "tag5")
        val favourites = SettingsManager.getFavouriteTags(app)
        assertEquals(10, favourites.size)
        // A tag added again moves to the front instead of repeating. Each stored favourite ends in
        // a star, and only the ten newest remain.
        assertEquals(listOf("tag5*", "tag12*", "tag11*"), favourites.take(3))

        SettingsManager.deleteFavouriteTags(app)
        SettingsManager.setPopularTags(app, arrayListOf("velika zadruga", "zadruga"))
        SettingsManager.addFavouriteTag(app, "velika zadruga")
        SettingsManager.addFavouriteTag(app, "zadruga")
        // "zadruga" being contained in "velika zadruga" does not merge the two. The newer one
        // comes first.
        assertEquals(listOf("zadruga*", "velika zadruga*"), SettingsManager.getFavouriteTags(app))
    }

    @Test
    fun theTagListShowsTheTagsFeedAndAnEmptyTagLeaves() {
        val activity = Robolectric.buildActivity(NewsListActivity::class.java, Intent(app, NewsListActivity::class.java).putExtra("news_tag", "muzika")).setup().get()
        assertEquals("MUZIKA", activity.findViewById<TextView>(R.id.header_title).text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.news_recycler_view)
        // The API answers four items for "muzika", in this id order.
        idleUntil { list.count() == 4 }
        assertEquals(listOf(102L, 106L, 111L, 115L), (list.adapter as NewsAdapter).newsList!!.map { it.id })

        val empty = Robolectric.buildActivity(NewsListActivity::class.java, Intent(app, NewsListActivity::class.java).putExtra("news_tag", "")).setup().get()
        // An empty tag makes the activity finish at once.
        assertTrue(empty.isFinishing)
    }
}
