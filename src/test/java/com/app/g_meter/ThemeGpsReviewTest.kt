/*
 * Checks the theme button, GPS readouts and the review prompt. A theme tap recreates the activity
 * in the other mode and is remembered for the next launch. Once location is granted, fixes and
 * satellite status fill the speed, count and provider fields and the CSV. A recreated activity
 * must not keep receiving location updates. The fifth launch asks for an in-app review, which the
 * test counts through PlayCore log lines, with a usage count and a request time kept in
 * PrefSettings.
 */
package com.app.g_meter

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.location.LocationManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** JOBS.md 14 (theme), 15 (GPS) and 16 (review prompt). */
class ThemeGpsReviewTest : PhoneTest() {
    /**
     * Only the night bits of the current configuration.
     */
    private fun night() = phone.activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    /**
     * The radius-10 centre mark, whose colour follows the theme.
     */
    private fun ringColour() = draw().circles.single { it.first[2] == 10f }.second
    private fun speeds() = listOf("mps", "kmh", "mph").map { phone.text("gps_speed_${it}_variable_text_field") }
    /**
     * Review requests are counted through log lines with the PlayCore tag that mention
     * requestInAppReview.
     */
    private fun reviewRequests() = ShadowLog.getLogsForTag("PlayCore").count { "requestInAppReview" in it.msg }
    private val prefs get() = phone.activity.getSharedPreferences("PrefSettings", Context.MODE_PRIVATE)

    @Test
    fun themeButtonSwitchesAtOnceAndIsTheNextLaunchsMode() {
        val nightActivity = phone.activity
        // The tap recreates the activity in day mode; the old instance must differ from the new
        // one.
        phone.tap("theme_button")
        assertTrue(phone.newToasts.contains("Theme changed"))
        assertNotSame(nightActivity, phone.activity)
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night())
        assertEquals(Color.BLACK, ringColour())
        phone.close()
        // Resets the default as PhoneTest does, so the day mode after launch must come from the
        // app's saved choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        phone.launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night())
        phone.tap("theme_button")
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night())
        assertEquals(Color.WHITE, ringColour())
    }

    @Test
    fun grantedFixesGiveSpeedAndPositionAndSatellitesTheirCount() {
        // Answers the location request made at launch.
        phone.permission(true)
        // 10 m/s is 36.00 km/h (×3.6) and 22.37 mph (÷0.44704).
        phone.location(10f, 51.5, -0.12)
        assertEquals(listOf("GPS speed = 10.00 m/s", "GPS speed = 36.00 km/H", "GPS speed = 22.37 MPH"), speeds())
        phone.tap("data_recording_button")
        val csv = storage.root.resolve("Download/G-meter").listFiles()!!.single()
        assertTrue(csv.readLines()[2].endsWith(",10.00,36.00,22.37,51.500000,-0.120000"))
        phone.satellites(listOf("GPS", "BEIDOU", "GALILEO"))
        assertEquals("Satellites in view: 3", phone.text("satellite_number_text_field"))
        // Each constellation is sent alone; QZSS is not in Phone.CONSTELLATIONS, is sent as
        // unknown and is shown as Other.
        for ((name, shown) in listOf("GPS" to "GPS", "GLONASS" to "GLONASS", "BEIDOU" to "BeiDou", "GALILEO" to "Galileo", "QZSS" to "Other")) {
            phone.satellites(listOf(name))
            assertEquals("GNSS: $shown", phone.text("gnss_provider_text_field"))
        }
    }

    @Test
    fun aRecreatedScreenLeavesNoGpsListenersOfTheOldOne() {
        phone.permission(true)
        val old = phone.activity
        val oldSatellites = old.findViewById<TextView>(R.id.satellite_number_text_field).text.toString()
        // Recreates the activity; the satellite status below must reach only the new one.
        phone.tap("theme_button")
        phone.satellites(listOf("GPS"))
        assertEquals(oldSatellites, old.findViewById<TextView>(R.id.satellite_number_text_field).text.toString())
        assertEquals("Satellites in view: 1", phone.text("satellite_number_text_field"))
        // Exactly one location listener is left, the new activity's.
        assertEquals(1, shadowOf(phone.activity.getSystemService(LocationManager::class.java)).locationUpdateListeners.size)
    }

    @Test
    fun refusedPermissionToastsAndStartsNoUpdates() {
        // A denial shows a toast; the fix sent afterwards must leave the speed at zero.
        phone.permission(false)
        assertEquals("Permission denied", phone.newToasts.last())
        phone.location(10f, 51.5, -0.12)
        assertEquals("GPS speed = 0.00 m/s", speeds()[0])
    }

    @Test
    fun withLocationOffTheFieldsAskToTurnItOn() {
        // Location is turned off before the grant, so the two GNSS fields show the request to turn
        // it on.
        phone.locationOff()
        phone.permission(true)
        assertEquals("Turn ON Location to use GPS", phone.text("satellite_number_text_field"))
        assertEquals("and restart the app.", phone.text("gnss_provider_text_field"))
    }

    @Test
    fun fifthLaunchRequestsTheReviewAtMostOnceAWeek() {
        // With the launch in PhoneTest's setup, this makes four launches, and no review is
        // requested yet.
        repeat(3) { phone.relaunch() }
        assertEquals(4, prefs.getInt("usageCount", 0))
        assertEquals(0L, prefs.getLong("lastRequestedReviewTime", 0))
        assertEquals(0, reviewRequests())
        // The fifth launch sets the count back to 0, stores a request time and logs one request,
        // with no dialog or toast shown.
        phone.relaunch()
        assertEquals(0, prefs.getInt("usageCount", -1))
        val requested = prefs.getLong("lastRequestedReviewTime", 0)
        assertTrue(requested > 0)
        assertEquals(1, reviewRequests())
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(phone.newToasts.isEmpty())
        // A high count alone asks for nothing here: the next launch raises it to 11 but keeps the
        // stored time, and no further request is logged.
        prefs.edit().putInt("usageCount", 10).apply()
        phone.relaunch()
        assertEquals(11, prefs.getInt("usageCount", 0))
        assertEquals(requested, prefs.getLong("lastRequestedReviewTime", 0))
        assertEquals(1, reviewRequests())
    }
}
