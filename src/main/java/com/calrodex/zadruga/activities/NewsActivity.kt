/*
 * Shows one news article: the article comes as a parcel in the launching intent, or, when only an
 * id arrives, loadNews fetches it and falls back to a cached copy on the application object if the
 * fetch fails. showNews then builds the whole screen in a fixed order: header, lead image, article
 * paragraphs with buttons and in-article banners between them, a promo message, social network
 * cards, topic chips, the inline comment box and a list of further articles. currentNews is the
 * state every click handler shares, and each handler reads it at click time, so later changes to
 * it reach the gallery, video and comments screens. Banner and interstitial ads load only when the
 * application object allows them, and a loaded interstitial is shown on back press before the
 * screen closes.
 */
package com.calrodex.zadruga.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.calrodex.zadruga.BaseActivity
import com.calrodex.zadruga.R
import com.calrodex.zadruga.helpers.DeviceInfo
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.Data
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.models.pojo.SocialNetwork
import com.calrodex.zadruga.services.AppNetworkService
import com.calrodex.zadruga.services.ServiceGenerator
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.tuyenmonkey.mkloader.MKLoader

import java.util.Locale
import java.util.Random
import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Listens to its own scroll view only to show the comments button while scrolling up and hide it
 * while scrolling down; showNews registers this listener only when comments are enabled.
 */
class NewsActivity : BaseActivity(), NestedScrollView.OnScrollChangeListener {

    /**
     * The article on screen, set from the intent, from loadNews or from the cached fallback; click
     * handlers read it when clicked rather than when they were attached.
     */
    private var currentNews: News? = null
    /**
     * Id from the launching intent; it selects the article to fetch and the cached copy to look up
     * after a failed fetch, and it must be non-null for onActivityResult to recreate the screen.
     */
    private var newsId: Long? = null
    /**
     * Created only in setupInterstitialAd, which runs when both ads and interstitial ads are
     * allowed; otherwise it stays null, and onBackPressed checks for that before showing it.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Extra articles delivered with a fetched article; only loadNews fills it, so it is empty when
     * the article came as a parcel. Being a set, an article equal to one already held is not added
     * twice.
     */
    private var bonusNews = mutableSetOf<News>()
    /**
     * Starts true so back press skips the interstitial until its listener reports a loaded ad and
     * sets this to false; it becomes true again once the ad is shown, so one load is shown at most
     * once.
     */
    private var adShown = true

    // Replaces Instagram post links with the direct media URLs found in the post page
    private fun resolveInstagramMedia() {
        // The loops walk over copies of the lists because the started threads remove and add
        // entries in currentNews.images and currentNews.videos. They make those changes on the
        // main thread, where the screen reads the lists. The method returns before any fetch
        // ends, so showNews reads the lists as they are at that moment. Resolved URLs only reach
        // later readers of currentNews, such as the gallery.
        currentNews!!.let {
            if (it.images.isNotEmpty()) {
                for (instTargetImage in ArrayList(it.images)) {
                    // Only post page links are fetched; direct media URLs pass through unchanged.
                    // Each such link gets its own background thread so the page download stays off
                    // the main thread.
                    if (instTargetImage.contains("instagram.com/p/")) {
                        Thread(Runnable {
                            val html = Utils.getHtml(instTargetImage)
                            if (!TextUtils.isEmpty(html)) {
                                // Takes every display_url value in the page, matching lazily up to
                                // the next quote, so a post holding several pictures yields
                                // several URLs.
                                val p = Pattern.compile("\"display_url\":\"(.*?)\"")
                                val m = p.matcher(html)
                                while (m.find()) {
                                    val group = m.group(1)
                                    // The page carries JSON, where an ampersand in a query string
                                    // appears as an escaped sequence; turning that sequence back
                                    // into & gives a usable URL.
                                    val url = group?.replace("\\u0026", "&")
                                    if (!TextUtils.isEmpty(url)) {
                                        runOnUiThread {
                                            // The first match removes the post link; later matches
                                            // find it already gone and only append. Example: a
                                            // post link with three distinct display_url matches is
                                            // replaced by three image URLs added at the end of the
                                            // list.
                                            currentNews!!.images.remove(instTargetImage)
                                            if (!currentNews!!.images.contains(url!!)) {
                                                currentNews!!.images.add(url)
                                            }
                                        }
                                    }
                                }
                            }
                        }).start()
                    }
                }
            }
            if (it.videos.isNotEmpty()) {
                for (instTargetVideo in ArrayList(it.videos)) {
                    // Same scheme as for images, this time reading video_url values from the post
                    // page.
                    if (instTargetVideo.contains("instagram.com/p/")) {
                        Thread(Runnable {
                            val html = Utils.getHtml(instTargetVideo)
                            if (!TextUtils.isEmpty(html)) {
                                val p = Pattern.compile("\"video_url\":\"(.*?)\"")
                                val m = p.matcher(html)
                                while (m.find()) {
                                    val group = m.group(1)
                                    val url = group?.replace("\\u0026", "&")
                                    if (!TextUtils.isEmpty(url)) {
                                        runOnUiThread {
                                            // Removing the post link and skipping URLs already
                                            // present keeps the list free of duplicates when the
                                            // page repeats the same video URL.
                                            currentNews!!.videos.remove(instTargetVideo)
                                            if (!currentNews!!.videos.contains(url!!)) {
                                                currentNews!!.videos.add(url)
                                            }
                                        }
                                    }
                                }
                            }
                        }).start()
                    }
                }
            }
        }
    }

