/*
 * At app start, schedules the agenda-widget refresh work only if a saved token exists.
 */
package com.teldenex.loadout

import android.app.Application
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.widget.AgendaRefreshWorker

class LoadoutApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Agenda-widget refresh — only once signed in.
        if (Prefs.token(this) != null) AgendaRefreshWorker.schedule(this)
    }
}
