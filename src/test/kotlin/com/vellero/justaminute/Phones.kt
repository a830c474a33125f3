package com.vellero.justaminute

import android.Manifest
import android.content.Context
import android.os.Looper
import com.vellero.justaminute.stubs.UpdateServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: phones in one JVM (each its own Context, so its own Bluetooth adapter) and waiting for the radio. */
object Phones {
    val app get() = RuntimeEnvironment.getApplication()

    fun grantBluetooth() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)

    /** MainActivity as the launcher starts it, with the Bluetooth permissions granted and the update server's stand-in. */
    fun launchApp(): ComposeDriver<MainActivity> {
        grantBluetooth()
        UpdateServer.install()
        return ComposeDriver.launch(MainActivity::class.java)
    }

    fun newPhone(): Context = app.createConfigurationContext(app.resources.configuration)

    /** Runs the main looper (where the radio delivers) until [done] holds; the app's own threads run meanwhile. */
    fun until(what: String, timeoutMs: Long = 10_000, detail: () -> Any? = { "" }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        }
        fail("timed out waiting for $what ${detail()}")
    }
}
