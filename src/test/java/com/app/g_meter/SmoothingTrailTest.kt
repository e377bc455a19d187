/*
 * Checks smoothing and the dot's trail. The smoothing level changes the readout, and picking a
 * level clears the trail. The trail keeps at most 100 positions and adds one per reading while it
 * is on. The trail button stops and restarts it, and both settings return after a relaunch.
 */
package com.app.g_meter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** JOBS.md 5 (smoothing) and 9 (trail). */
class SmoothingTrailTest : PhoneTest() {
    @Test
    fun smoothingWeighsReadingsAndLimitsAndClearsTheTrail() {
        phone.pick("spinner1", 2)
        // Two readings of 9.81 on X show 1.86. That matches weighting each reading 0.1 against the
        // previous value, starting from zero: 0.981, then 0.981 + 0.9 × 0.981 ≈ 1.86.
        readings(9.81f, 0f, 0f, 9.81f, 0f, 0f)
        assertEquals("X = 1.86 m/s2", phone.text("accel_x_text_field"))
        // Each reading adds one trail position.
        assertEquals(2, dotView().trailPositions.size)
        phone.pick("spinner1", 0)
        // Picking a smoothing level empties the trail.
        assertEquals(0, dotView().trailPositions.size)
        // 102 readings of 0.5 G on X with no smoothing: the readout shows 4.905 rounded to 4.91,
        // and the trail stops at 100 positions.
        readings(*FloatArray(3 * 102) { if (it % 3 == 0) 4.905f else 0f })
        assertEquals("X = 4.91 m/s2", phone.text("accel_x_text_field"))
        assertEquals(100, dotView().trailPositions.size)
        phone.relaunch()
        assertEquals("No smoothing", phone.activity.spinner1selectItem)
    }

    @Test
    fun trailButtonStopsAndRestartsTheTrailAndIsRestored() {
        // The trail is on at launch, so this reading is recorded.
        readings(1f, 1f, 1f)
        phone.tap("trail_button")
        assertEquals("Trail disabled", phone.newToasts.last())
        readings(2f, 2f, 2f)
        // While disabled no position is added, and the one already recorded is kept.
        assertEquals(1, dotView().trailPositions.size)
        phone.tap("trail_button")
        assertEquals("Trail enabled", phone.newToasts.last())
        readings(3f, 3f, 3f)
        assertEquals(2, dotView().trailPositions.size)
        phone.tap("trail_button")
        // The third tap leaves the trail off, and the relaunch must keep it off.
        phone.relaunch()
        assertFalse(phone.activity.trailOn)
    }
}
