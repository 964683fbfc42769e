/*
 * Drives the quick-add sheet through Host's taps and typing against StubServer. The add helper
 * launches a sheet, types a line, taps Add task, then returns the toast if the sheet finished or
 * every on-screen text if it stayed open. The tests check the confirmation's wording, the refresh
 * a successful add enqueues, how shared text is joined into one line, errors kept under the field,
 * and pairing from the web cookie when no token is stored.
 */
package com.teldenex.loadout

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import com.teldenex.loadout.Host.context
import com.teldenex.loadout.StubServer.url
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.ui.Intents
import com.teldenex.loadout.ui.QuickAddActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Quick add, typed, shared or not signed in, and what it shows when it fails. */
@RunWith(RobolectricTestRunner::class)
class QuickAddTest {
    @Before fun setUp() { StubServer.workManager() }

    /** Types a line and adds it; returns the toast, or what the sheet shows when it stays open. */
    private fun add(line: String): String {
        // Assigned inside onActivity and returned after the scenario has closed.
        var shown = ""
        // use closes each scenario, so repeated calls within one test each get a fresh sheet.
        ActivityScenario.launch<QuickAddActivity>(Intents.quickAdd(context)).use { sheet ->
            sheet.onActivity { a ->
                Host.type("e.g. call the venue", line)
                Host.tap("Add task")
                // Stops at the first looper round where the sheet is finishing or "Add task" is on
                // screen; the next line tells the two cases apart.
                Host.waitFor { a.isFinishing || Host.shows("Add task") }
                // Node texts are joined with newlines so callers can find an error message with
                // contains.
                shown = if (a.isFinishing) ShadowToast.getTextOfLatestToast() else Host.nodes().flatMap(Host::textsOf).joinToString("\n")
            }
        }
        return shown
    }

    @Test fun aTypedLineIsAddedConfirmedAndRefreshed() {
        StubServer.paired()
        // The toast joins title, time, priority, project and assignee with " · ", and "tomorrow at
        // 3" is expected to read as 15:00.
        assertEquals(
            "Added “call the venue” · tomorrow 15:00 · P1 · Main stage build · for Alex Chen",
            add("call the venue tomorrow at 3 /p1 #arena +alex"),
        )
        // A successful add enqueues exactly one immediate refresh.
        assertEquals(1, StubServer.work("agenda-refresh-now").size)
        // A later day is named, a repeat said, P4 left out, and a line with no date has no day.
        val later = LocalDate.now().plusDays(3)
        assertEquals(
            "Added “stretch” · ${later.format(DateTimeFormatter.ofPattern("EEE d MMM"))} · repeats · Spring tour",
            add("stretch every ${later.dayOfWeek.name.lowercase()} /p4 #tour"),
        )
        // A line with no date, priority, project or assignee yields a toast holding only the
        // title.
        assertEquals("Added “buy tape”", add("buy tape"))
    }

    @Test fun sharedTextIsCollapsedIntoOneLine() {
        StubServer.paired()
        // The subject ends in blank lines and the text has doubled and edge spaces; the field is
        // expected to show them as one line with single spaces.
        val share = Intent(context, QuickAddActivity::class.java).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_SUBJECT, "Venue\n\n").putExtra(Intent.EXTRA_TEXT, " call  back ")
        ActivityScenario.launch<QuickAddActivity>(share).onActivity {
            // This is checked on launch, before anything is typed or tapped.
            assertTrue(Host.nodes().any { n -> Host.textsOf(n).contains("Venue call back") })
        }
    }

    @Test fun failuresShowUnderTheFieldAndKeepTheSheet() {
        StubServer.paired()
        ActivityScenario.launch<QuickAddActivity>(Intents.quickAdd(context)).use {
            // For blank input the button is expected to be disabled, so nothing is sent.
            Host.type("e.g. call the venue", "   ")
            assertTrue(Host.nodes().any { n -> "Add task" in Host.textsOf(n) && SemanticsProperties.Disabled in n.config })
        }
        // A line that gives only a time is refused and the sheet stays open.
        assertTrue(add("tomorrow at 3").contains("Say what the task is, not only when."))
        Prefs.setServerUrl(context, "http://127.0.0.1:1")
        assertTrue(add("call the venue").contains("Couldn't reach Loadout. Check your connection and try again."))
        Prefs.setServerUrl(context, url)
        // With a token the stub refuses, the sheet shows a sign-in message and the stored token is
        // cleared.
        Prefs.setSignIn(context, "revoked", null)
        assertTrue(add("call the venue").contains("This phone isn't signed in to Loadout any more."))
        assertNull(Prefs.token(context))
    }

    @Test fun notSignedInItTriesPairingElseAsksToSignIn() {
        // An address is stored but there is no token and no cookie, so the sheet is expected to
        // ask for sign-in.
        Prefs.setServerUrl(context, url)
        ActivityScenario.launch<QuickAddActivity>(Intents.quickAdd(context)).onActivity {
            Host.waitFor { Host.shows("Sign in first") }
        }
        // After a web sign-in, a new sheet pairs on its own and shows its form; the stored user
        // name confirms which account was paired.
        Host.webSignIn(url, "jo")
        ActivityScenario.launch<QuickAddActivity>(Intents.quickAdd(context)).onActivity {
            Host.waitFor { Host.shows("Add a task") }
            assertEquals("Jo Park", Prefs.userName(context))
        }
    }
}
