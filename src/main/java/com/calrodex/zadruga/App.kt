/*
 * Application subclass that holds process-wide state for the activities and fragments: API
 * settings, parsed news sources, loaded news, the user location, the stream URL and ad counters.
 * onCreate initializes ads and Firebase, then SettingsManager, and finally requests the user's
 * location. Most feature checks read apiSettings, which stays null until setApiSettings is called.
 * Until then ads and comments are off, the advert is null and isGreen is true. Sources are parsed
 * from stored JSON the first time sourcesMap is read.
 */
package com.calrodex.zadruga

import android.location.Location
import android.os.Bundle
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.calrodex.zadruga.helpers.Constants
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.helpers.UserLocationCallback
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.News
import com.calrodex.zadruga.models.pojo.Advert
import com.calrodex.zadruga.models.pojo.ApiSettings
import com.calrodex.zadruga.models.pojo.SocialNetwork
import com.calrodex.zadruga.models.pojo.Source
import com.calrodex.zadruga.services.AppNetworkService
import com.calrodex.zadruga.services.ServiceGenerator
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Collections
import java.util.Locale

class App : MultiDexApplication() {

    /**
     * Null until setApiSettings is called; the getters below fall back to defaults while it is
     * null: no ads, no comments, no advert and an empty social list.
     */
    private var apiSettings: ApiSettings? = null
    var location: Location? = null
    var shareAppDialogCounter = 0
    var rewardedAdsCounter = 0
    var interstitialAdsCounter = 0
    var isIntroActive = false
    lateinit var mFBAnalytics: FirebaseAnalytics
    /**
     * Keyed by each Source's source field and filled only by setSources, which merges without
     * clearing, so a later entry with the same key replaces an earlier one.
     */
    private val sources: MutableMap<String, Source> = HashMap()
    val sourcesMap: Map<String, Source>
        get() {
            // An empty map reloads from stored JSON on every read, so if that JSON is empty or
            // fails to parse, the map stays empty and the parse is retried next time.
            if (sources.isEmpty()) {
                setSources(SettingsManager.getSourcesJson(this))
            }
            return sources
        }

    var loadedNews: MutableSet<News> = HashSet()
    var bonusVideos: MutableSet<News> = HashSet()
    var streamUrl = ""
    var showRateDialog = true

    companion object {
        val TAG: String = App::class.java.simpleName
    }

    val ad: Advert?
        get() = apiSettings?.advert

    val isGreen: Boolean
        get() {
            val currentVersion = Utils.getCurrentVersion(this)
            // With no settings the limit is Integer.MAX_VALUE, so any version counts as green;
            // with versionCode 12, app version 12 passes and 13 does not.
            return (currentVersion <= (apiSettings?.versionCode ?: Integer.MAX_VALUE))
        }
    val socialNetworks: List<SocialNetwork>
        get() = apiSettings?.socialNetworks ?: Collections.emptyList()

    fun setApiSettings(settings: ApiSettings?) {
        apiSettings = settings
    }

    fun getDisplaySource(source: String): String {
        if (isGreen)
            // When not green, or when the source is unknown, the app name is shown in place of the
            // source's display name.
            return sourcesMap[source]?.display ?: getString(R.string.app_name)
        return getString(R.string.app_name)
    }


    /**
     * Linear scan of loadedNews by id; a null id or no match returns null.
     */
    fun getNews(newsId: Long?): News? {
        for (news in loadedNews) {
            newsId?.let {
                if (it == news.id) return news
            }
        }
        return null
    }

    fun getSourceIcon(source: String): String {
        if (isGreen)
            // An empty string means no icon, both for unknown sources and when not green.
            return sourcesMap[source]?.icon ?: ""
        return ""
    }


    /**
     * Builds one analytics event name: "action_" plus each message followed by "_", with
     * whitespace turned into "_" and then lowercased; ("Open News", "x") becomes
     * "action_open_news_x_".
     */
    fun logEvent(vararg messages: String) {
        try {
            val name = StringBuilder("action_")
            for (message in messages) name.append(String.format("%s_", message))
            val event = name.toString().replace("\\s".toRegex(), "_").lowercase(Locale.getDefault())
            Utils.log("$TAG [EVENT]", event)
            // Any exception here, including mFBAnalytics not yet set by initFirebase, is recorded
            // to Crashlytics instead of propagating.
            mFBAnalytics.logEvent(event, Bundle())
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
        }
    }

    override fun onCreate() {
        Utils.log(TAG, "onCreate")
        super.onCreate()
        MultiDex.install(this)
        initAds()
        initFirebase()
        SettingsManager.init(this)
        // Runs last, after SettingsManager.init, and reads the app-on counter from the same shared
        // preferences file.
        fetchUser()
    }

    /**
     * Asks the API for the user's location; UserLocationCallback stores it, or falls back to the
     * stored one.
     */
    private fun fetchUser() {
        val preferences = getSharedPreferences(SettingsManager.SHARED_PREFERENCES_NAME, 0)
        val params = HashMap<String, String>()
        params[AppNetworkService.APP_ID] = Constants.API_APP_ID
        params[AppNetworkService.APP_USER_ID] = Utils.getUserId(this)
        params[AppNetworkService.APP_VERSION] = Utils.getCurrentVersion(this).toString()
        params[AppNetworkService.APP_ON_COUNTER] = SettingsManager.getAppOnCounter(preferences).toString()
        // The stored "lat_lng" value, or an empty string when it is absent, goes to the callback
        // together with an editor for the same preferences.
        ServiceGenerator.createService(AppNetworkService::class.java).fetchUser(params)
            .enqueue(UserLocationCallback(preferences.getString("lat_lng", "") ?: "", preferences.edit(), this))
    }

