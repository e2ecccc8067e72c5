package com.zenlanix.weatherstation

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.Places
import stubserver.StubServer
import java.io.File
import java.time.Duration

/**
 * The start: Robolectric hosts the app as a device would. The stub server runs, the location permission is granted
 * and the position from -Dstart.lat/-Dstart.lon is the device's last known location; then the launcher activity
 * starts and goes on to the main screen by itself. Prints the main screen's visible texts and writes
 * target/start/main.png. Run it with: mvn test -Dtest=StartApp -Dstart.lat=48.14 -Dstart.lon=11.58
 * In the test run it checks that the main screen shows the weather of the set position.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        // A device always has a screen brightness setting; Robolectric's starts without one.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val position = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = System.getProperty("start.lat", "48.14").toDouble()
            longitude = System.getProperty("start.lon", "11.58").toDouble()
            time = System.currentTimeMillis()
        }
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, position)

        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        var next = shadowOf(splash).nextStartedActivity
        // On a first start What's New shows and closes itself after ten seconds: let that time pass.
        for (i in 0 until 30) {
            if (next != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            next = shadowOf(splash).nextStartedActivity
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, next!!).setup().get()
        val before = texts(main.window.decorView).toString()
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (texts(main.window.decorView).toString() != before && StubServer.requests.any { it.path.contains("GetWeather") }) {
                // The answer arrived; give the screen a moment to settle.
                repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
                break
            }
            Thread.sleep(100)
        }
        val root = main.window.decorView
        val shown = texts(root)
        shown.forEach { println(it) }
        // The weather of the set position: its place's name and a temperature.
        assertTrue(shown.contains(Places.nearest(position.latitude, position.longitude).name("en")))
        assertTrue(shown.any { it.matches(Regex("-?\\d+(\\.\\d)?°")) })
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/main.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Main screen written to ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
