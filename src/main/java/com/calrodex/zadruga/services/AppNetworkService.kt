/*
 * Declares the Retrofit endpoints for posting and removing comments, loading the user, news,
 * comments and video, and reporting issues. Every call except reportIssue takes a flat string map,
 * sent as form fields or query parameters. The companion holds the key names that callers put into
 * those maps, plus header names.
 */
package com.calrodex.zadruga.services

import com.calrodex.zadruga.models.Data
import com.calrodex.zadruga.models.pojo.Issue
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.QueryMap

interface AppNetworkService {
    @FormUrlEncoded
    @POST("/via/api/v5/scomment")
    fun postComment(@FieldMap params: Map<String, String>): Call<String>

    /**
     * Removal goes through a PUT on an admin path rather than a DELETE, and the fields in the map
     * tell the server what to remove.
     */
    @FormUrlEncoded
    @PUT("/via/api/admin/v1/comment")
    fun deleteComment(@FieldMap params: Map<String, String>): Call<String>

    @GET("/via/api/v5/user")
    fun fetchUser(@QueryMap params: Map<String, String>): Call<String>

    @GET("/via/api/v5/news")
    fun fetchNews(@QueryMap params: Map<String, String>): Call<Data>

    /**
     * The reply is converted into a list of raw strings, one per element, and callers have to
     * parse each one themselves.
     */
    @GET("/via/api/v5/comments")
    fun fetchComments(@QueryMap params: Map<String, String>): Call<ArrayList<String>>

    @GET("/via/api/v5/video")
    fun fetchVideo(@QueryMap params: Map<String, String>): Call<String>

    /**
     * The Issue object is serialized by the converter Retrofit was built with, not sent as form
     * fields.
     */
    @POST("/via/api/v5/issue")
    fun reportIssue(@Body issue: Issue): Call<String>

    /**
     * Key names used in the parameter maps passed to the calls above, so callers and the server
     * agree on spelling.
     */
    companion object {
        const val APP_ID = "app_id"
        const val APP_USER_ID = "user_id"
        const val APP_VERSION = "app_version"
        const val APP_ON_COUNTER = "app_on_counter"

        // Header names; no annotation in this interface uses them, so a caller has to attach them
        // itself.
        const val HEADER_APP = "calrodex_app"
        const val HEADER_APP_VERSION = "calrodex_app_version"
        const val HEADER_USER_ID = "calrodex_user_id"
        const val HEADER_REGION = "calrodex_region"

        // Short query keys for the @QueryMap calls; their values go in the map under these names.
        const val ID = "id"
        const val REGION = "r"
        const val SOURCES = "s"
        const val NEWS_TYPE = "nt"
        const val DATA_TYPE = "dt"
        const val PAGE = "p"
        const val LIMIT = "l"
        const val TAG = "tag"
        const val QUERY = "q"
        const val CATEGORIES = "c"
        const val SUBCATEGORIES = "sc"
        const val TYPE = "t"
        const val VIDEO = "v"
        const val PERIOD = "period"
        const val VISIT = "visit"
        const val URL = "url"

        const val COMMENT_NEWS_ID = "news_id"
        const val COMMENT_USERNAME = "username"
        const val COMMENT_MESSAGE = "message"
        const val COMMENT_DATA = "comment_data"

        const val RETRY = "retry"
    }
}
