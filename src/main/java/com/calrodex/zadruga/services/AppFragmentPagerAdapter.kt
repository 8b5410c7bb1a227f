/*
 * Builds the five pages of a tabbed view pager, each position mapped to a fixed fragment, with two
 * pages sharing the news fragment type but given different arguments. Any failure while the pager
 * commits its fragment changes is reported to Crashlytics and printed instead of being rethrown.
 */
package com.calrodex.zadruga.services

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.calrodex.zadruga.fragments.CommentsFragment
import com.calrodex.zadruga.fragments.NewsFragment
import com.calrodex.zadruga.fragments.SettingsFragment
import com.calrodex.zadruga.fragments.VideosFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics

class AppFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Exceptions thrown while the base class commits pending fragment transactions are caught
     * here, recorded in Crashlytics and printed, so the page update is abandoned instead of
     * crashing the app.
     */
    override fun finishUpdate(container: ViewGroup) {
        try {
            super.finishUpdate(container)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Positions 1 and 3 both build the news fragment and differ only by the string passed to it.
     */
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return SettingsFragment.newInstance()
            1 -> return NewsFragment.newInstance("vesti")
            2 -> return CommentsFragment.newInstance()
            3 -> return NewsFragment.newInstance("popularno")
            4 -> return VideosFragment.newInstance()
        }
        // Any position outside 0..4 falls through to an empty Fragment.
        return Fragment()
    }

    override fun getCount(): Int {
        // This count has to stay equal to the number of branches in getItem, or the pager shows
        // blank fallback pages or never reaches the last ones.
        return 5
    }

    companion object {
        var TAG: String = AppFragmentPagerAdapter::class.java.simpleName
    }

}
