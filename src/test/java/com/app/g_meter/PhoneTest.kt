package com.app.g_meter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts MainActivity on a Phone before each test, on first launch, and closes it after. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-port-night-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PhoneTest {
    /**
     * A fresh folder for each test, so files from one test never show up in another.
     */
    @get:Rule
    val storage = TemporaryFolder()
    lateinit var phone: Phone

    @Before
    fun launch() {
        // The default night mode is static and outlives a test. Resetting it makes every test
        // start as a first launch.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        phone = Phone(storage.root)
        phone.launch()
    }

    @After
    fun close() {
        phone.close()
    }

    /**
     * The dot view is the first child of container.
     */
    fun dotView() = phone.view<FrameLayout>("container").getChildAt(0) as MovingDotView

    /** Draws one frame of the dot view and records what it draws. */
    fun draw(): Drawn {
        // A frame first runs pending work, so the recorded draw reflects all readings so far.
        phone.frame()
        val view = dotView()
        // The view is drawn a second time onto a recording canvas of its own size.
        return Drawn(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)).also { view.draw(it) }
    }

    /**
     * Values are taken in threes as x, y, z. A count that is not a multiple of 3 leaves a short
     * last group, which throws on destructuring.
     */
    fun readings(vararg xyz: Float) = xyz.toList().chunked(3).forEach { (x, y, z) -> phone.sensor("accelerometer", x, y, z) }

    /** A canvas that records the circles, texts and paths drawn on it. */
    class Drawn(bitmap: Bitmap) : Canvas(bitmap) {
        val circles = mutableListOf<Pair<FloatArray, Int>>()
        val texts = mutableListOf<String>()
        val paths = mutableListOf<Path>()
        val centerX = bitmap.width / 2f
        val centerY = bitmap.height / 2f

        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            // The paint's colour is recorded at draw time, since the paint may be reused.
            circles += floatArrayOf(cx, cy, radius) to paint.color
            super.drawCircle(cx, cy, radius, paint)
        }

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += text
            super.drawText(text, x, y, paint)
        }

        override fun drawPath(path: Path, paint: Paint) {
            // A copy, so later changes to the caller's path don't alter the record.
            paths += Path(path)
            super.drawPath(path, paint)
        }

        /** The moving dot: x and y as offsets from the centre in units of centerX. */
        val dot get() = circles.single { it.first[2] == 20f }.first.let { (x, y) -> listOf((x - centerX) / centerX, (y - centerY) / centerX) }
        /**
         * Everything but the dot (20) and the radius-10 circle, as fractions of centerX.
         */
        val rings get() = circles.filter { it.first[2] != 20f && it.first[2] != 10f }.map { it.first[2] / centerX }
    }
}
