/*
 * Checks a remote JSON manifest once per process for a version code higher than the installed one,
 * and publishes any newer release through a state flow. Install downloads that release's APK with
 * DownloadManager and opens it in the system installer. If the app may not yet request package
 * installs, install stores the update as pending and sends the user to settings. onResume then
 * retries it once the grant is given. The checked and pending flags are shared singleton state, so
 * the activity must call onResume for a deferred install to continue.
 */
package com.vellero.justaminute

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.net.URL

object AppUpdater {
    // The app reads this manifest to discover a newer release.
    private const val MANIFEST_URL = "https://updates.example/jamapp/release/manifest.json"

    /**
     * versionCode is compared against the installed version code; url is the APK location handed
     * to DownloadManager.
     */
    data class Update(val versionCode: Int, val versionName: String, val url: String)

    /**
     * Stays null until check finds a strictly higher versionCode, so observers can offer the
     * update only when one exists.
     */
    val available = MutableStateFlow<Update?>(null)
    private var checked = false
    private var pending: Update? = null

    /** One quiet check per process, run off the main thread. */
    fun check(ctx: Context) {
        if (checked) return
        // Set before the thread starts, so later calls return at once even if this fetch fails; a
        // failed check is not retried in the same process.
        checked = true
        Thread {
            // Any network or read failure ends the thread silently, leaving available unchanged.
            val txt = try {
                URL(MANIFEST_URL).openStream().use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (_: Throwable) { return@Thread }
            try {
                val j = JSONObject(txt)
                // versionCode and url are required, because getInt and getString throw when they
                // are missing and the catch below swallows it; versionName falls back to "?".
                val u = Update(j.getInt("versionCode"), j.optString("versionName", "?"), j.getString("url"))
                val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                // Example: installed 41 and manifest 42 publishes the update, while 42 against 42
                // does not.
                val cur = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
                if (u.versionCode > cur) available.value = u
            } catch (_: Throwable) { }
        }.start()
    }

    /** Download the update's APK and hand it to the system installer. */
    fun install(activity: Activity, u: Update) {
        // Without the unknown-sources grant the install is deferred: the update is remembered in
        // pending and onResume retries it.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            pending = u
            Toast.makeText(activity, "Please allow Just a Minute to install updates, then come back.", Toast.LENGTH_LONG).show()
            activity.startActivity(Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")))
            return
        }
        Toast.makeText(activity, "Downloading v${u.versionName}…", Toast.LENGTH_SHORT).show()
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(Uri.parse(u.url))
            .setTitle("Just a Minute app v${u.versionName}")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(activity, null, "JustAMinuteApp-${u.versionName}.apk")
        // The returned id lets the receiver ignore completion broadcasts for other downloads.
        val id = dm.enqueue(req)
        val rx = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return
                // Unregistering on the first matching broadcast makes the receiver act at most
                // once per install call; a failing unregister is ignored.
                try { activity.unregisterReceiver(this) } catch (_: Throwable) { }
                // A null uri here is treated as a failed download.
                val apk = dm.getUriForDownloadedFile(id)
                if (apk == null) {
                    Toast.makeText(activity, "Download failed — please try again.", Toast.LENGTH_LONG).show(); return
                }
                activity.startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
        }
        if (Build.VERSION.SDK_INT >= 33)
            activity.registerReceiver(rx, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
        else @Suppress("DEPRECATION") activity.registerReceiver(rx, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    /** Call on Activity.onResume: if an install was pending the unknown-sources grant, retry it. */
    fun onResume(activity: Activity) {
        pending?.let {
            if (activity.packageManager.canRequestPackageInstalls()) {
                // Cleared before install, so a repeated resume does not start a second download.
                pending = null
                install(activity, it)
            }
        }
    }
}
