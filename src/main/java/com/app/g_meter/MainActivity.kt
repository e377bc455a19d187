/*
 * Shows live readings from the accelerometer, linear acceleration, gravity and magnetic field
 * sensors, plus GPS speed, position and satellite status, and draws the selected pair of G axes as
 * a moving dot. Sensor events arrive in onSensorChanged, which copies each vector into its array.
 * For the source picked in the fourth spinner, it then runs sensorCalculation to smooth the
 * vector, convert it to G, track peaks and feed the dot view. The four spinners, the trail toggle
 * and the theme toggle store their choices in the PrefSettings preferences, which onCreate reads
 * back on each creation. While recording is on, each updateUI call appends one CSV row to a file
 * under Downloads/G-meter, while screenshots go to the image gallery through MediaStore.
 */
package com.app.g_meter

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.play.core.review.ReviewManagerFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Registers itself as the listener for all four sensors, so a single onSensorChanged tells their
 * events apart by sensor type.
 */
class MainActivity : AppCompatActivity(), SensorEventListener {
    private lateinit var sensorManager: SensorManager
    private var accelerometer: Sensor? = null
    private var linearAccelerometer: Sensor? = null
    private var gravitySensor: Sensor? = null
    private var magneticFieldSensor: Sensor? = null
    /**
     * Results of sensorCalculation: the XYZ magnitude in m/s² and in G, and the per-axis peaks in
     * G, which only grow until the reset button sets them back to 0.
     */
    private var xyzAccelValue = 0f
    private var xyzGValue = 0f
    private var maxXValue = 0f
    private var maxYValue = 0f
    private var maxZValue = 0f
    private var maxXYZValue = 0f
    /**
     * Smoothing state carried from one sensorCalculation call to the next. All start at 0, so with
     * heavy smoothing the first outputs climb from zero toward the real reading.
     */
    private var smoothedAccX = 0f
    private var smoothedAccY = 0f
    private var smoothedAccZ = 0f
    private var smoothedAzimuth = 0f
    private var smoothedPitch = 0f
    private var smoothedRoll = 0f
    /**
     * Smoothed axes divided by gConstant; these are the values shown, recorded and, after scaling,
     * sent to the dot view.
     */
    private var gXValue = 0f
    private var gYValue = 0f
    private var gZValue = 0f
    /**
     * Written by the location listener and read by updateUI; they stay 0 until the first GPS fix
     * arrives.
     */
    private var speedMPS = 0f
    private var speedKMH = 0f
    private var speedMPH = 0f
    private lateinit var xAccelText: TextView
    private lateinit var yAccelText: TextView
    private lateinit var zAccelText: TextView
    private lateinit var xyzAccelText: TextView
    private lateinit var xGText: TextView
    private lateinit var yGText: TextView
    private lateinit var zGText: TextView
    private lateinit var xyzGText: TextView
    private lateinit var absXText: TextView
    private lateinit var absYText: TextView
    private lateinit var absZText: TextView
    private lateinit var absXYZText: TextView
    private lateinit var azimuthTextField: TextView
    private lateinit var pitchTextField: TextView
    private lateinit var rollTextField: TextView
    private lateinit var speedMPSTextField: TextView
    private lateinit var speedKMHTextField: TextView
    private lateinit var speedMPHTextField: TextView
    private lateinit var satelliteNumber: TextView
    private lateinit var debugText: TextView
    private lateinit var perimeterButton: Button
    private lateinit var trailButton: Button
    private lateinit var resetButton: Button
    private lateinit var siriuslabButton: ImageButton
    private lateinit var dataRecButton: Button
    private lateinit var screenshotButton: ImageButton
    private lateinit var themeButton: ImageButton
    private lateinit var movingDotView: MovingDotView
    private lateinit var gnssProvider: TextView
    /**
     * Cached SDK level, compared against R to choose how the screenshot button proceeds.
     */
    private var androidVersion = 0
    /**
     * Divisor for the dot position. It starts at 0, but sensorCalculation sets it from the second
     * spinner's item before dividing, and each of the five items there matches one branch.
     */
    private var sensitivityCoefficient = 0f
    /**
     * Vector of the currently selected source, copied from one of the three arrays below at the
     * top of sensorCalculation.
     */
    private var accelerometerRawXValue = 0f
    private var accelerometerRawYValue = 0f
    private var accelerometerRawZValue = 0f
    /**
     * Latest vector from each sensor, overwritten in place by onSensorChanged, so a value stays
     * until that sensor reports again.
     */
    private var accelerometerValues = FloatArray(3)
    private var linearAccelerometerValues = FloatArray(3)
    private var gravitySensorValues = FloatArray(3)
    private var magneticFieldSensorValues = FloatArray(3)
    /**
     * Working buffers for SensorManager.getRotationMatrix and getOrientation; orientationAngles
     * holds azimuth, pitch and roll in radians until sensorCalculation converts them to degrees.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    /**
     * outlineOn starts false on each creation and is never stored, while trailOn is restored from
     * preferences in onCreate.
     */
    var outlineOn = false
    var trailOn = true
    /**
     * Set together with alpha in sensorCalculation: 100, 150, 200, 300 or 1000 for no smoothing
     * through level 4.
     */
    var smoothingSize = 100
    var isRecording = false
    private var recordingFile: File? = null
    /**
     * Text of each spinner's current item. onSensorChanged and sensorCalculation branch on exact
     * string matches, so these literals must stay identical to the spinner lists in onCreate. The
     * initial values hold only until the setSelection calls in onCreate fire the listener.
     */
    var spinner1selectItem = "No smoothing"
    var spinner2selectItem = "Sensitivity=0.1G"
    var spinner3selectItem = "Map axis X-Y"
    var spinner4selectItem = "Gravity + Acceleration"
    /**
     * Weight of the previous value in the smoothing: 0 passes each raw reading straight through,
     * while values near 1 make the output change slowly.
     */
    private var alpha = 0f
    private var dotXvalue = 0f
    private var dotYvalue = 0f
    private var isNightMode=false;
    private var latitude=0f
    private var longitude=0f
    /**
     * Kept so onDestroy can unregister them; each stays null if startLocationUpdates returns
     * before storing it.
     */
    private var gnssStatusCallback: GnssStatus.Callback? = null
    private var locationListener: LocationListener? = null

