package com.teldenex.loadout.data

import java.time.LocalDate

/** Result of parsing a Quick-Add entry. */
data class QuickAddResult(
    val title: String,
    /** Null if no date was given. */
    val date: LocalDate?,
    /** Null if no time was given. */
    val time: String?,
    val priority: String,
    val repeats: Boolean,
    val job: String?,
    val project: String?,
    val assignee: String?,
)
