// Stand-in for the update server that AppUpdater asks (https://updates.example/jamapp/release/manifest.json),
// which can't be had here. Joined to the JVM's URL handling, it answers every https request for that one
// host with the file of the same path under [root] (stubs/update-server/ unless a test names another
// folder); a missing file answers as a server's 404 does, with FileNotFoundException. Every other host
// goes to the JVM's own https handler.
package com.vellero.justaminute.stubs

import java.io.File
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object UpdateServer {
    const val HOST = "updates.example"

    @Volatile var root = File("stubs/update-server")

    /** How many requests it has answered (or refused), so a caller can tell that the app asked. */
    @Volatile var requests = 0

    /** Installs the handler once per JVM (the JVM takes one URL handler factory). */
    fun install() {
        if (System.getProperty("jam.update-server") != null) return
        System.setProperty("jam.update-server", "installed")
        val jvmHttps = URL("https://localhost/") // made before the factory: it keeps the JVM's handler
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    if (u.host != HOST) return URL(jvmHttps, u.toString()).openConnection()
                    requests++
                    return File(root, u.path).toURI().toURL().openConnection()
                }
            }
        }
    }
}
