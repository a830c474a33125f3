/*
 * Robolectric tests that start MainActivity through ComposeDriver and check the role picker and
 * its explanation, the chairman's scan starting and stopping, a long role text scrolling, the
 * opening tune playing once, and the update offer and install flow. Each test stores its driver in
 * ui so tearDown can close it. Statics that outlive a test in the JVM are reset by hand first.
 */
package com.vellero.justaminute

import android.app.DownloadManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import com.vellero.justaminute.stubs.Radio
import com.vellero.justaminute.stubs.UpdateServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val temp = TemporaryFolder()
    /**
     * Stays null if a test fails before launching, and tearDown then closes nothing.
     */
    private var ui: ComposeDriver<*>? = null

    @After fun tearDown() { ui?.close() }

    @Test
    fun opensOnThePickerExplainsARoleAndLeadsToTheChairmanAndBack() {
        val ui = Phones.launchApp().also { ui = it }
        ui.onText("Just a Minute")
        ui.tap(ui.onText("About the Chairman"))
        assertTrue(ui.all().any { n -> n.texts.any { it.startsWith("Your phone runs the game") } })
        ui.tap(ui.onText("Got it"))
        assertFalse(ui.all().any { n -> n.texts.any { it.startsWith("Your phone runs the game") } })

        ui.tap(ui.onText("Chairman"))
        ui.onText("Waiting for players\u2026")
        // The chairman screen adds one scan to Radio.scans; leaving it by back must remove that
        // scan through stopScan.
        assertEquals(1, Radio.scans.size) // the chairman's link is looking for buzzers
        ui.pressBack()
        ui.onText("About the Chairman")
        assertEquals(0, Radio.scans.size)
    }

    /**
     * A fixed screen size keeps the card's height known, so sixty lines of text overflow it.
     */
    @Test @Config(qualifiers = "w411dp-h891dp")
    fun aRoleTextTallerThanItsCardScrolls() {
        val ui = ComposeDriver.launch(ComponentActivity::class.java).also { ui = it }
        ui.activity.setContent { Column { RoleCard("Chairman", "Rule on each challenge.\n".repeat(60), mutableStateOf(null)) } }
        ui.idle()
        val scroll = ui.find { SemanticsProperties.VerticalScrollAxisRange in it.node.config }
        // A maximum above zero means the content is taller than its viewport.
        assertTrue(scroll.node.config[SemanticsProperties.VerticalScrollAxisRange].maxValue() > 0f)
    }

    @Test
    fun theOpeningTunePlaysOncePerProcess() {
        // Clearing the flag makes this launch act like the first one in a new process.
        ReflectionHelpers.setStaticField(Tune::class.java, "playedThisLaunch", false) // a new process
        // Every media source gets a 20,000 ms duration and no preparation delay, so a player can
        // start within the test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(20_000, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val ui = Phones.launchApp().also { ui = it }
        assertEquals(listOf(R.raw.minute_waltz), players.map { it.sourceResId })
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        // A second call in the same process must create no further player.
        Tune.playOpening(ui.activity)
        assertEquals(1, players.size)
    }

    /** Launches the app with a fresh update check against [served] (the stand-in's own folder by default). */
    private fun launchCheckingFor(served: File = File("stubs/update-server")): ComposeDriver<MainActivity> {
        UpdateServer.root = served
        // Resetting both makes the launch run a fresh check, and no offer from an earlier launch
        // can pass the asserts.
        ReflectionHelpers.setStaticField(AppUpdater::class.java, "checked", false)
        AppUpdater.available.value = null
        val asked = UpdateServer.requests
        // Closes any earlier driver first, because one test calls this once per served folder.
        val ui = Phones.launchApp().also { ui?.close(); ui = it }
        Phones.until("the update check") { UpdateServer.requests > asked }
        // The request count shows only that a request arrived, so the sleep gives the app's thread
        // time to handle the answer.
        Thread.sleep(300)
        ui.idle()
        return ui
    }

    private fun folderServing(manifest: String) = temp.newFolder().also {
        File(it, "jamapp/release").mkdirs()
        File(it, "jamapp/release/manifest.json").writeText(manifest)
    }

    @Test
    fun anUpdateIsOfferedOnlyForAHigherVersion() {
        // Three folders that must bring no offer: versionCode 1, a manifest that is not JSON, and
        // an empty folder.
        for (served in listOf(folderServing("""{"versionCode": 1, "versionName": "1.0", "url": "https://updates.example/a.apk"}"""),
                folderServing("{ not json"), temp.newFolder())) {
            launchCheckingFor(served)
            assertNull(served.toString(), AppUpdater.available.value)
        }
        val ui = launchCheckingFor()
        Phones.until("the offer") { AppUpdater.available.value != null }
        ui.idle()
        ui.onText("Update to v1.1")
    }

    @Test
    fun installAsksForThePermissionThenDownloadsOnResume() {
        val ui = launchCheckingFor()
        Phones.until("the offer") { AppUpdater.available.value != null }
        ui.idle()
        val packages = shadowOf(ui.activity.packageManager)
        // With installs refused, the tap must open the system setting and enqueue no download.
        packages.setCanRequestPackageInstalls(false)
        ui.tap(ui.onText("Update to v1.1"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ui.activity).nextStartedActivity.action)
        val downloads = shadowOf(ui.activity.getSystemService(DownloadManager::class.java))
        assertEquals(0, downloads.requestCount)

        packages.setCanRequestPackageInstalls(true)
        // Pause and resume act as the return from that setting, and the resume must enqueue
        // exactly one download.
        ui.controller.pause().resume()
        assertEquals(1, downloads.requestCount)
        assertEquals(Uri.parse("https://updates.example/jamapp/release/JustAMinuteApp-1.1.apk"), shadowOf(downloads.getRequest(0)).uri) // the first id the shadow gives
    }
}
