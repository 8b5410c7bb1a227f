/*
 * Wraps one private SharedPreferences file with typed getters and setters for the app's stored
 * state: a launch counter that gates the share dialog, the website value and the rating check,
 * favourite and popular tags, id sets for comments, sources and the archive, intro flags, user
 * details and cached JSON. Each method opens the file by SHARED_PREFERENCES_NAME and writes with
 * apply(), so writes are asynchronous. Set-valued keys are read, changed in memory and written
 * back whole. init bumps the counter, so counter-based checks made after it count the current
 * launch.
 */
package com.calrodex.zadruga.helpers

import android.content.Context
import android.content.SharedPreferences
import com.calrodex.zadruga.App

object SettingsManager {

    /**
     * Logging tag, also used by UserLocationCallback when it logs responses.
     */
    val TAG: String = SettingsManager::class.java.simpleName

    /**
     * Number of app launches, raised by one in init and read by shouldShowShareAppDialog,
     * getWebsite and isRated.
     */
    const val KEY_APP_ON_COUNTER = "app_on_counter"

    /**
     * Takes the preferences object rather than a Context, so callers that already opened the file
     * can reuse it; returns 0 before any launch is counted.
     */
    fun getAppOnCounter(sharedPreferences: SharedPreferences): Int {
        return sharedPreferences.getInt(KEY_APP_ON_COUNTER, 0)
    }

    private const val KEY_APP_RATED = "app_rated"
    const val KEY_APP_VERSION = "app_version"
    private const val KEY_FAVOURITE_TAGS = "favourite_tags"
    private const val KEY_INTROS = "intros"
    private const val KEY_LAST_ACTIVE = "last_active"
    private const val KEY_LATEST_NEWS = "latest_news"
    private const val KEY_SHOW_NOTIFICATIONS = "show_notifications"
    private const val KEY_SOURCES_JSON = "sources_json"
    private const val KEY_USERID = "user_id"
    private const val KEY_WEBSITE = "website"
    private const val KEY_USERNAME = "username"
    private const val KEY_MY_COMMENTS = "my_comments"
    private const val KEY_MY_SOURCES = "my_sources"
    private const val KEY_MY_ARCHIVE = "my_archive"
    private const val KEY_POPULAR_TAGS = "popular_tags"

    /**
     * Also the file name; every method opens it with mode 0, which is Context.MODE_PRIVATE.
     */
    const val SHARED_PREFERENCES_NAME = "com.calrodex.zadruga"

    /**
     * Adds a news id to the stored set; a duplicate id leaves the set unchanged.
     */
    fun addComment(context: Context, commentNewsId: String) {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        val myComments = getMyComments(context)
        myComments.add(commentNewsId)
        // The key is cleared and the updated set is put in two separate apply() calls, replacing
        // the stored set as a whole; every set writer below follows the same pattern.
        sharedPreferences.edit().remove(KEY_MY_COMMENTS).apply()
        sharedPreferences.edit().putStringSet(KEY_MY_COMMENTS, myComments).apply()
    }

    /**
     * Prepends a tag, marked with a trailing asterisk, to a comma-separated list and keeps at most
     * 10 entries.
     */
    fun addFavouriteTag(context: Context, tag: String) {
        val popularTags = getPopularTags(context)
        // A tag that does not appear as text within the popular-tags set's string form is ignored
        // and nothing is written.
        if (!popularTags.toString().contains(tag)) {
            return
        }
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        val tagsJson = sharedPreferences.getString(KEY_FAVOURITE_TAGS, "") ?: ""
        // Any earlier copy of the tag is dropped, so the tag moves to the front; e.g. stored
        // "b*,c*" plus "c" gives "c*,b*". With nothing stored the result is "c*,", and
        // getFavouriteTags later skips the empty tail.
        var newTagsJson = tag + "*," + tagsJson.split(",").filter { it != "$tag*" }.joinToString(",")
        val allTags = ArrayList(newTagsJson.split(",".toRegex()))
        // Eleven pieces is one too many, so the text after the last comma, which is the oldest
        // entry, is cut off.
        if (allTags.size > 10) {
            val lastComma = newTagsJson.lastIndexOf(",")
            newTagsJson = newTagsJson.substring(0, lastComma)
        }
        sharedPreferences.edit().putString(KEY_FAVOURITE_TAGS, newTagsJson).apply()
    }

