/*
 * Checks what launching the app leaves behind, using the app, preferences, idleUntil and mockApi
 * that this class inherits: one counted open, analytics and ad initialisation, a location from the
 * API that is also stored as text, a user id that stays the same, and the fallback to a given
 * location when the location call fails.
 */
package com.calrodex.zadruga

import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.helpers.UserLocationCallback
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.services.AppNetworkService
import com.calrodex.zadruga.services.ServiceGenerator
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartUpTest : AppTest() {

    @Test
    fun startUpCountsTheOpenAndSetsTheLocationFromTheApi() {
        assertEquals(1, SettingsManager.getAppOnCounter(preferences))
        // Reading the property is the whole check; the test fails only if reading it throws.
        app.mFBAnalytics
        assertNotNull(MobileAds.getInitializationStatus())
        // The location arrives asynchronously, so the test waits for it before reading its
        // coordinates.
        idleUntil { app.location != null }
        assertEquals(44.81, app.location!!.latitude, 1e-9)
        assertEquals(20.46, app.location!!.longitude, 1e-9)
        assertEquals("44.81,20.46", preferences.getString("lat_lng", ""))
    }

    @Test
    fun theUserIdIsMadeOnceAndKept() {
        // Clears the private cached id through reflection so that getUserId has to make a new one.
        Utils::class.java.getDeclaredField("cachedUserId").apply { isAccessible = true }.set(Utils, "")
        val userId = Utils.getUserId(app)
        assertEquals(9, userId.length)
        assertEquals(userId, SettingsManager.getUserId(app))
        assertEquals(userId, Utils.getUserId(app))
    }

    @Test
    fun aFailedLocationCallFallsBackToTheStoredLocation() {
        idleUntil { app.location != null }
        // Shutting the server down makes the next call fail, so the callback has to fall back to
        // the "45.25,19.84" string it was handed.
        mockApi().shutdown()
        ServiceGenerator.createService(AppNetworkService::class.java).fetchUser(emptyMap())
            .enqueue(UserLocationCallback("45.25,19.84", preferences.edit(), app))
        // The wait uses the new latitude because the location was already non-null before the
        // call.
        idleUntil { app.location?.latitude == 45.25 }
        assertEquals(19.84, app.location!!.longitude, 1e-9)
    }
}
