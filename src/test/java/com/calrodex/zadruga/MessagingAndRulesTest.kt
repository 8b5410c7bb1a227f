/*
 * Tests the push-message service, the issue report call, time formatting, the ad and source-name
 * rules kept on the app object, and comment parsing. Push tests build FBMessagingService with
 * Robolectric, hand it a RemoteMessage directly, and then count posted notifications through the
 * Robolectric shadow of NotificationManager. The other tests call static helpers or app methods
 * and compare their output with string resources or fixed values.
 */
package com.calrodex.zadruga

import android.app.NotificationManager
import android.content.Context
import app.time.shortName
import com.calrodex.zadruga.activities.NewsActivity
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.models.pojo.Advert
import com.calrodex.zadruga.models.pojo.ApiSettings
import com.calrodex.zadruga.models.pojo.CommentData
import com.calrodex.zadruga.models.pojo.Issue
import com.calrodex.zadruga.services.AppNetworkService
import com.calrodex.zadruga.services.FBMessagingService
import com.calrodex.zadruga.services.ServiceGenerator
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.time.ExperimentalTime

/**
 * Push messages, reporting an issue, and the rules the screens rest on.
 */
class MessagingAndRulesTest : AppTest() {

    /**
     * This is a getter, so each read wraps the current NotificationManager shadow afresh.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Builds the data map the service receives. single_news holds the article as JSON with the
     * given id and region, and notification_type is left out entirely when type is null. The
     * defaults describe a push meant for this app in region rs.
     */
    private fun push(id: Int, region: String = "rs", type: String? = "com.calrodex.zadruga") {
        val data = mutableMapOf("single_news" to """{"id":$id,"title":"Vest $id","source":"jutro","date":1700000000000,"region":"$region"}""")
        if (type != null) data["notification_type"] = type
        Robolectric.buildService(FBMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(null, data))
    }