    /**
     * Fetches one article by newsId together with related lists; the other query values are the
     * same on every call. Retrofit delivers enqueue callbacks on the Android main thread, so the
     * handlers below touch views directly.
     */
    private fun loadNews() {
        val call = ServiceGenerator.createService(AppNetworkService::class.java).fetchNews(
            hashMapOf(
                "t" to "single",
                "id" to newsId.toString(),
                "tag" to "zadruga",
                "p" to "1",
                "l" to "10",
                "dt" to "light",
                "nt" to "popular",
                "period" to "12",
                "c" to "showbiz",
                "r" to "rs"
            )
        )
        Utils.logRequest(TAG, call.request().url().toString())
        call.enqueue(object : Callback<Data> {
            override fun onResponse(call: Call<Data>, response: Response<Data>) {
                // Any exception while handling the reply, including a null newsList or an error
                // while building the screen, is routed to onFailure so the cached-copy fallback
                // still runs.
                try {
                    val data = response.body()
                    Utils.logResponse(TAG, Gson().toJson(data))
                    if (response.isSuccessful) {
                        // Only an explicit false disables the screen; a missing settings object or
                        // a missing enabled flag lets the article through.
                        if (data?.settings?.enabled == false) {
                            showError()
                            return
                        }
                        mApp.setApiSettings(data?.settings)
                        currentNews = data?.news
                        // newsList must be non-null here; a null list throws, and the catch below
                        // passes the call to onFailure.
                        bonusNews.addAll(data?.newsList!!)
                        if (currentNews != null) {
                            showNews()
                        } else {
                            // A successful reply without an article is treated like a network
                            // failure so the cached copy is tried.
                            onFailure(call, Exception("fetchNews() response.body().news == null"))
                        }
                    } else {
                        onFailure(call, Exception("fetchNews() response.isSuccessful == false"))
                    }
                } catch (ex: Exception) {
                    onFailure(call, ex)
                }
            }

            // Also called directly from onResponse for HTTP errors, empty replies and exceptions.
            // It looks up the article cached on the application object under newsId, and only when
            // that lookup gives nothing does it show the error screen with a reload button.
            override fun onFailure(call: Call<Data>, t: Throwable) {
                mApp.logEvent("fetch_single_news_fail")
                currentNews = mApp.getNews(newsId)
                if (currentNews != null) {
                    showNews()
                } else {
                    showError()
                }
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
    }

    /**
     * Width in dp for an adaptive anchored banner. The container's measured width is used once it
     * is laid out; before layout it is 0, so the screen width is used instead. Example: container
     * 0, screen 1080 px at density 2.625 gives 1080 / 2.625 = 411 dp after truncation.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            var adWidthPixels = findViewById<FrameLayout>(R.id.ad_view_1_container).width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val density = outMetrics.density
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Builds one row of the inline comment box from a stored comment of the form
     * username[::]message[::]epoch milliseconds, the shape sendComment writes. Kotlin's split with
     * a String delimiter matches it literally. The text must hold three fields and a numeric third
     * one, or the index or toLong throws. Tapping the row opens the full comments screen with
     * request code 1024, which onActivityResult checks.
     */
    private fun createCommentView(comment: String): View {
        val arr = comment.split("[::]")
        val view =
            LayoutInflater.from(this).inflate(R.layout.single_comment_layout, null)
        view.setOnClickListener {
            startActivityForResult(Intent(
                this@NewsActivity,
                CommentsActivity::class.java
            ).putExtra("single_news", currentNews), 1024)
            mApp.logEvent("comments_from_article_comments_box")
        }
        val commentUsername = view.findViewById<AppCompatTextView>(R.id.comment_username_text)
        val commentMessage = view.findViewById<AppCompatTextView>(R.id.comment_message_text)
        val commentTimestamp = view.findViewById<AppCompatTextView>(R.id.comment_timestamp_text)
        commentUsername.text = arr[0]
        commentMessage.text = arr[1]
        commentTimestamp.text = Utils.formatTime(this@NewsActivity, arr[2].toLong())
        commentUsername.typeface = Utils.getTypeface(this, "typeface_regular")
        commentMessage.typeface = Utils.getTypeface(this, "typeface_regular")
        commentTimestamp.typeface = Utils.getTypeface(this, "typeface_regular")
        return view
    }

    /**
     * Inflated against all_comments without attaching it, so its layout params are
     * LinearLayout.LayoutParams, which the cast relies on; the margins narrow it by 100 dp on each
     * side and add 10 dp above and below.
     */
    private fun createDividerView(): View {
        return (LayoutInflater.from(this@NewsActivity)
            .inflate(R.layout.divider_layout, findViewById(R.id.all_comments), false)).apply {
            (this.layoutParams as LinearLayout.LayoutParams).setMargins(
                Utils.dpToPx(this@NewsActivity, 100f),
                Utils.dpToPx(this@NewsActivity, 10f),
                Utils.dpToPx(this@NewsActivity, 100f),
                Utils.dpToPx(this@NewsActivity, 10f)
            )
        }
    }

    /**
     * Wraps a medium rectangle banner in a RelativeLayout so it can be centred in the article
     * column. The parity of i picks the ad unit: even counts use the first in-article unit and odd
     * counts the second, so successive counts alternate units. The 20 margins are raw pixels, not
     * dp.
     */
    private fun createAdView(i: Int): RelativeLayout {
        val relativeLayout = RelativeLayout(mApp)
        val adView = AdView(mApp)
        adView.adUnitId =
            getString(if (i % 2 == 0) R.string.banner_news_in_article else R.string.banner_news_in_article_2)
        adView.adSize = AdSize.MEDIUM_RECTANGLE
        relativeLayout.addView(adView)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        params.setMargins(0, 20, 0, 20)
        adView.layoutParams = params
        adView.loadAd(Utils.getAdRequest(mApp.location))
        return relativeLayout
    }

    /**
     * Inflates the shared button layout against news_text_layout without attaching it, so it gets
     * that column's layout params; callers set the click action and add it. The label is
     * upper-cased in the device locale, and the icon sits on the left.
     */
    private fun createTextButton(textId: Int, iconId: Int): AppCompatTextView {
        return (LayoutInflater.from(this@NewsActivity)
            .inflate(R.layout.button_layout, findViewById(R.id.news_text_layout), false)
                as AppCompatTextView).apply {
            text = (getString(textId).uppercase(Locale.getDefault()))
            setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0)
            compoundDrawablePadding = Utils.dpToPx(this@NewsActivity, 10f)
            typeface = Utils.getTypeface(this@NewsActivity, "typeface_bold")
        }
    }

    /**
     * Runs when a comments screen opened with request code 1024 returns OK. The inline box shows
     * at most two comments, so while fewer than three are known the screen is recreated to rebuild
     * the box; with three or more the box is already full and the screen is left as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Utils.log(TAG, "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1024 && resultCode == RESULT_OK) {
            if (currentNews != null && currentNews!!.simpleComments.size < 3 && newsId != null) {
                recreate()
            }
        }
    }

    /**
     * The order matters: share dialog, then interstitial, then navigation, and each of the first
     * two consumes the press. The counter lives on the application object, so it carries across
     * article screens; the dialog appears only on exactly the fifth press and only if
     * SettingsManager allows it.
     */
    override fun onBackPressed() {
        mApp.shareAppDialogCounter++
        if (mApp.shareAppDialogCounter == 5 &&
            SettingsManager.shouldShowShareAppDialog(mApp)
        ) {
            showShareAppDialog()
            return
        }
        // Showing the interstitial consumes this press; its onAdClosed listener calls finish, so
        // the screen closes only after the ad is dismissed.
        if (!adShown && interstitialAd != null && interstitialAd!!.isLoaded) {
            interstitialAd!!.show()
            adShown = true
            return
        }
        // When this activity is the root of its task, the main screen is started before finishing,
        // so back leads there instead of leaving the task.
        if (this.isTaskRoot) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    @SuppressLint("RestrictedApi")
    public override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)
        // An article passed as a parcel is shown at once with no network call; only without it
        // does the id drive loadNews.
        currentNews = intent.extras?.getParcelable("single_news")
        newsId = intent.extras?.getLong("single_news_id")
        if (currentNews != null) {
            showNews()
        } else {
            newsId?.let {
                loadNews()
            }
        }
    }

    override fun onDestroy() {
        Utils.log(TAG, "onDestroy")
        // The bottom banner comes from the layout and is destroyed before the activity goes away;
        // the safe call skips it when the view is absent.
        findViewById<AdView>(R.id.ad_view_2)?.destroy()
        super.onDestroy()
    }

    override fun onScrollChange(
        v: NestedScrollView?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // Equal positions count as scrolling up, so the button shows whenever the view is not
        // moving down; the isShown checks avoid restarting the show or hide animation on every
        // scroll event.
        if (oldScrollY >= scrollY) {
            if (!findViewById<FloatingActionButton>(R.id.fab).isShown) {
                findViewById<FloatingActionButton>(R.id.fab).show()
            }
        } else {
            if (findViewById<FloatingActionButton>(R.id.fab).isShown) {
                findViewById<FloatingActionButton>(R.id.fab).hide()
            }
        }
    }

    /**
     * Builds a compact card for another article in the bottom list. The time and comment views get
     * a font and text but stay hidden. news.date must be set, since it is dereferenced with !!.
     * Tapping opens a new NewsActivity with only the id, so that screen fetches the article itself
     * through loadNews.
     */
    private fun createNewsItemView(news: News): View {
        val v =
            LayoutInflater.from(this).inflate(
                R.layout.item_news_regular,
                findViewById(R.id.latest_news_layout),
                false
            )
        val cardView = v.findViewById<CardView>(R.id.news_card_view)
        val cardImage = v.findViewById<CardView>(R.id.news_image_card)
        val title = v.findViewById<AppCompatTextView>(R.id.news_title)
        val image = v.findViewById<AppCompatImageView>(R.id.news_image)
        val source = v.findViewById<AppCompatTextView>(R.id.news_source)
        val sourceIcon = v.findViewById<AppCompatImageView>(R.id.news_source_icon)
        val time = v.findViewById<AppCompatTextView>(R.id.news_time)
        val comments = v.findViewById<AppCompatTextView>(R.id.news_comments)
        v.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(0, 0, 0, 20)
        }
        title.typeface = Utils.getTypeface(this, "typeface_regular")
        source.typeface = Utils.getTypeface(this, "typeface_regular")
        time.typeface = Utils.getTypeface(this, "typeface_regular")
        time.visibility = View.GONE
        comments.visibility = View.GONE
        title.text = news.title
        Utils.loadImageUrl(
            mApp.getSourceIcon(news.source),
            sourceIcon,
            false, null
        )
        source.text = mApp.getDisplaySource(news.source)
        time.text = Utils.formatTime(this, news.date!!.time)
        // A thumbnail is loaded only for images on the two hosts checked here; for any other image
        // URL the image card is hidden.
        if (news.image.contains("cdn.appmaker.example") || news.image.contains(
                "cdn.mediaportal.example"
            )
        ) {
            Utils.loadImageUrl(
                Utils.prepareImage(news.image, Utils.SMALL_IMAGE),
                image,
                false, null
            )
        } else {
            cardImage.visibility = View.GONE
        }
        cardView.setOnClickListener {
            startActivity(
                Intent(this, NewsActivity::class.java).putExtra("single_news_id", news.id)
            )
            mApp.logEvent("article_from_article")
        }
        return v
    }

