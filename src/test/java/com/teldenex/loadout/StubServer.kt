package com.teldenex.loadout

import android.webkit.CookieManager
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import com.teldenex.loadout.Host.context
import com.teldenex.loadout.data.LoadoutApi
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.widget.AgendaWidget
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** Starts stubs/LoadoutServer.java on loopback once, as the README does, and what tests share. */
object StubServer {
    val url: String by lazy {
        val java = ProcessHandle.current().info().command().get()
        val process = ProcessBuilder(java, "stubs/LoadoutServer.java", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
    }

    /** A phone that stored the stub's address, signed in on the web and paired. */
    fun paired(login: String = "sam") {
        Prefs.setServerUrl(context, url)
        Host.webSignIn(url, login)
        runBlocking { LoadoutApi.pair(context, CookieManager.getInstance().getCookie(url)) }
    }

    /** A server that answers every request with this status and body, for faults the stub never makes. */
    fun answering(status: Int, body: String): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    /** WorkManager as tests use it: work runs at once, on a synchronous executor. */
    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    /**
     * Stops this test's work and lets Glance close its widget sessions on this test's main looper;
     * a session left open would take the next test's widget of the same id.
     */
    fun stopWork() {
        WorkManager.getInstance(context).cancelAllWork().result.get()
        repeat(10) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(20) }
    }

    fun work(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    /** The agenda widget's stored state, read back as AgendaWidget renders it. */
    fun widgetState(id: Int) = runBlocking {
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(id)
        AgendaWidget.read(getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId))
    }
}
