/*
 * Drives MainActivity through Robolectric to check its tab bar, the website link shown on some
 * launches, the two-step intro overlay, the offline screen and how back moves through the pager.
 * Each test builds a fresh activity with setup() and then reads views by id. The feed and intro
 * checks first let the main looper run, so that loaded rows and the posted overlay are in place.
 * The app object and preferences come from the AppTest base class and carry settings into the
 * activity under test.
 */
package com.calrodex.zadruga

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.viewpager.widget.ViewPager
import com.calrodex.zadruga.activities.MainActivity
import com.calrodex.zadruga.fragments.CommentsFragment
import com.calrodex.zadruga.fragments.SettingsFragment
import com.calrodex.zadruga.helpers.Constants
import com.calrodex.zadruga.helpers.SettingsManager
import com.google.android.material.tabs.TabLayout
import com.takusemba.spotlight.Spotlight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MainActivityTest : AppTest() {

    /**
     * Reads the title TextView from a tab's custom view. The !! make the test fail at once if the
     * tab or its custom layout is missing.
     */
    private fun TabLayout.title(position: Int) = getTabAt(position)!!.customView!!.findViewById<TextView>(R.id.tab_title)

    @Test
    fun theMainScreenShowsFiveTabsAndOpensOnTheNews() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // Tab order matters. Index 0 is the settings tab, whose title is hidden, and the pager
        // opens on index 1, the news tab.
        assertEquals(listOf("POSTAVKE", "VESTI", "KOMENTARI", "POPULARNO", "VIDEO"), (0 until tabs.tabCount).map { tabs.title(it).text.toString() })
        assertEquals(View.GONE, tabs.title(0).visibility)
        assertEquals(1, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        val feed = activity.list(Constants.TAB_NEWS)
        // Rows arrive asynchronously, so the count of 16 is awaited before visibility is checked.
        // NewsFeedTest expects the same count from an unmocked start.
        idleUntil { feed.count() == 16 }
        assertEquals(View.VISIBLE, feed.visibility)
    }

    @Test
    fun theWebsiteLinkShowsOnEveryThirdOpen() {
        SettingsManager.setWebsite(app, "http://vesti.example")
        // A first launch with a website set still hides the link. The counter written below makes
        // the next launch qualify.
        assertEquals(View.GONE, Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<View>(R.id.website_url).visibility)

        preferences.edit().putInt(SettingsManager.KEY_APP_ON_COUNTER, 3).apply()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val link = activity.findViewById<TextView>(R.id.website_url)
        assertEquals(View.VISIBLE, link.visibility)
        link.performClick()
        // nextStartedActivity returns the intent the click fired, which must be an ACTION_VIEW on
        // the stored URL.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://vesti.example", opened.dataString)
    }

    @Test
    fun theIntroShowsItsTwoTargetsOnceAndEndsOnTouch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Advancing the main looper by one second lets any delayed start of the intro run and
        // attach its SpotlightView to the decor view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val decor = activity.window.decorView as ViewGroup
        // single() fails on zero or several overlays, so the intro must be attached exactly once.
        val overlay = (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<Spotlight.SpotlightView>().single()
        assertTrue(app.isIntroActive)
        assertTrue(overlay.texts().contains(activity.getString(R.string.label_settings)))
        // Both intro keys are already marked as shown while the intro is still on screen, so a
        // later launch will not repeat it.
        assertFalse(SettingsManager.shouldLoadIntro(app, SettingsFragment.TAG) || SettingsManager.shouldLoadIntro(app, CommentsFragment.TAG))

        val tab = activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.customView!!
        // The first touch lands on the centre of the settings tab in window coordinates, and it
        // moves the intro on to its second target.
        val xy = IntArray(2).also { tab.getLocationInWindow(it) }
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0] + tab.width / 2f, xy[1] + tab.height / 2f, 0))
        assertTrue(overlay.texts().contains(activity.getString(R.string.label_your_comments)))
        // A touch at (1,1), away from the target, ends the intro. The overlay is detached and the
        // app flag clears.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertNull(overlay.parent)
        assertFalse(app.isIntroActive)
    }

    /**
     * Collects the text of every TextView below a view, depth first, so the overlay's labels can
     * be matched without knowing its layout.
     */
    private fun View.texts(): List<String> =
        if (this is TextView) listOf(text.toString())
        else if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
        else emptyList()

    @Test
    fun withoutANetworkTheScreenOffersARetry() {
        // The network is dropped before the activity is built, so the first load already finds it
        // missing.
        loseNetwork()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.message_no_internet), activity.findViewById<TextView>(R.id.screen_message).text.toString())
        val retry = activity.findViewById<AppCompatButton>(R.id.reload_btn)
        assertEquals(View.VISIBLE, retry.visibility)
        // A pager with no adapter shows that the tabs are never set up while offline.
        assertNull(activity.findViewById<ViewPager>(R.id.view_pager).adapter)
    }

    @Test
    fun backStepsTowardsTheNewsTabBeforeLeaving() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // From page 3, back moves one page towards page 1. From page 0 it also moves to 1. Only on
        // page 1 does back finish the activity.
        pager.currentItem = 3
        activity.onBackPressed()
        assertEquals(2, pager.currentItem)
        pager.currentItem = 0
        activity.onBackPressed()
        assertEquals(1, pager.currentItem)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
