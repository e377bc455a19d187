/*
 * Checks the two buttons that write files. Data recording creates a CSV under Download/G-meter,
 * turns the button into a stop button in the recording colour, adds one line per drawn frame and
 * stops on a second tap. The screenshot saves a JPEG of the content view through MediaStore under
 * Pictures/G-meter. Below Android 11 it first waits for the storage permission, and a failed
 * insert is reported with a toast.
 */
package com.app.g_meter

import android.Manifest
import android.content.ContentValues
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** JOBS.md 12 (data recording) and 13 (screenshot). */
class RecordingTest : PhoneTest() {
    /** Taps the button and returns the one file it made in FOLDER/[folder], checking its name. */
    private fun tapForFile(button: String, folder: String, extension: String): File {
        // The file name holds the time to the second, so the names before and after the tap are
        // both accepted in case the clock ticks between them.
        val format = SimpleDateFormat("dd.MM.yyyy_HH_mm_ss", Locale.getDefault())
        val before = format.format(Date())
        phone.tap(button)
        val names = setOf(before, format.format(Date())).map { "G-meter_$it.$extension" }
        // The folder must exist and hold exactly one file; the assertion message is that file's
        // name.
        return File(storage.root, folder).listFiles()!!.single().also { assertTrue(it.name, it.name in names) }
    }

    /**
     * Assumes the button's background is a plain colour drawable; any other drawable fails the
     * cast.
     */
    private fun buttonColor() = (phone.view<Button>("data_recording_button").background as ColorDrawable).color

    @Test
    fun recordingWritesHeaderAndOneLinePerFrameUntilStopped() {
        // German formatting would write decimal commas, so the expected line below shows the CSV
        // numbers are written with points whatever the default locale is.
        Locale.setDefault(Locale.GERMANY)
        phone.pick("spinner1", 0)
        // 9.81 m/s² on X is exactly 1 G, which gives round values in every column.
        readings(9.81f, 0f, 0f)
        val file = tapForFile("data_recording_button", "Download/G-meter", "csv")
        assertEquals("New file created in /Downloads/G-meter", phone.newToasts.last())
        assertEquals("Stop data recording", phone.text("data_recording_button"))
        assertEquals(ContextCompat.getColor(phone.activity, R.color.recording_color), buttonColor())
        // After the tap's frame and this one the file has four lines: the title and three lines of
        // 22 comma-separated fields each.
        phone.frame()
        val lines = file.readLines()
        assertEquals("G-meter acceleration data", lines[0])
        assertEquals(4, lines.size)
        lines.drop(1).forEach { assertEquals(22, it.split(",").size) }
        // The first two fields are left out of the comparison. Next come m/s², G and maxima for X,
        // Y, Z and XYZ, then six 0.00 fields and two six-decimal zeros; the last five are the GPS
        // speeds and the position, zero while there is no fix.
        assertEquals("9.81,0.00,0.00,9.81,1.00,0.00,0.00,1.00,1.00,0.00,0.00,1.00,0.00,0.00,0.00,0.00,0.00,0.00,0.000000,0.000000",
            lines[3].split(",").drop(2).joinToString(","))
        phone.tap("data_recording_button")
        assertEquals("File saved", phone.newToasts.last())
        assertEquals("Start data recording", phone.text("data_recording_button"))
        // At night the stopped button returns to the night objects colour.
        assertEquals(ContextCompat.getColor(phone.activity, R.color.night_objects), buttonColor())
        phone.frame()
        // A frame after stopping adds no line.
        assertEquals(lines, file.readLines())
    }

    @Test
    fun stoppingByDayRestoresTheDayColour() {
        // The app opens at night, so this tap switches to day and recreates the activity before
        // recording starts and stops.
        phone.tap("theme_button")
        phone.tap("data_recording_button")
        phone.tap("data_recording_button")
        assertEquals(ContextCompat.getColor(phone.activity, R.color.day_objects), buttonColor())
    }

    @Test
    fun screenshotSavesAJpegOfTheScreenToTheGallery() {
        val file = tapForFile("screenshot_button", "Pictures/G-meter", "jpg")
        assertEquals("Image saved to gallery", phone.newToasts.last())
        val image = BitmapFactory.decodeFile(file.path)
        val content = phone.activity.findViewById<android.view.View>(android.R.id.content)
        // The image has the size of the content view, not of the whole window.
        assertEquals(listOf(content.width, content.height), listOf(image.width, image.height))
    }

    @Test
    fun belowAndroid11TheScreenshotWaitsForTheStoragePermission() {
        // Makes the activity act as Android 10.
        ReflectionHelpers.setField(phone.activity, "androidVersion", 29)
        // The tap now asks for WRITE_EXTERNAL_STORAGE; as the latest request it is the one that
        // permission(true) answers, not the location request from launch.
        phone.tap("screenshot_button")
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(phone.activity).lastRequestedPermission.requestedPermissions.single())
        // Nothing has been written yet.
        assertFalse(File(storage.root, "Pictures").exists())
        phone.permission(true)
        assertEquals(1, File(storage.root, "Pictures/G-meter").list()!!.size)
    }

    @Test
    fun anInsertWithNoEntryShowsTheError() {
        Robolectric.setupContentProvider(NoEntry::class.java, MediaStore.AUTHORITY)
        phone.tap("screenshot_button")
        assertEquals("Error in saving image", phone.newToasts.last())
    }

    class NoEntry : MediaStoreStandIn() {
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    }
}
