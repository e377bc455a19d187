package com.app.g_meter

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
@Config(qualifiers = "w360dp-h740dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PhoneTest {
    @get:Rule
    val storage = TemporaryFolder()
    lateinit var phone: Phone

    @Before
    fun launch() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        phone = Phone(storage.root)
        phone.launch()
    }

    @After
    fun close() {
        phone.controller.pause().stop().destroy()
    }
}