    /**
     * Standard gravity in m/s², used to convert acceleration to G: 9.81 m/s² gives 1.00 G.
     */
    private val gConstant = 9.81f
    /**
     * Last CSV row built by updateUI, including its trailing newline.
     */
    private var concatenatedString = ""

    /**
     * Applies the stored theme before setContentView so the layout inflates with day or night
     * resources. It then wires views, spinners and buttons, starts the sensors, asks for location
     * access if needed and may launch the review prompt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPrefAppTheme = getSharedPreferences("PrefSettings", MODE_PRIVATE)
        // Night mode is the default when nothing has been stored yet.
        isNightMode = sharedPrefAppTheme.getBoolean("NightMode", true)
        if (isNightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        // Keeps the screen from turning off while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        androidVersion = Build.VERSION.SDK_INT
        xAccelText = findViewById(R.id.accel_x_text_field)
        yAccelText = findViewById(R.id.accel_y_text_field)
        zAccelText = findViewById(R.id.accel_z_text_field)
        xyzAccelText = findViewById(R.id.accel_xyz_text_field)
        xGText = findViewById(R.id.g_x_text_field)
        yGText = findViewById(R.id.g_y_text_field)
        zGText = findViewById(R.id.g_z_text_field)
        xyzGText = findViewById(R.id.g_xyz_text_field)
        absXText = findViewById(R.id.abs_x_text_field)
        absYText = findViewById(R.id.abs_y_text_field)
        absZText = findViewById(R.id.abs_z_text_field)
        absXYZText = findViewById(R.id.abs_xyz_text_field)
        azimuthTextField = findViewById(R.id.azimuth_text_field)
        pitchTextField = findViewById(R.id.pitch_text_field)
        rollTextField = findViewById(R.id.roll_text_field)
        speedMPSTextField = findViewById(R.id.gps_speed_mps_variable_text_field)
        speedKMHTextField = findViewById(R.id.gps_speed_kmh_variable_text_field)
        speedMPHTextField = findViewById(R.id.gps_speed_mph_variable_text_field)
        satelliteNumber = findViewById(R.id.satellite_number_text_field)
        gnssProvider = findViewById(R.id.gnss_provider_text_field)
        // The dot view is created in code and added to the container frame; sensorCalculation
        // pushes sensitivity and position to it on each computed reading.
        movingDotView = MovingDotView(this)
        val container = findViewById<FrameLayout>(R.id.container)
        container.addView(movingDotView)

        // Spinners
        val spinner1: Spinner = findViewById(R.id.spinner1)
        val spinner2: Spinner = findViewById(R.id.spinner2)
        val spinner3: Spinner = findViewById(R.id.spinner3)
        val spinner4: Spinner = findViewById(R.id.spinner4)
        // One drawable instance serves as the background of all four spinners.
        val border = ContextCompat.getDrawable(this, R.drawable.spinner_border)
        spinner1.background = border
        spinner2.background = border
        spinner3.background = border
        spinner4.background = border
        val smoothing =
            listOf("No smoothing", "Smoothing level 1", "Smoothing level 2", "Smoothing level 3","Smoothing level 4")
        val sensitivity =
            listOf("Sensitivity=0.1G", "Sensitivity=0.5G", "Sensitivity=1G", "Sensitivity=5G", "Sensitivity=10G")
        val mapAxis =
            listOf("Map axis X-Y", "Map axis X-Z", "Map axis Y-Z")
        val accelerometerType =
            listOf("Gravity + Acceleration", "Acceleration only", "Gravity only")
        val smoothingAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, smoothing)
        val sensitivityAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sensitivity)
        val mapAxisAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, mapAxis)
        val accelerometerTypeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, accelerometerType)
        smoothingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sensitivityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mapAxisAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        accelerometerTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner1.adapter = smoothingAdapter
        spinner2.adapter = sensitivityAdapter
        spinner3.adapter = mapAxisAdapter
        spinner4.adapter = accelerometerTypeAdapter
        // One listener serves all four spinners and tells them apart by view id. Each branch
        // stores the item text used by sensorCalculation and saves the index under its own key, so
        // the choice survives restarts.
        val itemSelectListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>,
                view: View?,
                i: Int,
                l: Long
            ) {
                when (adapterView.id) {
                    R.id.spinner1-> {
                        spinner1selectItem = adapterView.getItemAtPosition(i).toString()
                        // Changing the smoothing level empties the dot view's stored trail points,
                        // so the trail starts fresh under the new setting.
                        movingDotView.trailPositions.clear()
                        val spinner1Setting = sharedPrefAppTheme.edit()
                        spinner1Setting.putInt("spinner1setting", i)
                        spinner1Setting.apply()
                    }
                    R.id.spinner2-> {
                        spinner2selectItem = adapterView.getItemAtPosition(i).toString()
                        val spinner2Setting = sharedPrefAppTheme.edit()
                        spinner2Setting.putInt("spinner2setting", i)
                        spinner2Setting.apply()
                    }
                    R.id.spinner3-> {
                        spinner3selectItem = adapterView.getItemAtPosition(i).toString()
                        val spinner3Setting = sharedPrefAppTheme.edit()
                        spinner3Setting.putInt("spinner3setting", i)
                        spinner3Setting.apply()
                    }
                    R.id.spinner4-> {
                        spinner4selectItem = adapterView.getItemAtPosition(i).toString()
                        val spinner4Setting = sharedPrefAppTheme.edit()
                        spinner4Setting.putInt("spinner4setting", i)
                        spinner4Setting.apply()
                    }
                }
            }
            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
        spinner1.onItemSelectedListener = itemSelectListener
        spinner2.onItemSelectedListener = itemSelectListener
        spinner3.onItemSelectedListener = itemSelectListener
        spinner4.onItemSelectedListener = itemSelectListener
        // Defaults for a first start: smoothing level 1, sensitivity 1G, map axis X-Y and gravity
        // plus acceleration.
        val selectedSpinner1Index = sharedPrefAppTheme.getInt("spinner1setting", 1)
        val selectedSpinner2Index = sharedPrefAppTheme.getInt("spinner2setting", 2)
        val selectedSpinner3Index = sharedPrefAppTheme.getInt("spinner3setting", 0)
        val selectedSpinner4Index = sharedPrefAppTheme.getInt("spinner4setting", 0)
        // The listener is attached before these calls, so the selection events that follow copy
        // the restored items into the spinnerNselectItem fields.
        spinner1.setSelection(selectedSpinner1Index)
        spinner2.setSelection(selectedSpinner2Index)
        spinner3.setSelection(selectedSpinner3Index)
        spinner4.setSelection(selectedSpinner4Index)

        // Buttons
        perimeterButton = findViewById(R.id.perimeter_button)
        // The outline flag lives only in memory, unlike the trail flag below, so it is off after
        // every start.
        perimeterButton.setOnClickListener { if (!outlineOn) {
            outlineOn = true
            showToast("Outline enabled")
        } else {
            outlineOn = false
            showToast("Outline disabled")
        }
        }
        // Restores the trail flag; each tap flips it and saves the new value immediately.
        trailOn=sharedPrefAppTheme.getBoolean("trailSetting", true)
        trailButton = findViewById(R.id.trail_button)
        trailButton.setOnClickListener {
            if (trailOn) {
                trailOn = false
                val trailSetting = sharedPrefAppTheme.edit()
                trailSetting.putBoolean("trailSetting", false)
                trailSetting.apply()
                showToast("Trail disabled")
            } else {
                trailOn = true
                val trailSetting = sharedPrefAppTheme.edit()
                trailSetting.putBoolean("trailSetting", true)
                trailSetting.apply()
                showToast("Trail enabled")
            }
        }
        resetButton = findViewById(R.id.value_reset_button)
        // Clears only the four peak fields; smoothed values, orientation and the dot trail keep
        // their state.
        resetButton.setOnClickListener {
            maxXValue = 0f
            maxYValue = 0f
            maxZValue = 0f
            maxXYZValue = 0f
            showToast("Max values reset")
        }
        screenshotButton = findViewById(R.id.screenshot_button)
        screenshotButton.setOnClickListener {
            // From Android R the screenshot is saved directly. On older versions
            // WRITE_EXTERNAL_STORAGE is checked first, and if it has to be requested, the grant
            // branch in onRequestPermissionsResult takes the screenshot.
            if (androidVersion >= Build.VERSION_CODES.R) {
                takeScreenshot()
            } else {
                checkAndRequestPermissions()
            }
        }
        dataRecButton = findViewById(R.id.data_recording_button)
        // Toggles recording. Starting creates a new CSV file and writes its two header lines. Rows
        // are appended later by updateUI through writeNewLineToFile, which opens and closes the
        // file for each row, so stopping only resets the flag and the button.
        dataRecButton.setOnClickListener {
            isRecording = !isRecording
            if (isRecording) {
                dataRecButton.text = "Stop data recording"
                dataRecButton.setBackgroundColor(ContextCompat.getColor(this, R.color.recording_color))
                // The name has one-second resolution and uses dots and underscores instead of
                // colons, giving a valid file name under the Downloads subfolder.
                val filename = "G-meter_${getFormattedTimestamp()}.csv"
                val downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val subFolder = File(downloadsFolder, "G-meter")
                if (!subFolder.exists()) {
                    subFolder.mkdirs()
                }
                val file = File(subFolder, filename)
                recordingFile = file
                try {
                    // Opening without append starts the file empty. The header has 22 columns, and
                    // the Date and Time columns are both filled by one timestamp that itself
                    // contains a comma.
                    FileOutputStream(file).use { outputStream ->
                        outputStream.write("G-meter acceleration data\n".toByteArray())
                        outputStream.write("Date,Time,X m/s2,Y m/s2,Z m/s2,XYZ m/s2,X G,Y G,Z G,XYZ G, Max G X, Max G Y, Max G Z, Max G XYZ, Azimuth, Pitch, Roll, GPS m/s, GPS KMH, GPS MPH, Latitude, Longitude\n".toByteArray())
                    }
                    showToast("New file created in /Downloads/G-meter")
                } catch (e: IOException) {
                    // On failure the toggle is undone so updateUI writes no rows, and the button
                    // gets the theme color back.
                    isRecording = false
                    dataRecButton.text = "Start data recording"
                    dataRecButton.setBackgroundColor(ContextCompat.getColor(this, if (isNightMode) R.color.night_objects else R.color.day_objects))
                    showToast("Error creating new file")
                }
            } else {
                // Stopping leaves recordingFile pointing at the finished file; the next start
                // replaces it with a new one.
                dataRecButton.text = "Start data recording"
                showToast("File saved")
                if (isNightMode) {
                    dataRecButton.setBackgroundColor(ContextCompat.getColor(this, R.color.night_objects))
                } else {
                    dataRecButton.setBackgroundColor(ContextCompat.getColor(this, R.color.day_objects))
                }
            }
        }
        themeButton = findViewById(R.id.theme_button)
        themeButton.setOnClickListener {
            // Reads the current mode, applies the opposite and stores the opposite as NightMode.
            // From night mode, isNightMode becomes true, day mode is applied and false is saved,
            // which onCreate reads on the next creation.
            val currentNightMode = AppCompatDelegate.getDefaultNightMode()
            isNightMode = currentNightMode == AppCompatDelegate.MODE_NIGHT_YES
            AppCompatDelegate.setDefaultNightMode(if (isNightMode) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES)
            val themeSetting = sharedPrefAppTheme.edit()
            themeSetting.putBoolean("NightMode", !isNightMode)
            themeSetting.apply()
            showToast("Theme changed")
        }

        // Sensor listeners start at once. Location updates start here only if fine location is
        // already granted, otherwise after the grant in onRequestPermissionsResult.
        setUpSensorStuff()
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), GPS_REQUEST_CODE)
        } else {
            startLocationUpdates()
        }
        // shouldShowInAppReview counts this call as one use, so each creation of the activity adds
        // one to the usage count.
        if (shouldShowInAppReview()) {
            startInAppReviewFlow()
        }
    }

    /**
     * Appends one line to the file chosen when recording started; if there is no such file or it
     * no longer exists, the line is dropped. Each call opens the file in append mode and the use
     * block closes it, so no stream stays open between rows.
     */
    fun writeNewLineToFile(newLine: String) {
        recordingFile?.let { file ->
            if (file.exists()) {
                try {
                    FileOutputStream(file, true).use { outputStream ->
                        outputStream.write(newLine.toByteArray())
                    }
                } catch (e: IOException) {
                    showToast("Error writing to file")
                }
            }
        }
    }

