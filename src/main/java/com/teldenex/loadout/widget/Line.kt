/*
 * Models agenda widget rows as a closed set of data classes, so a `when` over Line can cover every
 * case without an else branch.
 */
package com.teldenex.loadout.widget

import com.teldenex.loadout.data.AgendaItem
import java.time.LocalDate

/**
 * One row of the agenda widget: a day heading, an agenda entry, or a note
 * with an optional path.
 */
internal sealed interface Line {
    data class Day(val date: LocalDate) : Line
    data class Entry(val item: AgendaItem) : Line
    data class Note(val text: String, val path: String?) : Line
}
