/*
 * Checks where the moving dot lands and which rings and labels the dot view draws, by sending
 * accelerometer readings through the Phone and recording one frame with draw(). Each test first
 * picks smoothing index 0, so every reading is used as it is. The dot's offset from the centre, in
 * units of half the view's width, is then compared with the reading divided by 9.81 and by the
 * chosen full scale. Spinner choices are checked again after a relaunch to show they are kept.
 */
package com.app.g_meter

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test

/** JOBS.md 4 (dot display), 6 (sensitivity) and 7 (axis map). */
class DisplayTest : PhoneTest() {
    /**
     * Compares both coordinates of the recorded dot within 0.005, which is well under the 0.1
     * steps these tests use.
     */
    private fun assertDot(x: Float, y: Float, drawn: Drawn) {
        assertEquals(x, drawn.dot[0], 0.005f)
        assertEquals(y, drawn.dot[1], 0.005f)
    }

    @Test
    fun dotSitsWhereTheAxesPutItOverTenRingsAndFiveLabels() {
        phone.pick("spinner1", 0)
        // At 9.81 m/s² per G these are 0.5 G, -0.3 G and 1 G, so at full scale 1G the dot is
        // expected half a radius left of centre and 0.3 above it: x is mirrored, y is not.
        readings(4.905f, -2.943f, 9.81f)
        val drawn = draw()
        assertDot(-0.5f, -0.3f, drawn)
        // Radii are rounded to two decimals before comparing; the expected list is ten evenly
        // spaced rings, from 0.1 to 1.0 of the half-width.
        assertEquals((1..10).map { it / 10f }, drawn.rings.map { Math.round(it * 100) / 100f })
        assertEquals(listOf("0.2G", "0.4G", "0.6G", "0.8G", "1.0G"), drawn.texts)
        // The radius-20 circle is the dot and the radius-10 circle is the centre mark; white
        // matches the night theme that the app opens in.
        assertEquals(Color.RED, drawn.circles.single { it.first[2] == 20f }.second)
        assertEquals(Color.WHITE, drawn.circles.single { it.first[2] == 10f }.second)
    }

    @Test
    fun sensitivityScalesTheDotButNotTheGReadoutsOrMaxima() {
        phone.pick("spinner1", 0)
        // Index 0 is the finest full scale, 0.1G, as the labels below show: 0.4905 m/s² is 0.05 G,
        // so the dot again sits half a radius left.
        phone.pick("spinner2", 0)
        readings(0.4905f, 0f, 9.81f)
        var drawn = draw()
        assertDot(-0.5f, 0f, drawn)
        // The G readout and its maximum show the true 0.05 G whatever the sensitivity is.
        assertEquals(listOf("X = 0.05 G", "MAX X = 0.05 G"), listOf(phone.text("g_x_text_field"), phone.text("abs_x_text_field")))
        assertEquals(listOf("0.02G", "0.04G", "0.06G", "0.08G", "0.10G"), drawn.texts)
        // Index 4 is the 10G scale: 49.05 m/s² is 5 G, again half of full scale, so the dot lands
        // where it did at 0.1G.
        phone.pick("spinner2", 4)
        readings(49.05f, 0f, 9.81f)
        drawn = draw()
        assertDot(-0.5f, 0f, drawn)
        assertEquals(listOf("X = 5.00 G", "MAX X = 5.00 G"), listOf(phone.text("g_x_text_field"), phone.text("abs_x_text_field")))
        assertEquals(listOf("2G", "4G", "6G", "8G", "10G"), drawn.texts)
        // The new activity must show the last pick, so the choice is stored across launches.
        phone.relaunch()
        assertEquals("Sensitivity=10G", phone.activity.spinner2selectItem)
    }

    @Test
    fun axisMapPicksThePairThatMovesTheDot() {
        phone.pick("spinner1", 0)
        phone.pick("spinner3", 1)
        // 0.2 G, 0.3 G and 0.4 G on X, Y and Z let each expected coordinate name its source axis.
        readings(1.962f, 2.943f, 3.924f)
        // Index 1 puts X, mirrored, across the screen and Z down it: (-0.2, 0.4).
        assertDot(-0.2f, 0.4f, draw())
        phone.pick("spinner3", 2)
        // The same readings are sent again after the pick, so only the map differs.
        readings(1.962f, 2.943f, 3.924f)
        // Index 2 takes Y, mirrored, across and Z down: (-0.3, 0.4). The relaunch shows this is
        // "Map axis Y-Z".
        assertDot(-0.3f, 0.4f, draw())
        phone.relaunch()
        assertEquals("Map axis Y-Z", phone.activity.spinner3selectItem)
    }
}
