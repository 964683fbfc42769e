/*
 * Defines the agenda home-screen widget and its storage: each placed widget keeps its own
 * Preferences with the status name, raw agenda JSON and a fetch timestamp. push is the only
 * writer, updating every instance and then asking Glance to redraw it. provideGlance renders from
 * the current snapshot, and read turns it back into typed values, with null for anything missing
 * or undecodable.
 */
package com.teldenex.loadout.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalState
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.teldenex.loadout.R
import com.teldenex.loadout.data.Agenda
import com.teldenex.loadout.data.AgendaItem
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.ui.Intents
import com.teldenex.loadout.widget.AgendaWidget.Status
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * "Today's Agenda" home-screen widget.
 *
 * The refresh worker writes into the widget's Glance state — `agenda` (raw JSON),
 * `status`, and `updated` — then calls [update], which re-runs [provideGlance].
 */
class AgendaWidget : GlanceAppWidget() {

    /**
     * Preferences-backed state makes currentState<Preferences>() and the prefs given to
     * updateAppWidgetState the same store.
     */
    override val stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Render from the widget's current state snapshot.
            AgendaContent()
        }
    }

    /**
     * Stored by name, so renaming a constant makes older stored values unreadable and read returns
     * a null status for them.
     */
    enum class Status { OK, OFFLINE, ERROR, SIGNED_OUT }

    companion object {
        internal val AGENDA = stringPreferencesKey("agenda")
        internal val STATUS = stringPreferencesKey("status")
        internal val UPDATED = longPreferencesKey("updated")

        /**
         * Push a new agenda + status into every placed widget and trigger a redraw.
         * A null [agendaJson] keeps the stored agenda, except on sign-out, which clears it.
         */
        suspend fun push(context: Context, status: Status, agendaJson: String?) {
            val widget = AgendaWidget()
            // With no widgets placed the ID list is empty and nothing is written.
            GlanceAppWidgetManager(context).getGlanceIds(AgendaWidget::class.java).forEach { glanceId ->
                updateAppWidgetState(context, glanceId) { prefs ->
                    prefs[STATUS] = status.name
                    // UPDATED moves only with new JSON, so it records the last successful fetch,
                    // not the last attempt.
                    if (agendaJson != null) {
                        prefs[AGENDA] = agendaJson
                        prefs[UPDATED] = System.currentTimeMillis()
                    }
                    // Checked after the write, so a signed-out push drops the agenda even if JSON
                    // was passed; UPDATED is left as it was.
                    if (status == Status.SIGNED_OUT) prefs.remove(AGENDA)
                }
                // Called after the state write so the re-run of provideGlance sees the new values.
                widget.update(context, glanceId)
            }
        }

        internal fun read(prefs: Preferences): Triple<Status?, Agenda?, Long?> {
            // runCatching turns an unknown status name, or an agenda that Agenda.parse rejects,
            // into null instead of an exception while rendering.
            val status = prefs[STATUS]?.let { runCatching { Status.valueOf(it) }.getOrNull() }
            val agenda = prefs[AGENDA]?.let { runCatching { Agenda.parse(it) }.getOrNull() }
            return Triple(status, agenda, prefs[UPDATED])
        }
    }
}

/*
 * Draws a Glance home-screen widget from the agenda stored in the widget's Preferences state.
 * AgendaContent reads the status, agenda and update time through AgendaWidget.read, draws a
 * header, then chooses one body: a sign-in prompt, an error, offline or loading message, or the
 * agenda list. AgendaList flattens the agenda into Line values (notes, day headings, entries), and
 * a LazyColumn renders each one through DayHeading, EntryRow or NoteRow. Taps either open app
 * screens through Intents or run RefreshAgendaAction, and colours come from the Glance theme or
 * fixed constants.
 */
@Composable
internal fun AgendaContent() {
    val context = LocalContext.current
    // The cast only succeeds when the widget's state is Preferences-backed; any other state type
    // throws ClassCastException here.
    val state = LocalState.current as Preferences
    // Destructures three values from AgendaWidget.read; agenda and updatedAt can be null, and the
    // branches below handle both cases.
    val (status, agenda, updatedAt) = AgendaWidget.read(state)
    // A session needs both a stored token and a status other than SIGNED_OUT, so a leftover token
    // with a signed-out status still shows the sign-in prompt.
    val hasSession = Prefs.token(context) != null && status != Status.SIGNED_OUT
    // Today is read once per composition, in the device's default zone, so the header, the
    // past-day filter and the day labels all agree on the same date.
    val today = LocalDate.now()

    Column(
        modifier =
            GlanceModifier.fillMaxSize()
                .background(GlanceTheme.colors.widgetBackground)
                .cornerRadius(20.dp)
                .padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = 6.dp),
    ) {
        Header(today, status, updatedAt)
        Spacer(GlanceModifier.height(4.dp))
        // Branch order matters. The sign-in check wins even when a cached agenda exists. ERROR and
        // OFFLINE only replace the body when there is no agenda; with a cached agenda the list
        // still shows, and Header marks it as stale instead.
        when {
            !hasSession -> {
                // Only this message carries a path, so it is the only one whose empty space opens
                // the app, at "/".
                Message("Open Loadout and sign in to see your calendar here.", path = "/")
            }
            agenda == null && status == Status.ERROR -> {
                Message("Couldn't load the calendar. Tap ↻ to try again.", null)
            }
            agenda == null && status == Status.OFFLINE -> {
                Message("No connection. The calendar will load when you're back online.", null)
            }
            agenda == null -> Message("Loading…", null)
            else -> AgendaList(agenda, today)
        }
    }
}

