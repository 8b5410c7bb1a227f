/*
 * Shows a paged, pull-to-refresh list of comments, gathered from the news items that the network
 * service returns. Views are bound in onCreateView, and the adapter and refresh listener are wired
 * in onActivityCreated. The first fetch starts when the fragment first becomes visible, and later
 * pages come from the adapter's load-more callback. Each successful fetch flattens every news
 * item's simple comments into CommentData rows, sorts them newest first, appends them to the list
 * shared with the adapter, and advances mPage. Failures and disabled API settings instead show a
 * message with an action button.
 */
package com.calrodex.zadruga.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calrodex.zadruga.App
import com.calrodex.zadruga.BaseFragment
import com.calrodex.zadruga.R
import com.calrodex.zadruga.activities.CommentsActivity
import com.calrodex.zadruga.activities.NewsActivity
import com.calrodex.zadruga.helpers.DeviceInfo
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.Data
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.models.pojo.ApiSettings
import com.calrodex.zadruga.models.pojo.CommentData
import com.calrodex.zadruga.services.AppNetworkService
import com.calrodex.zadruga.services.CommentsAdapter
import com.calrodex.zadruga.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.tuyenmonkey.mkloader.MKLoader

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the adapter's listener for comment clicks, title clicks and load-more requests, so each
 * of those adapter events is routed back into this fragment.
 */
