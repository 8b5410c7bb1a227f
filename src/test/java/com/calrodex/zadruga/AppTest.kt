package com.calrodex.zadruga

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calrodex.zadruga.activities.MainActivity
import com.calrodex.zadruga.fragments.CommentsFragment
import com.calrodex.zadruga.fragments.NewsFragment
import com.calrodex.zadruga.fragments.VideosFragment
import com.calrodex.zadruga.helpers.Constants
import com.calrodex.zadruga.helpers.SettingsManager
import com.google.gson.Gson
import com.calrodex.zadruga.services.ServiceGenerator
import com.squareup.picasso.PicassoProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app as Android starts it under Robolectric: App from the manifest, Picasso's content
 * provider, and a fresh stand-in news API (stubs/newsapi) per test class, which ServiceGenerator
 * is pointed at.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: App get() = RuntimeEnvironment.getApplication() as App

    val preferences get() = app.getSharedPreferences(SettingsManager.SHARED_PREFERENCES_NAME, 0)

    @Before
    fun startProviders() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /**
     * Points ServiceGenerator at a MockWebServer that gives these answers in turn, until the test
     * ends.
     */
    fun mockApi(vararg answers: MockResponse): MockWebServer {
        val server = MockWebServer()
        answers.forEach { server.enqueue(it) }
        server.start()
        System.setProperty(ServiceGenerator.API_URL_PROPERTY, server.url("/").toString())
        return server
    }

    @After
    fun useTheNewsApi() {
        System.setProperty(ServiceGenerator.API_URL_PROPERTY, api!!.url)
    }

    fun loseNetwork() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
    }

    companion object {
        var api: NewsApi? = null

        @BeforeClass
        @JvmStatic
        fun startApi() {
            api = NewsApi()
        }

        @AfterClass
        @JvmStatic
        fun stopApi() {
            api?.stop()
        }
    }
}

/**
 * The stand-in news API on a free loopback port, with ServiceGenerator pointed at it.
 */
class NewsApi {
    private val process: Process
    val url: String

    init {
        process = ProcessBuilder("python3", "stubs/newsapi/server.py", "--port", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        url = process.inputStream.bufferedReader().readLine().removePrefix("listening on ")
        System.setProperty(ServiceGenerator.API_URL_PROPERTY, url)
    }

    fun stop() {
        process.destroy()
        System.clearProperty(ServiceGenerator.API_URL_PROPERTY)
    }
}

/**
 * Runs the main looper, where Retrofit and the player hand back their answers, until the
 * condition holds.
 */
fun idleUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(20)
    }
}

/**
 * The list of one of the main screen's tabs, by its type ("vesti", "popularno", ...).
 */
fun MainActivity.list(type: String): RecyclerView {
    val fragment = supportFragmentManager.fragments.first {
        it.arguments?.getString(NewsFragment.TYPE) == type || (type == Constants.TAB_COMMENTS && it is CommentsFragment) ||
            (type == Constants.TAB_VIDEO && it is VideosFragment)
    }
    return fragment.requireView().findViewById(if (fragment is VideosFragment) R.id.videos_recycler_view else R.id.news_recycler_view)
}

fun RecyclerView.count() = adapter?.itemCount ?: 0

/**
 * The text of the Snackbar the activity shows, once it shows one.
 */
fun Activity.snackbar(): String {
    idleUntil { findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
    return findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
}

/**
 * Scrolls the list so that the row at this position is bound, and gives its view.
 */
fun RecyclerView.bind(position: Int): View {
    scrollToPosition(position)
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * The API's JSON answers, for a MockWebServer.
 */
object Answers {
    val gson = Gson()

    fun settings(vararg changes: Pair<String, Any?>): Map<String, Any?> = mutableMapOf<String, Any?>(
        "enabled" to true, "adsEnabled" to false, "commentsEnabled" to true, "versionCode" to 1000,
        "errorMessage" to "", "errorButtonText" to "", "errorButtonActionUrl" to "", "socialNetworks" to emptyList<Any>(),
        "advert" to mapOf("link" to "", "image" to "", "message" to ""), "streamUrl" to "", "sourcesJson" to "",
        "popularTags" to emptyList<Any>(), "website" to ""
    ).apply { putAll(changes) }

    fun item(id: Int, vararg changes: Pair<String, Any?>): Map<String, Any?> = mutableMapOf<String, Any?>(
        "id" to id, "title" to "Vest $id", "source" to "jutro", "date" to System.currentTimeMillis() - id * 60000L,
        "link" to "http://vesti.example/$id", "region" to "rs"
    ).apply { putAll(changes) }

    fun news(items: List<Map<String, Any?>>, settings: Map<String, Any?> = settings()): MockResponse =
        MockResponse().setBody(gson.toJson(mapOf("newsList" to items, "bonusList2" to emptyList<Any>(), "settings" to settings)))

    fun page(ids: IntRange, settings: Map<String, Any?> = settings()) = news(ids.map { item(it) }, settings)
}

/**
 * What a pull on the list does: the layout's refresh listener runs.
 */
fun SwipeRefreshLayout.pull() {
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this)
    (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}
