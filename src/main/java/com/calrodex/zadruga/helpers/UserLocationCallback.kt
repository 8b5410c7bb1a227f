/*
 * Handles the Retrofit reply to a user lookup: the body is parsed as JSON into User, and the
 * resulting "lat,lng" string is saved under "lat_lng" through the given editor and passed to
 * App.setUserLocation. Every error path, whether an unsuccessful response, a null body or a parse
 * or other exception, ends in onFailure. That method logs an event, passes the constructor's
 * fallback location to the app and records the throwable with Crashlytics. A parsed user with an
 * empty latitude or longitude leads to neither outcome.
 */
package com.calrodex.zadruga.helpers

import android.content.SharedPreferences
import com.calrodex.zadruga.App
import com.calrodex.zadruga.models.pojo.User
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserLocationCallback(
    private var userLocation: String,
    private var editor: SharedPreferences.Editor?,
    private var app: App?
) : Callback<String> {

    override fun onFailure(call: Call<String>, t: Throwable) {
        app!!.logEvent("fetch_user_fail")
        app!!.setUserLocation(userLocation)

        FirebaseCrashlytics.getInstance().recordException(t)
        t.printStackTrace()
    }

    override fun onResponse(call: Call<String>, response: Response<String>) {
        try {
            val responseBody = response.body()
            Utils.logResponse(SettingsManager.TAG, Gson().toJson(responseBody))
            if (responseBody != null) {
                try {
                    if (response.isSuccessful) {
                        val user: User? = Gson().fromJson(responseBody, User::class.java)
                        if (user != null && user.latitude.isNotEmpty() && user.longitude.isNotEmpty()) {
                            // E.g. latitude "44.8" and longitude "20.4" give "44.8,20.4"; the
                            // field is overwritten, so this value replaces the fallback.
                            userLocation = String.format("%s,%s", user.latitude, user.longitude)
                            editor!!.putString("lat_lng", userLocation).apply()
                            app!!.setUserLocation(userLocation)
                        }
                    } else {
                        onFailure(call, Exception("fetchUser() response.isSuccessful == false"))
                    }
                } catch (e: Throwable) {
                    onFailure(call, e)
                }
            } else {
                onFailure(call, Exception("fetchUser() response.body() == null"))
            }
        } catch (e: Exception) {
            onFailure(call, e)
        }
    }
}
