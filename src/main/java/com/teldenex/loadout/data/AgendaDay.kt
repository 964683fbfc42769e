/*
 * One calendar date and its agenda items, built by Agenda.parse.
 */
package com.teldenex.loadout.data

import java.time.LocalDate

data class AgendaDay(val date: LocalDate, val items: List<AgendaItem>)