    /**
     * Sets up two separate callbacks: a GNSS status callback for satellite count and
     * constellation, and a GPS location listener for speed and position. Each registration sits
     * behind a permission check that returns early, and the callbacks are stored in fields so
     * onDestroy can remove them.
     */
    private fun startLocationUpdates() {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val net_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // With both providers off, the two labels ask the user to turn location on, but setup
        // still continues, so the callbacks are registered if permission exists.
        if (!gps_enabled && !net_enabled) {
            satelliteNumber.text = "Turn ON Location to use GPS"
            gnssProvider.text = "and restart the app."
        }
        // This local shadows the field of the same name, and the callback's own gnssProvider
        // string shadows the activity's TextView, which is why the label is reached through
        // this@MainActivity.
        val gnssStatusCallback = object : GnssStatus.Callback() {
            var numberOfSatellites = 0
            var gnssProvider = "NA"
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                numberOfSatellites = status.satelliteCount
                // Each satellite overwrites the name, so the label shows the constellation of the
                // satellite at the highest index in the status, not a list of all constellations.
                for (i in 0 until numberOfSatellites) {
                    when (status.getConstellationType(i)) {
                        GnssStatus.CONSTELLATION_GPS -> gnssProvider = "GPS"
                        GnssStatus.CONSTELLATION_GLONASS -> gnssProvider = "GLONASS"
                        GnssStatus.CONSTELLATION_BEIDOU -> gnssProvider = "BeiDou"
                        GnssStatus.CONSTELLATION_GALILEO -> gnssProvider = "Galileo"
                        else -> gnssProvider = "Other"
                    }
                }
                satelliteNumber.text = "Satellites in view: $numberOfSatellites"
                this@MainActivity.gnssProvider.text = "GNSS: $gnssProvider"
            }
        }
        // From R the callback runs on the main executor, from N to Q it uses a Handler on the main
        // looper, and below N no GNSS callback is registered. Both variants deliver on the main
        // thread, where the TextViews may be updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            lm.registerGnssStatusCallback(mainExecutor, gnssStatusCallback)
        } else {
            val handler = Handler(Looper.getMainLooper())
            if (ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lm.registerGnssStatusCallback(gnssStatusCallback, handler)
            }
        }
        this.gnssStatusCallback = gnssStatusCallback
        // Fills the speed and position fields that updateUI shows and records; the listener itself
        // does not touch any view.
        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                speedMPS = location.speed
                // 1 m/s is 3.6 km/h and about 2.237 mph, so 10 m/s gives 36.00 km/h and 22.37 mph.
                speedKMH = (speedMPS * 3.6).toFloat()
                speedMPH = (speedMPS*2.23693629).toFloat()
                latitude= location.latitude.toFloat()
                longitude= location.longitude.toFloat()
            }
            override fun onProviderEnabled(provider: String) {
            }
            override fun onProviderDisabled(provider: String) {
            }
        }
        // Location updates need fine or coarse location, and either one is enough to pass this
        // check.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        this.locationListener = locationListener
        // A minimum time of 0 ms and a minimum distance of 0 m ask for every fix the GPS provider
        // produces.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener)
    }

    /**
     * Asks the Play review manager for review info and, if that request succeeds, launches the
     * review flow over this activity; a failed request shows nothing.
     */
    fun startInAppReviewFlow() {
        val reviewManager = ReviewManagerFactory.create(this)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val flow = reviewManager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener { }
            }
        }
    }

    /**
     * Counts each call as one use and returns true only with at least 5 uses and more than a week
     * since the last prompt; on true it stores the current time and resets the count to 0. With no
     * stored time the week check passes at once, so the first prompt comes on the fifth start.
     * After that, a prompt needs five more starts and at least seven days.
     */
    fun shouldShowInAppReview(): Boolean {
        val sharedPreferences = getSharedPreferences("PrefSettings", MODE_PRIVATE)
        val lastRequestedReviewTime = sharedPreferences.getLong("lastRequestedReviewTime", 0)
        val currentTime = System.currentTimeMillis()
        val numberOfTimesApplicationUsed=sharedPreferences.getInt("usageCount", 0)+1
        sharedPreferences.edit().putInt("usageCount", numberOfTimesApplicationUsed).apply()
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the L suffix makes the product a Long.
        val oneWeekInMillis = 7 * 24 * 60 * 60 * 1000L
        val minimumUsageCount = 5
        if (numberOfTimesApplicationUsed >= minimumUsageCount && currentTime - lastRequestedReviewTime > oneWeekInMillis) {
            sharedPreferences.edit().putLong("lastRequestedReviewTime", currentTime).apply()
            sharedPreferences.edit().putInt("usageCount", 0).apply()
            return true
        }
        return false
    }

    private fun openWebPage(context: Context, url: String) {
        val webpage: Uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    /**
     * Takes the screenshot at once when storage write is granted; otherwise the outcome of the
     * request decides in onRequestPermissionsResult.
     */
    private fun checkAndRequestPermissions() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
        } else {
            takeScreenshot()
        }
    }

    /**
     * Routes results by request code and checks only the first result, since each request asks for
     * one permission. A denied storage request does nothing, while a denied location request shows
     * a toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takeScreenshot()
            }
        }else if (requestCode == GPS_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates()
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Timestamp for file names: day.month.year, then hour_minute_second.
     */
    private fun getFormattedTimestamp(): String {
        val sdf = SimpleDateFormat("dd.MM.yyyy_HH_mm_ss", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * Row timestamp to the millisecond. The comma between date and time splits it into the Date
     * and Time columns of the CSV.
     */
    private fun getTimestampWithCorrectFormat(): String {
        val sdf = SimpleDateFormat("dd.MM.yyyy,HH:mm:ss.SSS", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * Draws the content view into an ARGB bitmap of the view's size and saves it. The view must
     * already be laid out, because createBitmap throws for a width or height of 0.
     */
    private fun takeScreenshot() {
        val rootView: View = window.decorView.findViewById(android.R.id.content)
        val bitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The canvas is filled with the theme background first, so transparent areas of the view
        // come out black or white rather than transparent.
        if (isNightMode){
         canvas.drawColor(Color.BLACK)
        }else{
            canvas.drawColor(Color.WHITE)
        }
        rootView.draw(canvas)
        saveBitmapToGallery(bitmap)
    }

    /**
     * Inserts a new JPEG entry through MediaStore and writes the compressed bitmap into it. A null
     * uri from insert shows an error toast, and any exception is reported with its message.
     */
    private fun saveBitmapToGallery(bitmap: Bitmap) {
        val filename = "G-meter_${getFormattedTimestamp()}.jpg"
        val resolver: ContentResolver = contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from Q, so older versions leave the location to
                // MediaStore's default for images.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/G-meter")
            }
        }
        try {
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            uri?.let {
                resolver.openOutputStream(it).use { outputStream ->
                    if (outputStream != null) {
                        // Quality 85 on the 0 to 100 JPEG scale.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                    }
                    showToast("Image saved to gallery")
                }
            } ?: showToast("Error in saving image")
        } catch (e: Exception) {
            showToast("Exception in saving image: ${e.localizedMessage}")
        }
    }

    /**
     * Looks up the default sensor of each of the four types and registers this activity for each
     * at the fastest rate; getDefaultSensor returns null on devices without that sensor.
     */
    private fun setUpSensorStuff() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        linearAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST)
        sensorManager.registerListener(this, linearAccelerometer, SensorManager.SENSOR_DELAY_FASTEST)
        sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_FASTEST)
        sensorManager.registerListener(this, magneticFieldSensor, SensorManager.SENSOR_DELAY_FASTEST)
        }

    /**
     * Each event updates the array for its sensor. sensorCalculation runs only on events from the
     * source chosen in the fourth spinner, so its rate follows that sensor. The accelerometer
     * array is updated whatever the choice, because the orientation also reads it.
     */
    override fun onSensorChanged(sensorEvent: SensorEvent?) {
        if (sensorEvent?.sensor?.type == Sensor.TYPE_ACCELEROMETER ) {
            System.arraycopy(sensorEvent.values, 0, accelerometerValues, 0, sensorEvent.values.size)
            if (spinner4selectItem == "Gravity + Acceleration") {
                sensorCalculation()
            }
        }
        if (sensorEvent?.sensor?.type == Sensor.TYPE_LINEAR_ACCELERATION ) {
            System.arraycopy(sensorEvent.values, 0, linearAccelerometerValues, 0, sensorEvent.values.size)
            if (spinner4selectItem == "Acceleration only") {
                sensorCalculation()
            }
        }
        if (sensorEvent?.sensor?.type == Sensor.TYPE_GRAVITY ) {
            System.arraycopy(sensorEvent.values, 0, gravitySensorValues, 0, sensorEvent.values.size)
            if (spinner4selectItem == "Gravity only") {
                sensorCalculation()
            }
        }
        if (sensorEvent?.sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            val values = sensorEvent.values
            if (values != null) {
                System.arraycopy(values, 0, magneticFieldSensorValues, 0, sensorEvent.values.size)
            }
            // Orientation is recomputed only on magnetic field events, from the newest
            // accelerometer and magnetic vectors; sensorCalculation reads the stored angles on its
            // next run.
            SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticFieldSensorValues)
            SensorManager.getOrientation(rotationMatrix, orientationAngles)
        }
    }

    /**
     * Turns the latest vector of the selected source into smoothed m/s², G, peaks and orientation,
     * then passes the dot view its sensitivity and position. The steps must run in this order
     * because each uses the one before it: source, smoothing weight, smoothing, G, peaks, axis
     * choice and scaling.
     */
    private fun sensorCalculation() {
        if (spinner4selectItem == "Gravity + Acceleration") {
            accelerometerRawXValue = accelerometerValues[0]
            accelerometerRawYValue = accelerometerValues[1]
            accelerometerRawZValue = accelerometerValues[2]
        }
        if (spinner4selectItem == "Acceleration only") {
            accelerometerRawXValue = linearAccelerometerValues[0]
            accelerometerRawYValue = linearAccelerometerValues[1]
            accelerometerRawZValue = linearAccelerometerValues[2]
        }
        if (spinner4selectItem == "Gravity only") {
            accelerometerRawXValue = gravitySensorValues[0]
            accelerometerRawYValue = gravitySensorValues[1]
            accelerometerRawZValue = gravitySensorValues[2]
        }

        // Maps the smoothing item to alpha and smoothingSize; exactly one branch matches each of
        // the first spinner's five items.
        if (spinner1selectItem == "No smoothing") {
            alpha = 0.0f
            smoothingSize = 100
        }
        if (spinner1selectItem == "Smoothing level 1") {
            alpha = 0.8f
            smoothingSize = 150
        }
        if (spinner1selectItem == "Smoothing level 2") {
            alpha = 0.9f
            smoothingSize = 200
        }
        if (spinner1selectItem == "Smoothing level 3") {
            alpha = 0.99f
            smoothingSize = 300
        }
        if (spinner1selectItem == "Smoothing level 4") {
            alpha = 0.999f
            smoothingSize = 1000
        }
        // Exponential moving average. With alpha 0.9, a previous 0 and a raw 9.81, the result is
        // 0.9 × 0 + 0.1 × 9.81 = 0.981, and it keeps moving toward 9.81 while the reading holds.
        smoothedAccX = alpha * smoothedAccX + (1 - alpha) * accelerometerRawXValue
        smoothedAccY = alpha * smoothedAccY + (1 - alpha) * accelerometerRawYValue
        smoothedAccZ = alpha * smoothedAccZ + (1 - alpha) * accelerometerRawZValue

        // After conversion the azimuth lies between −180 and 180 degrees; adding 360 to negative
        // values maps it to 0 to 360, so −90 becomes 270.
        val azimuth = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
        val azimuthInDegrees = if (azimuth < 0) azimuth + 360 else azimuth
        val pitch = Math.toDegrees(orientationAngles[1].toDouble()).toFloat()
        val roll = Math.toDegrees(orientationAngles[2].toDouble()).toFloat()
        // The angles are smoothed with the same alpha as the acceleration axes.
        smoothedAzimuth = alpha * smoothedAzimuth + (1 - alpha) * azimuthInDegrees
        smoothedPitch = alpha * smoothedPitch + (1 - alpha) * pitch
        smoothedRoll = alpha * smoothedRoll + (1 - alpha) * roll

        // G values come from the smoothed axes, so smoothing also reaches G and the peaks. The
        // magnitude is summed in double: for 0, 0 and 9.81 m/s² it is 9.81 m/s², which gives 1.00
        // G.
        gXValue = smoothedAccX / gConstant
        gYValue = smoothedAccY / gConstant
        gZValue = smoothedAccZ / gConstant
        xyzAccelValue = sqrt(smoothedAccX.toDouble() * smoothedAccX + smoothedAccY.toDouble() * smoothedAccY + smoothedAccZ.toDouble() * smoothedAccZ)
            .toFloat()
        xyzGValue = xyzAccelValue / gConstant
        // Peaks track absolute G per axis, so a reading of −1.2 G on X raises maxXValue to 1.2.
        if (abs(gXValue) > maxXValue) {
            maxXValue = abs(gXValue)
        }
        if (abs(gYValue) > maxYValue) {
            maxYValue = abs(gYValue)
        }
        if (abs(gZValue) > maxZValue) {
            maxZValue = abs(gZValue)
        }
        // Combines the three axis peaks, which may come from different moments: peaks of 1, 0 and
        // 0.5 G give about 1.12 G.
        maxXYZValue = sqrt(maxXValue.toDouble() * maxXValue + maxYValue.toDouble() * maxYValue + maxZValue.toDouble() * maxZValue)
            .toFloat()

        // Scaling only changes the values passed to the dot view, so that the chosen sensitivity
        // spans the display. At 0.1G, a reading of 0.05 G becomes 0.5. At 10G, a reading of 5 G
        // becomes 0.5. gXValue..gZValue stay in G, so the G values shown and recorded are true G.
        if (spinner2selectItem == "Sensitivity=0.1G") {
            sensitivityCoefficient = 0.1f
        }
        if (spinner2selectItem == "Sensitivity=0.5G") {
            sensitivityCoefficient = 0.5f
        }
        if (spinner2selectItem == "Sensitivity=1G") {
            sensitivityCoefficient = 1f
        }
        if (spinner2selectItem == "Sensitivity=5G") {
            sensitivityCoefficient = 5f
        }
        if (spinner2selectItem == "Sensitivity=10G") {
            sensitivityCoefficient = 10f
        }

        // The selected pair of G axes becomes the dot's horizontal and vertical inputs.
        if (spinner3selectItem=="Map axis X-Y"){
            dotXvalue=gXValue
            dotYvalue=gYValue
        }
        if (spinner3selectItem=="Map axis X-Z"){
            dotXvalue=gXValue
            dotYvalue=gZValue
        }
        if (spinner3selectItem=="Map axis Y-Z"){
            dotXvalue=gYValue
            dotYvalue=gZValue
        }
        // The coefficient is sent before the position so the view draws the new point with the
        // current sensitivity, which the position is divided by so the chosen sensitivity spans the
        // outer ring.
        movingDotView.updateSensitivityCoefficient(sensitivityCoefficient)
        movingDotView.updateDotPosition(dotXvalue/sensitivityCoefficient, dotYvalue/sensitivityCoefficient)

    }

    /**
     * Writes each value to its TextView with two decimals in the default locale and, while
     * recording, builds one CSV row from the same fields and appends it. It updates views, so it
     * has to run on the main thread.
     */
    fun updateUI() {
        xAccelText.text = "X = " + String.format("%.2f", smoothedAccX) + " m/s2"
        yAccelText.text = "Y = " + String.format("%.2f", smoothedAccY) + " m/s2"
        zAccelText.text = "Z = " + String.format("%.2f", smoothedAccZ) + " m/s2"
        xyzAccelText.text = "XYZ = " + String.format("%.2f", xyzAccelValue) + " m/s2"
        xGText.text = "X = " + String.format("%.2f", gXValue) + " G"
        yGText.text = "Y = " + String.format("%.2f", gYValue) + " G"
        zGText.text = "Z = " + String.format("%.2f", gZValue) + " G"
        xyzGText.text = "XYZ = " + String.format("%.2f", xyzGValue) + " G"
        absXText.text = "MAX X = " + String.format("%.2f", maxXValue) + " G"
        absYText.text = "MAX Y = " + String.format("%.2f", maxYValue) + " G"
        absZText.text = "MAX Z = " + String.format("%.2f", maxZValue) + " G"
        absXYZText.text = "XYZ = " + String.format("%.2f", maxXYZValue) + " G"
        azimuthTextField.text = "Azimuth = " + String.format("%.2f", smoothedAzimuth) + "\u00B0"
        pitchTextField.text = "Pitch = " + String.format("%.2f", smoothedPitch) + "\u00B0"
        rollTextField.text = "Roll = " + String.format("%.2f", smoothedRoll) + "\u00B0"
        speedMPSTextField.text = "GPS speed = " + String.format("%.2f", speedMPS) + " m/s"
        speedKMHTextField.text = "GPS speed = " + String.format("%.2f", speedKMH) + " km/H"
        speedMPHTextField.text = "GPS speed = " + String.format("%.2f", speedMPH) + " MPH"
        // Rows use Locale.UK, so decimals use a point and the comma stays the only column
        // separator; latitude and longitude get six decimals. The 21 entries, with the timestamp
        // filling two columns, match the 22 header columns.
        if (isRecording) {
            val timestamp = getTimestampWithCorrectFormat()
            val dataToRecord = arrayOf(
                timestamp,
                String.format(Locale.UK, "%.2f", smoothedAccX),
                String.format(Locale.UK, "%.2f", smoothedAccY),
                String.format(Locale.UK, "%.2f", smoothedAccZ),
                String.format(Locale.UK, "%.2f", xyzAccelValue),
                String.format(Locale.UK, "%.2f", gXValue),
                String.format(Locale.UK, "%.2f", gYValue),
                String.format(Locale.UK, "%.2f", gZValue),
                String.format(Locale.UK, "%.2f", xyzGValue),
                String.format(Locale.UK, "%.2f", maxXValue),
                String.format(Locale.UK, "%.2f", maxYValue),
                String.format(Locale.UK, "%.2f", maxZValue),
                String.format(Locale.UK, "%.2f", maxXYZValue),
                String.format(Locale.UK, "%.2f", smoothedAzimuth),
                String.format(Locale.UK, "%.2f", smoothedPitch),
                String.format(Locale.UK, "%.2f", smoothedRoll),
                String.format(Locale.UK, "%.2f", speedMPS),
                String.format(Locale.UK, "%.2f", speedKMH),
                String.format(Locale.UK, "%.2f", speedMPH),
                String.format(Locale.UK, "%.6f", latitude),
                String.format(Locale.UK, "%.6f", longitude)
            )
            concatenatedString = dataToRecord.joinToString(",") + "\n"
            writeNewLineToFile(concatenatedString)
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * unregisterListener(this) removes this activity from all four sensors in one call.
     */
    override fun onDestroy() {
        sensorManager.unregisterListener(this)
        // The GNSS callback and the location listener hold this activity, so they go with it.
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        gnssStatusCallback?.let { lm.unregisterGnssStatusCallback(it) }
        locationListener?.let { lm.removeUpdates(it) }
        // The click listeners of these three buttons are cleared before the super call; the other
        // buttons keep theirs.
        perimeterButton.setOnClickListener(null)
        trailButton.setOnClickListener(null)
        resetButton.setOnClickListener(null)
        super.onDestroy()
    }

    /**
     * Request codes that onRequestPermissionsResult uses to tell the location request from the
     * storage request.
     */
    companion object {
        private const val GPS_REQUEST_CODE = 105
        private const val PERMISSION_REQUEST_CODE = 100
        private const val TAG = "MainActivity"
    }
}
