package com.teldenex.loadout.data

import android.content.Context
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The calls the phone makes to Loadout's mobile API. Pairing uses the session cookie; every
 * other signed-in call carries the bearer token.
 */
object LoadoutApi {
    /**
     * GET the agenda as raw JSON, starting today, for the configured number of days and scope.
     */
    suspend fun agendaJson(context: Context): String {
        val from = LocalDate.now().toString()
        // Encoded because the scope goes into the query string as is; from and days are digits and
        // dashes and need no encoding.
        val scope = URLEncoder.encode(Prefs.calendarScope(context), "UTF-8")
        val days = Prefs.calendarDays(context)
        val url = "${base(context)}/api/mobile/agenda?from=$from&days=$days&scope=$scope"
        val r = request(url, headers = bearer(context))
        if (r.status != 200) throw errorOf(r)
        Agenda.parse(r.body) // fail here if the body isn't a readable agenda
        return r.body
    }

    /**
     * Send one line of text to quick-add and return what Loadout made of it. `now` is sent so
     * relative dates are read against the phone's clock.
     */
    suspend fun quickAdd(context: Context, text: String): QuickAddResult {
        // Minute precision with no zone, e.g. 2024-05-03T09:30, so "tomorrow" means tomorrow on
        // this phone.
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
        val r = request(
            url = "${base(context)}/api/mobile/quick-add",
            method = "POST",
            headers = bearer(context),
            body = JSONObject().put("text", text).put("now", now),
        )
        // Only 201 counts as success here; a 200 from quick-add is reported as an error.
        if (r.status != 201) throw errorOf(r)
        val j = JSONObject(r.body)
        return QuickAddResult(
            title = j.getString("title"),
            date = j.optStringOrNull("date")?.let(LocalDate::parse),
            time = j.optStringOrNull("time"),
            priority = j.optString("priority", "P4"),
            repeats = j.optBoolean("repeats"),
            job = j.optStringOrNull("job"),
            project = j.optStringOrNull("project"),
            assignee = j.optStringOrNull("assignee"),
        )
    }

    private data class Response(val status: Int, val body: String)

    /**
     * Prefers the server's "error" field when the body is JSON with a non-blank one; otherwise
     * falls back to the bare status, e.g. "Loadout answered 500."
     */
    private fun errorOf(r: Response) =
        ApiException(r.status, runCatching { JSONObject(r.body).optString("error") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "Loadout answered ${r.status}.")

    /**
     * Status 0 marks a failure that never reached the server.
     */
    private fun base(context: Context): String =
        Prefs.serverUrl(context) ?: throw ApiException(0, "Loadout's address isn't set.")

    /**
     * With no stored token this fails as a 401 before any network call is made.
     */
    private fun bearer(context: Context): Map<String, String> =
        Prefs.token(context)?.let { mapOf("Authorization" to "Bearer $it") }
            ?: throw ApiException(401, "This phone isn't signed in to Loadout.")

    /**
     * Is there a Loadout at this address?
     */
    suspend fun looksLikeLoadout(baseUrl: String): Boolean = try {
        val r = request("$baseUrl/manifest.webmanifest")
        r.status == 200 && r.body.contains("\"name\"") // the shape, not just the status
    } catch (_: IOException) {
        false
    }

    /**
     * Register this phone as a device using the session cookie, and store the bearer token and
     * user name that come back.
     */
    suspend fun pair(context: Context, cookies: String) {
        // distinct() keeps a phone whose model repeats the maker's name from reading "Pixel
        // Pixel"; the comparison is case-sensitive, after capitalising only the maker.
        val name = listOf(Build.MANUFACTURER.replaceFirstChar { it.uppercase() }, Build.MODEL)
            .distinct()
            .joinToString(" ")
        val r = request(
            url = "${base(context)}/api/mobile/devices",
            method = "POST",
            headers = mapOf("Cookie" to cookies),
            body = JSONObject().put("name", name),
        )
        if (r.status != 201) throw errorOf(r)
        val json = JSONObject(r.body)
        Prefs.setSignIn(
            context,
            token = json.getString("token"),
            userName = json.optJSONObject("user")?.optStringOrNull("name"),
        )
    }

    /** Tell the server to drop this device. */
    suspend fun signOut(context: Context) {
        val r = request("${base(context)}/api/mobile/devices", method = "DELETE", headers = bearer(context))
        // A 401 counts as signed out as well.
        if (r.status !in 200..299 && r.status != 401) throw errorOf(r)
    }

    private suspend fun request(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
    ): Response = withContext(Dispatchers.IO) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = false // a redirect is reported as is, not followed
            setRequestProperty("Accept", "application/json")
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            // The body must be written before responseCode is read, since reading the status sends
            // the request.
            body?.let { b -> conn.outputStream.use { it.write(b.toString().toByteArray(Charsets.UTF_8)) } }
            val status = conn.responseCode
            // HttpURLConnection throws from inputStream on an error status, so non-2xx bodies come
            // from errorStream, which can be null; a missing body then reads as "".
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            Response(status, text)
        } finally {
            // Runs even when the write or read throws, so a failed call still releases the
            // connection.
            conn.disconnect()
        }
    }
}