class CommentsFragment : BaseFragment(), CommentsAdapter.OnCommentClickListener,
    CommentsAdapter.OnLoadMoreListener, CommentsAdapter.OnCommentTitleClickListener {

    companion object {
        val TAG: String = CommentsFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(): CommentsFragment {
            val fragment = CommentsFragment()
            val args = Bundle()
            fragment.arguments = args

            return fragment
        }
    }

    // data
    private var mCommentsList: ArrayList<CommentData>? = null
    /**
     * Holds the most recent request so the refresh listener can cancel it; a cancelled call's
     * onFailure returns early, leaving the new page 1 untouched.
     */
    private var mCommentsCall: Call<Data>? = null

    // gui
    private lateinit var mRecyclerView: RecyclerView
    private var mAdapter: CommentsAdapter? = null
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mLoader: MKLoader
    private lateinit var mScreenMessage: AppCompatTextView
    private lateinit var mReloadBtn: AppCompatButton

    // logic
    private var mPage: Int = 1
    /**
     * Set on the first visible hint so that becoming visible again never starts a duplicate
     * first-page fetch.
     */
    private var mDataRequested = false

    /**
     * Fetches page mPage, which starts at 1 and grows by one only after a successful response, so
     * a retry after a failure asks for the same page again.
     */
    fun fetchComments() {
        if (!isLive())
            return

        // Only the first page swaps the list for the loader; later pages load beneath rows that
        // are already visible.
        if (mPage == 1) {
            mRecyclerView.visibility = View.GONE
            mLoader.visibility = View.VISIBLE
        }

        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        val params = mutableMapOf<String, String>()
        params["t"] = "list"
        params["tag"] = "zadruga"
        // Of these query values only "p" changes between calls; the rest are sent unchanged on
        // every request.
        params["p"] = mPage.toString()
        params["l"] = 20.toString()
        params["dt"] = "full"
        params["nt"] = "comments"
        params["c"] = "showbiz"
        params["r"] = "rs"
        val call = service.fetchNews(params)
        mCommentsCall = call
        // Logs the full request URL built from the parameters above.
        Utils.logRequest(TAG, call.request().url().toString())

        call.enqueue(object : Callback<Data?> {
            override fun onFailure(call: Call<Data?>, t: Throwable) {
                // A call cancelled by a refresh changes nothing.
                if (call.isCanceled) return
                mLoader.visibility = View.GONE
                mApp?.logEvent("fetch_news_comments_fail")
                if (mPage == 1) showScreenMessage(null)
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }

            override fun onResponse(call: Call<Data?>, response: Response<Data?>) {
                try {
                    val data = response.body()
                    Utils.logResponse(TAG, Gson().toJson(data))
                    if (response.isSuccessful) {
                        val settings = data?.settings
                        // A response whose settings are present but disabled shows the server's
                        // message and stops here, without adding rows or advancing mPage.
                        // Otherwise the settings, which may be null, are stored on the app.
                        if (settings != null && !settings.enabled) {
                            showScreenMessage(settings)
                            return
                        } else mApp?.setApiSettings(settings)

                        val newsList = data?.newsList
                        val pageOfComments = arrayListOf<CommentData>()
                        // Each news item can add several rows, and every row keeps a reference to
                        // its parent news so that clicks can open that item.
                        newsList?.let {
                            for (news in newsList)
                                for (comment in news.simpleComments)
                                    pageOfComments.add(CommentData(comment, news))
                        }
                        if (!pageOfComments.isEmpty()) {
                            // Sorting covers this page only. For example, comments at 10:05, 09:00
                            // and 11:30 are appended as 11:30, 10:05, 09:00 after the earlier
                            // pages, so order across pages still follows page order.
                            val sortedPageOfComments =
                                pageOfComments.sortedByDescending { it.date.time }
                            mCommentsList?.addAll(sortedPageOfComments)
                        }

                        // if the results set is empty, there's no more news left to fetch
                        mAdapter?.mMoreNewsAvailable = newsList!!.size > 0
                        mAdapter?.notifyDataSetChanged()
                        if (mPage == 1) {
                            mRecyclerView.visibility = View.VISIBLE
                            mLoader.visibility = View.GONE
                        }
                        // Advanced only on success, so the next onLoadMore asks for the following
                        // page.
                        mPage++
                    } else {
                        // A non-2xx response goes down the same path as a network failure.
                        onFailure(
                            call,
                            Exception("fetchNewsWithComments() response.isSuccessful == false")
                        )
                    }
                } catch (e: Exception) {
                    // Any exception while handling the body, including a null list, is treated as
                    // a failure of this call.
                    onFailure(call, e)
                }
            }
        })
    }

    /**
     * With null settings, shows a generic error whose text depends on network state and whose
     * button retries the fetch. With settings, shows the server's own message and a button that
     * opens its action URL.
     */
    fun showScreenMessage(apiSettings: ApiSettings?) {
        if (!isLive())
            return

        if (apiSettings == null) {
            // Network state is read once, when the message is shown, and the same value picks both
            // the text and the event logged on reload.
            val networkAvailable = DeviceInfo.isNetworkAvailable(requireActivity())
            mScreenMessage.text = getString(if (networkAvailable) R.string.message_server_error else R.string.message_no_internet)
            mScreenMessage.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
            mScreenMessage.visibility = View.VISIBLE
            mReloadBtn.text = getString(R.string.message_try_again)
            mReloadBtn.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
            mReloadBtn.visibility = View.VISIBLE
            mReloadBtn.setOnClickListener {
                mApp?.logEvent(if (networkAvailable) "server_error_reload" else "no_internet_reload")
                mScreenMessage.visibility = View.GONE
                mReloadBtn.visibility = View.GONE
                // mPage was not advanced by the failed call, so this retries that same page.
                fetchComments()
            }
        } else {
            mScreenMessage.text = apiSettings.errorMessage
            mScreenMessage.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
            mScreenMessage.visibility = View.VISIBLE
            mReloadBtn.text = apiSettings.errorButtonText
            mReloadBtn.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
            mReloadBtn.visibility = View.VISIBLE
            mReloadBtn.setOnClickListener {
                try {
                    // Falls back to the activity's application context when mApp is null.
                    val app: App = mApp ?: requireActivity().applicationContext as App
                    if (DeviceInfo.isNetworkAvailable(app)) {
                        // startActivity throws when no app can handle ACTION_VIEW for the URL,
                        // which leads to the no-browser toast below.
                        startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(apiSettings.errorButtonActionUrl))
                        )
                        mApp?.logEvent("error_action_comments_fragment")
                    } else {
                        Toast.makeText(app, R.string.message_no_internet, Toast.LENGTH_LONG).show()
                    }
                } catch (t: Throwable) {
                    val app: App = mApp ?: requireActivity().applicationContext as App
                    Toast.makeText(app, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }
            }
            // The early return in onResponse skips the loader hiding there, so it is done here.
            mLoader.visibility = View.GONE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)

        if (isLive()) {
            // The adapter keeps this list instance, and fetches append to it while refresh clears
            // it, so it must not be replaced.
            mCommentsList = ArrayList()
            mAdapter = CommentsAdapter(mApp!!, mCommentsList)
            // Widths of 600 or more, as returned by DeviceInfo.getDisplayWidth, switch the adapter
            // to its large-screen mode.
            mAdapter!!.mLargeScreen = DeviceInfo.getDisplayWidth(requireActivity()) >= 600
            mAdapter!!.mOnCommentClickListener = this
            mAdapter!!.mOnCommentTitleClickListener = this
            mAdapter!!.mOnLoadMoreListener = this
            // use a linear layout manager
            mRecyclerView.layoutManager = LinearLayoutManager(requireActivity())
            mRecyclerView.adapter = mAdapter
            mSwipeRefreshLayout.setOnRefreshListener {
                // The page is reset and the shared list is cleared before fetching, so the
                // refreshed first page does not stack on top of the old entries. A page still
                // loading is cancelled, and an error shown before is hidden.
                mPage = 1
                mCommentsCall?.cancel()
                mScreenMessage.visibility = View.GONE
                mReloadBtn.visibility = View.GONE
                mCommentsList?.clear()
                mAdapter?.notifyDataSetChanged()
                // With mPage back at 1, this fetch hides the list and shows the loader.
                fetchComments()
                // The swipe spinner is stopped right away, and progress is shown only by the
                // loader from then on.
                mSwipeRefreshLayout.isRefreshing = false
            }
        }
    }

    override fun onCommentClick(news: News) {
        if (isLive()) {
            // Opens the comments screen for the whole News object passed as the "single_news"
            // extra.
            startActivity(
                Intent(activity, CommentsActivity::class.java).putExtra(
                    "single_news",
                    news
                )
            )
            mApp?.logEvent("comments_from_comments_fragment")
        }
    }

    override fun onCommentTitleClick(news: News) {
        if (isLive()) {
            // Opens the article screen, passing only the news id as the "single_news_id" extra.
            startActivity(
                Intent(activity, NewsActivity::class.java).putExtra(
                    "single_news_id",
                    news.id
                )
            )
            mApp?.logEvent("article_from_comments_fragment")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        arguments?.let {}
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Utils.log(TAG, "onCreateView")
        // find the views by id
        val view = inflater.inflate(R.layout.fragment_news, container, false)
        // The list, swipe layout, loader, message and button all come from the shared news layout,
        // and each is assigned here before onActivityCreated and fetchComments use them.
        mRecyclerView = view.findViewById(R.id.news_recycler_view)
        mSwipeRefreshLayout = view.findViewById(R.id.news_swipe_refresh_layout)
        mLoader = view.findViewById(R.id.loader)
        mScreenMessage = view.findViewById(R.id.screen_message)
        mReloadBtn = view.findViewById(R.id.reload_btn)

        return view
    }

    /**
     * Asks for the page after the last one that loaded successfully.
     */
    override fun onLoadMore() {
        fetchComments()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(TAG, "setUserVisibleHint")
        // comments are loaded only the first time this fragment becomes visible to the user
        super.setUserVisibleHint(isVisibleToUser)
        // Both the flag and the fetch depend only on visibility, so the first visible hint sets
        // mDataRequested even if fetchComments then returns early because the fragment is not
        // live.
        if (isVisibleToUser && !mDataRequested) {
            mDataRequested = true
            mApp?.logEvent(TAG)
            fetchComments()
        }
    }
}