    /**
     * Card for one social network held by the application object. The click opens its link in an
     * external app when a connection is reported; if starting the intent throws, for example with
     * no app to handle it, the no-browser message is shown and the error is recorded.
     */
    private fun createSocialNetworkView(social: SocialNetwork): View {
        return (LayoutInflater.from(this)
            .inflate(R.layout.social_network_layout, findViewById(R.id.news_text_layout), false)
                as CardView).apply {
            val networkIcon = findViewById<AppCompatImageView>(R.id.social_network_image)
            val networkMessage = findViewById<AppCompatTextView>(R.id.social_network_message)
            networkMessage.typeface = Utils.getTypeface(mApp, "typeface_bold")
            networkMessage.text = (social.message)
            Utils.loadImageUrl(
                Utils.prepareImage(social.logo, Utils.MEDIUM_IMAGE),
                networkIcon,
                false, null
            )
            setOnClickListener {
                try {
                    if (DeviceInfo.isNetworkAvailable(this@NewsActivity)) {
                        startActivity(
                            Intent(Intent.ACTION_VIEW).setData(Uri.parse(social.link))
                        )
                        mApp.logEvent("social_network_from_article")
                    } else {
                        Toast.makeText(
                            this@NewsActivity, R.string.message_no_internet,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e: Throwable) {
                    Toast.makeText(
                        this@NewsActivity, R.string.message_error_no_browser, Toast.LENGTH_LONG
                    ).show()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Chip for one article tag, inflated with no parent, so explicit LinearLayout params are set
     * here. Tapping stores the tag as a favourite before opening the article list for that tag.
     */
    private fun createTopicView(tag: String): View {
        return (LayoutInflater.from(this).inflate(R.layout.topic_layout, null) as CardView).apply {
            val topicText = findViewById<AppCompatTextView>(R.id.topic_text)
            topicText.text = tag.uppercase(Locale.getDefault())
            topicText.typeface = Utils.getTypeface(this@NewsActivity, "typeface_bold")
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(2, 20, 20, 2)
            }
            topicText.setOnClickListener {
                SettingsManager.addFavouriteTag(this@NewsActivity, tag)
                startActivity(Intent(this@NewsActivity, NewsListActivity::class.java).
                putExtra("news_tag", tag))
                mApp.logEvent("topic_from_article")
            }
        }
    }

    /**
     * Card for one bonus video; its click passes only the video's link to the videos screen, while
     * the article buttons pass the whole article.
     */
    private fun createVideoView(video: News): View {
        return (LayoutInflater.from(this)
            .inflate(R.layout.video_layout, findViewById(R.id.news_text_layout), false)
                as CardView).apply {
            val videosTitle = findViewById<AppCompatTextView>(R.id.video_header)
            val videoTitle = findViewById<AppCompatTextView>(R.id.video_title)
            val videoImage = findViewById<AppCompatImageView>(R.id.video_image)
            videosTitle.typeface = Utils.getTypeface(mApp, "typeface_bold")
            videoTitle.typeface = Utils.getTypeface(mApp, "typeface_regular")
            videoTitle.text = video.title
            Utils.loadImageUrl(
                Utils.prepareImage(video.image, Utils.MEDIUM_IMAGE),
                videoImage,
                false, null
            )
            setOnClickListener {
                startActivity(
                    Intent(this@NewsActivity, VideosActivity::class.java).putExtra(
                        "video_url",
                        video.link
                    )
                )
                mApp.logEvent("video_from_bonus")
            }
        }
    }

    /**
     * onAdLoaded arms the back-press path by clearing adShown, onAdClosed finishes the screen, and
     * a failed load calls shouldLoadInterstitialAds(false) on the application object; showNews
     * calls it with true before creating this ad.
     */
    private fun setupInterstitialAd() {
        interstitialAd = InterstitialAd(this).apply {
            adUnitId = getString(R.string.interstitial_news)
            loadAd(Utils.getAdRequest(mApp.location))
            adListener = object : AdListener() {

                override fun onAdLoaded() {
                    adShown = false
                }

                override fun onAdOpened() {}
                override fun onAdLeftApplication() {}

                override fun onAdClosed() {
                    finish()
                }

                override fun onAdFailedToLoad(i: Int) {
                    mApp.shouldLoadInterstitialAds(false)
                }
            }
        }
    }

    /**
     * The top banner is created in code so its adaptive size can be computed from the container at
     * run time; the container must exist in the layout before adSize reads its width. The
     * placeholder view is made visible alongside it.
     */
    private fun setupTopAd() {
        AdView(this).apply {
            val adContainer = this@NewsActivity.findViewById<FrameLayout>(R.id.ad_view_1_container)
            adContainer.addView(this)
            adUnitId = getString(R.string.banner_news)
            // The this@NewsActivity qualifier selects the activity's adSize property; a plain
            // adSize inside apply would be the AdView's own.
            adSize = this@NewsActivity.adSize
            loadAd(Utils.getAdRequest(mApp.location))
        }
        findViewById<View>(R.id.ad_view_1_placeholder).visibility = View.VISIBLE
    }

    private fun setupBottomAd() {
        // The bottom banner is declared in the layout, so here it only gets a request and is made
        // visible.
        findViewById<AdView>(R.id.ad_view_2).loadAd(Utils.getAdRequest(mApp.location))
        findViewById<AdView>(R.id.ad_view_2).visibility = View.VISIBLE
    }

    /**
     * Validates the form, then posts the comment asynchronously. A true result means only that the
     * request was queued; the caller then swaps the send button for a spinner, and onFailure swaps
     * them back. A false result leaves the button untouched.
     */
    private fun sendComment(): Boolean {
        val commentUsername = findViewById<AppCompatEditText>(R.id.comment_username)
        val username = commentUsername.text.toString().trim()
        val commentMessage = findViewById<AppCompatEditText>(R.id.comment_message)
        val message = commentMessage.text.toString().trim()
        // Both limits apply after trimming. Example: "  Al  " trims to two characters and is
        // rejected, while a message of "Great" passes with exactly five.
        if (username.length < 3) {
            Snackbar.make(
                findViewById(R.id.news_layout),
                R.string.message_warning_comments_name,
                Snackbar.LENGTH_LONG
            ).apply {
                setAction(
                    R.string.label_ok
                ) { this.dismiss() }
                setActionTextColor(ContextCompat.getColor(this@NewsActivity, R.color.red))
                show()
            }
            return false
        }
        if (message.length < 5) {
            Snackbar.make(
                findViewById(R.id.news_layout),
                R.string.message_warning_comments_text,
                Snackbar.LENGTH_LONG
            ).apply {
                setAction(
                    R.string.label_ok
                ) { this.dismiss() }
                setActionTextColor(ContextCompat.getColor(this@NewsActivity, R.color.red))
                show()
            }
            return false
        }
        // Disabled before the request so repeated taps cannot post twice; only onFailure enables
        // it again, since on success the form footer is hidden.
        findViewById<AppCompatTextView>(R.id.comment_send).isEnabled = false
        // The local copy takes its time from the device clock, in the [::] form that
        // createCommentView splits; the server receives only the article id, the name and the
        // message.
        val comment =
            username + "[::]" + message + "[::]" + System.currentTimeMillis()
        val call =
            ServiceGenerator.createService(AppNetworkService::class.java).postComment(
                hashMapOf(
                    "news_id" to currentNews!!.id.toString(),
                    "username" to username,
                    "message" to message
                )
            )
        Utils.logRequest(TAG, call.request().url().toString())
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                try {
                    if (response.isSuccessful) {
                        // A divider goes before the new row unless the article is known to have an
                        // empty comment list; with a null article or null list the divider is
                        // added as well.
                        if (currentNews == null || currentNews?.simpleComments == null || currentNews?.simpleComments?.size != 0) {
                            findViewById<LinearLayout>(R.id.all_comments).addView(
                                createDividerView()
                            )
                        }
                        // Appending to currentNews keeps the list handed to the comments screen
                        // below in step with what is on screen.
                        currentNews?.simpleComments?.add(comment)
                        findViewById<LinearLayout>(R.id.all_comments).addView(
                            createCommentView(comment)
                        )
                        findViewById<AppCompatTextView>(R.id.no_comments_msg).visibility =
                            View.GONE
                        findViewById<LinearLayout>(R.id.all_comments).visibility = View.VISIBLE
                        // Hiding the footer removes the form after one comment; the username is
                        // then remembered for later forms and the article id is recorded through
                        // SettingsManager.
                        findViewById<LinearLayout>(R.id.comments_footer).visibility = View.GONE
                        SettingsManager.addComment(
                            this@NewsActivity,
                            currentNews!!.id.toString()
                        )
                        SettingsManager.setMyUsername(this@NewsActivity, username)
                        // The comments screen is started without a request code, so its return
                        // does not reach onActivityResult's recreate.
                        startActivity(
                            Intent(
                                this@NewsActivity,
                                CommentsActivity::class.java
                            ).putExtra("single_news", currentNews).putExtra(
                                "comment_posted",
                                true
                            )
                        )
                        mApp.logEvent("comment_posted_from_article")
                    } else {
                        onFailure(call, Exception("postComment() response.isSuccessful == false"))
                    }
                } catch (ex: Exception) {
                    onFailure(call, ex)
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                findViewById<MKLoader>(R.id.comment_sending_progress).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.comment_send).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.comment_send).isEnabled = true
                mApp.logEvent("post_comment_fail")
                Snackbar.make(
                    findViewById(R.id.news_layout),
                    R.string.message_error_sending_comment,
                    Snackbar.LENGTH_LONG
                ).apply {
                    setAction(
                        R.string.label_ok
                    ) { this.dismiss() }
                    setActionTextColor(ContextCompat.getColor(this@NewsActivity, R.color.red))
                    show()
                }
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
        return true
    }

    /**
     * Asks the user to share the app. Back and outside taps cannot dismiss it, so only its two
     * buttons close it. Sharing opens a plain-text chooser; without a connection a toast appears
     * instead, and an exception from starting the chooser shows the no-browser message and is
     * recorded.
     */
    private fun showShareAppDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.share_app_dialog_title))
        builder.setMessage(
            getString(
                R.string.share_app_dialog_message,
                getString(R.string.app_name)
            )
        )
        builder.setPositiveButton(getString(R.string.share_app_dialog_positive_btn)) { _, _ ->
            try {
                if (DeviceInfo.isNetworkAvailable(this@NewsActivity)) {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        "https://play.google.com/store/apps/details?id=com.example.newsapp"
                    )
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(
                            R.string.message_share, getString(
                                R.string.app_name
                            ),
                            "https://play.google.com/store/apps/details?id=com.example.newsapp"
                        )
                    )
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.label_share)))
                    mApp.logEvent("share_app")
                } else {
                    Toast.makeText(this, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                    mApp.logEvent("share_app_yes_error")
                }
            } catch (e: Throwable) {
                Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                mApp.logEvent("share_app_yes_error")
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
        builder.setNeutralButton(getString(R.string.share_app_dialog_neutral_btn)) { _, _ ->
            mApp.logEvent("share_app_later")
        }
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * Called when the fetch fails with no cached copy, or when the server disables the screen. The
     * message reflects the connection state when the error happened, and the reload event name
     * uses that same captured value. Reload hides the error, shows the loader and calls loadNews
     * again; each call sets a new click listener that replaces the earlier one.
     */
    private fun showError() {
        val isNetworkAvailable = DeviceInfo.isNetworkAvailable(this)
        findViewById<AppCompatTextView>(R.id.screen_message).apply {
            setText(if (isNetworkAvailable) R.string.message_server_error else R.string.message_no_internet)
            typeface = Utils.getTypeface(this@NewsActivity,"typeface_regular")
            visibility = View.VISIBLE
        }
        findViewById<AppCompatButton>(R.id.reload_btn).apply {
            text = getString(R.string.message_try_again)
            typeface = Utils.getTypeface(this@NewsActivity,"typeface_regular")
            visibility = View.VISIBLE
        }
        findViewById<MKLoader>(R.id.loader).visibility = View.GONE
        findViewById<AppCompatButton>(R.id.reload_btn).setOnClickListener {
            mApp.logEvent(if (isNetworkAvailable) "server_error_reload" else "no_internet_reload")
            findViewById<AppCompatTextView>(R.id.screen_message).visibility = View.GONE
            findViewById<AppCompatButton>(R.id.reload_btn).visibility = View.GONE
            findViewById<MKLoader>(R.id.loader).visibility = View.VISIBLE
            loadNews()
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showNews() {
        resolveInstagramMedia()
        // The article id goes into the read archive as soon as the screen is built, whether or not
        // the user reads on.
        SettingsManager.addToArchive(this@NewsActivity, currentNews!!.id!!)
        findViewById<AppCompatTextView>(R.id.news_title).typeface =
            Utils.getTypeface(this,"typeface_bold")
        findViewById<AppCompatTextView>(R.id.news_description).typeface =
            Utils.getTypeface(this,"typeface_regular")
        findViewById<AppCompatTextView>(R.id.news_info).typeface =
            Utils.getTypeface(this,"typeface_regular")
        findViewById<AppCompatTextView>(R.id.news_subcategory).typeface =
            Utils.getTypeface(this,"typeface_bold")
        findViewById<AppCompatTextView>(R.id.news_full_story).typeface =
            Utils.getTypeface(this,"typeface_bold")
        findViewById<AppCompatTextView>(R.id.news_subcategory).text =
            "zadruga".uppercase(Locale.getDefault())
        findViewById<AppCompatTextView>(R.id.news_title).text = currentNews!!.title
        var description = currentNews!!.intro
        // Example: a 151-character intro is hidden from the header and appears only if it is also
        // one of the article parts, where it becomes an ordinary paragraph.
        if (description.isEmpty() || description.length > 150) {
            // A hidden intro is cleared so that it is not skipped among the article parts
            description = ""
            findViewById<AppCompatTextView>(R.id.news_description).visibility = View.GONE
        } else
            findViewById<AppCompatTextView>(R.id.news_description).text = description
        Utils.loadImageUrl(
            mApp.getSourceIcon(currentNews!!.source), findViewById(R.id.news_source_icon),
            false, null
        )
        // The header holds the source, a separator and the formatted time; when comments are
        // enabled the comment count is appended to this same text later.
        findViewById<AppCompatTextView>(R.id.news_info).text =
            mApp.getDisplaySource(currentNews!!.source).plus(" | ").plus(
                Utils.formatTime(this, currentNews!!.date!!.time)
            )
        // Images on these two hosts are not shown at all: the image area is hidden and the content
        // is revealed at once. Every other image is loaded in the large size, and the scroll view
        // is revealed only from the load callback, on success or error.
        if (currentNews!!.image.contains("http://appmaker.example") || currentNews!!.image.contains(
                "http://mediaportal.example"
            )
        ) {
            findViewById<MKLoader>(R.id.loader).visibility = View.GONE
            findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.news_image_layout).visibility = View.GONE
        } else {
            Utils.loadImageUrl(
                Utils.prepareImage(currentNews!!.image, Utils.LARGE_IMAGE),
                findViewById(R.id.news_image),
                false,
                object : com.squareup.picasso.Callback {
                    override fun onSuccess() {
                        findViewById<MKLoader>(R.id.loader).visibility = View.GONE
                        findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.VISIBLE
                    }

                    override fun onError(e: Exception?) {
                        findViewById<MKLoader>(R.id.loader).visibility = View.GONE
                        findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.news_image_layout).visibility = View.GONE
                    }
                }
            )
        }
        // The share text is the article link followed by the app's own share message; currentNews
        // is read at click time.
        findViewById<AppCompatImageView>(R.id.news_share).setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                currentNews!!.title + " - " + getString(R.string.app_name)
            )
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                currentNews!!.link + "\n\n" + getString(
                    R.string.message_share, getString(
                        R.string.app_name
                    ), "https://play.google.com/store/apps/details?id=com.example.newsapp"
                )
            )
            startActivity(Intent.createChooser(shareIntent, currentNews!!.title))
            mApp.logEvent("share_news")
        }
        // main_image true tells the gallery that the lead picture was tapped; the gallery buttons
        // below pass false.
        findViewById<AppCompatImageView>(R.id.news_image).setOnClickListener {
            startActivity(
                Intent(this@NewsActivity, GalleryActivity::class.java).putExtra(
                    "single_news",
                    currentNews
                ).putExtra("main_image", true)
            )
            mApp.logEvent("gallery_from_article_image")
        }
        // Opens the source article in an external app, with the same connection check and error
        // handling as the social network cards.
        findViewById<AppCompatTextView>(R.id.news_full_story).setOnClickListener {
            try {
                if (DeviceInfo.isNetworkAvailable(this@NewsActivity)) {
                    startActivity(
                        Intent(Intent.ACTION_VIEW).setData(
                            Uri.parse(
                                currentNews!!.link
                            )
                        )
                    )
                    mApp.logEvent("original_article")
                } else {
                    Toast.makeText(this@NewsActivity, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                }
            } catch (e: Throwable) {
                Toast.makeText(
                    this@NewsActivity, R.string.message_error_no_browser, Toast.LENGTH_LONG
                ).show()
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
        // All three ads need shouldLoadAds; the interstitial also needs
        // shouldLoadInterstitialAds(true), the call whose false form the interstitial's
        // load-failure handler uses.
        if (mApp.shouldLoadAds()) {
            setupTopAd()
            setupBottomAd()
            if (mApp.shouldLoadInterstitialAds(true)) {
                setupInterstitialAd()
            }
        }
        // Each non-empty part becomes one paragraph. Example with five long parts, ads on and no
        // intro shown: after part 0 comes an ad with count 0; before part 1, if
        // shouldLoadInArticleAd(1) allows it, another ad with count 0, and the count becomes 1;
        // parts 2 and 3 then use counts 1 and 2 if allowed; part 4 gets none, as no part follows
        // it.
        if (currentNews!!.articleParts_2.isNotEmpty()) {
            var inArticleAdCount = 0
            for (partIndex in 0 until currentNews!!.articleParts_2.size) {
                val part = currentNews!!.articleParts_2.get(partIndex)
                if (part.isNotEmpty()) {
                    when (partIndex) {
                        // Only the first part gets a top button: a gallery button when there is at
                        // least one image, otherwise a video button when there are videos.
                        0 -> {
                            if (currentNews!!.images.isNotEmpty()) {
                                val buttonLoadGallery = createTextButton(
                                    R.string.message_watch_gallery,
                                    R.drawable.ic_photo
                                )
                                buttonLoadGallery.setOnClickListener {
                                    startActivity(
                                        Intent(
                                            this@NewsActivity,
                                            GalleryActivity::class.java
                                        ).putExtra("single_news", currentNews).putExtra(
                                            "main_image",
                                            false
                                        )
                                    )
                                    mApp.logEvent("gallery_from_article_top")
                                }
                                findViewById<LinearLayout>(R.id.news_text_layout).addView(
                                    buttonLoadGallery
                                )
                            } else if (currentNews!!.videos.isNotEmpty()) {
                                val buttonLoadVideo = createTextButton(
                                    R.string.message_watch_video,
                                    R.drawable.ic_video
                                )
                                buttonLoadVideo.setOnClickListener {
                                    startActivity(
                                        Intent(
                                            this@NewsActivity,
                                            VideosActivity::class.java
                                        ).putExtra(
                                            "single_news",
                                            currentNews
                                        )
                                    )
                                    mApp.logEvent("video_from_article_top")
                                }
                                findViewById<LinearLayout>(R.id.news_text_layout).addView(
                                    buttonLoadVideo
                                )
                            }
                        }
                        else -> {
                            if (mApp.shouldLoadInArticleAd(partIndex)) {
                                // A banner before a later part needs that part to exceed 100
                                // characters and at least one part after it, so the last part
                                // never gets one; only these banners raise inArticleAdCount.
                                if (part.length > 100 && currentNews!!.articleParts_2.size > 1 +
                                    partIndex && mApp.shouldLoadAds()
                                ) {
                                    findViewById<LinearLayout>(R.id.news_text_layout).addView(
                                        createAdView(
                                            inArticleAdCount
                                        )
                                    )
                                    inArticleAdCount++
                                }
                            }
                        }
                    }
                    // A part identical to the visible intro is skipped so the text does not appear
                    // twice; parts that Utils.isQuote accepts are set in italics.
                    if (part != description) {
                        val textParagraph = AppCompatTextView(this@NewsActivity)
                        val layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        layoutParams.setMargins(0, 10, 0, 20)
                        textParagraph.layoutParams = layoutParams
                        textParagraph.textSize = 22f
                        textParagraph.setTextColor(
                            ContextCompat.getColor(
                                this,
                                R.color.black
                            )
                        )
                        textParagraph.typeface = Utils.getTypeface(
                            this,
                            if (Utils.isQuote(part)) "typeface_italic" else "typeface_regular"
                        )
                        textParagraph.text = part
                        findViewById<LinearLayout>(R.id.news_text_layout).addView(textParagraph)
                    }
                    // Fallback banners: after part 0 when no intro is shown, or after the
                    // second-to-last part when no later-part banner has been placed yet. Example:
                    // three parts and no earlier banner put one after part 1. Neither raises the
                    // count, so both use the unit of the current count.
                    if (mApp.shouldLoadAds()) {
                        if (partIndex == 0 && description.isEmpty()) {
                            findViewById<LinearLayout>(R.id.news_text_layout).addView(
                                createAdView(
                                    inArticleAdCount
                                )
                            )
                        } else if (partIndex == currentNews!!.articleParts_2.size - 2 && inArticleAdCount == 0) {
                            findViewById<LinearLayout>(R.id.news_text_layout).addView(
                                createAdView(
                                    inArticleAdCount
                                )
                            )
                        }
                    }
                }
            }
        } else {
            // With no parts, the intro view is moved from the header into the text column so it
            // stands as the body; a view can have only one parent, so it is removed first.
            findViewById<AppCompatTextView>(R.id.news_description).let {
                findViewById<LinearLayout>(R.id.news_layout).removeView(it)
                findViewById<LinearLayout>(R.id.news_text_layout).addView(it)
            }
        }
        // At the bottom a video button takes precedence over a gallery button, and the gallery
        // button here needs more than two images, while the top one needs only one.
        if (currentNews!!.videos.isNotEmpty()) {
            val buttonLoadVideo = createTextButton(R.string.message_watch_video, R.drawable.ic_video)
            buttonLoadVideo.setOnClickListener {
                startActivity(
                    Intent(
                        this@NewsActivity,
                        VideosActivity::class.java
                    ).putExtra("single_news", currentNews)
                )
                mApp.logEvent("video_from_article_bottom")
            }
            findViewById<LinearLayout>(R.id.news_text_layout).addView(buttonLoadVideo)
        } else if (currentNews!!.images.size > 2) {
            val buttonLoadGallery =
                createTextButton(R.string.message_watch_gallery, R.drawable.ic_photo)
            buttonLoadGallery.setOnClickListener {
                startActivity(
                    Intent(
                        this@NewsActivity, GalleryActivity::class.java
                    ).putExtra("single_news", currentNews).putExtra("main_image", false)
                )
                mApp.logEvent("gallery_from_article_bottom")
            }
            findViewById<LinearLayout>(R.id.news_text_layout).addView(buttonLoadGallery)
        }
        // Picks one bonus video at random: nextInt gives 0 up to size minus 1, and the loop stops
        // at that position. Example: four videos and rand 2 add the third.
        if (mApp.bonusVideos.isNotEmpty()) {
            var i = 0
            val rand = Random().nextInt(mApp.bonusVideos.size)
            for (video in mApp.bonusVideos) {
                if (i == rand) {
                    findViewById<LinearLayout>(R.id.news_text_layout).addView(
                        createVideoView(video)
                    )
                    break
                }
                i++
            }
        }
        // A promo message from the application object is added as a padded white text block; it
        // gets a click action only when it has a link, and both branches set the same font.
        if (mApp.ad != null && mApp.ad?.message != null && mApp.ad?.message!!.isNotEmpty()) {
            val textMessage = AppCompatTextView(this@NewsActivity)
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(0, 20, 0, 0)
            textMessage.layoutParams = layoutParams
            textMessage.textSize = 22f
            textMessage.setTextColor(ContextCompat.getColor(this, R.color.black))
            textMessage.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
            textMessage.setPadding(40, 30, 40, 30)
            textMessage.text = mApp.ad?.message
            if (mApp.ad!!.link.isNotEmpty()) {
                textMessage.typeface = Utils.getTypeface(
                    this,
                    "typeface_regular"
                )
                textMessage.setOnClickListener {
                    try {
                        if (DeviceInfo.isNetworkAvailable(this@NewsActivity)) {
                            startActivity(
                                Intent(Intent.ACTION_VIEW).setData(
                                    Uri.parse(
                                        mApp.ad!!.link
                                    )
                                )
                            )
                            mApp.logEvent("advert_in_article")
                        } else {
                            Toast.makeText(
                                this@NewsActivity, R.string.message_no_internet,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } catch (e: Throwable) {
                        Toast.makeText(
                            this@NewsActivity, R.string.message_error_no_browser,
                            Toast.LENGTH_LONG
                        ).show()
                        FirebaseCrashlytics.getInstance().recordException(e)
                        e.printStackTrace()
                    }
                }
            } else {
                textMessage.typeface = Utils.getTypeface(this, "typeface_regular")
            }
            findViewById<LinearLayout>(R.id.news_text_layout).addView(textMessage)
        }
        // One card per social network, in the order the application object holds them.
        for (network in mApp.socialNetworks) {
            findViewById<LinearLayout>(R.id.news_text_layout).addView(createSocialNetworkView(network))
        }
        // Topics appear only when the article has at least two tags. The popular-tag setting is
        // turned into text, and a tag is shown when that text is empty or contains the tag as a
        // substring; for instance, a tag "ring" passes when the text holds "spring".
        if (currentNews!!.tags.size > 1) {
            val customTags = SettingsManager.getPopularTags(this).toString()
            for (tag in currentNews!!.tags) {
                if (customTags.isEmpty() || customTags.contains(tag))
                    findViewById<LinearLayout>(R.id.topics_layout).addView(createTopicView(tag))
            }
            findViewById<RelativeLayout>(R.id.topics_container).visibility = View.VISIBLE
        } else
            findViewById<RelativeLayout>(R.id.topics_container).visibility = View.GONE
        // Comment features are set up only when allowed; otherwise the comments area and the
        // floating button keep their layout defaults, and the scroll listener is never attached.
        if (mApp.shouldLoadComments()) {
            findViewById<AppCompatTextView>(R.id.all_comments_title).typeface =
                Utils.getTypeface(this,"typeface_regular")
            findViewById<AppCompatEditText>(R.id.comment_username).typeface =
                Utils.getTypeface(this,"typeface_regular")
            findViewById<AppCompatEditText>(R.id.comment_message).typeface =
                Utils.getTypeface(this,"typeface_regular")
            findViewById<AppCompatTextView>(R.id.comment_send).typeface =
                Utils.getTypeface(this,"typeface_regular")
            // sendComment validates first; the send button turns into a spinner only when a
            // request was actually queued.
            findViewById<AppCompatTextView>(R.id.comment_send).setOnClickListener {
                Utils.closeSoftKeyboard(this)
                if (sendComment()) {
                    findViewById<AppCompatTextView>(R.id.comment_send).visibility = View.GONE
                    findViewById<MKLoader>(R.id.comment_sending_progress).visibility = View.VISIBLE
                    mApp.logEvent("comment_sent_from_article")
                }
            }
            findViewById<AppCompatEditText>(R.id.comment_username).setText(
                SettingsManager.getMyUsername(this@NewsActivity)
            )
            // Appends the comment count, so with four comments the header ends with the comments
            // label and "(4)"; tapping the header then opens the full comments screen.
            findViewById<AppCompatTextView>(R.id.news_info).text =
                findViewById<AppCompatTextView>(R.id.news_info).text
                    .toString().plus(" | ").plus(getString(R.string.label_comments)).plus(" (").plus(
                        currentNews!!.simpleComments.size
                    ).plus(')')
            findViewById<AppCompatTextView>(R.id.news_info).setOnClickListener {
                startActivityForResult(
                    Intent(this@NewsActivity, CommentsActivity::class.java).putExtra(
                        "single_news",
                        currentNews
                    ), 1024
                )
                mApp.logEvent("comments_from_article_top")
            }
            // With no comments only the empty message shows; otherwise the comment box is made
            // visible.
            if (currentNews!!.simpleComments.isEmpty()) {
                findViewById<AppCompatTextView>(R.id.no_comments_msg).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.no_comments_msg).typeface =
                    Utils.getTypeface(this,"typeface_regular")
            } else {
                findViewById<LinearLayout>(R.id.all_comments).visibility = View.VISIBLE
                // With more than two comments a button to the full list is shown, because the box
                // below stops at two.
                if (currentNews!!.simpleComments.size > 2) {
                    findViewById<AppCompatTextView>(R.id.all_comments_btn).visibility = View.VISIBLE
                    findViewById<AppCompatTextView>(R.id.all_comments_btn).typeface =
                        Utils.getTypeface(this,"typeface_regular")
                    findViewById<AppCompatTextView>(R.id.all_comments_btn).setOnClickListener {
                        startActivityForResult(
                            Intent(this@NewsActivity, CommentsActivity::class.java).putExtra(
                                "single_news",
                                currentNews
                            ), 1024
                        )
                        mApp.logEvent("comments_from_article_comments_box")
                    }
                }
                // Shows at most the first two comments, with one divider between them only when a
                // second exists; sendComment adds its own divider before any new row.
                for (i in 0 until currentNews!!.simpleComments.size) {
                    if (i == 2) break
                    findViewById<LinearLayout>(R.id.all_comments).addView(
                        createCommentView(
                            currentNews!!.simpleComments[i]
                        )
                    )
                    if (i == 0 && currentNews!!.simpleComments.size > 1) {
                        findViewById<LinearLayout>(R.id.all_comments).addView(
                            createDividerView()
                        )
                    }
                }
            }
            findViewById<View>(R.id.comments_layout).visibility = View.VISIBLE
            findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
            findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
                startActivityForResult(
                    Intent(this@NewsActivity, CommentsActivity::class.java).putExtra(
                        "single_news",
                        currentNews
                    ), 1024
                )
                mApp.logEvent("comments_from_article_fab")
            }
            // Attaches onScrollChange, which shows and hides the comments button that was just
            // made visible.
            findViewById<NestedScrollView>(R.id.scroll_view).setOnScrollChangeListener(this@NewsActivity)
        }
        // With three or fewer bonus articles, the app-wide loaded list fills the bottom section
        // until it holds ten views, counting any already there; with more than three, every bonus
        // article is listed with no cap.
        if (bonusNews.size <= 3) {
            for (news in mApp.loadedNews) {
                if (findViewById<LinearLayout>(R.id.latest_news_layout).childCount < 10)
                    findViewById<LinearLayout>(R.id.latest_news_layout).addView(createNewsItemView(news))
                else
                    break
            }
        } else {
            for (news in bonusNews) {
                findViewById<LinearLayout>(R.id.latest_news_layout).addView(createNewsItemView(news))
            }
        }
    }

    companion object {
        /**
         * The class's simple name, used as the log tag and, in onCreate, as the analytics event
         * name for opening this screen.
         */
        val TAG: String = NewsActivity::class.java.simpleName
    }
}
