package com.calrodex.zadruga

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.calrodex.zadruga.activities.MainActivity
import com.calrodex.zadruga.helpers.Constants
import com.calrodex.zadruga.services.NewsAdapter
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the app in its host, Robolectric, against the stand-in news API (AppTest starts it
 * before App). It launches the launcher activity as Android would, lets the news tab load, prints
 * what the main screen shows and draws it to target/main-screen.png. It asserts nothing, and the
 * test command does not run it (its name matches no test pattern): mvn test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
class AppStart : AppTest() {

    @Test
    fun start() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        println("API: ${api!!.url}")

        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") {
            tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tab_title).text
        })
        val messages = mutableListOf(activity.findViewById<TextView>(R.id.screen_message))
        if (activity.findViewById<ViewPager>(R.id.view_pager).adapter != null) {
            val feed = activity.list(Constants.TAB_NEWS)
            runCatching { idleUntil(30000) { feed.count() > 0 } }
            (feed.adapter as NewsAdapter).newsList!!.forEach { println("  ${it.title}") }
            messages[0] = (feed.parent.parent as View).findViewById(R.id.screen_message)
        }
        messages.filter { it.visibility == View.VISIBLE }.forEach { println("Message: ${it.text}") }

        // Images arrive from the API while the main looper runs.
        val end = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val screen = activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        val file = File("target/main-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }
}
