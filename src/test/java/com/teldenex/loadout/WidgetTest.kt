package com.teldenex.loadout

import android.view.View
import com.teldenex.loadout.Host.context
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.widget.AgendaWidget
import com.teldenex.loadout.widget.AgendaWidget.Status
import com.teldenex.loadout.widget.AgendaWidgetReceiver
import com.teldenex.loadout.widget.QuickAddWidgetReceiver
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the two widgets show and open. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @Before fun setUp() { StubServer.workManager() }
    @After fun tearDown() = StubServer.stopWork()

    private val today = LocalDate.now()

    private fun show(widget: Int, status: Status, json: String?, until: String): List<String> {
        runBlocking { AgendaWidget.push(context, status, json) }
        Host.waitFor { Host.texts(Host.widgetView(widget)).any { it.startsWith(until) } }
        return Host.texts(Host.widgetView(widget))
    }

    private fun day(offset: Long) = today.plusDays(offset).format(DateTimeFormatter.ofPattern("EEE d MMM"))

    @Test fun theAgendaWidgetShowsTheListOrWhyNot() {
        Prefs.setSignIn(context, "token", "Sam")
        val widget = Host.placeWidget(AgendaWidgetReceiver::class.java, 600, 1200)
        val header = today.format(DateTimeFormatter.ofPattern("EEEE d MMMM"))
        val agenda = """{"from":"${today.minusDays(1)}","overdueTasks":1,"days":[
            {"date":"${today.minusDays(1)}","items":[{"kind":"job","id":"0","title":"Old gig"}]},
            {"date":"$today","items":[{"kind":"job","id":"1","title":"Main stage build","subtitle":"Arena","status":"tentative","time":"08:00"},
              {"kind":"task","id":"2","title":"Call venue","time":"15:00","priority":"P1"}]},
            {"date":"${today.plusDays(1)}","items":[]},{"date":"${today.plusDays(2)}","items":[]}]}"""
        assertEquals(
            listOf(header, "1 overdue task", "Today · ${day(0)}", "Main stage build", "Tentative · Arena", "Call venue", "15:00",
                "Tomorrow · ${day(1)}", "Nothing on", day(2), "Nothing on"),
            show(widget, Status.OK, agenda, "Call venue"),
        )
        assertTrue(show(widget, Status.OFFLINE, null, "Not up to date · updated").contains("Call venue"))
        val past = """{"from":"${today.minusDays(2)}","overdueTasks":2,"days":[{"date":"${today.minusDays(2)}","items":[]}]}"""
        assertEquals(listOf(header, "2 overdue tasks", "Nothing coming up."), show(widget, Status.OK, past, "Nothing coming up."))
        show(widget, Status.SIGNED_OUT, null, "Open Loadout and sign in to see your calendar here.")
        show(widget, Status.ERROR, null, "Couldn't load the calendar.")
        show(widget, Status.OFFLINE, null, "No connection.")
        show(widget, Status.OK, null, "Loading…")
    }

    @Test fun theQuickAddWidgetOpensTheSheetNarrowOrWide() {
        val narrow = Host.placeWidget(QuickAddWidgetReceiver::class.java, 100, 60)
        val wide = Host.placeWidget(QuickAddWidgetReceiver::class.java, 400, 60)
        assertEquals(emptyList<String>(), Host.texts(Host.widgetView(narrow)))
        // A tap lands on the nearest clickable view around what it hits.
        fun opens(view: View) = generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick().let { shadowOf(context as android.app.Application).nextStartedActivity.dataString }
        assertEquals("loadout://quick-add", opens(described(Host.widgetView(narrow), "Add a task")!!))
        assertEquals("loadout://quick-add?voice=1", opens(described(Host.widgetView(wide), "Add a task by voice")!!))
    }

    private fun described(v: View?, text: String) = Host.views(v).firstOrNull { it.contentDescription == text }
}
