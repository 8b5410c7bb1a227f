/*
 * Reports whether an active network is connected, with no active network at all counting as
 * offline, and gives the screen width in dp.
 */
package com.calrodex.zadruga.helpers

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager

object DeviceInfo {

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * The screen width in dp.
     */
    fun getDisplayWidth(activity: Activity): Int {
        val metrics = activity.resources.displayMetrics
        // Dividing pixels by density gives dp, and the fraction is dropped: 1080 pixels at density
        // 2.625 gives 411.
        return (metrics.widthPixels / metrics.density).toInt()
    }
}
