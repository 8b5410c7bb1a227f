/*
 * Shows the images of a news item received through the launching intent in a swipeable pager with
 * a "page / total" counter, and lets the user share an image URL through the system chooser.
 * onCreate reads the news item and the main-image flag, reorders the image list, and wires the
 * adapter, share listener and page listener. When the app allows ads, a banner is placed in the ad
 * container and an interstitial may be loaded. The isAdShown flag makes the first back press after
 * a successful load show the interstitial, and closing that ad finishes the activity.
 */
package com.calrodex.zadruga.activities

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager
import com.calrodex.zadruga.BaseActivity
import com.calrodex.zadruga.R
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.services.SimpleGalleryAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

class GalleryActivity : BaseActivity(), SimpleGalleryAdapter.OnShareClickListener {

    companion object {
        val TAG: String = GalleryActivity::class.java.simpleName
    }

    var news: News? = null
    private var interstitialAd: InterstitialAd? = null
    private var mainImage: Boolean = false

    /**
     * Starts true so back exits directly until an interstitial has loaded; onAdLoaded clears it
     * and onBackPressed sets it again when the ad is shown, so each loaded ad is shown at most
     * once.
     */
    private var isAdShown = true

    /**
     * Converts the container width from pixels to density-independent units for an anchored
     * adaptive banner; for example, a 1080 px container at density 2.75 gives 392 dp after
     * truncation.
     */
    private fun computeAdSize(): AdSize {
        return DisplayMetrics().let { outMetrics ->
            val display = windowManager.defaultDisplay
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            findViewById<FrameLayout>(R.id.ad_view_container).let {
                var adWidthPixels = it.width.toFloat()
                // Container not laid out yet: fall back to the screen width
                if (adWidthPixels == 0f) {
                    adWidthPixels = outMetrics.widthPixels.toFloat()
                }
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (adWidthPixels / density).toInt())
            }
        }
    }

    private fun loadInterstitialAd() {
        interstitialAd = InterstitialAd(this)
        interstitialAd?.let {
            it.adUnitId = getString(R.string.interstitial_gallery)
            it.loadAd(Utils.getAdRequest(mApp.location))
            it.adListener = object : AdListener() {
                // The ad is only shown from onBackPressed, so closing it completes the back
                // navigation the user started.
                override fun onAdClosed() {
                    finish()
                }

                override fun onAdLoaded() {
                    isAdShown = false
                }

                // Reports the failed load to the application object by passing false.
                override fun onAdFailedToLoad(p0: Int) {
                    mApp.shouldLoadInterstitialAds(false)
                }

                override fun onAdOpened() {}

                override fun onAdLeftApplication() {}
            }
        }
    }

    private fun loadBannerAd() {
        val adView = AdView(this)

        // The ad view is added to the container before computeAdSize reads the container width,
        // and the container is made visible only after the request is sent.
        findViewById<FrameLayout>(R.id.ad_view_container).addView(adView)
        adView.adUnitId = getString(R.string.banner_gallery)

        adView.adSize = computeAdSize()

        val adRequest: AdRequest = Utils.getAdRequest(mApp.location)
        adView.loadAd(adRequest)

        findViewById<FrameLayout>(R.id.ad_view_container).visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // Shows the interstitial instead of leaving only if it loaded and has not been shown yet;
        // otherwise it falls through to normal back handling with the exit animation.
        if (!isAdShown && interstitialAd?.isLoaded == true) {
            interstitialAd?.show()
            isAdShown = true
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )

        // Missing extras leave news null and mainImage false, and no pager or counter is set up in
        // that case.
        news = intent.extras?.getParcelable("single_news")
        mainImage = intent.extras?.getBoolean("main_image", false) ?: false

        news?.let {
            // Removing first and then inserting keeps the cover image in the list once when it was
            // there once, placed first when opened from the main image and last otherwise; for
            // example, [a, cover, b] becomes [cover, a, b] or [a, b, cover].
            it.images.remove(it.image)
            if (mainImage) it.images.add(0, it.image)
            else it.images.add(it.image)
            val adapter = SimpleGalleryAdapter(mApp, news!!.images)
            adapter.mOnShareClickListener = this
            findViewById<ViewPager>(R.id.view_pager).adapter = adapter
            // Keeps up to five pages on each side of the current one alive instead of recreating
            // them while swiping.
            findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = 5
            findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(
                    object : ViewPager.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, p1: Float, p2: Int) {

                        }

                        override fun onPageSelected(position: Int) {
                            // Converts the zero-based position to a one-based counter, so the
                            // third image of four shows "3 / 4".
                            findViewById<AppCompatTextView>(R.id.pagination).text = "${position + 1} / ${news!!.images.size}"
                        }

                        override fun onPageScrollStateChanged(p0: Int) {

                        }
                    }
            )
            // A single image gets no counter.
            if (news!!.images.size > 1) {
                findViewById<AppCompatTextView>(R.id.pagination).text = "1 / ${news!!.images.size}"
                findViewById<AppCompatTextView>(R.id.pagination).typeface = Utils.getTypeface(this, "typeface_regular")
                findViewById<AppCompatTextView>(R.id.pagination).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatTextView>(R.id.pagination).visibility = View.GONE
            }
        }

        if (mApp.shouldLoadAds()) {
            loadBannerAd()

            // Interstitials are considered only when ads are allowed at all, and the return value
            // of shouldLoadInterstitialAds(true) decides whether one is requested.
            if (mApp.shouldLoadInterstitialAds(true))
                loadInterstitialAd()
        }
    }

    /**
     * Called by the gallery adapter through OnShareClickListener; the URL becomes the subject and
     * the first line of the text, followed by a message that includes the app name and a store
     * link.
     */
    override fun onShare(imageUrl: String) {
        val i = Intent(Intent.ACTION_SEND)
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_SUBJECT, imageUrl)
        i.putExtra(Intent.EXTRA_TEXT, "$imageUrl\n\n${getString(R.string.message_share, getString(R.string.app_name), "https://play.google.com/store/apps/details?id=com.example.newsreader")}")
        startActivity(Intent.createChooser(i, getString(R.string.label_share_photo)))
        mApp.logEvent("share_photo")
    }
}
