/*
 * Shows a swipeable pager of videos taken from the launching intent, with a row of dot indicators
 * and optional ads around it. onCreate collects the URLs from a parcelled news item or a single
 * URL extra, and leaves at once if there are none. When rewarded ads apply, the pager is built
 * only after the rewarded video's listener resolves; otherwise setupViewPager runs immediately.
 * setupViewPager connects page changes to updateDots, schedules the spotlight intro when there are
 * several videos, and loads a banner and an interstitial. onBackPressed shows a loaded
 * interstitial once, and closing that ad finishes the activity.
 */
package com.calrodex.zadruga.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.calrodex.zadruga.BaseActivity
import com.calrodex.zadruga.R
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.services.VideosFragmentPagerAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.takusemba.spotlight.OnSpotlightStateChangedListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.target.SimpleTarget

class VideosActivity : BaseActivity() {

    private var interstitialAd: InterstitialAd? = null
    private var rewardedVideoAd: RewardedVideoAd? = null
    /**
     * Set by onRewarded and read when the rewarded video closes, to choose between building the
     * pager and leaving the screen.
     */
    private var rewardGranted = false
    private var news: News? = null
    private val videoUrls = ArrayList<String>()
    /**
     * Starts true so back presses go straight back until an interstitial has loaded; onAdLoaded
     * clears it and showing the ad sets it again, so each loaded ad is shown at most once.
     */
    private var adShown = true

    companion object {
        val TAG: String = VideosActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_videos)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // News videos take precedence: video_url is used only when the news item is absent or has
        // an empty list, so a news item with 3 videos plus a video_url gives 3 pages.
        news = intent.extras?.getParcelable("single_news")
        val videoUrl: String? = intent.extras?.getString("video_url")

        if (news != null && !news!!.videos.isEmpty()) {
            videoUrls.addAll(news!!.videos)
        } else if (!TextUtils.isEmpty(videoUrl)) {
            videoUrls.add(videoUrl!!)
        }

        // No interstitial can be loaded yet, so adShown is still true and this back press simply
        // leaves; the return skips all ad and pager setup.
        if (videoUrls.isEmpty()) {
            onBackPressed()
            return
        }

