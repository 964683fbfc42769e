/*
 * Parses one agenda row object. A missing kind, id or title throws, while subtitle, time, status
 * and priority become null.
 */
package com.teldenex.loadout.data

import org.json.JSONObject

/** One agenda row. `path` defaults to "/" when absent. */
data class AgendaItem(
    val kind: String,
    val id: String,
    val title: String,
    val subtitle: String?,
    val time: String?,
    val status: String?,
    val priority: String?,
    val path: String,
) {
    companion object {
        /**
         * Unlike the other optional fields, path keeps an empty string as it is, and only a
         * missing key gets "/".
         */
        fun parse(o: JSONObject) = AgendaItem(
            kind = o.getString("kind"),
            id = o.getString("id"),
            title = o.getString("title"),
            subtitle = o.optStringOrNull("subtitle"),
            time = o.optStringOrNull("time"),
            status = o.optStringOrNull("status"),
            priority = o.optStringOrNull("priority"),
            path = o.optString("path", "/"),
        )
    }
}