    fun initAds() {
        MobileAds.initialize(this, getString(R.string.ad_mob_id))
    }

    fun initFirebase() {
        // logEvent can only send events after this assignment, since mFBAnalytics is lateinit.
        mFBAnalytics = FirebaseAnalytics.getInstance(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // Both listeners only log the instance-ID token and the topic subscription result; nothing
        // is stored.
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(TokenLogger.instance!!)
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.default_notification_topic))
                .addOnCompleteListener(SubscribeLogger.instance!!)
    }

    /**
     * Syncs the stored list of chosen sources with the keys of sourcesMap.
     */
    fun checkSources() {
        val mySources = ArrayList(sourcesMap.keys)
        val allSources = HashSet(SettingsManager.getMySources(this))

        // On first load, with nothing stored yet, every known source is added.
        if (allSources.isEmpty()) {
            // prvo ucitavanje
            for (source in mySources) {
                SettingsManager.addSource(this, source)
            }
        } else {
            // Stored sources missing from the known keys are removed, but only when the known map
            // is non-empty, so a failed source load cannot wipe the stored list; stored {a, b}
            // with keys {a, c} removes b, and c is not added.
            if (mySources.isNotEmpty()) {
                for (db_source in allSources) {
                    if (!mySources.contains(db_source)) {
                        // izbrisan, ili nema vise
                        SettingsManager.removeSource(this, db_source)
                    }
                }
            }
        }
    }

    /**
     * Expects "lat,lng": "44.8,20.4" sets latitude 44.8 and longitude 20.4. An empty string is
     * ignored, and a missing comma or a non-numeric part is caught and recorded, leaving location
     * unchanged.
     */
    fun setUserLocation(latLng: String) {
        if (latLng.isNotEmpty()) {
            try {
                val loc = Location("network")
                loc.latitude = latLng.split(",")[0].toDouble()
                loc.longitude = latLng.split(",")[1].toDouble()
                Utils.log("$TAG [LOCATION]", loc.toString())
                location = loc
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                ex.printStackTrace()
            }
        }
    }

    /**
     * A null url leaves the current streamUrl in place.
     */
    fun setStream(url: String?) {
        url?.let {
            streamUrl = it
        }
    }

    /**
     * Parses a JSON array of Source objects into sources; an empty string, a JSON null or a parse
     * error adds nothing.
     */
    fun setSources(json: String) {
        if (json.isEmpty())
            return
        try {
            val gson = Gson()
            val t = object : TypeToken<List<Source>>() {}.type
            val s = gson.fromJson<ArrayList<Source>?>(json, t)
            if (s != null) {
                for (source in s) sources[source.source] = source
            }
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
        }
    }

    fun shouldLoadAds(): Boolean {
        // Ads stay off until settings arrive.
        return apiSettings?.adsEnabled ?: false
    }

    fun shouldLoadComments(): Boolean {
        if (apiSettings != null) return apiSettings!!.commentsEnabled
        return false
    }

    fun shouldLoadInArticleAd(sentenceCounter: Int): Boolean {
        // True for counters 0, 3, 6 and so on, which is every third sentence position.
        return sentenceCounter % 3 == 0
    }

    /**
     * Passing true counts one interstitial opportunity and allows an ad on every third one:
     * counter 2 becomes 3 and returns true if ads are enabled. Passing false steps the counter
     * back without going below 0 and never allows an ad.
     */
    fun shouldLoadInterstitialAds(shouldIncrement: Boolean): Boolean {
        if (shouldIncrement) {
            interstitialAdsCounter += 1
            return shouldLoadAds() && interstitialAdsCounter % 3 == 0
        } else {
            if (interstitialAdsCounter > 0) interstitialAdsCounter -= 1
            return false
        }
    }

    /**
     * Same scheme as interstitials but with a period of four, so the fourth, eighth and later
     * increments return true when ads are enabled.
     */
    fun shouldLoadRewardedAds(shouldIncrement: Boolean): Boolean {
        return if (shouldIncrement) {
            rewardedAdsCounter += 1
            shouldLoadAds() && rewardedAdsCounter % 4 == 0
        } else {
            if (rewardedAdsCounter > 0) rewardedAdsCounter -= 1
            false
        }
    }

    /**
     * Singleton listener that logs the instance-ID token, or logs the failure and prints its
     * exception.
     */
    private class TokenLogger private constructor() : OnCompleteListener<InstanceIdResult> {
        override fun onComplete(task: Task<InstanceIdResult>) {
            if (!task.isSuccessful) {
                Utils.log(TAG, "getInstanceId failed")
                task.exception?.printStackTrace()
                return
            }
            val token = task.result?.token
            // Get new Instance ID token
            Utils.log(TAG, "token: $token")
        }

        companion object {
            val instance = TokenLogger()
        }
    }

    /**
     * Singleton listener that only logs whether the topic subscription succeeded.
     */
    private class SubscribeLogger private constructor() : OnCompleteListener<Void?> {
        override fun onComplete(task: Task<Void?>) {
            if (task.isSuccessful) {
                Utils.log(TAG, "subscribbed")
            } else {
                Utils.log(TAG, "subscribbed NOT")
            }
        }

        companion object {
            val instance = SubscribeLogger()
        }
    }
}
