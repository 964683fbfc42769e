package com.teldenex.loadout.data

import android.content.Context
import android.webkit.CookieManager
import com.teldenex.loadout.widget.AgendaRefreshWorker
import com.teldenex.loadout.widget.AgendaWidget
import java.io.IOException

/** Sign-in and sign-out flows. */
object Session {
    /**
     * Pairs the device using the web session cookies for the configured server, then schedules
     * and triggers agenda refreshes. Returns whether the device is signed in.
     */
    suspend fun pairFromWebSession(context: Context): Boolean {
        // An existing token counts as signed in without contacting the server.
        if (Prefs.token(context) != null) return true
        val base = Prefs.serverUrl(context) ?: return false
        // Pairing needs the web session cookie for this exact base URL; without one there is
        // nothing to pair with.
        val cookie = CookieManager.getInstance().getCookie(base) ?: return false
        try {
            LoadoutApi.pair(context, cookie)
        } catch (e: IOException) {
            return false
        }
        // A refresh failure after pairing still reports false, although the token from pairing may
        // already be stored.
        return try {
            AgendaRefreshWorker.schedule(context)
            AgendaRefreshWorker.refreshNow(context)
            true
        } catch (e: IOException) {
            false
        }
    }

    /** Sign the device out: revoke the token (best-effort), clear cookies and widget data. */
    suspend fun signOut(context: Context) {
        try {
            // Revocation is skipped without a token, and a network failure does not stop local
            // sign-out.
            if (Prefs.token(context) != null) LoadoutApi.signOut(context)
        } catch (_: IOException) {
        }
        // Local credentials are cleared before the cookies, so a fresh pairing cannot reuse the
        // old session.
        Prefs.setSignIn(context, null, null)
        // Clear the web session cookies.
        CookieManager.getInstance().removeAllCookies(null)
        // Flush persists the cookie removal to disk immediately.
        CookieManager.getInstance().flush()
        AgendaRefreshWorker.cancel(context)
        AgendaWidget.push(context, AgendaWidget.Status.SIGNED_OUT, null)
    }
}
