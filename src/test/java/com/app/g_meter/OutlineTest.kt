/*
 * Checks the outline that joins the farthest dot positions, one per 10-degree sector. The outline
 * button turns it on and off, announcing each change with a toast, and the drawn path is measured
 * through its bounds after three readings.
 */
package com.app.g_meter

import android.graphics.RectF
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** JOBS.md 10: the outline of the farthest points, one per 10-degree sector. */
class OutlineTest : PhoneTest() {
    @Test
    fun outlineOnAtLaunchReachesTheFarthestPointOfEachVisitedSector() {
        // The outline is off at launch, so the first tap enables it.
        phone.tap("perimeter_button")
        assertEquals("Outline enabled", phone.newToasts.last())
        phone.pick("spinner1", 0)
        // Readings of -0.5 G, -0.2 G on X, and then 0.3 G on Y. The first two fall in the same
        // sector, and the nearer one, 0.2 right, is not the farthest, so the bounds come from
        // (0.5, 0) and (0, 0.3).
        readings(-4.905f, 0f, 9.81f, -1.962f, 0f, 9.81f, 0f, 2.943f, 9.81f)
        val drawn = draw()
        val bounds = RectF().also { drawn.paths.single().computeBounds(it, true) }
        val (x, y) = drawn.centerX to drawn.centerY
        // Offsets are in units of centerX on both axes: left is the centre, right is 1.5 ×
        // centerX, top is the centre, and bottom is centerY + 0.3 × centerX, all within 0.01
        // pixel.
        assertArrayEquals(floatArrayOf(x, y, 1.5f * x, y + 0.3f * x), bounds.run { floatArrayOf(left, top, right, bottom) }, 0.01f)
        phone.tap("perimeter_button")
        assertEquals("Outline disabled", phone.newToasts.last())
        // Once disabled, no path is drawn at all.
        assertTrue(draw().paths.isEmpty())
    }
}
