/*
 * Parses an agenda JSON string into an Agenda with its AgendaDay list and their AgendaItem rows,
 * keeping array order. A missing required key or a bad ISO date throws from the JSONObject getters
 * or LocalDate.parse.
 */
package com.teldenex.loadout.data

import org.json.JSONObject
import java.time.LocalDate

/** The agenda payload. */
data class Agenda(val from: LocalDate, val days: List<AgendaDay>, val overdueTasks: Int) {
    companion object {
        fun parse(json: String): Agenda {
            val o = JSONObject(json)
            val daysArr = o.getJSONArray("days")
            return Agenda(
                from = LocalDate.parse(o.getString("from")),
                overdueTasks = o.optInt("overdueTasks", 0),
                days = List(daysArr.length()) { i ->
                    val d = daysArr.getJSONObject(i)
                    val items = d.getJSONArray("items")
                    AgendaDay(
                        date = LocalDate.parse(d.getString("date")),
                        items = List(items.length()) { AgendaItem.parse(items.getJSONObject(it)) },
                    )
                },
            )
        }
    }
}

/**
 * Gives null for a missing key, a JSON null or an empty string, so {"time":""} becomes null.
 */
fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
