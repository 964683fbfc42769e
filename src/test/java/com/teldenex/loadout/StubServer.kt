package com.teldenex.loadout

import android.content.Context
import android.webkit.CookieManager
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.teldenex.loadout.data.Prefs
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric

/** Starts stubs/LoadoutServer.java on loopback once, as the README does, and signs in through it. */
object StubServer {
    val url: String by lazy {
        val java = ProcessHandle.current().info().command().get()
        val process = ProcessBuilder(java, "stubs/LoadoutServer.java", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
    }

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** What the phone does before WorkManager is used: run the manifest's startup provider. */
    fun startWorkManager() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.teldenex.loadout.androidx-startup")
    }

    /** The web sign-in: POST /login, and the session cookie set where the WebView keeps it. */
    fun webSignIn(login: String = "sam") {
        val conn = URL("$url/login").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.instanceFollowRedirects = false
        conn.doOutput = true
        conn.outputStream.use { it.write("name=$login".toByteArray()) }
        val cookie = conn.getHeaderField("Set-Cookie").substringBefore(";")
        CookieManager.getInstance().setCookie(url, cookie)
    }

    /** A stored server and a paired token, as after job 5. */
    fun paired(login: String = "sam") {
        Prefs.setServerUrl(context, url)
        webSignIn(login)
        kotlinx.coroutines.runBlocking { com.teldenex.loadout.data.LoadoutApi.pair(context, CookieManager.getInstance().getCookie(url)) }
    }
}