    @Test
    fun aPushedNewsShowsOneNotificationThatOpensTheArticle() {
        // Two pushes for id 5 leave a single notification, posted under notification id 5.
        push(5, type = null)
        push(5)
        assertEquals(1, notifications.allNotifications.size)
        val notification = notifications.getNotification(5)
        // The content intent must open NewsActivity with the article id as a long extra.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NewsActivity::class.java.name, opens.component!!.className)
        assertEquals(5L, opens.getLongExtra("single_news_id", 0))
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // Once the notifications are cleared, the same id posts nothing again, so an article is
        // announced only once.
        push(5)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun pushesForOtherRegionsOrAppsOrWhileNotificationsAreOffAreDropped() {
        push(6, region = "hr")
        push(7, type = "com.example.other")
        assertEquals(0, notifications.allNotifications.size)

        // With notifications off and the user active just now, a push is dropped.
        SettingsManager.setShowNotifications(app, false)
        SettingsManager.setLastActive(app)
        push(8)
        assertEquals(0, notifications.allNotifications.size)
        // Backdating last_active by eight days lets the next push show even though notifications
        // stay off. That push also refreshes last_active to within the last minute.
        preferences.edit().putLong("last_active", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).apply()
        push(9)
        assertEquals(1, notifications.allNotifications.size)
        assertTrue(SettingsManager.getLastActive(app) > System.currentTimeMillis() - 60000)
    }

    @Test
    fun reportingAnIssuePostsItAndReturnsTheAnswer() {
        // Before mockApi is called, the call must still answer "42". The second call runs against
        // a server set up here, so the posted body can be read.
        val call = ServiceGenerator.createService(AppNetworkService::class.java).reportIssue(Issue("42", "Video se ne pušta"))
        assertEquals("42", call.execute().body())

        val server = mockApi(okhttp3.mockwebserver.MockResponse().setBody("42"))
        ServiceGenerator.createService(AppNetworkService::class.java).reportIssue(Issue("42", "Video se ne pušta")).execute()
        // Issue serializes with the field names id and message, in that order.
        assertEquals("""{"id":"42","message":"Video se ne pušta"}""", server.takeRequest().body.readUtf8())
    }

    @OptIn(ExperimentalTime::class)
    @Test
    fun everyTimeUnitHasItsShortName() {
        // TimeUnit.values() runs from NANOSECONDS to DAYS, so the list pairs each unit with its
        // short name in that order.
        assertEquals(listOf("ns", "us", "ms", "s", "m", "h", "d"), TimeUnit.values().map { it.shortName() })
    }

    @Test
    fun timesReadAsNowMinutesSerbianHoursOrADate() {
        // Subtracts the given minutes from now. A negative value gives a time in the future.
        fun ago(minutes: Long) = Utils.formatTime(app, System.currentTimeMillis() - minutes * 60000)
        assertEquals(app.getString(R.string.time_now), ago(1))
        // A time 30 minutes ahead still reads as now.
        assertEquals(app.getString(R.string.time_now), ago(-30))
        assertEquals(app.getString(R.string.time_min, "10"), ago(10))
        // At 90 minutes the text uses the single-hour wording.
        assertEquals(app.getString(R.string.time_hour), ago(90))
        // Four hours use time_hours_2, while five and twenty hours use time_hours_1.
        assertEquals(app.getString(R.string.time_hours_2, "4"), ago(4 * 60 + 5))
        assertEquals(app.getString(R.string.time_hours_1, "5"), ago(5 * 60 + 5))
        assertEquals(app.getString(R.string.time_hours_1, "20"), ago(20 * 60))
        // At 21 hours the text switches to the full time-and-date format.
        val old = System.currentTimeMillis() - 21 * 3600000L
        assertEquals(Utils.timeAndDateFormat.format(Date(old)), Utils.formatTime(app, old))
    }

    @Test
    fun interstitialsComeEveryThirdAndRewardedEveryFourthTimeWhileAdsAreOn() {
        // Before any ApiSettings are set, even the third call returns false.
        assertFalse((1..3).map { app.shouldLoadInterstitialAds(true) }.last())
        // Reset so the counting below starts from zero.
        app.interstitialAdsCounter = 0
        app.setApiSettings(ApiSettings(true, true, true, 1000, "", "", "", arrayListOf(), Advert("", "", ""), "", "", arrayListOf(), ""))
        // Every third call returns true, and counting goes on after a hit, so calls 3 and 6 both
        // return true.
        assertEquals(listOf(false, false, true, false, false, true), (1..6).map { app.shouldLoadInterstitialAds(true) })
        // Rewarded ads come on the fourth call.
        assertEquals(listOf(false, false, false, true), (1..4).map { app.shouldLoadRewardedAds(true) })
        // A call with false does not start a new count of four, since the next true call returns
        // true at once.
        app.shouldLoadRewardedAds(false)
        assertTrue(app.shouldLoadRewardedAds(true))
        // With the counter at zero, a false call returns false and leaves the counter at zero, so
        // false calls are not counted.
        app.rewardedAdsCounter = 0
        assertFalse(app.shouldLoadRewardedAds(false))
        assertEquals(0, app.rewardedAdsCounter)
    }

    @Test
    fun sourcesShowTheirNamesOnlyWhileThisVersionIsAllowed() {
        // Sources are stored from a JSON array of source key, display name and icon URL.
        app.setSources("""[{"source":"jutro","display":"Jutro","icon":"http://vesti.example/j.png"}]""")
        assertEquals("Jutro", app.getDisplaySource("jutro"))
        assertEquals("http://vesti.example/j.png", app.getSourceIcon("jutro"))
        // An unknown key falls back to the app name.
        assertEquals(app.getString(R.string.app_name), app.getDisplaySource("nepoznat"))
        // These settings leave the second flag false. After that, names fall back to the app name
        // and icons to an empty string.
        app.setApiSettings(ApiSettings(true, false, true, 0, "", "", "", arrayListOf(), Advert("", "", ""), "", "", arrayListOf(), ""))
        assertEquals(app.getString(R.string.app_name), app.getDisplaySource("jutro"))
        assertEquals("", app.getSourceIcon("jutro"))
    }

    @Test
    fun commentsParseIntoUserMessageAndTime() {
        // The raw comment splits on [::] into user name, message and a millisecond timestamp.
        val comment = CommentData("Ana[::]Dobro veče[::]1700000000000", News())
        assertEquals("Ana", comment.username)
        assertEquals("Dobro veče", comment.message)
        assertEquals(1700000000000L, comment.date.time)
    }
}
