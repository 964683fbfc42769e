/*
 * Tests against StubServer; WorkManager is set up before each test and stopped after it. They
 * cover when the periodic "agenda-refresh" work is enqueued, which finished page loads pair the
 * phone, how AgendaRefreshWorker turns each server outcome into the widget's Status, the widget's
 * refresh button, and what sign-out clears. Widget state is read through StubServer.widgetState as
 * a triple of status, agenda and update time.
 */
package com.teldenex.loadout

import android.webkit.CookieManager
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import com.teldenex.loadout.Host.context
import com.teldenex.loadout.StubServer.answering
import com.teldenex.loadout.StubServer.url
import com.teldenex.loadout.StubServer.work
import com.teldenex.loadout.data.ApiException
import com.teldenex.loadout.data.LoadoutApi
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.data.Session
import com.teldenex.loadout.ui.MainActivity
import com.teldenex.loadout.widget.AgendaRefreshWorker
import com.teldenex.loadout.widget.AgendaWidget.Status
import com.teldenex.loadout.widget.AgendaWidgetReceiver
import com.teldenex.loadout.widget.RefreshAgendaAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The refresh schedule, pairing, the background refresh and sign-out. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @Before fun setUp() { StubServer.workManager() }
    /**
     * Matches setUp, so work enqueued by one test is stopped before the next test starts.
     */
    @After fun tearDown() = StubServer.stopWork()

    /**
     * onCreate is called directly twice: first with no token, when no refresh work may exist, then
     * after a token is stored, when exactly one enqueued item is expected. single() would also
     * fail on a duplicate.
     */
    @Test fun appStartSchedulesTheRefreshOnlyWithAToken() {
        (context as LoadoutApp).onCreate()
        assertTrue(work("agenda-refresh").isEmpty())
        Prefs.setSignIn(context, "token", null)
        (context as LoadoutApp).onCreate()
        assertEquals(WorkInfo.State.ENQUEUED, work("agenda-refresh").single().state)
    }

    @Test fun aSignedInPageFinishingPairsAndRefreshes() {
        // The widget is placed first so the refresh after pairing has a widget to write its state
        // into.
        val widget = Host.placeWidget(AgendaWidgetReceiver::class.java, 600, 800)
        Prefs.setServerUrl(context, url)
        Host.webSignIn(url, "sam")
        // The sign-in cookie is set before the load; a finished /jobs page is what this test
        // expects to pair the phone.
        ActivityScenario.launch(MainActivity::class.java).onActivity { Host.pageFinished(it, "$url/jobs") }
        // Waits for both the token and an agenda in the widget, because pairing and the refresh
        // complete separately.
        Host.waitFor { Prefs.token(context) != null && StubServer.widgetState(widget).second != null }
        assertEquals("Sam Rivers", Prefs.userName(context))
        assertEquals(WorkInfo.State.ENQUEUED, work("agenda-refresh").single().state)
        assertEquals(Status.OK, StubServer.widgetState(widget).first)
    }

    @Test fun loginGuestAndPortalPagesAndAMissingCookiePairNothing() {
        Prefs.setServerUrl(context, url)
        Host.webSignIn(url, "sam")
        ActivityScenario.launch(MainActivity::class.java).onActivity { a ->
            listOf("/login", "/guest/1", "/portal").forEach { Host.pageFinished(a, url + it) }
        }
        // The condition holds at once, so this just runs the main looper one round, giving any
        // pairing these loads started a chance to store a token before the check.
        Host.waitFor { true }
        assertNull(Prefs.token(context))
        CookieManager.getInstance().removeAllCookies(null)
        // With the cookie removed, calling pairing directly must return false and store nothing.
        assertFalse(runBlocking { Session.pairFromWebSession(context) })
        assertNull(Prefs.token(context))
    }

    @Test fun theWorkerTurnsEachOutcomeIntoAStatus() {
        val widget = Host.placeWidget(AgendaWidgetReceiver::class.java, 600, 800)
        // Calls doWork directly, outside WorkManager, so each call is one synchronous refresh
        // against whatever address is stored at that moment.
        fun refresh() = runBlocking { TestListenableWorkerBuilder<AgendaRefreshWorker>(context).build().doWork() }
        StubServer.paired()
        refresh()
        val (status, agenda, updated) = StubServer.widgetState(widget)
        assertEquals(Status.OK, status)
        // Any other status, or a body that isn't an agenda, keeps the last agenda.
        for (server in listOf(answering(500, ""), answering(200, "{\"days\":[]}"))) {
            Prefs.setServerUrl(context, server)
            refresh()
            assertEquals(Triple(Status.ERROR, agenda, updated), StubServer.widgetState(widget))
        }
        // Port 1 on the loopback address is expected to refuse connections, and the worker should
        // report that as OFFLINE.
        Prefs.setServerUrl(context, "http://127.0.0.1:1")
        refresh()
        assertEquals(Status.OFFLINE, StubServer.widgetState(widget).first)
        Prefs.setServerUrl(context, url)
        // The stub refuses this token, so the refresh must report SIGNED_OUT, drop the shown
        // agenda and clear the stored token.
        Prefs.setSignIn(context, "revoked", "Sam")
        refresh()
        assertEquals(Status.SIGNED_OUT to null, StubServer.widgetState(widget).let { it.first to it.second })
        assertNull(Prefs.token(context))
    }

    @Test fun theWidgetRefreshButtonRunsARefresh() {
        val widget = Host.placeWidget(AgendaWidgetReceiver::class.java, 600, 800)
        runBlocking {
            // The action is called directly with the widget's GlanceId and no parameters; the test
            // checks only that one item of "agenda-refresh-now" work is enqueued.
            RefreshAgendaAction().onAction(context, GlanceAppWidgetManager(context).getGlanceIdBy(widget), actionParametersOf())
        }
        assertEquals(1, work("agenda-refresh-now").size)
    }

    @Test fun signOutRevokesTheTokenAndShowsTheSignInPrompt() {
        val widget = Host.placeWidget(AgendaWidgetReceiver::class.java, 600, 800)
        StubServer.paired()
        runBlocking { TestListenableWorkerBuilder<AgendaRefreshWorker>(context).build().doWork() }
        // Waits for a title from the stub's agenda, so the widget is known to show an agenda
        // before sign-out.
        Host.waitFor { "Main stage build" in Host.texts(Host.widgetView(widget)) }
        // The token is saved so that after sign-out it can be put back and shown to be refused.
        val token = Prefs.token(context)
        // Schedules the periodic work so sign-out has something to cancel.
        AgendaRefreshWorker.schedule(context)
        runBlocking { Session.signOut(context) }
        assertNull(Prefs.token(context))
        assertNull(CookieManager.getInstance().getCookie(url))
        assertEquals(WorkInfo.State.CANCELLED, work("agenda-refresh").single().state)
        Host.waitFor { "Open Loadout and sign in to see your calendar here." in Host.texts(Host.widgetView(widget)) }
        // Puts the old token back on the phone only; the 401 below shows that sign-out also
        // revoked it on the server.
        Prefs.setSignIn(context, token, null)
        val revoked = runCatching { runBlocking { LoadoutApi.agendaJson(context) } }.exceptionOrNull()
        assertEquals(401, (revoked as ApiException).status)
    }
}
