package com.app.g_meter

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Spinner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Plays the phone's part for MainActivity under Robolectric: it starts the app with the four
 * sensors present and feeds it readings, taps, picks, fixes and permission answers, drawing one
 * frame after each, as the display would. The start command (Start.kt) and the tests use it.
 */
class Phone(storage: File) {
    /**
     * Permissions are granted or denied on this application's shadow, and toasts are read from it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by launch(); using activity before the first launch throws.
     */
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller on each use, so after relaunch() it is the new activity.
     */
    val activity: MainActivity get() = controller.get()
    /**
     * The request already answered, compared by identity so that pendingPermission ignores it; a
     * later request object becomes pending again.
     */
    private var answered: ShadowActivity.PermissionsRequest? = null
    /**
     * How many of the shadow's shown toasts have already been copied; that list only grows, so
     * frame() copies just the tail.
     */
    private var toastsSeen = 0
    /**
     * New toast texts in the order shown. Nothing here clears it; Start clears it after printing.
     */
    val newToasts = mutableListOf<String>()

    init {
        // Both directories point at the given folder, so files the app writes land there, for
        // example under Download/G-meter and Pictures/G-meter.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        val sensorManager = app.getSystemService(SensorManager::class.java)
        // Without these shadow sensors getDefaultSensor would return null and the activity could
        // not register for them.
        for (type in SENSORS.values) shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type))
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }

    fun launch() {
        // setup() takes the activity through create, start, resume and visible; the frame then
        // draws the first screen and collects any launch toasts.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        frame()
    }

    fun close() {
        // The old activity stays reachable through activity until the next launch() replaces the
        // controller.
        controller.pause().stop().destroy()
    }

    /** Closes the app and starts it again; preferences, files and settings stay. */
    fun relaunch() {
        // A new controller replaces the old one. The application, its preferences and the storage
        // folder are not reset.
        close()
        launch()
    }

    fun sensor(name: String, x: Float, y: Float, z: Float) {
        // Only names in SENSORS are accepted; any other throws IllegalArgumentException.
        val type = SENSORS[name] ?: throw IllegalArgumentException("no sensor $name")
        val sensorManager = activity.getSystemService(SensorManager::class.java)
        // The event is built for the default sensor of that type, with its three values and the
        // current nano time as timestamp.
        val event = SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(type))
            .setValues(floatArrayOf(x, y, z)).setTimestamp(System.nanoTime()).build()
        // The shadow hands the event to each listener registered for that sensor.
        shadowOf(sensorManager).sendSensorEventToListeners(event)
        frame()
    }

    fun tap(id: String) {
        // The click listener runs at once; the frame then runs whatever work it posted.
        view<View>(id).performClick()
        frame()
    }

    fun pick(spinner: String, index: Int) {
        // frame() lets the selection callback and any redraw run on the main looper before the
        // caller reads the screen.
        view<Spinner>(spinner).setSelection(index)
        frame()
    }

    fun location(speed: Float, latitude: Double, longitude: Double) {
        // A GPS-provider fix stamped with the current time; speed is in m/s.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.speed = speed
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        }
        // The shadow passes the fix to the listeners registered with the location manager.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(location)
        frame()
    }

    fun satellites(names: List<String>) {
        val status = GnssStatus.Builder()
        // Each name becomes one satellite numbered from 1, with the same values in every other
        // field; names are matched in upper case, and unknown ones get CONSTELLATION_UNKNOWN.
        names.forEachIndexed { i, name ->
            status.addSatellite(CONSTELLATIONS[name.uppercase()] ?: GnssStatus.CONSTELLATION_UNKNOWN,
                i + 1, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f)
        }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateGnssStatus(status.build())
        frame()
    }

    /**
     * The last request the activity made, or null if there is none or it is the one already
     * answered.
     */
    val pendingPermission get() = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }

    /** Answers the pending permission request as the user would in Android's dialog. */
    fun permission(grant: Boolean) {
        // Throws IllegalStateException when nothing is pending.
        val request = checkNotNull(pendingPermission) { "no permission request is pending" }
        answered = request
        val permissions = request.requestedPermissions
        // The app's permission state changes before the callback, so checks made inside the
        // callback see the answer.
        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every permission in the request gets the same result.
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        frame()
    }

    /**
     * Only turns the location setting off; no frame is drawn and no listener is told.
     */
    fun locationOff() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
    }

    /** Runs the main looper and draws one frame of the screen, which runs MovingDotView.onDraw. */
    fun frame(): Bitmap {
        // Posted work, such as listener callbacks and recreations, runs before drawing, so the
        // frame shows its results.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // The bitmap matches the decor view's current size, so it covers the whole window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Only toasts shown since the last frame are added; the text is read from the shadow's
        // private field.
        for (toast in shadowOf(app).shownToasts.drop(toastsSeen)) {
            newToasts += ReflectionHelpers.getField<String>(shadowOf(toast), "text")
        }
        toastsSeen = shadowOf(app).shownToasts.size
        return bitmap
    }

    /**
     * Resolves the id name in the app's package; an unknown name or a view missing from the
     * current screen throws IllegalArgumentException. The cast to T is not checked here, so a
     * wrong type fails where the result is used.
     */
    fun <T : View> view(id: String): T =
        activity.findViewById(activity.resources.getIdentifier(id, "id", activity.packageName))
            ?: throw IllegalArgumentException("no view $id")

    fun text(id: String): String = view<android.widget.TextView>(id).text.toString()

    companion object {
        // The names that sensor() and Start's "sensor" lines accept, and the sensors the
        // constructor adds.
        val SENSORS = mapOf(
            "accelerometer" to Sensor.TYPE_ACCELEROMETER,
            "linear" to Sensor.TYPE_LINEAR_ACCELERATION,
            "gravity" to Sensor.TYPE_GRAVITY,
            "magnetic" to Sensor.TYPE_MAGNETIC_FIELD
        )
        // Only these four constellations map to a type; any other name, QZSS for example, is sent
        // as unknown.
        val CONSTELLATIONS = mapOf(
            "GPS" to GnssStatus.CONSTELLATION_GPS,
            "GLONASS" to GnssStatus.CONSTELLATION_GLONASS,
            "BEIDOU" to GnssStatus.CONSTELLATION_BEIDOU,
            "GALILEO" to GnssStatus.CONSTELLATION_GALILEO
        )
    }
}
