/*
 * Keeps the app's settings and sign-in state in one private SharedPreferences file, behind one
 * reader and writer per key. Token and user name are written together by setSignIn, calendar
 * settings fall back to fixed defaults, and normalizeUrl turns a typed tenant name or address into
 * a canonical base URL.
 */
package com.teldenex.loadout.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.teldenex.loadout.ui.Intents

object Prefs {
    private const val FILE = "loadout"
    private const val HOSTED_DOMAIN = "tenant-host.example"
    private const val SERVER_URL = "server_url"
    private const val TOKEN = "device_token"
    private const val USER_NAME = "user_name"
    private const val CALENDAR_SCOPE = "calendar_scope"
    private const val CALENDAR_DAYS = "calendar_days"
    const val SCOPE_FULL = "full"
    const val SCOPE_CONTEXT = "context"
    const val SCOPE_DUTIES_DOCS = "duties_docs"

    private fun sp(context: Context): SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun serverUrl(context: Context): String? {
        val stored = sp(context).getString(SERVER_URL, null)
        // A stored empty string counts as no server, so a URL cleared with setServerUrl(null) is
        // not replaced by the default.
        if (stored != null) return stored.takeIf { it.isNotEmpty() }
        // Built-in default server; empty means there is none.
        return "".ifBlank { null }?.let { normalizeUrl(it) }
    }

    fun setServerUrl(context: Context, url: String?) {
        // Null is saved as an empty string rather than removing the key, which serverUrl then
        // reads as no server.
        sp(context).edit().putString(SERVER_URL, url.orEmpty()).apply()
    }

    fun token(context: Context): String? = sp(context).getString(TOKEN, null)
    fun userName(context: Context): String? = sp(context).getString(USER_NAME, null)

    fun calendarScope(context: Context): String = sp(context).getString(CALENDAR_SCOPE, "all") ?: "all"
    fun calendarDays(context: Context): Int = sp(context).getInt(CALENDAR_DAYS, 14)
    fun setCalendarScope(context: Context, scope: String) { sp(context).edit().putString(CALENDAR_SCOPE, scope).apply() }
    fun setCalendarDays(context: Context, days: Int) { sp(context).edit().putInt(CALENDAR_DAYS, days).apply() }

    fun setSignIn(context: Context, token: String?, userName: String?) {
        // Putting null for a key removes it, so after sign-out token and userName return null.
        sp(context).edit().putString(TOKEN, token).putString(USER_NAME, userName).apply()
    }

    /** Drops the stored token and user name. */
    fun signOut(context: Context) = setSignIn(context, null, null)

    /** Signing in to this app is the web sign-in: open Loadout at its login page. */
    fun signInWithGoogle(context: Context) = context.startActivity(Intents.open(context, "/login"))

    /** A bare tenant slug gets the hosted domain appended; full URLs pass through. */
    fun normalizeUrl(raw: String): String {
        var u = raw.trim()
        // A lone slug such as "acme" becomes "acme.tenant-host.example", and the next step adds
        // https.
        if (u.matches(Regex("^[A-Za-z0-9-]+$"))) u = "$u.$HOSTED_DOMAIN"
        if (!u.startsWith("http://", true) && !u.startsWith("https://", true)) u = "https://$u"
        val p = Uri.parse(u)
        val port = if (p.port != -1) ":${p.port}" else ""
        val path = (p.path ?: "").trimEnd('/')
        return "${p.scheme?.lowercase()}://${p.host?.lowercase()}$port$path"
    }
}
