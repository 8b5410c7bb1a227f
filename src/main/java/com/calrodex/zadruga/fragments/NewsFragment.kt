/*
 * Shows a paged list of news items fetched from the network service, with the query built from the
 * fragment's type and tag arguments. onActivityCreated wires the adapter and starts the first load
 * for the default feed or a tag feed; other feeds load the first time setUserVisibleHint reports
 * them visible. loadNews requests the page held in `page`, and its callback appends the items to
 * the list the adapter displays, advances `page`, and, for page 1 of the default feed, stores the
 * server settings and the latest news. The adapter's load-more callback then requests the next
 * page. When page 1 fails, the default feed falls back to the stored news, and other feeds show an
 * error with a reload button.
 */
package com.calrodex.zadruga.fragments

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calrodex.zadruga.App
import com.calrodex.zadruga.BaseFragment
import com.calrodex.zadruga.R
import com.calrodex.zadruga.activities.NewsActivity
import com.calrodex.zadruga.activities.SearchActivity
import com.calrodex.zadruga.activities.StreamActivity
import com.calrodex.zadruga.helpers.DeviceInfo
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.Data
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.models.pojo.ApiSettings
import com.calrodex.zadruga.services.AppNetworkService
import com.calrodex.zadruga.services.NewsAdapter
import com.calrodex.zadruga.services.ServiceGenerator
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.takusemba.spotlight.OnSpotlightStateChangedListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.target.SimpleTarget
import com.tuyenmonkey.mkloader.MKLoader

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewsFragment : BaseFragment(), NewsAdapter.OnNewsClickListener, NewsAdapter.OnLoadMoreListener {

    /**
     * Next page to request, starting at 1. It rises only after a successful response, so a failed
     * page is requested again by the next load; a refresh sets it back to 1.
     */
    private var page = 1
    private var newsType = "vesti"
    private var newsTag = ""
    /**
     * Example: newInstance("popularno") gives type "popularno" and an empty tag, so this is false;
     * a tag fragment keeps "vesti" but has a non-empty tag, so it is false too.
     */
    private var isDefaultFeed = true
    /**
     * Guards setUserVisibleHint so its event and first load happen once per fragment instance.
     */
    private var visibleLogged = false

    /**
     * The same list instance is handed to the adapter, so adding to or clearing it and then
     * calling notifyDataSetChanged is how the display changes. It stays null until
     * onActivityCreated.
     */
    private var newsList: ArrayList<News>? = null
    /**
     * The latest enqueued request, kept so a refresh can cancel it; onFailure returns early for
     * cancelled calls.
     */
    private var newsCall: Call<Data>? = null
    private var adapter: NewsAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var loader: MKLoader
    private lateinit var bottomButton: MaterialButton
    private lateinit var fab: FloatingActionButton
    private lateinit var screenMessage: AppCompatTextView
    private lateinit var reloadButton: AppCompatButton

    /**
     * Reads the arguments written by newInstance; a missing type falls back to "vesti" and a
     * missing tag to an empty string.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            newsType = arguments?.getString(TYPE) ?: "vesti"
            newsTag = arguments?.getString("news_tag") ?: ""
            isDefaultFeed = (newsType == "vesti") && (newsTag.length == 0)
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Utils.log(TAG, "onCreateView")
        // The lateinit views are assigned here and must exist before onActivityCreated or loadNews
        // touches them.
        val view = inflater.inflate(R.layout.fragment_news, container, false)
        recyclerView = view.findViewById(R.id.news_recycler_view)
        swipeRefreshLayout = view.findViewById(R.id.news_swipe_refresh_layout)
        loader = view.findViewById(R.id.loader)
        bottomButton = view.findViewById(R.id.bottom_btn)
        fab = view.findViewById(R.id.fab)
        screenMessage = view.findViewById(R.id.screen_message)
        reloadButton = view.findViewById(R.id.reload_btn)
        return view
    }

    @SuppressLint("RestrictedApi")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)
        // Setup runs only when isLive() is true; otherwise no list or adapter is created and
        // nothing loads.
        if (isLive()) {
            newsList = ArrayList()
            adapter = NewsAdapter(mApp ?: requireActivity().applicationContext as App, newsList, "news")
            // The adapter is told the display is large when DeviceInfo reports a width of 600 or
            // more.
            adapter!!.mLargeScreen = DeviceInfo.getDisplayWidth(requireActivity()) >= 600
            adapter!!.mOnNewsClickListener = this
            adapter!!.mOnLoadMoreListener = this
            bottomButton.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
            recyclerView.layoutManager = LinearLayoutManager(requireActivity())
            recyclerView.adapter = adapter
            // Refresh restarts at page 1 and empties the list first, so the page-1 response
            // replaces the items instead of appending to them. A page still loading is cancelled,
            // and an error shown before is hidden. The swipe spinner is stopped at once because
            // page 1 shows the loader instead.
            swipeRefreshLayout.setOnRefreshListener {
                page = 1
                newsCall?.cancel()
                screenMessage.visibility = View.GONE
                reloadButton.visibility = View.GONE
                newsList?.clear()
                adapter?.notifyDataSetChanged()
                loadNews()
                swipeRefreshLayout.isRefreshing = false
            }
            // Only the default feed gets the search button and the one-time intro that points at
            // it.
            if (isDefaultFeed) {
                fab.visibility = View.VISIBLE
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) fab.show()
                        super.onScrollStateChanged(recyclerView, newState)
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // && binds tighter than ||, so any downward scroll hides the button, and
                        // an upward scroll hides it only while it is shown; it returns when
                        // scrolling goes idle.
                        if (dy > 0 || dy < 0 && fab.isShown) fab.hide()
                    }
                })
                fab.setOnClickListener {
                    if (isLive()) {
                        startActivity(Intent(activity, SearchActivity::class.java))
                        mApp?.logEvent("search_from_news_fragment")
                    }
                }
                // The intro starts 1000 ms later and checks isLive() again, because the fragment
                // may no longer be live by then.
                fab.postDelayed({
                    if (isLive()) {
                        showIntro()
                    }
                }, 1000)
            }
            // Tag feeds and the default feed load at once; other types, such as "popularno", wait
            // for setUserVisibleHint.
            if (isDefaultFeed || newsTag.isNotEmpty()) {
                mApp?.logEvent(TAG, if (isDefaultFeed) newsType else "tag")
                loadNews()
            }
        }
    }

    private fun loadNews() {
        if (!isLive()) {
            return
        }
        // The page number is captured for the request; the callback later compares against `page`
        // itself, which has not been advanced yet.
        val currentPage = page
        // Page 1 hides the list behind the loader; the fifth page request may show the rating
        // dialog.
        if (currentPage == 1) {
            recyclerView.visibility = View.GONE
            loader.visibility = View.VISIBLE
        } else if (currentPage == 5) {
            showRateDialog()
        }
        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        val params = HashMap<String, String>()
        params["t"] = "list"
        // Without a tag, the request uses the "zadruga" tag; "p" is the page and "l" the page size
        // taken from NewsAdapter.LIMIT.
        params["tag"] = if (newsTag.isNotEmpty()) newsTag else "zadruga"
        params["p"] = currentPage.toString()
        params["l"] = NewsAdapter.LIMIT.toString()
        params["dt"] = "light"
        params["c"] = "showbiz"
        params["r"] = "rs"
        // "popularno" asks for popular news with a period of 48; every other type sends the user's
        // chosen sources as "s" when that string is non-empty.
        when (newsType) {
            "popularno" -> {
                params["nt"] = "popular"
                params["period"] = "48"
            }
            else -> {
                val mySources = SettingsManager.getMySourcesString(mApp!!)
                if (mySources.isNotEmpty()) {
                    params["s"] = mySources
                }
            }
        }
        val call = service.fetchNews(params)
        newsCall = call
        Utils.logRequest(TAG, call.request().url().toString())
        call.enqueue(object : Callback<Data> {
            override fun onResponse(call: Call<Data>, response: Response<Data>) {
                try {
                    val data = response.body()
                    Utils.logResponse(TAG, Gson().toJson(data))
                    if (response.isSuccessful) {
                        val apiSettings = data?.settings
                        // When the server sends settings marked disabled, its own error message is
                        // shown, and the return skips adding items and advancing the page.
                        if (apiSettings != null && !apiSettings.enabled) {
                            showError(apiSettings)
                            return
                        }
                        // Settings are passed on even when the body had none, so the app may
                        // receive null here.
                        mApp?.setApiSettings(apiSettings)
                        val news = data?.newsList
                        // A missing bonus list or news list throws here, before any item is added,
                        // and the catch below routes it to onFailure.
                        mApp?.bonusVideos?.addAll(data?.bonusList2!!)
                        newsList?.addAll(news!!)
                        // An empty page marks that no more news is available, so the adapter's
                        // load-more path can stop asking.
                        adapter?.mMoreNewsAvailable = news!!.size > 0
                        adapter?.notifyDataSetChanged()
                        mApp?.loadedNews?.addAll(news!!)
                        // The extra storage happens only for the first page of the default feed.
                        // Example: a tag fragment's page 1 just reveals the list, and page 2 of
                        // any feed only appends.
                        if (page == 1) {
                            if (isDefaultFeed) {
                                if (news!!.isNotEmpty()) {
                                    // The stored list is written only when non-empty, so an empty
                                    // response cannot overwrite the fallback that onFailure reads.
                                    SettingsManager.setLatestNews(mApp!!, Gson().toJson(news))
                                }
                                // The stream URL is handed to the app even when empty, but the
                                // watch-live button appears only for a non-empty URL.
                                apiSettings?.streamUrl?.let { url ->
                                    mApp?.setStream(url)
                                    if (url.isNotEmpty()) {
                                        showWatchLiveButton()
                                    }
                                }
                                apiSettings?.sourcesJson?.let { json ->
                                    if (json.isNotEmpty()) {
                                        SettingsManager.setSourcesJson(mApp!!, json)
                                        mApp?.checkSources()
                                    }
                                }
                                apiSettings?.popularTags?.let { popularTags ->
                                    if (popularTags.isNotEmpty()) {
                                        SettingsManager.setPopularTags(mApp!!, popularTags)
                                    }
                                }
                                apiSettings?.website?.let { website ->
                                    SettingsManager.setWebsite(mApp!!, website)
                                }
                            }
                            recyclerView.visibility = View.VISIBLE
                            loader.visibility = View.GONE
                        }
                        // Advanced only on success, so onLoadMore requests the following page next
                        // time.
                        page++
                    } else {
                        // A non-success HTTP status goes through onFailure, so it gets the same
                        // fallback and error handling as a network error.
                        onFailure(call, Exception("fetchNews(news) response.isSuccessful == false"))
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            // The loader is always hidden. Error UI appears only for page 1; a failed later page
            // leaves the loaded items as they are. A call cancelled by a refresh changes nothing.
            override fun onFailure(call: Call<Data>, t: Throwable) {
                if (call.isCanceled) return
                loader.visibility = View.GONE
                mApp?.logEvent("fetch_news_list_fail")
                // The stored JSON from setLatestNews is parsed back with NewsListTypeToken. It is
                // shown with more-news turned off, so no later pages are requested on top of it,
                // and `page` stays at 1 for the next refresh. An empty or unreadable stored list
                // leads to the generic error.
                if (isLive() && page == 1) {
                    if (isDefaultFeed) {
                        try {
                            val latestNewsJson = SettingsManager.getLatestNews(mApp!!)
                            if (!TextUtils.isEmpty(latestNewsJson)) {
                                val latestNewsList = Gson().fromJson<ArrayList<News>>(latestNewsJson, NewsListTypeToken().type)
                                if (latestNewsList.isNotEmpty()) {
                                    mApp?.loadedNews?.addAll(latestNewsList)
                                    newsList?.addAll(latestNewsList)
                                    adapter?.mMoreNewsAvailable = false
                                    adapter?.notifyDataSetChanged()
                                    recyclerView.visibility = View.VISIBLE
                                } else {
                                    showError(null)
                                }
                            } else {
                                showError(null)
                            }
                        } catch (e: Exception) {
                            showError(null)
                            FirebaseCrashlytics.getInstance().recordException(e)
                            e.printStackTrace()
                        }
                    } else {
                        showError(null)
                    }
                }
                // Every failure is recorded, whatever the page, including exceptions thrown while
                // handling a response body.
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
    }

    /**
     * Called by the adapter; it requests whatever page `page` now holds.
     */
    override fun onLoadMore() {
        loadNews()
    }

    /**
     * Play Store links open in an external viewer when a network is available, and a failed launch
     * shows the no-browser message. Any other item opens the news screen with its id.
     */
    override fun onClick(news: News) {
        if (isLive()) {
            if (news.link.startsWith("https://play.google.com/")) {
                try {
                    if (DeviceInfo.isNetworkAvailable(mApp ?: requireActivity().applicationContext as App)) {
                        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(news.link)))
                        mApp?.logEvent("play_store_from_recycler")
                    } else {
                        Toast.makeText(mApp ?: requireActivity().applicationContext as App, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                    }
                } catch (t: Throwable) {
                    Toast.makeText(mApp ?: requireActivity().applicationContext as App, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }
            } else {
                startActivity(Intent(activity, NewsActivity::class.java).putExtra("single_news_id", news.id))
                mApp?.logEvent("article_from_recycler", newsType)
            }
        }
    }

    /**
     * A feed that is not the default loads its first page the first time it becomes visible; the
     * default feed loads in onActivityCreated instead.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(TAG, "setUserVisibleHint")
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && !visibleLogged && !isDefaultFeed) {
            visibleLogged = true
            mApp?.logEvent(TAG, newsType)
            loadNews()
        }
    }

    /**
     * The dialog appears at most once while the app's showRateDialog flag is set, because the flag
     * is cleared before showing, and never after isRated reports true. The dialog cannot be
     * cancelled, so the user must choose a button, and only a successful store launch marks the
     * app as rated.
     */
    private fun showRateDialog() {
        if (isLive()) {
            if (mApp!!.showRateDialog) {
                if (!SettingsManager.isRated(mApp!!)) {
                    mApp!!.showRateDialog = false
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle(getString(R.string.rate_app_dialog_title))
                    builder.setMessage(getString(R.string.rate_app_dialog_message, getString(R.string.app_name)))
                    builder.setPositiveButton(getString(R.string.rate_app_dialog_positive_btn)) { _: DialogInterface?, _: Int ->
                        try {
                            if (DeviceInfo.isNetworkAvailable(mApp ?: requireActivity().applicationContext as App)) {
                                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.calrodex.zadruga")))
                                SettingsManager.setRated(requireActivity())
                                mApp?.logEvent("rate_app_yes")
                            } else {
                                Toast.makeText(mApp ?: requireActivity().applicationContext as App, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                                mApp?.logEvent("rate_app_yes_error")
                            }
                        } catch (t: Throwable) {
                            Toast.makeText(mApp ?: requireActivity().applicationContext as App, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                            mApp?.logEvent("rate_app_yes_error")
                            FirebaseCrashlytics.getInstance().recordException(t)
                            t.printStackTrace()
                        }
                    }
                    builder.setNegativeButton(getString(R.string.rate_app_dialog_negative_btn)) { _: DialogInterface?, _: Int ->
                        mApp?.logEvent("rate_app_no")
                    }
                    builder.setNeutralButton(getString(R.string.rate_app_dialog_neutral_btn)) { _: DialogInterface?, _: Int ->
                        mApp?.logEvent("rate_app_later")
                    }
                    builder.setCancelable(false)
                    builder.create().show()
                }
            }
        }
    }

    /**
     * With null settings, the message depends on network availability, and the button reloads the
     * current page. With server settings, the server's message and button text are shown, and the
     * button opens the server's action URL.
     */
    private fun showError(apiSettings: ApiSettings?) {
        if (isLive()) {
            if (apiSettings == null) {
                val isNet = DeviceInfo.isNetworkAvailable(requireActivity())
                screenMessage.text = getString(if (isNet) R.string.message_server_error else R.string.message_no_internet)
                screenMessage.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
                screenMessage.visibility = View.VISIBLE
                reloadButton.text = getString(R.string.message_try_again)
                reloadButton.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
                reloadButton.visibility = View.VISIBLE
                reloadButton.setOnClickListener {
                    mApp?.logEvent(if (isNet) "server_error_reload" else "no_internet_reload")
                    screenMessage.visibility = View.GONE
                    reloadButton.visibility = View.GONE
                    loadNews()
                }
            } else {
                screenMessage.text = apiSettings.errorMessage
                screenMessage.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
                screenMessage.visibility = View.VISIBLE
                reloadButton.text = apiSettings.errorButtonText
                reloadButton.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
                reloadButton.visibility = View.VISIBLE
                reloadButton.setOnClickListener {
                    try {
                        if (DeviceInfo.isNetworkAvailable(mApp ?: requireActivity().applicationContext as App)) {
                            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(apiSettings.errorButtonActionUrl)))
                            mApp?.logEvent("error_action_news_fragment")
                        } else {
                            Toast.makeText(mApp ?: requireActivity().applicationContext as App, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                        }
                    } catch (t: Throwable) {
                        Toast.makeText(mApp ?: requireActivity().applicationContext as App, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                        FirebaseCrashlytics.getInstance().recordException(t)
                        t.printStackTrace()
                    }
                }
                // The loader is hidden here because the disabled-settings path in onResponse
                // returns without passing through onFailure, which is where the loader is hidden
                // otherwise.
                loader.visibility = View.GONE
            }
        }
    }

    /**
     * Shown only after page 1 of the default feed returns a non-empty stream URL; the button opens
     * the stream screen.
     */
    private fun showWatchLiveButton() {
        if (isLive()) {
            bottomButton.visibility = View.VISIBLE
            bottomButton.text = getString(R.string.label_watch_live)
            bottomButton.setOnClickListener {
                if (isLive()) {
                    startActivity(Intent(activity, StreamActivity::class.java))
                    mApp?.logEvent("stream_from_news_fragment")
                }
            }
        }
    }

    /**
     * The intro is skipped while another one is active, and it is shown once, since it is marked
     * loaded right after starting. The circle is centred on the button's window position; for
     * example, a button at (900, 1600) with width and height 56 gives (928, 1628). The listener
     * keeps the app-wide active flag in step with the intro.
     */
    private fun showIntro() {
        if (mApp?.isIntroActive == true) {
            return
        }
        val targets = ArrayList<SimpleTarget>()
        val xy = IntArray(2)
        if (SettingsManager.shouldLoadIntro(requireActivity(), SearchActivity.TAG)) {
            fab.getLocationInWindow(xy)
            val x = xy[0] + fab.width / 2f
            val y = xy[1] + fab.height / 2f
            val target = SimpleTarget.Builder(requireActivity())
                    .setPoint(x, y)
                    .setShape(Circle(120F))
                    .setTitle(getString(R.string.label_search_tags))
                    .setDescription(getString(R.string.message_intro_search_tags))
                    .build()
            targets.add(target)
        }
        if (targets.isNotEmpty()) {
            Spotlight.with(requireActivity())
                    .setOverlayColor(R.color.intro_overlay_color)
                    .setDuration(100L)
                    .setAnimation(DecelerateInterpolator(2f))
                    .setTargets(targets)
                    .setClosedOnTouchedOutside(true)
                    .setOnSpotlightStateListener(object : OnSpotlightStateChangedListener {
                        override fun onStarted() {
                            mApp?.isIntroActive = true
                        }

                        override fun onEnded() {
                            mApp?.isIntroActive = false
                        }
                    })
                    .start()
            SettingsManager.setIntroLoaded(requireActivity(), SearchActivity.TAG)
        }
    }

    companion object {
        val TAG: String = NewsFragment::class.java.simpleName
        val TYPE = "news_type"

        @JvmStatic
        fun newInstance(type: String): NewsFragment {
            val fragment = NewsFragment()
            val args = Bundle()
            args.putString(TYPE, type)
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(tag: String, newsTag: Boolean): NewsFragment {
            val fragment = NewsFragment()
            val args = Bundle()
            args.putString("news_tag", tag)
            fragment.arguments = args
            return fragment
        }
    }
}
