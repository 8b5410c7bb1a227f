/*
 * Shared helpers for a news-style Android app: cached custom fonts, unit conversion, tab views,
 * Picasso image loading, relative time labels, a cached version code and user id, recursive file
 * deletion, ad requests and a blocking HTML fetch. State lives in the singleton's fields. Loaded
 * fonts, the version code and the user id are each filled on first successful lookup and reused
 * afterwards. Tab views depend on getTabTitle, getTabIcon and getTypeface. Image loading falls
 * back from URLs to bundled drawables, and prepareImage rewrites URLs to pick a size before
 * loading.
 */
package com.calrodex.zadruga.helpers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Location
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.calrodex.zadruga.R
import com.google.android.gms.ads.AdRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

@SuppressLint("SimpleDateFormat")
object Utils {

    /**
     * Keyed by the type string passed to getTypeface, so an unknown key caches Typeface.DEFAULT
     * under that key and skips the asset lookup next time.
     */
    val typefaceCache: HashMap<String, Typeface> = HashMap()

    /**
     * Keys accepted by getTypeface; each maps to one bundled font file.
     */
    const val TYPEFACE_BOLD = "typeface_bold"
    const val TYPEFACE_REGULAR = "typeface_regular"
    const val TYPEFACE_ITALIC = "typeface_italic"

    /**
     * Size codes for prepareImage; LARGE_IMAGE leaves the URL untouched.
     */
    const val LARGE_IMAGE = 1
    const val MEDIUM_IMAGE = 2
    const val SMALL_IMAGE = 3

    /**
     * Both caches keep their initial value until the first successful lookup, so a failed or
     * context-less call is retried on the next one.
     */
    private var cachedUserId = ""
    private var cachedVersionCode = 0L

    private val dateFormat: SimpleDateFormat = SimpleDateFormat("dd-M-yyyy", Locale.FRANCE)
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm'h'", Locale.FRANCE)
    /**
     * Used by formatTime for anything older than 20 hours, producing text like "05.03. u 14:30h"
     * from the quoted literals in the pattern.
     */
    val timeAndDateFormat: SimpleDateFormat = SimpleDateFormat("dd.MM. 'u' HH:mm'h'", Locale.FRANCE)

    fun logRequest(tag: String, log: String) {
    }

    fun logResponse(tag: String, log: String) {
    }

    fun log(tag: String, log: String) {
    }

    /**
     * Fonts are read from assets only on a cache miss, so each type is created at most once per
     * process and later calls reuse the same Typeface.
     */
    fun getTypeface(context: Context, type: String): Typeface {
        var result: Typeface? = typefaceCache[type]
        if (result == null) {
            result = when (type) {
                TYPEFACE_ITALIC -> Typeface.createFromAsset(context.assets, "fonts/Montserrat-MediumItalic.ttf")
                TYPEFACE_REGULAR -> Typeface.createFromAsset(context.assets, "fonts/Montserrat-Regular.ttf")
                TYPEFACE_BOLD -> Typeface.createFromAsset(context.assets, "fonts/Montserrat-Bold.ttf")
                else -> Typeface.DEFAULT
            }!!

            typefaceCache[type] = result
        }

        return result
    }

