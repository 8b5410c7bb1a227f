/*
 * Hosts the main screen, a five-tab pager with a link to the configured website and a one-time
 * spotlight intro. onCreate shows a loading message. Without a network connection it offers a
 * retry button that recreates the activity. With a connection, setupViews records the current
 * version, builds the pager opened on index 1, gives each tab a custom view, shows the website
 * link, and one second later runs the spotlight over the settings and comments tabs. Back presses
 * move the pager toward index 1 before leaving the activity.
 */
package com.calrodex.zadruga.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager
import com.calrodex.zadruga.BaseActivity
import com.calrodex.zadruga.R
import com.calrodex.zadruga.fragments.CommentsFragment
import com.calrodex.zadruga.fragments.SettingsFragment
import com.calrodex.zadruga.helpers.DeviceInfo
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.services.AppFragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.takusemba.spotlight.OnSpotlightStateChangedListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.target.SimpleTarget
import com.takusemba.spotlight.target.Target

class MainActivity : BaseActivity() {
    companion object {
        val TAG: String = MainActivity::class.java.simpleName
    }

    private fun setupViews() {
        updateLastKnownVersion()

        findViewById<ViewPager>(R.id.view_pager).adapter = AppFragmentPagerAdapter(supportFragmentManager)
        // A limit equal to the page count keeps every tab's fragment alive once it has been
        // created.
        findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = findViewById<ViewPager>(R.id.view_pager).adapter!!.count
        // Opens on the second tab, the one given the "vesti" view below, instead of the settings
        // tab at index 0.
        findViewById<ViewPager>(R.id.view_pager).currentItem = 1

        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))

        // Tab indices must follow the page order of AppFragmentPagerAdapter; getTabAt returns null
        // for a missing index, and that tab is then skipped.
        findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)?.customView = Utils.getTabView(this@MainActivity, "postavke")
        findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)?.customView = Utils.getTabView(this@MainActivity, "vesti")
        findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)?.customView = Utils.getTabView(this@MainActivity, "komentari")
        findViewById<TabLayout>(R.id.tab_layout).getTabAt(3)?.customView = Utils.getTabView(this@MainActivity, "popularno")
        findViewById<TabLayout>(R.id.tab_layout).getTabAt(4)?.customView = Utils.getTabView(this@MainActivity, "video")

        val url = SettingsManager.getWebsite(this@MainActivity, true)
        // The website link is shown only for values starting with "http"; otherwise the view keeps
        // its layout visibility.
        if (url.startsWith("http")) {
            findViewById<AppCompatTextView>(R.id.website_url).run {
                text = url
                typeface = Utils.getTypeface(this@MainActivity, "typeface_bold")
                visibility = View.VISIBLE
                setOnClickListener {
                    // Starting ACTION_VIEW throws when no app can handle the URL; the catch
                    // reports it with a no-browser toast and records it in Crashlytics.
                    try {
                        if (DeviceInfo.isNetworkAvailable(this@MainActivity)) {
                            startActivity(
                                Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
                            )

                            mApp.logEvent("web_site_visit")
                        } else {
                            Toast.makeText(this@MainActivity, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Throwable) {
                        Toast.makeText(this@MainActivity, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                        FirebaseCrashlytics.getInstance().recordException(e)
                        e.printStackTrace()
                    }
                }
            }
        }

        // The one-second delay gives the tabs time to be laid out, so the spotlight reads real
        // positions instead of zeros.
        findViewById<TabLayout>(R.id.tab_layout).postDelayed({
            showIntroSpotlight()
        }, 1000)
    }

    /**
     * Stores the installed version only when it is higher than the saved one, so the saved value
     * never goes down.
     */
    private fun updateLastKnownVersion() {
        val currentVersion = Utils.getCurrentVersion(this@MainActivity)
        if (currentVersion > SettingsManager.getLastKnownVersion(this@MainActivity)) {
            SettingsManager.setLastKnownVersion(this@MainActivity, currentVersion)
        }
    }

    private fun showIntroSpotlight() {
        // The flag is set by the spotlight listener, so a spotlight already running is not started
        // a second time.
        if (mApp.isIntroActive) return

        val targets: ArrayList<Target> = arrayListOf()
        val location = IntArray(2)

        if (SettingsManager.shouldLoadIntro(mApp, SettingsFragment.TAG)) {
            // A missing tab or custom view returns from the whole method, so no intro is shown
            // even if other targets were collected.
            val tab = findViewById<TabLayout>(R.id.tab_layout).getTabAt(0) ?: return
            val v = tab.customView ?: return
            v.getLocationInWindow(location)
            // Targets the centre of the tab view in window coordinates; for example, a view at (0,
            // 1800) that is 216 by 144 px gives (108, 1872).
            val x: Float = location[0] + v.width / 2f
            val y: Float = location[1] + v.height / 2f
            val target = SimpleTarget.Builder(this)
                .setPoint(x, y)
                .setShape(Circle(120f))
                .setTitle(getString(R.string.label_settings))
                .setDescription(getString(R.string.message_intro_settings))
                .build()
            targets.add(target)
        }

        if (SettingsManager.shouldLoadIntro(mApp, CommentsFragment.TAG)) {
            // Same placement as the settings target, on the comments tab at index 2 with a larger
            // circle.
            val tab = findViewById<TabLayout>(R.id.tab_layout).getTabAt(2) ?: return
            val v = tab.customView ?: return
            v.getLocationInWindow(location)
            val x: Float = location[0] + v.width / 2f
            val y: Float = location[1] + v.height / 2f
            val target = SimpleTarget.Builder(this)
                .setPoint(x, y)
                .setShape(Circle(180f))
                .setTitle(getString(R.string.label_your_comments))
                .setDescription(getString(R.string.message_intro_your_comments))
                .build()
            targets.add(target)
        }

        if (targets.isNotEmpty()) {
            Spotlight.with(this)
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

            // Both tags are passed whichever targets were added, and this runs only when at least
            // one target was shown.
            SettingsManager.setIntroLoaded(this, SettingsFragment.TAG, CommentsFragment.TAG)
        }
    }

    /**
     * Index 1 is the home tab: above it back steps one tab left, at 0 it steps right to 1, and at
     * 1 it leaves; for example, 4 goes to 3, then 2, then 1, then exits.
     */
    override fun onBackPressed() {
        if ((findViewById<ViewPager>(R.id.view_pager)?.currentItem ?: 0) > 1) {
            findViewById<ViewPager>(R.id.view_pager).currentItem =
                findViewById<ViewPager>(R.id.view_pager).currentItem - 1
        } else if ((findViewById<ViewPager>(R.id.view_pager)?.currentItem ?: 0) == 0) {
            findViewById<ViewPager>(R.id.view_pager).currentItem =
                findViewById<ViewPager>(R.id.view_pager).currentItem + 1
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mApp.logEvent(TAG)

        findViewById<AppCompatTextView>(R.id.screen_message).run {
            text = getString(R.string.message_loading)
            typeface = Utils.getTypeface(this@MainActivity, "typeface_regular")
            visibility = View.VISIBLE
        }

        // Offline, setupViews never runs, so the pager stays empty; the retry button recreates the
        // activity to check the connection again.
        if (!DeviceInfo.isNetworkAvailable(this@MainActivity)) {
            findViewById<AppCompatButton>(R.id.reload_btn).run {
                text = getString(R.string.message_try_again)
                typeface = Utils.getTypeface(this@MainActivity, "typeface_regular")
                visibility = View.VISIBLE
            }
            findViewById<AppCompatTextView>(R.id.screen_message).run {
                text = getString(R.string.message_no_internet)
            }
            findViewById<AppCompatButton>(R.id.reload_btn).setOnClickListener {
                mApp.logEvent("no_internet_reload")
                recreate()
            }
        } else setupViews()
    }
}
