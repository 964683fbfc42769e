/*
 * Small building blocks for the settings screen: a heading, a radio row that takes taps across its
 * whole width, and getters and setters for MutableState values holding the signed-in flag, a scope
 * string, a day count and a nullable confirmation string. Each helper only reads or writes the
 * state's value. The caller owns the state, so any composable that reads it recomposes when a
 * setter changes it.
 */
package com.teldenex.loadout.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** The pieces SettingsScreenContent and signOutAndLeave are built from. */
@Composable
internal fun Heading(text: String) {
    // Only bottom padding is added, so the heading sits close to the rows below it.
    Text(text, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(bottom = 4.dp))
}

/** A radio row; the whole row takes the tap. */
@Composable
internal fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // selectable on the whole row makes the row one tap target, announced as a radio button.
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onClick null, the button itself handles no taps, so every tap goes to the row's
        // selectable and the row exposes a single click action.
        RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(8.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

internal fun isSignedIn(state: MutableState<Boolean>) = state.value
internal fun setSignedIn(state: MutableState<Boolean>, signedIn: Boolean) { state.value = signedIn }
internal fun currentScope(state: MutableState<String>) = state.value
internal fun setScope(state: MutableState<String>, scope: String) { state.value = scope }
internal fun currentDays(state: MutableState<Int>) = state.value
internal fun setDays(state: MutableState<Int>, days: Int) { state.value = days }
/**
 * Passing null clears the value.
 */
internal fun setConfirm(state: MutableState<String?>, which: String?) { state.value = which }