        // When this branch is taken the pager is not built here; loadRewardedVideoAd's listener
        // calls setupViewPager later.
        if (mApp.shouldLoadRewardedAds(true)) {
            loadRewardedVideoAd()
        } else {
            setupViewPager()
        }
    }

    override fun onDestroy() {
        Utils.log(TAG, "onDestroy")
        // Releases the rewarded ad instance that was obtained with this activity as its context.
        rewardedVideoAd?.destroy(this)
        super.onDestroy()
    }

    fun setupViewPager() {
        // The adapter must be set before updateDots runs, because updateDots sizes the dot row
        // from adapter.count.
        findViewById<ViewPager>(R.id.view_pager).adapter = VideosFragmentPagerAdapter(videoUrls, supportFragmentManager)

        // Keep every page in memory.
        findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = findViewById<ViewPager>(R.id.view_pager).adapter!!.count

        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}

            override fun onPageSelected(i: Int) {
                updateDots(i)
            }

            override fun onPageScrollStateChanged(i: Int) {}
        })
        findViewById<ViewPager>(R.id.view_pager).currentItem = 0

        // Draws the indicators for the first page directly instead of waiting for the page
        // listener.
        updateDots(0)

        // A single video needs no indicators or intro. With several, the one-second delay gives
        // the dots layout time to be laid out, since showIntro reads its window position and size.
        if (videoUrls.size == 1) {
            findViewById<LinearLayout>(R.id.dots_layout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.dots_layout).postDelayed(object : Runnable {
                override fun run() {
                    showIntro()
                }
            }, 1000)
        }

        // The interstitial loads whenever ads are enabled; the banner loads only when isGreen also
        // holds.
        if (mApp.shouldLoadAds()) {
            if (mApp.isGreen)
                loadBannerAd()
            loadInterstitialAd()
        }
    }

    fun loadBannerAd() {
        val adView = AdView(this)
        // The view is placed in ad_container before its unit id and MEDIUM_RECTANGLE size are set
        // and the request is made.
        findViewById<FrameLayout>(R.id.ad_container).addView(adView)
        adView.adUnitId = getString(R.string.banner_video)
        adView.adSize = AdSize.MEDIUM_RECTANGLE
        adView.loadAd(Utils.getAdRequest(mApp.location))
    }

    fun loadInterstitialAd() {
        interstitialAd = InterstitialAd(this)
        interstitialAd!!.adUnitId = getString(R.string.interstitial_video)
        interstitialAd!!.loadAd(Utils.getAdRequest(mApp.location))
        // onAdLoaded arms onBackPressed to show this ad, and onAdClosed calls finish, so
        // dismissing the ad ends the screen rather than returning to the pager.
        interstitialAd!!.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {}

            override fun onAdLeftApplication() {}

            override fun onAdClosed() {
                finish()
            }

            override fun onAdLoaded() {
                adShown = false
            }

            override fun onAdOpened() {}
        }
    }

    fun loadRewardedVideoAd() {
        // The ad is shown as soon as it loads. Closing with a reward builds the pager; closing
        // without one calls shouldLoadRewardedAds(false) and leaves; a load failure makes the same
        // call and then builds the pager anyway.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        rewardedVideoAd!!.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {
                rewardedVideoAd!!.show()
            }

            override fun onRewardedVideoAdOpened() {}

            override fun onRewardedVideoStarted() {}

            override fun onRewardedVideoAdClosed() {
                if (rewardGranted) {
                    setupViewPager()
                } else {
                    mApp.shouldLoadRewardedAds(false)
                    onBackPressed()
                }
            }

            override fun onRewarded(rewardItem: RewardItem?) {
                rewardGranted = true
            }

            override fun onRewardedVideoAdLeftApplication() {}

            override fun onRewardedVideoAdFailedToLoad(i: Int) {
                mApp.shouldLoadRewardedAds(false)
                setupViewPager()
            }

            override fun onRewardedVideoCompleted() {}
        }
        rewardedVideoAd!!.loadAd(getString(R.string.rewarded_video), Utils.getAdRequest(mApp.location))
    }

    fun updateDots(position: Int) {
        findViewById<LinearLayout>(R.id.dots_layout).removeAllViews()
        // Rebuilds every dot on each call. For 4 videos at position 2 it adds four "•" views, the
        // third pink and the rest black_smooth.
        val dots = arrayOfNulls<TextView>(findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // setMargins takes pixels, so each dot gets 5 px on each side; this one params object is
        // shared by all dots.
        layoutParams.setMargins(5, 0, 5, 0)

        for (i in dots.indices) {
            dots[i] = TextView(this@VideosActivity)
            dots[i]!!.text = "•"
            dots[i]!!.textSize = 24f
            dots[i]!!.layoutParams = layoutParams
            dots[i]!!.setTextColor(ContextCompat.getColor(this@VideosActivity, if (i == position) R.color.pink else R.color.black_smooth))

            this@VideosActivity.findViewById<LinearLayout>(R.id.dots_layout).addView(dots[i])
        }
    }

    override fun onBackPressed() {
        // A press with an unshown, loaded interstitial shows the ad and is consumed; the next
        // press falls through to the normal back navigation and exit animation.
        if (!adShown && interstitialAd != null && interstitialAd!!.isLoaded) {
            interstitialAd!!.show()
            adShown = true
            return
        }
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    fun showIntro() {
        // Skips this intro while another spotlight intro is active, since isIntroActive is held on
        // mApp.
        if (mApp.isIntroActive)
            return

        val targets = ArrayList<SimpleTarget>()
        val targetLocations = IntArray(2)

        // video target
        if (SettingsManager.shouldLoadIntro(this@VideosActivity, TAG)) {
            // The spotlight centres on the dots row: window position plus half its size. A row at
            // (100, 1800) measuring 200 by 40 gives point (200, 1820) inside a circle of radius
            // 120.
            findViewById<LinearLayout>(R.id.dots_layout).getLocationInWindow(targetLocations)
            val target = SimpleTarget.Builder(this@VideosActivity)
                    .setPoint(targetLocations[0] + findViewById<LinearLayout>(R.id.dots_layout).width / 2f, targetLocations[1] + findViewById<LinearLayout>(R.id.dots_layout).height / 2f)
                    .setShape(Circle(120f))
                    .setTitle(getString(R.string.label_multiple_videos))
                    .setDescription(getString(R.string.message_intro_multiple_videos))
                    .build()
            targets.add(target)
        }

        // Spotlight starts only when a target was added; its listener sets isIntroActive on start
        // and clears it on end.
        if (!targets.isEmpty()) {
            Spotlight.with(this@VideosActivity)
                    .setOverlayColor(R.color.intro_overlay_color)
                    .setDuration(100L)
                    .setAnimation(DecelerateInterpolator(2f))
                    .setTargets(targets)
                    .setClosedOnTouchedOutside(true)
                    .setOnSpotlightStateListener(object : OnSpotlightStateChangedListener {
                        override fun onStarted() {
                            mApp.isIntroActive = true
                        }

                        override fun onEnded() {
                            mApp.isIntroActive = false
                        }
                    })
                    .start()

            // The intro is recorded as shown right after it starts, whether or not the user
            // finishes it.
            SettingsManager.setIntroLoaded(this@VideosActivity, TAG)
        }
    }
}
