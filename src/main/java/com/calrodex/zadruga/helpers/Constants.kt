/*
 * Holds the app's compile-time constants in one object: current and older site addresses, tab
 * keys, the app id, tag and region values for the API, image bucket hosts, and the store and
 * privacy-policy links.
 */
package com.calrodex.zadruga.helpers

object Constants {

    const val BASE_URL = "http://news.example"
    const val BASE_URL_OLD = "http://oldnews.example"

    const val TAB_NEWS = "vesti"
    const val TAB_VIDEO = "video"
    const val TAB_COMMENTS = "komentari"
    const val TAB_POPULAR = "popularno"
    const val TAB_SETTINGS = "postavke"

    const val API_APP_ID = "com.calrodex.zadruga"
    const val API_TAG = "zadruga"
    const val API_REGION = "rs"

    const val BUCKET_IMAGE: String = "cdn.news.example"
    // Older image bucket, still referenced alongside the current one
    const val BUCKET_IMAGE_OLD: String = "cdn.oldnews.example"
    const val PLAY_STORE_MOBILE_URL = "https://play.google.com/store/apps/details?id=com.calrodex.zadruga"
    const val PRIVACY_POLICY_URL = "http://news.example/pravila"

}