    fun spToPx(context: Context, sp: Float): Int {
        val metrics = context.resources.displayMetrics
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            metrics
        ).toInt()
    }

    /**
     * Truncates toward zero, unlike the Int overload below which rounds; e.g. 3 dp at density
     * 2.625 gives 7.875, which becomes 7 here but 8 there.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        val displayMetrics = context.resources.displayMetrics
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            displayMetrics
        )
        return px.toInt()
    }

    fun dpToPx(context: Context, dps: Int): Int {
        val density = context.resources.displayMetrics.density
        // Adding 0.5 before toInt rounds to nearest for positive values: 3 × 2.625 + 0.5 = 8.375
        // becomes 8.
        return (dps * density + 0.5f).toInt()
    }

    fun isQuote(sentence: String): Boolean {
        // A sentence counts as a quote when it begins with a dash, a double quote or a single
        // quote; an empty string gives false.
        return sentence.startsWith("-") || sentence.startsWith("\"") || sentence.startsWith("'")
    }

    fun getTabView(context: Context, type: String?): View {
        val inflater = LayoutInflater.from(context)
        // Inflating with a null parent means the layout's root layout params are not applied; the
        // tab container sizes the view itself.
        val view = inflater.inflate(R.layout.tab_layout, null)
        val icon = view.findViewById<AppCompatImageView>(R.id.tab_icon)
        val title = view.findViewById<AppCompatTextView>(R.id.tab_title)

        // A null type yields an empty tab with both title and icon hidden.
        if (type == null) {
            title.visibility = View.GONE
            icon.visibility  = View.GONE
        } else {
            val tabTitle = getTabTitle(type)
            title.text   = tabTitle.uppercase(Locale.getDefault())
            title.typeface = getTypeface(
                context,
                TYPEFACE_BOLD
            )
            icon.setImageDrawable(
                ContextCompat.getDrawable(context, getTabIcon(type))
            )

            // The settings tab shows only its icon
            title.visibility = if (type != "postavke") View.VISIBLE else View.GONE
            icon.visibility  = View.VISIBLE
        }

        return view
    }

    /**
     * Every branch, including the fallback, returns the input unchanged.
     */
    fun getTabTitle(type: String): String {
        return when (type) {
            "popularno" -> "popularno"
            "vesti" -> "vesti"
            "video" -> "video"
            "postavke" -> "postavke"
            "komentari" -> "komentari"
            else -> type
        }
    }

    @DrawableRes
    fun getTabIcon(type: String): Int {
        // Any type not listed, including "vesti", gets the news icon.
        return when (type) {
            "video" -> R.drawable.ic_video
            "popularno" -> R.drawable.ic_popular
            "postavke" -> R.drawable.ic_settings
            "komentari" -> R.drawable.ic_comment_write_main
            else -> R.drawable.ic_news
        }
    }

    fun closeSoftKeyboard(activity: Activity) {
        // With nothing focused, a new unattached View stands in so there is still a view to read a
        // window token from.
        val view = activity.currentFocus ?: View(activity)
        val inputMethodManager = activity.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun loadImageResource(resource: Int, imageView: ImageView, callback: Callback?){
        if (callback != null) {
            Picasso.get()
                .load(resource)
                .into(imageView, callback)
        } else {
            Picasso.get()
                .load(resource)
                .into(imageView)
        }
    }

    fun loadImageUrl(imageUrl: String, imageView: ImageView, showLoading: Boolean, callback: Callback?){
        // An empty URL skips the network: the placeholder is shown when loading feedback was
        // requested, otherwise the logo.
        if (imageUrl.isEmpty()) {
            if (showLoading) loadImageResource(R.drawable.placeholder, imageView, callback)
            else loadImageResource(R.drawable.logo, imageView, callback)
        } else {
            val picasso = Picasso.get()
                .load(imageUrl)
                .error(R.drawable.placeholder)
                .resize(600, 0)
                .onlyScaleDown()

            if (showLoading) {
                // Errors from setting the loading placeholder are reported to Crashlytics and the
                // load continues without it.
                try {
                    picasso.placeholder(R.drawable.placeholder_loading)
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    ex.printStackTrace()
                }
            }

            // Images from other hosts are never cached
            if (!(imageUrl.contains("cdn.newsportal.example") || imageUrl.contains("cdn.mediasite.example") || imageUrl.contains("http://newsportal.example") || imageUrl.contains("http://mediasite.example"))) {
                // Turning off both memory and disk/network caching means these images are fetched
                // again on every load.
                picasso.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
            }

            if (callback != null) {
                picasso.into(
                    imageView,
                    callback
                )
            } else {
                picasso.into(imageView)
            }
        }
    }

    fun prepareImage(image: String, type: Int): String {
        // Size is chosen by swapping the path segment, e.g. "…/lg/a.jpg" with MEDIUM_IMAGE becomes
        // "…/sm/a.jpg"; URLs without "/lg/" are returned as they are.
        var result = image
        when(type) {
            SMALL_IMAGE  -> result = result.replace("/lg/", "/xs/")
            MEDIUM_IMAGE -> result = result.replace("/lg/", "/sm/")
        }

        return result
    }

    fun formatTime(context: Context, time: Long): String {
        val timeDate = Date(time)
        val date = Date()

        var quantity: Long
        // Up to one hour (3,600,000 ms) the label is in minutes: 90 s gives 1 and "now", 30 min
        // gives the minutes string. Future times give a negative quantity and also show "now".
        if (date.time - timeDate.time <= 3600000L) {
            quantity = (date.time - timeDate.time) / 60000
            return if (quantity <= 1) context.getString(R.string.time_now)
            else context.getString(R.string.time_min, quantity.toString())
        }

        // Up to 20 hours (72,000,000 ms) the label is in whole hours. 1 uses the singular string,
        // 5–20 use time_hours_1, and 2–4 use time_hours_2; e.g. 3 h picks time_hours_2 and 7 h
        // picks time_hours_1.
        if (date.time - timeDate.time <= 72000000L) {
            quantity = (date.time - timeDate.time) / 3600000L
            return if (quantity == 1L) {
                context.getString(R.string.time_hour)
            } else if (5 <= quantity && 20 >= quantity) {
                context.getString(R.string.time_hours_1, quantity.toString())
            } else {
                context.getString(R.string.time_hours_2, quantity.toString())
            }
        }

        return timeAndDateFormat.format(timeDate)
    }

    fun getCurrentVersion(context: Context?): Long {
        // 0 doubles as "not loaded", so a failed lookup leaves it 0 and the next call with a
        // context tries again.
        if (context != null && cachedVersionCode == 0L) {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val version: Long = PackageInfoCompat.getLongVersionCode(pInfo)
                cachedVersionCode = version
            } catch (e: PackageManager.NameNotFoundException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }

        return cachedVersionCode
    }

    fun getUserId(context: Context?): String {
        // The id is taken from SettingsManager first, and only generated when none is stored
        // there. Without a context the cached value is returned as is.
        if (context != null && cachedUserId.isEmpty()) {
            cachedUserId = SettingsManager.getUserId(context)

            if (cachedUserId.isEmpty()) {
                try {
                    val uuid = UUID.randomUUID().toString().replace("-", "")
                    // The new id is the first 9 hex characters of a random UUID with dashes
                    // removed, and it is persisted so later launches reuse it.
                    cachedUserId = uuid.substring(0, 9)
                    SettingsManager.setUserId(context, cachedUserId)
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    ex.printStackTrace()
                }
            }
        }

        return cachedUserId
    }

    /**
     * Deletes depth-first and stops at the first child that fails, returning false and leaving the
     * remaining entries. A null or missing path also gives false.
     */
    fun deleteDirectory(dir: File?): Boolean {
        if (dir != null) {
            if (dir.isDirectory()) {
                val files = dir.list()

                for (i in files!!.indices) {
                    val isSuccess = deleteDirectory(File(dir, files[i]))

                    if (!isSuccess) {
                        return false
                    }
                }

                return dir.delete()
            } else if (dir.isFile()) {
                return dir.delete()
            }
        }

        return false
    }

    fun getAdRequest(location: Location?) : AdRequest {
        val adRequest = AdRequest.Builder()
        // Location is attached only when known; otherwise the request matches the no-argument
        // overload.
        if (location != null) adRequest.setLocation(location)

        return adRequest.build()
    }

    fun getAdRequest(): AdRequest {
        val adRequest = AdRequest.Builder()
        return adRequest.build()
    }

    fun getHtml(link: String?): String? {
        val httpUrl: HttpURLConnection
        try {
            // Installs a process-wide default cookie handler accepting all cookies on each call,
            // so cookies set during redirects are kept for this and later connections.
            CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
            // A null or malformed link throws here and the method returns null before any
            // connection is opened.
            val url = URL(link)
            httpUrl = url.openConnection() as HttpURLConnection
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        try {
            // Timeouts of 4 s to connect and 6 s between reads bound how long this blocking call
            // can wait; it performs network I/O on the calling thread.
            httpUrl.connectTimeout = 4000
            httpUrl.readTimeout = 6000
            // Sends a desktop browser User-Agent so servers return the same page a desktop browser
            // would receive.
            httpUrl.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.88 Safari/537.36"
            )
            val bufferedReader =
                BufferedReader(InputStreamReader(httpUrl.inputStream, "UTF-8"))
            var inputLine: String?
            val html = StringBuilder()
            while (bufferedReader.readLine().also { inputLine = it } != null) {
                // Line breaks are replaced by single spaces, so the result is one line of HTML.
                html.append(inputLine).append(" ")
            }

            bufferedReader.close()
            return html.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            // Runs after both the successful return and the failure path, so the connection is
            // released either way.
            httpUrl.disconnect()
        }
    }
}
