/*
 * Glance calls onAction when a tap hits an element bound to this callback. The glanceId and
 * parameters are unused, so every widget triggers the same refresh.
 */
package com.teldenex.loadout.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/**
 * Widget action that asks [AgendaRefreshWorker] to refresh the agenda right away.
 */
class RefreshAgendaAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        AgendaRefreshWorker.refreshNow(context)
    }
}