    fun addSource(context: Context, source: String) {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        val mySources = getMySources(context)
        mySources.add(source)
        sharedPreferences.edit().remove(KEY_MY_SOURCES).apply()
        sharedPreferences.edit().putStringSet(KEY_MY_SOURCES, mySources).apply()
    }

    /**
     * Returns false without writing when the id is already archived, and true after adding it; ids
     * are stored as decimal strings.
     */
    fun addToArchive(context: Context, newsId: Long): Boolean {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        val myArchive = sharedPreferences.getStringSet(KEY_MY_ARCHIVE, HashSet()) as HashSet<String>
        if (myArchive.contains(newsId.toString())) {
            return false
        }
        myArchive.add(newsId.toString())
        sharedPreferences.edit().remove(KEY_MY_ARCHIVE).apply()
        sharedPreferences.edit().putStringSet(KEY_MY_ARCHIVE, myArchive).apply()
        return true
    }

    fun incrementAppOnCounter(context: Context) {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        sharedPreferences.edit().putInt(KEY_APP_ON_COUNTER, getAppOnCounter(sharedPreferences) + 1).apply()
    }

    /**
     * Clears every key in the file, including the launch counter and the user id.
     */
    fun clean(context: Context) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit().clear().apply()
    }

    fun shouldShowShareAppDialog(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        val counter = getAppOnCounter(sharedPreferences)
        // True on launches 5, 10, 15 and so on; a counter of 0 is excluded even though 0 % 5 is
        // also 0.
        return counter > 0 && counter % 5 == 0
    }

    /**
     * Stores an empty string instead of removing the key; getFavouriteTags then returns an empty
     * list.
     */
    fun deleteFavouriteTags(context: Context) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit().putString(KEY_FAVOURITE_TAGS, "")
            .apply()
    }

    fun deleteMyComments(context: Context) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit().remove(KEY_MY_COMMENTS).apply()
    }

    /**
     * Splits the stored list on commas and skips empty pieces; entries keep the asterisk that
     * addFavouriteTag added.
     */
    fun getFavouriteTags(context: Context): ArrayList<String> {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        val tagsJson = sharedPreferences.getString(KEY_FAVOURITE_TAGS, "") ?: ""
        val allTags = ArrayList<String>()
        for (element in tagsJson.split(",".toRegex()).toTypedArray()) {
            if (element.isNotEmpty()) {
                allTags.add(element)
            }
        }
        return allTags
    }

    fun getLastActive(context: Context): Long {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        // 0 means the value was never recorded; otherwise it holds milliseconds since the epoch,
        // written by setLastActive.
        return sharedPreferences.getLong(KEY_LAST_ACTIVE, 0)
    }

    fun getLastKnownVersion(context: Context): Long {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        return sharedPreferences.getLong(KEY_APP_VERSION, 0)
    }

    fun getLatestNews(context: Context): String {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        return sharedPreferences.getString(KEY_LATEST_NEWS, "") ?: ""
    }

    /**
     * Falls back to a new empty set when the key is absent; the add and remove methods change the
     * returned set and write it back.
     */
    fun getMyComments(context: Context): HashSet<String> {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        return sharedPreferences.getStringSet(KEY_MY_COMMENTS, HashSet()) as HashSet<String>
    }

    /**
     * Writes a comma after each id, the last one included; e.g. {"7","9"} gives "7,9," in hash-set
     * order, and an empty set gives "".
     */
    fun getMyCommentsIdsString(context: Context): String {
        val myComments: Set<String?> = getMyComments(context)
        val idsBuilder = StringBuilder()
        for (id in myComments) {
            idsBuilder.append(id).append(",")
        }
        return idsBuilder.toString()
    }

    fun getMySources(context: Context): HashSet<String> {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        return sharedPreferences.getStringSet(KEY_MY_SOURCES, HashSet()) as HashSet<String>
    }

    fun getMySourcesString(context: Context): String {
        val mySources: Set<String> = getMySources(context)
        val idsBuilder = StringBuilder()
        for (id in mySources) {
            idsBuilder.append(id).append(",")
        }
        return idsBuilder.toString()
    }

    fun getMyUsername(context: Context): String {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        return sharedPreferences.getString(KEY_USERNAME, "") ?: ""
    }

    fun getPopularTags(context: Context): HashSet<String> {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        return sharedPreferences.getStringSet(KEY_POPULAR_TAGS, HashSet()) as HashSet<String>
    }

    fun getSourcesJson(context: Context): String {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        return sharedPreferences.getString(KEY_SOURCES_JSON, "") ?: ""
    }

    fun getUserId(context: Context): String {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        return sharedPreferences.getString(KEY_USERID, "") ?: ""
    }

    /**
     * With isHeader false the stored website is returned. With isHeader true it is returned only
     * when the launch counter is a multiple of 3: a counter of 6 returns it, and a counter of 7
     * returns an empty string.
     */
    fun getWebsite(context: Context, isHeader: Boolean): String {
        var newCheck = isHeader
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        if (newCheck) {
            val openCounter = getAppOnCounter(sharedPreferences)
            if (openCounter % 3 != 0) {
                newCheck = false
            }
        }
        return if (!isHeader || newCheck) {
            sharedPreferences.getString(KEY_WEBSITE, "") ?: ""
        } else {
            ""
        }
    }

    fun isRated(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        val appOnCounter = getAppOnCounter(sharedPreferences)
        // Needs both more than 10 launches and the rated flag, so a rating recorded on launch 4
        // reads as false until launch 11.
        return appOnCounter > 10 && sharedPreferences.getBoolean(KEY_APP_RATED, false)
    }

    fun removeSource(context: Context, source: String) {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        val mySources = getMySources(context)
        mySources.remove(source)
        sharedPreferences.edit().remove(KEY_MY_SOURCES).apply()
        sharedPreferences.edit().putStringSet(KEY_MY_SOURCES, mySources).apply()
    }

    /**
     * Records each given intro tag as shown, after which shouldLoadIntro returns false for it.
     */
    fun setIntroLoaded(context: Context, vararg tags: String) {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        var introsList = sharedPreferences.getStringSet(KEY_INTROS, HashSet())
        // Covers a null result from getStringSet by starting from a new empty set.
        if (introsList == null) {
            introsList = HashSet()
        }
        for (tag in tags) {
            introsList.add(tag)
        }
        sharedPreferences.edit().remove(KEY_INTROS).apply()
        sharedPreferences.edit().putStringSet(KEY_INTROS, introsList).apply()
    }

    fun setLastActive(context: Context) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit()
            .putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply()
    }

    fun setLastKnownVersion(context: Context, version: Long) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit().putLong(KEY_APP_VERSION, version).apply()
    }

    fun setLatestNews(context: Context, json: String) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit()
            .putString(KEY_LATEST_NEWS, json).apply()
    }

    fun setMyUsername(context: Context, username: String) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit()
            .putString(KEY_USERNAME, username).apply()
    }

    /**
     * Converting to a HashSet drops duplicates and the list order.
     */
    fun setPopularTags(context: Context, popularTags: ArrayList<String>) {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        sharedPreferences.edit().remove(KEY_POPULAR_TAGS).apply()
        sharedPreferences.edit().putStringSet(KEY_POPULAR_TAGS, HashSet(popularTags)).apply()
    }

    fun setRated(context: Context) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit().putBoolean(KEY_APP_RATED, true)
            .apply()
    }

    fun setShowNotifications(context: Context, enabled: Boolean) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit()
            .putBoolean(KEY_SHOW_NOTIFICATIONS, enabled).apply()
    }

    fun setSourcesJson(context: Context, json: String) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit()
            .putString(KEY_SOURCES_JSON, json).apply()
    }

    fun setUserId(context: Context, userId: String) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit().putString(KEY_USERID, userId).apply()
    }

    fun setWebsite(context: Context, website: String) {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit()
            .putString(KEY_WEBSITE, website).apply()
    }

    /**
     * True until setIntroLoaded records the tag.
     */
    fun shouldLoadIntro(context: Context, tag: String): Boolean {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0)
        val introsList = sharedPreferences.getStringSet(KEY_INTROS, HashSet())
        return !(introsList ?: HashSet()).contains(tag)
    }

    /**
     * Notifications count as on until setShowNotifications stores a value.
     */
    fun shouldShowNotifications(context: Context): Boolean {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getBoolean(KEY_SHOW_NOTIFICATIONS, true)
    }
    
    /**
     * The counter is raised before the Utils calls, so counter checks made after init count this
     * launch.
     */
    fun init(app: App) {
        incrementAppOnCounter(app)
        Utils.getCurrentVersion(app)
        Utils.getUserId(app)
    }
    
}
