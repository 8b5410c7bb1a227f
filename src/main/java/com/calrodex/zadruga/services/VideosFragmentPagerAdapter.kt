package com.calrodex.zadruga.services

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.calrodex.zadruga.fragments.VideoFragment

/**
 * One VideoFragment per URL. VideoFragment starts and pauses playback from setUserVisibleHint,
 * which this adapter's default behaviour calls.
 */
class VideosFragmentPagerAdapter(private val videoUrls: List<String>, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return VideoFragment.newInstance(videoUrls[position], position)
    }

    override fun getCount(): Int {
        return videoUrls.size
    }
}