/** Date, the connectivity caption when the data may be stale, and the buttons. */
@Composable
private fun Header(today: LocalDate, status: Status?, updatedAt: Long?) {
    val context = LocalContext.current
    // ERROR and OFFLINE both mean the shown data may be older than the last attempt.
    val stale = status == Status.OFFLINE || status == Status.ERROR
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            // Tap the date to open the calendar; add/refresh/settings get buttons.
            modifier =
                GlanceModifier.defaultWeight()
                    .clickable(actionStartActivity(Intents.open(context, "/"))),
        ) {
            Text(
                today.format(DateTimeFormatter.ofPattern("EEEE d MMMM")),
                style = TextStyle(
                    color = GlanceTheme.colors.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            // The caption needs a stale status and a known update time. The epoch millis are
            // converted to the system zone and only the local time is shown, in the locale's short
            // style, so the day is not shown.
            if (stale && updatedAt != null) {
                Text(
                    "Not up to date · updated " +
                        Instant.ofEpochMilli(updatedAt).atZone(ZoneId.systemDefault())
                            .toLocalTime()
                            .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)),
                    style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 11.sp),
                    maxLines = 1,
                )
            }
        }
        // The three buttons always appear, in this order: add, refresh, settings. The date column
        // takes the remaining width through defaultWeight.
        HeaderButton(
            R.drawable.ic_add,
            "Add task",
            actionStartActivity(Intents.quickAdd(context)),
        )
        HeaderButton(
            R.drawable.ic_refresh,
            "Refresh",
            actionRunCallback<RefreshAgendaAction>(),
        )
        HeaderButton(
            R.drawable.ic_settings,
            "Settings",
            actionStartActivity(Intents.settings(context)),
        )
    }
}

@Composable
private fun HeaderButton(
    icon: Int,
    description: String,
    action: Action,
) {
    // A 36dp box with 7dp padding leaves a 22dp icon. An 18dp radius, half the size, makes the
    // touch area round.
    Image(
        provider = ImageProvider(icon),
        contentDescription = description,
        modifier =
            GlanceModifier.size(36.dp).padding(7.dp)
                .cornerRadius(18.dp)
                .clickable(action),
        colorFilter = ColorFilter.tint(GlanceTheme.colors.onSurfaceVariant),
    )
}

@Composable
private fun Message(text: String, path: String?) {
    val context = LocalContext.current
    // This box fills the content area, so whitespace around the text opens the app.
    val clickable = path?.let { GlanceModifier.clickable(actionStartActivity(Intents.open(context, it))) }
        ?: GlanceModifier
    Box(
        modifier =
            GlanceModifier.fillMaxSize().padding(top = 8.dp, end = 6.dp).then(clickable),
    ) {
        Text(text, style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 13.sp))
    }
}

@Composable
private fun AgendaList(agenda: Agenda, today: LocalDate) {
    val lines = buildList {
        // The count is pluralised by hand: 1 gives "1 overdue task", 3 gives "3 overdue tasks".
        // Zero or a negative count adds no note.
        if (agenda.overdueTasks > 0) {
            add(
                Line.Note(
                    "${agenda.overdueTasks} overdue task${if (agenda.overdueTasks == 1) "" else "s"}",
                    path = "/tasks",
                ),
            )
        }
        // Past days are left out.
        agenda.days
            .filter { !it.date.isBefore(today) }
            .forEach { day ->
                add(Line.Day(day.date))
                // A kept day with no items still gets its heading, followed by a "Nothing on"
                // note.
                if (day.items.isEmpty()) add(Line.Note("Nothing on", null))
                day.items.forEach { add(Line.Entry(it)) }
            }
        // all() is true on an empty list, so an agenda with no days shows this note as well. This
        // holds exactly when the filter above kept no day, and an overdue note may still come
        // before it.
        if (agenda.days.all { it.date.isBefore(today) }) add(Line.Note("Nothing coming up.", null))
    }
    LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
        items(lines) { line ->
            when (line) {
                is Line.Day -> DayHeading(dayLabel(line.date, today))
                is Line.Entry -> EntryRow(line.item)
                is Line.Note -> NoteRow(line)
            }
        }
    }
}

