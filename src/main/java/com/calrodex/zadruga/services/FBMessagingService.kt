/*
 * Receives Firebase Cloud Messaging pushes, turns a news item in the data payload into a system
 * notification, or drops it. onMessageReceived parses the "single_news" JSON with Gson, using
 * ServiceGenerator's date adapter. It then applies region, type, archive and activity checks in
 * that order, and calls showNewsNotification only if all of them pass. The notification uses the
 * source's display name as its title and the headline as its text, plays a bundled sound, and
 * opens NewsActivity with the news id. On Android O and later a channel with the same id and sound
 * is registered before posting.
 */
package com.calrodex.zadruga.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.calrodex.zadruga.App
import com.calrodex.zadruga.R
import com.calrodex.zadruga.activities.NewsActivity
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.News
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

class FBMessagingService : FirebaseMessagingService() {
    fun showNewsNotification(news: News) {

        Utils.log(TAG, news.title)

        val iNews = Intent(this, NewsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra("single_news_id", news.id)

        // The request code is random below 1000, and FLAG_ONE_SHOT lets the intent be sent only
        // once.
        val pendingIntent = PendingIntent.getActivity(this, Random().nextInt(1000), iNews, PendingIntent.FLAG_ONE_SHOT)
        // Builds an android.resource URI from the raw resource id; the same URI feeds the builder
        // before O and the channel from O.
        val soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.notification_sound_ch3)

        val channelId = getString(R.string.default_notification_channel_id)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notifications_icon)
            .setColor(ContextCompat.getColor(this, R.color.main_color))
            .setContentTitle((application as App).getDisplaySource(news.source))
            .setContentText(news.title)
            .setStyle(NotificationCompat.BigTextStyle())
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26; the system keeps an existing channel's sound and
        // importance, so re-creating it on every push leaves user changes intact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            channel.setSound(soundUri, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build())
            notificationManager.createNotificationChannel(channel)
        }

        try {
            // Using the news id as the notification id makes a second push for the same id replace
            // the shown notification; any exception from the conversion or from posting is
            // reported to Crashlytics and printed, not rethrown.
            notificationManager.notify(news.id!!.toInt(), notificationBuilder.build())
        } catch (e: Exception){
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Utils.log(TAG, "From: " + remoteMessage.from)

        Utils.log(TAG, "Message data payload: " + remoteMessage.data)

        val singleNews = remoteMessage.data[SINGLE_NEWS]
        // A missing type falls back to the app's own type string, so such payloads pass the type
        // check below.
        val notificationType = remoteMessage.data[NOTIFICATION_TYPE] ?: "com.calrodex.zadruga"

        Utils.log(TAG, "singleNews $singleNews")
        Utils.log(TAG, "notificationType $notificationType")

        // Payloads without the news key are only logged.
        if (singleNews != null) {
            val gson = GsonBuilder().registerTypeAdapter(Date::class.java, ServiceGenerator.JsonDateTypeAdapter()).create()
            val news = gson.fromJson(singleNews, News::class.java)
            if (news != null) {

                // Items whose region is not "rs" are dropped before any settings are touched.
                if ("rs" != news.region) {
                    Utils.log(TAG, "not my region")
                    return
                }
                if ("com.calrodex.zadruga" != notificationType) {
                    Utils.log(TAG, "not my type")
                    return
                }

                // A false result is treated as already seen and ends handling; this runs before
                // the settings checks, so it is called even when no notification follows.
                if (!SettingsManager.addToArchive(this, news.id!!)) {
                    Utils.log(TAG, "already read")
                    return
                }

                if (SettingsManager.shouldShowNotifications(this)) {
                    showNewsNotification(news)
                } else {
                    // With notifications off, one still shows when the last active time is over 7
                    // days old; for example, 8 days ago shows and updates the stored time, and 3
                    // days ago only logs.
                    if (SettingsManager.getLastActive(this) + TimeUnit.DAYS.toMillis(7) < System.currentTimeMillis()) {
                        SettingsManager.setLastActive(this)
                        showNewsNotification(news)
                    } else {
                        Utils.log(TAG, "i am active")
                    }
                }
            }
        }
    }

    /**
     * The token is only logged here.
     */
    override fun onNewToken(token: String) {

        Utils.log(TAG, "Refreshed token: $token")
    }

    companion object {

        var TAG: String = FBMessagingService::class.java.simpleName
        
        const val SINGLE_NEWS = "single_news"
        const val NOTIFICATION_TYPE = "notification_type"
    }
}
