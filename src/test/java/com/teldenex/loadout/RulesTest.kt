/*
 * Checks the parsing, address, API error, widget-state and deep-link rules by calling the data and
 * widget helpers directly. Servers are either absent, an unreachable port, or StubServer.answering
 * stubs with a fixed status and body. Each case compares against an exact expected value or an
 * expected exception type.
 */
package com.teldenex.loadout

import android.content.Intent
import androidx.core.net.toUri
import androidx.datastore.preferences.core.mutablePreferencesOf
import com.teldenex.loadout.Host.context
import com.teldenex.loadout.StubServer.answering
import com.teldenex.loadout.data.Agenda
import com.teldenex.loadout.data.AgendaItem
import com.teldenex.loadout.data.ApiException
import com.teldenex.loadout.data.LoadoutApi
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.ui.Intents
import com.teldenex.loadout.widget.AgendaWidget
import com.teldenex.loadout.widget.AgendaWidget.Status
import com.teldenex.loadout.widget.AgendaWidgetReceiver
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before fun setUp() { StubServer.workManager() }
    @After fun tearDown() = StubServer.stopWork()

    @Test fun agendaParsing() {
        // Only kind, id and title keep the given values; the expected item's other fields are null
        // except the last, which is "/".
        val item = AgendaItem.parse(JSONObject("""{"kind":"task","id":"1","title":"Call","subtitle":"","time":null}"""))
        assertEquals(AgendaItem("task", "1", "Call", null, null, null, null, "/"), item)
        // An object with only kind and id throws instead of yielding a partial item.
        assertThrows(JSONException::class.java) { AgendaItem.parse(JSONObject("""{"kind":"job","id":"1"}""")) }
        val day = """{"date":"2026-05-04","items":[]}"""
        // A day with no items gives zero overdue tasks.
        assertEquals(0, Agenda.parse("""{"from":"2026-05-04","days":[$day]}""").overdueTasks)
        // A missing from, missing days, or a day without items each throw JSONException.
        for (bad in listOf("""{"days":[$day]}""", """{"from":"2026-05-04"}""", """{"from":"2026-05-04","days":[{"date":"2026-05-04"}]}"""))
            assertThrows(JSONException::class.java) { Agenda.parse(bad) }
    }

    @Test fun addresses() {
        // A bare slug is trimmed and becomes an https address. A full address keeps its port and
        // path, has its scheme and host lower-cased and loses the trailing slash. An address with
        // no scheme gets https.
        assertEquals("https://acme.tenant-host.example", Prefs.normalizeUrl(" acme "))
        assertEquals("http://loadout.example.com:8080/app", Prefs.normalizeUrl("HTTP://Loadout.Example.com:8080/app/"))
        assertEquals("https://loadout.example.com", Prefs.normalizeUrl("loadout.example.com"))
        // Nothing is stored at first, and storing null afterwards removes a stored address.
        assertNull(Prefs.serverUrl(context))
        Prefs.setServerUrl(context, "https://acme.tenant-host.example")
        Prefs.setServerUrl(context, null)
        assertNull(Prefs.serverUrl(context))
    }

    @Test fun apiErrors() {
        // Returns the ApiException a call throws, or null if the call succeeds; any other
        // exception fails the cast.
        fun failure(call: suspend () -> Unit) = runCatching { runBlocking { call() } }.exceptionOrNull() as ApiException?
        // Before any network call: no address is status 0, no token is 401.
        assertEquals(0, failure { LoadoutApi.agendaJson(context) }!!.status)
        Prefs.setServerUrl(context, "http://127.0.0.1:1")
        // The port-1 address could not be reached, so the 401 here shows the missing token is
        // detected before any connection is tried.
        assertEquals(401, failure { LoadoutApi.quickAdd(context, "x") }!!.status)
        Prefs.setSignIn(context, "token", null)
        Prefs.setServerUrl(context, answering(503, """{"error":"Down for maintenance"}"""))
        // The "error" field of a JSON body becomes the message, while a non-JSON body gives a
        // generic message naming the status.
        assertEquals("Down for maintenance", failure { LoadoutApi.agendaJson(context) }!!.message)
        Prefs.setServerUrl(context, answering(502, "<html>Bad gateway</html>"))
        assertEquals("Loadout answered 502.", failure { LoadoutApi.agendaJson(context) }!!.message)
        // Quick add succeeds on 201 only.
        Prefs.setServerUrl(context, answering(200, """{"title":"x","priority":"P4"}"""))
        // The exception carries the 200 status the stub returned.
        assertEquals(200, failure { LoadoutApi.quickAdd(context, "x") }!!.status)
        // A server that no longer knows the device has signed it out already.
        Prefs.setServerUrl(context, answering(401, """{"error":"Unknown device."}"""))
        // Signing out against a 401 throws nothing.
        assertNull(failure { LoadoutApi.signOut(context) })
    }

    @Test fun widgetStatePushAndRead() {
        val widget = Host.placeWidget(AgendaWidgetReceiver::class.java, 400, 400)
        val json = """{"from":"2026-05-04","days":[]}"""
        // Pushes OK with an agenda; the update time recorded here is the one kept below.
        runBlocking { AgendaWidget.push(context, Status.OK, json) }
        val updated = StubServer.widgetState(widget).third!!
        // A short pause makes any new update time differ from the saved one, so the unchanged time
        // in the next assertion means something.
        Thread.sleep(5)
        runBlocking { AgendaWidget.push(context, Status.ERROR, null) }
        // ERROR with no JSON keeps the previous agenda and update time.
        assertEquals(Triple(Status.ERROR, Agenda.parse(json), updated), StubServer.widgetState(widget))
        runBlocking { AgendaWidget.push(context, Status.SIGNED_OUT, json) }
        // SIGNED_OUT drops the agenda even when JSON is given.
        assertNull(StubServer.widgetState(widget).second)
        // A stored status name that matches no Status reads back as null instead of throwing.
        assertNull(AgendaWidget.read(mutablePreferencesOf(AgendaWidget.STATUS to "RENAMED")).first)
    }

    @Test fun deepLinkPaths() {
        // Each string is wrapped in an ACTION_VIEW intent; null stands for no intent at all.
        fun path(uri: String?) = Intents.pathOf(uri?.let { Intent(Intent.ACTION_VIEW, it.toUri()) })
        assertNull(path(null))
        // Only the loadout scheme with host open is accepted; another scheme or another host
        // yields null.
        assertNull(path("https://open/jobs"))
        assertNull(path("loadout://settings/jobs"))
        // The bare link gives the root path, and a longer path and query are kept as written,
        // percent encoding included.
        assertEquals("/", path("loadout://open"))
        assertEquals("/jobs/1?tab=crew%20list", path("loadout://open/jobs/1?tab=crew%20list"))
    }
}
