/*
 * Checks the state of a first launch: the activity is resumed in night mode with the screen kept
 * on, the four spinners and the activity's own fields hold their defaults, the activity listens to
 * every sensor the Phone added, and one location permission request is made.
 */
package com.app.g_meter

import android.Manifest
import android.hardware.SensorManager
import android.view.WindowManager
import android.widget.Spinner
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : PhoneTest() {
    @Test
    fun firstLaunchOpensInNightWithDefaultsSensorsAndLocationRequest() {
        val activity = phone.activity
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        // PhoneTest sets the default mode to follow-system before each launch, so YES here must
        // come from the app itself.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The window flags are a bit set; a non-zero AND means keep-screen-on is set.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Spinners spinner1 to spinner4 are read in order: smoothing, sensitivity, axis map and
        // sensor type.
        assertEquals(
            listOf("Smoothing level 1", "Sensitivity=1G", "Map axis X-Y", "Gravity + Acceleration"),
            (1..4).map { phone.view<Spinner>("spinner$it").selectedItem.toString() })
        // The activity keeps the selected labels as strings, and these must match the spinners.
        assertEquals("Smoothing level 1", activity.spinner1selectItem)
        assertEquals("Gravity + Acceleration", activity.spinner4selectItem)
        assertTrue(activity.trailOn)
        val sensorManager = activity.getSystemService(SensorManager::class.java)
        // Every type in Phone.SENSORS must have the activity registered, including both linear
        // acceleration and gravity, though only one of them drives the readouts.
        for (type in Phone.SENSORS.values) {
            assertTrue(shadowOf(sensorManager).hasListener(activity, sensorManager.getDefaultSensor(type)))
        }
        // single() also asserts that the request asks for exactly one permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }
}