@Composable
private fun DayHeading(label: String) {
    Text(
        label,
        modifier = GlanceModifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp),
        style = TextStyle(
            color = GlanceTheme.colors.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        ),
        maxLines = 1,
    )
}

@Composable
private fun NoteRow(note: Line.Note) {
    val context = LocalContext.current
    // Any note with a path is treated as a link: it is styled red and medium weight, and it opens
    // that path.
    val clickable = note.path != null
    Text(
        note.text,
        modifier =
            GlanceModifier.fillMaxWidth().padding(vertical = 3.dp).then(
                note.path?.let { p ->
                    GlanceModifier.clickable(actionStartActivity(Intents.open(context, p)))
                } ?: GlanceModifier,
            ),
        // Notes with a link (the overdue count) read red.
        style =
            TextStyle(
                color = if (clickable) RED else GlanceTheme.colors.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = if (clickable) FontWeight.Medium else FontWeight.Normal,
            ),
        maxLines = 1,
    )
}

@Composable
private fun EntryRow(item: AgendaItem) {
    val context = LocalContext.current
    // Only jobs can be tentative. A tentative status on another kind changes neither the stripe
    // nor the subtitle.
    val tentative = item.kind == "job" && item.status == "tentative"
    Row(
        modifier =
            GlanceModifier.fillMaxWidth().padding(vertical = 3.dp)
                .clickable(actionStartActivity(Intents.open(context, item.path))),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tasks get a priority dot centred in a 4dp-wide box, the same width as the other kinds'
        // stripe, so titles line up across all rows.
        if (item.kind == "task") {
            // A dot in the task's priority colour.
            Box(
                modifier = GlanceModifier.width(4.dp).height(30.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier =
                        GlanceModifier.size(8.dp).cornerRadius(4.dp)
                            .background(priorityColor(item.priority)),
                ) {}
            }
        } else {
            // Stripe: violet for a call, amber for a tentative job, green otherwise.
            val bar = when {
                // Calls are checked first. Tentative only applies to jobs, so every other kind
                // falls through to green.
                item.kind == "call" -> VIOLET
                tentative -> AMBER
                else -> GREEN
            }
            Box(
                modifier =
                    GlanceModifier.width(4.dp).height(30.dp).cornerRadius(2.dp)
                        .background(bar),
            ) {}
        }
        Spacer(GlanceModifier.width(8.dp))
        Column(modifier = GlanceModifier.defaultWeight()) {
            Text(
                item.title,
                style = TextStyle(
                    color = GlanceTheme.colors.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
            )
            // Null parts are dropped before joining. For example, a tentative job with subtitle
            // "Main stage" gives "Tentative · Main stage", and a plain item without a subtitle
            // gives an empty string, which hides the second line.
            val subtitle = listOfNotNull(
                if (tentative) "Tentative" else null,
                item.subtitle,
            ).joinToString(" · ")
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 11.sp),
                    maxLines = 1,
                )
            }
        }
        // A time is shown only on task rows. Items of other kinds with a time show none.
        if (item.time != null && item.kind == "task") {
            Spacer(GlanceModifier.width(6.dp))
            Text(
                item.time,
                modifier = GlanceModifier.padding(end = 6.dp),
                style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 12.sp),
            )
        }
    }
}

/** A day heading: "Today · Thu 9 Jul" / "Tomorrow · …" / "Mon 13 Jul". */
private fun dayLabel(date: LocalDate, today: LocalDate): String {
    // The pattern uses the default locale for day and month names, for example "Thu 9 Jul".
    val formatted = date.format(DateTimeFormatter.ofPattern("EEE d MMM"))
    // when compares with equals. If today is the 9th, the 9th is labelled "Today", the 10th
    // "Tomorrow", and any later date shows only the formatted date.
    return when (date) {
        today -> "Today · $formatted"
        today.plusDays(1) -> "Tomorrow · $formatted"
        else -> formatted
    }
}

// Colour of linked notes (the overdue count).
private val RED = ColorProvider(Color(0xFFDC2626))

/** Fixed stripe colours for entries that aren't tasks. */
private val GREEN = ColorProvider(Color(0xFF16A34A))
/**
 * Amber marks tentative jobs.
 */
private val AMBER = ColorProvider(Color(0xFFF59E0B))
/**
 * Violet marks calls, and is checked before the tentative case.
 */
private val VIOLET = ColorProvider(Color(0xFF7C3AED))

/**
 * Priority matching is exact and case-sensitive. Null or any other value, such as "p1", falls back
 * to grey. P1 uses the same colour value as RED.
 */
private fun priorityColor(priority: String?): ColorProvider = ColorProvider(
    when (priority) {
        "P1" -> 0xFFDC2626
        "P2" -> 0xFFF97316
        "P3" -> 0xFF2563EB
        else -> 0xFFA8A29E
    }.let { Color(it) },
)
