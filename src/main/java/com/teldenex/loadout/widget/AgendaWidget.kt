/*
 * Defines the agenda home-screen widget and its storage: each placed widget keeps its own
 * Preferences with the status name, raw agenda JSON and a fetch timestamp. push is the only
 * writer, updating every instance and then asking Glance to redraw it. provideGlance renders from
 * the current snapshot, and read turns it back into typed values, with null for anything missing
 * or undecodable.
 */
package com.teldenex.loadout.widget

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.currentState
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.teldenex.loadout.data.Agenda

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
            val prefs = currentState<Preferences>()
            AgendaContent(prefs)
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
