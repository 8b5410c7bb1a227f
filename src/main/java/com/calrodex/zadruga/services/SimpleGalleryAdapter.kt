/*
 * Builds each gallery page in code when the ViewPager asks for it. A page holds an image filling
 * it, loaded from its URL, and a styled share label at its bottom end corner. The page view itself
 * is the key object that instantiateItem returns. That is why isViewFromObject compares by
 * identity and destroyItem removes that same view from the container.
 */
package com.calrodex.zadruga.services

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import com.calrodex.zadruga.App
import com.calrodex.zadruga.R
import com.calrodex.zadruga.helpers.Utils

/**
 * One page per image URL: the image and a share control that hands its URL to
 * mOnShareClickListener.
 */
class SimpleGalleryAdapter(val mApp: App, val images: List<String>) : PagerAdapter() {

    /**
     * Read at click time, so a listener set after the pages exist still gets the shares; while it
     * is null, taps do nothing.
     */
    var mOnShareClickListener: OnShareClickListener? = null

    override fun getCount(): Int {
        return images.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageUrl = images[position]
        val page = FrameLayout(container.context)

        val image = AppCompatImageView(container.context)
        page.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        Utils.loadImageUrl(imageUrl, image, true, null)

        val share = AppCompatTextView(container.context)
        share.text = mApp.getString(R.string.label_share)
        share.typeface = Utils.getTypeface(mApp, "typeface_bold")
        share.setTextColor(ContextCompat.getColor(mApp, R.color.button_tx_color))
        share.setBackgroundColor(ContextCompat.getColor(mApp, R.color.button_bg_color))
        // 12 dp turned into pixels for the current density.
        val padding = Utils.dpToPx(mApp, 12)
        share.setPadding(padding, padding, padding, padding)
        // Captures this page's URL, so each label shares its own image whatever page is current.
        share.setOnClickListener { mOnShareClickListener?.onShare(imageUrl) }
        page.addView(share, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))

        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    interface OnShareClickListener {
        fun onShare(imageUrl: String)
    }
}
