/*
 * Runs MainActivity on a Phone from the command line and plays a text file of events against it,
 * one per line. main() passes the two paths through system properties and runs run() through
 * JUnit, so Robolectric sets up the Android environment. Each line is first parsed into an action,
 * which checks its arguments and the views it names; only then does the phone act. New toasts are
 * printed after launch and after each action. A line that cannot be read is reported and skipped,
 * but an error while acting fails the run.
 */
package com.app.g_meter

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command (see README): runs MainActivity under Robolectric, which plays the phone,
 * and feeds it the events of a text file, one a line. It is no test: surefire does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-port-night-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private lateinit var phone: Phone

    @Test
    fun run() {
        // The storage folder is made absolute before the Phone points external storage at it.
        phone = Phone(File(System.getProperty("g_meter.folder")).absoluteFile)
        phone.launch()
        // Prints the toasts shown while launching.
        printToasts()
        File(System.getProperty("g_meter.events")).readLines().forEachIndexed { index, line ->
            val words = line.trim().split(Regex("\\s+"))
            // Lines starting with # are comments.
            if (words[0].isEmpty() || words[0].startsWith("#")) return@forEachIndexed
            // Parse errors, such as bad numbers, failed require checks, unknown views or an
            // unknown grant word, are all RuntimeExceptions; they are reported with a one-based
            // line number.
            val event = try {
                parse(words)
            } catch (e: RuntimeException) {
                println("line ${index + 1}: can't read \"${line.trim()}\"")
                return@forEachIndexed
            }
            // This runs outside the try, so a failure here ends the run and main exits with 1.
            event()
            printToasts()
        }
    }

    /** Reads one line into what the phone does for it; throws on a line it can't read. */
    private fun parse(words: List<String>): () -> Unit {
        // Counts the command word too, so "sensor" takes five words.
        fun size(n: Int) = require(words.size == n)
        return when (words[0]) {
            "sensor" -> {
                size(5)
                require(words[1] in Phone.SENSORS)
                // The semicolon ends the statement, so the lambda on the next line is the branch's
                // value and is not taken as an argument to the call before it.
                val (x, y, z) = words.drop(2).map { it.toFloat() };
                { phone.sensor(words[1], x, y, z) }
            }
            "tap" -> { size(2); phone.view<View>(words[1]); { phone.tap(words[1]) } }
            "pick" -> {
                size(3)
                val index = words[2].toInt()
                // The index must be within the spinner's items.
                require(index in 0 until phone.view<android.widget.Spinner>(words[1]).count);
                { phone.pick(words[1], index) }
            }
            "location" -> {
                size(4)
                val speed = words[1].toFloat()
                val (latitude, longitude) = words.drop(2).map { it.toDouble() };
                { phone.location(speed, latitude, longitude) }
            }
            "satellites" -> { { phone.satellites(words.drop(1)) } }
            "permission" -> {
                size(2)
                // A permission line is rejected unless a request is pending; getValue rejects any
                // word but grant or deny.
                requireNotNull(phone.pendingPermission)
                val grant = mapOf("grant" to true, "deny" to false).getValue(words[1]);
                { phone.permission(grant) }
            }
            "gps" -> { size(2); require(words[1] == "off"); { phone.locationOff() } }
            "launch" -> { size(1); { phone.relaunch() } }
            "show" -> { size(1); { show(phone.activity.findViewById(android.R.id.content)) } }
            "screen" -> {
                // Writes the PNG of a freshly drawn frame to the given path, relative to the
                // working directory.
                size(2);
                { File(words[1]).outputStream().use { phone.frame().compress(Bitmap.CompressFormat.PNG, 100, it) } }
            }
            else -> throw IllegalArgumentException()
        }
    }

    private fun show(view: View) {
        // Prints only text views, buttons included, whose ids are in the app's own package range
        // (top byte 0x7f), so framework views are skipped.
        if (view is TextView && view.id != View.NO_ID && view.id ushr 24 == 0x7f) {
            println("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        }
        // Children are visited depth first in their drawing order.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }

    private fun printToasts() {
        // Clearing after printing means each toast is printed once.
        phone.newToasts.forEach { println("toast: $it") }
        phone.newToasts.clear()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Exit code 2 marks wrong usage; 1 marks a failed run.
            if (args.size != 2) {
                System.err.println("usage: Start EVENTS_FILE STORAGE_FOLDER")
                exitProcess(2)
            }
            // JUnit makes its own instance and calls run() with no arguments, so the paths travel
            // as system properties.
            System.setProperty("g_meter.events", args[0])
            System.setProperty("g_meter.folder", args[1])
            // Only run() is executed; failures are printed with their stack traces.
            val result = JUnitCore().run(Request.method(Start::class.java, "run"))
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
