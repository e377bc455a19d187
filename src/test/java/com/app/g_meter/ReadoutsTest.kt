/*
 * Checks the text readouts. Accelerometer readings appear in m/s², in G, and as running maxima of
 * absolute values. Orientation is shown from accelerometer and magnetic readings, with azimuth in
 * 0 to 360. The sensor type spinner decides which sensor feeds the readouts, and the reset button
 * zeroes the maxima.
 */
package com.app.g_meter

import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** JOBS.md 2 (readouts), 3 (orientation), 8 (sensor type) and 11 (reset). */
class ReadoutsTest : PhoneTest() {
    /**
     * Order matters to the slices below: four m/s² fields, four G fields, then four maxima.
     */
    private val fields = listOf("accel_x", "accel_y", "accel_z", "accel_xyz", "g_x", "g_y", "g_z", "g_xyz", "abs_x", "abs_y", "abs_z", "abs_xyz")
    private fun readouts() = fields.map { phone.text("${it}_text_field") }

    @Test
    fun readingsGiveMetresPerSecondGAndMaxima() {
        phone.pick("spinner1", 0)
        // 2.943, -9.81 and 19.62 m/s² are 0.30, -1.00 and 2.00 G. The magnitude is √(8.66 + 96.24
        // + 384.94) ≈ 22.13 m/s², or 2.26 G. Max Y shows 1.00 with no sign, so the maxima are
        // absolute values.
        readings(2.943f, -9.81f, 19.62f)
        assertEquals(listOf("X = 2.94 m/s2", "Y = -9.81 m/s2", "Z = 19.62 m/s2", "XYZ = 22.13 m/s2",
            "X = 0.30 G", "Y = -1.00 G", "Z = 2.00 G", "XYZ = 2.26 G",
            "MAX X = 0.30 G", "MAX Y = 1.00 G", "MAX Z = 2.00 G", "XYZ = 2.26 G"), readouts())
        // This reading is 0.10 G on X and about 1.00 G overall, so X follows it while the maxima
        // keep 0.30, 2.00 and 2.26.
        readings(0.981f, 0f, 9.81f)
        assertEquals(listOf("X = 0.98 m/s2", "X = 0.10 G", "MAX X = 0.30 G", "MAX Z = 2.00 G", "XYZ = 2.26 G"),
            readouts().slice(listOf(0, 4, 8, 10, 11)))
    }

    @Test
    fun resetZeroesTheMaximaUntilTheNextReading() {
        phone.pick("spinner1", 0)
        readings(2.943f, -9.81f, 19.62f)
        // The reset shows a toast and sets every maximum to zero until the next reading.
        phone.tap("value_reset_button")
        assertEquals("Max values reset", phone.newToasts.last())
        assertEquals(listOf("MAX X = 0.00 G", "MAX Y = 0.00 G", "MAX Z = 0.00 G", "XYZ = 0.00 G"), readouts().takeLast(4))
        // The next reading alone sets the maxima: 0.10 G, 0 and 1.00 G, with magnitude √(0.96 +
        // 96.24) ≈ 9.86 m/s², which is 1.00 G.
        readings(0.981f, 0f, 9.81f)
        assertEquals(listOf("MAX X = 0.10 G", "MAX Y = 0.00 G", "MAX Z = 1.00 G", "XYZ = 1.00 G"), readouts().takeLast(4))
    }

    @Test
    fun accelerometerAndMagneticFieldGiveOrientationInZeroTo360() {
        val gravity = floatArrayOf(1f, 2f, 9.5f)
        val field = floatArrayOf(20f, 20f, -40f)
        val rotation = FloatArray(9)
        val angles = FloatArray(3)
        // The expected angles come from Android's own rotation matrix and orientation calls on the
        // same inputs.
        SensorManager.getRotationMatrix(rotation, null, gravity, field)
        SensorManager.getOrientation(rotation, angles)
        val (azimuth, pitch, roll) = angles.map { Math.toDegrees(it.toDouble()) }
        // A negative azimuth makes sure the test covers the +360 shift.
        assertTrue(azimuth < 0)
        phone.pick("spinner1", 0)
        // Gravity is sent before and after the magnetic field, so the last accelerometer reading
        // arrives when both are known.
        readings(*gravity)
        phone.sensor("magnetic", field[0], field[1], field[2])
        readings(*gravity)
        // Only azimuth is shifted by 360; pitch and roll are shown as computed, with two decimals
        // in the default locale.
        assertEquals(listOf("Azimuth = %.2f°".format(azimuth + 360), "Pitch = %.2f°".format(pitch), "Roll = %.2f°".format(roll)),
            listOf("azimuth", "pitch", "roll").map { phone.text("${it}_text_field") })
    }

    @Test
    fun onlyTheChosenSensorDrivesTheReadoutsAndTheChoiceIsRestored() {
        phone.pick("spinner1", 0)
        // Index 1 makes linear acceleration the only source, so the accelerometer and gravity
        // readings below leave X at 0.00.
        phone.pick("spinner4", 1)
        phone.sensor("accelerometer", 5f, 5f, 5f)
        phone.sensor("gravity", 6f, 6f, 6f)
        assertEquals("X = 0.00 m/s2", phone.text("accel_x_text_field"))
        phone.sensor("linear", 1f, 2f, 3f)
        assertEquals("X = 1.00 m/s2", phone.text("accel_x_text_field"))
        // Index 2, "Gravity only" as the relaunch shows, ignores linear readings, so X stays 1.00
        // until a gravity reading arrives.
        phone.pick("spinner4", 2)
        phone.sensor("linear", 4f, 4f, 4f)
        assertEquals("X = 1.00 m/s2", phone.text("accel_x_text_field"))
        phone.sensor("gravity", 0f, 0f, 9.81f)
        assertEquals("Z = 9.81 m/s2", phone.text("accel_z_text_field"))
        phone.relaunch()
        assertEquals("Gravity only", phone.activity.spinner4selectItem)
    }
}
