/*
 * Shows a paged list of video items from a remote news API in a RecyclerView, with pull-to-refresh
 * and an error screen. onCreateView binds the views, and onActivityCreated wires the adapter and
 * the refresh listener. The first fetch starts when the fragment first becomes visible, and later
 * pages are requested when the adapter calls onLoadMore. fetchVideos shares the page counter, the
 * list and the pending call with the refresh handler. A successful response appends to the list
 * and advances the page, while a refresh resets to page 1, cancels the pending call and clears the
 * list.
 */
package com.calrodex.zadruga.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calrodex.zadruga.App
import com.calrodex.zadruga.BaseFragment
import com.calrodex.zadruga.R
import com.calrodex.zadruga.activities.VideosActivity
import com.calrodex.zadruga.helpers.DeviceInfo
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.Data
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.models.pojo.ApiSettings
import com.calrodex.zadruga.services.AppNetworkService
import com.calrodex.zadruga.services.NewsAdapter
import com.calrodex.zadruga.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.tuyenmonkey.mkloader.MKLoader

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideosFragment : BaseFragment(), NewsAdapter.OnNewsClickListener, NewsAdapter.OnLoadMoreListener {

    /**
     * Created in onActivityCreated and handed to the adapter; fetches append to it and refresh
     * clears it, each change followed by notifyDataSetChanged.
     */
    private var newsList: ArrayList<News>? = null
    private var adapter: NewsAdapter? = null
    /**
     * Latest request, kept so that a refresh can cancel it while it is still in flight.
     */
    private var videosCall: Call<Data>? = null

    /**
     * Makes the initial fetch in setUserVisibleHint run at most once for this instance.
     */
    private var hasLoaded = false
    /**
     * Next page to request, starting at 1; it only advances after a successful page, so a failed
     * page is requested again with the same number.
     */
    private var page = 1

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var loader: MKLoader
    private lateinit var screenMessage: AppCompatTextView
    private lateinit var reloadBtn: AppCompatButton

    /**
     * Fetch videos from server
     */
    private fun fetchVideos() {
        if (!isLive()) return

        // Show the loader while the first page loads
        if (page == 1) {
            // Later pages leave the list visible and only the first page swaps it for the centered
            // loader.
            recyclerView.visibility = GONE
            loader.visibility = VISIBLE
        }

        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        // The page number goes in "p" and the page size from NewsAdapter.LIMIT in "l"; every other
        // parameter is a fixed value.
        val params = HashMap<String, String>()
        params["t"] = "list"
        params["tag"] = "zadruga"
        params["p"] = page.toString()
        params["l"] = NewsAdapter.LIMIT.toString()
        params["dt"] = "full"
        params["nt"] = "video"
        params["c"] = "showbiz"
        params["r"] = "rs"
        val call = service.fetchNews(params)
        // Stored before enqueue so the refresh listener can cancel exactly this call.
        videosCall = call
        Utils.logRequest(TAG, call.request().url().toString())
        call.enqueue(object : Callback<Data> {
            override fun onFailure(call: Call<Data>, t: Throwable) {
                // A call cancelled by a refresh changes nothing.
                if (call.isCanceled) return
                // The loader is hidden on any failure, but the error screen appears only for page
                // 1; a failed later page keeps the current list.
                loader.visibility = GONE
                mApp?.logEvent("fetch_news_videos_fail")
                if (page == 1) showError(null)
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
            override fun onResponse(call: Call<Data>, response: Response<Data>) {
                try {
                    val data: Data? = response.body()
                    Utils.logResponse(TAG, Gson().toJson(data))
                    if (response.isSuccessful) {
                        val settings = data?.settings
                        // A null settings object counts as enabled, so the list is processed as
                        // normal.
                        if (settings != null && !settings.enabled) {
                            // API disabled, show the server's message
                            showError(settings)
                            return
                        }
                        // Passed to the app even when settings is null.
                        mApp?.setApiSettings(settings)
                        val list = data?.newsList
                        // A null body or null list makes the !! throw, and the catch below sends
                        // that into onFailure.
                        newsList?.addAll(list!!)
                        // A page that comes back empty sets this flag false; any non-empty page
                        // sets it true again.
                        adapter?.mMoreNewsAvailable = list!!.size > 0
                        adapter?.notifyDataSetChanged()
                        if (page == 1) {
                            // Reveal the list once the first page has loaded
                            recyclerView.visibility = VISIBLE
                            loader.visibility = GONE
                        }
                        // For example, after page 1 succeeds page becomes 2, so the next
                        // onLoadMore requests p=2.
                        page++
                    } else {
                        // A non-2xx response takes the same path as a network error; the call is
                        // not cancelled, so onFailure carries on past its early return.
                        onFailure(call, Exception("fetchNews(videos) response.isSuccessful == false"))
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }
        })
    }

    /**
     * With null settings the message depends on network availability, and the button retries
     * fetchVideos at the current page. With settings it shows the server's text, and the button
     * opens errorButtonActionUrl only when the network is available.
     */
    private fun showError(settings: ApiSettings?) {
        if (isLive()) {
            val context = requireActivity()
            if (settings == null) {
                screenMessage.text = getString(if (DeviceInfo.isNetworkAvailable(context)) R.string.message_server_error else R.string.message_no_internet)
                screenMessage.typeface = Utils.getTypeface(context, "typeface_regular")
                screenMessage.visibility = VISIBLE
                reloadBtn.text = getString(R.string.message_try_again)
                reloadBtn.typeface = Utils.getTypeface(context, "typeface_regular")
                reloadBtn.visibility = VISIBLE
                reloadBtn.setOnClickListener {
                    screenMessage.visibility = GONE
                    reloadBtn.visibility = GONE
                    fetchVideos()
                }
            } else {
                screenMessage.text = settings.errorMessage
                screenMessage.typeface = Utils.getTypeface(context, "typeface_regular")
                screenMessage.visibility = VISIBLE
                reloadBtn.text = settings.errorButtonText
                reloadBtn.typeface = Utils.getTypeface(context, "typeface_regular")
                reloadBtn.visibility = VISIBLE
                reloadBtn.setOnClickListener {
                    try {
                        // Falls back to the application context when mApp is null.
                        val app = mApp ?: requireActivity().applicationContext as App
                        if (DeviceInfo.isNetworkAvailable(app)) {
                            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(settings.errorButtonActionUrl)))
                            mApp?.logEvent("error_action_videos_fragment")
                        } else
                            Toast.makeText(mApp ?: requireActivity().applicationContext as App, R.string.message_no_internet, LENGTH_LONG).show()
                    } catch (e: Throwable) {
                        Toast.makeText(mApp ?: requireActivity().applicationContext as App, R.string.message_error_no_browser, LENGTH_LONG).show()
                        FirebaseCrashlytics.getInstance().recordException(e)
                        e.printStackTrace()
                    }
                }
                // The disabled-API path comes here straight from onResponse without passing
                // through onFailure, so the loader is hidden here.
                loader.visibility = GONE
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)

        // The adapter and the refresh listener are only set up when isLive() holds; otherwise the
        // list and the adapter stay null.
        if (isLive()) {
            newsList = arrayListOf()
            val app = mApp ?: requireActivity().applicationContext as App
            adapter = NewsAdapter(app, newsList, "videos")
            adapter!!.mLargeScreen = DeviceInfo.getDisplayWidth(requireActivity()) >= 600
            adapter!!.mOnNewsClickListener = this@VideosFragment
            adapter!!.mOnLoadMoreListener = this@VideosFragment
            recyclerView.layoutManager = LinearLayoutManager(requireActivity())
            recyclerView.adapter = adapter
            // Refreshing restarts at page 1 on an emptied list, cancels a page still loading and
            // hides an error shown before. The spinner is cleared at once because the centered
            // loader takes over for the first page.
            swipeRefreshLayout.setOnRefreshListener {
                // Reload from the first page
                page = 1
                // A cancelled call returns early in onFailure, so a stale request cannot show an
                // error over the fresh load.
                videosCall?.cancel()
                screenMessage.visibility = GONE
                reloadBtn.visibility = GONE
                newsList?.clear()
                adapter?.notifyDataSetChanged()
                fetchVideos()
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    /**
     * Opens VideosActivity with the tapped item in the "single_news" extra, which requires News to
     * be a type an Intent extra can carry.
     */
    override fun onClick(news: News) {
        if (isLive()) {
            // Show news single item
            val itemIntent = Intent(activity, VideosActivity::class.java)
                    .putExtra("single_news", news)
            startActivity(itemIntent)
            mApp?.logEvent("video_from_recycler")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)

        arguments?.let {
        }
    }

    /**
     * Binds the lateinit views, which fetchVideos, showError and onActivityCreated all touch;
     * using them before this runs throws.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Utils.log(TAG, "onCreateView")
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_videos, container, false)

        recyclerView = view.findViewById(R.id.videos_recycler_view)
        swipeRefreshLayout = view.findViewById(R.id.videos_swipe_refresh_layout)
        loader = view.findViewById(R.id.loader)
        screenMessage = view.findViewById(R.id.screen_message)
        reloadBtn = view.findViewById(R.id.reload_btn)

        return view
    }

    /**
     * Called by the adapter and requests the page after the last one that loaded successfully.
     */
    override fun onLoadMore() {
        fetchVideos()
    }

    /**
     * Starts the first fetch when the fragment first becomes visible to the user
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(TAG, "setUserVisibleHint")
        super.setUserVisibleHint(isVisibleToUser)

        // hasLoaded is set before the fetch, so later visible hints do not refetch even if the
        // first load fails; the retry button or a refresh handles that case.
        if (isVisibleToUser && !hasLoaded) {
            hasLoaded = true
            mApp?.logEvent(TAG)
            fetchVideos()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Used as the log tag and also as the analytics event name sent on the first visible hint.
         */
        val TAG: String = VideosFragment::class.java.simpleName

        @JvmStatic
        fun newInstance() =
                VideosFragment().apply {
                    // The bundle is left empty, and onCreate reads nothing from it.
                    arguments = Bundle().apply {
                    }
                }
    }

}
