/*
 * Draws the phone's settings as one scrolling column: account status, what the calendar widget
 * shows and how far ahead, a manual refresh, and buttons to sign out or change address. All
 * displayed state arrives as MutableState holders owned by the caller, so this function only reads
 * and writes them through the helper functions. Each calendar choice updates its holder, saves the
 * value through Prefs and then asks AgendaRefreshWorker to refresh at once. The sign-out and
 * change-address buttons do no work themselves; they only set confirmState to "signout" or
 * "address", and whoever observes that state runs the confirmation and the follow-up.
 */
package com.teldenex.loadout.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.widget.AgendaRefreshWorker

@Composable
fun SettingsScreenContent(
    server: String?,
    userName: String?,
    activity: SettingsActivity,
    signedInState: MutableState<Boolean>,
    scopeState: MutableState<String>,
    daysState: MutableState<Int>,
    confirmState: MutableState<String?>,
) {
    // Safe-drawing padding sits outside the scroll so content never scrolls under system bars,
    // while the 20dp padding sits inside it and moves with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Text("Phone settings", style = MaterialTheme.typography.headlineSmall)

        Spacer(Modifier.height(16.dp))
        Heading("Account")
        Text(server ?: "Not connected to a Loadout yet.", style = MaterialTheme.typography.bodyMedium)
        Text(
            when {
                // Branch order matters: signed in with a null userName falls through to the plain
                // "Signed in" line instead of showing a name.
                isSignedIn(signedInState) && userName != null -> "Signed in as $userName"
                isSignedIn(signedInState) -> "Signed in"
                else -> "Not signed in. Open Loadout and sign in, and the widgets start working."
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(20.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))

        Heading("Calendar widget shows")
        // Each option first updates the on-screen selection, then stores the same key ("all" or
        // "mine") in Prefs, then refreshes so the widget picks up the new scope.
        Choice(
            label = "All jobs, like the calendar in Loadout",
            selected = currentScope(scopeState) == "all",
            onClick = {
                setScope(scopeState, "all")
                Prefs.setCalendarScope(activity, "all")
                AgendaRefreshWorker.refreshNow(activity)
            },
        )
        Choice(
            label = "Only jobs I manage or am crewed on",
            selected = currentScope(scopeState) == "mine",
            onClick = {
                setScope(scopeState, "mine")
                Prefs.setCalendarScope(activity, "mine")
                AgendaRefreshWorker.refreshNow(activity)
            },
        )
        Text(
            "Your own call times and the tasks due for you are always shown.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(16.dp))
        Heading("How far ahead")
        // Only 7, 14 and 31 are offered, and 31 is labelled "A month"; if currentDays yields any
        // other number, none of these options shows as selected.
        listOf(7, 14, 31).forEach { d ->
            Choice(
                label = if (d == 31) "A month" else "$d days",
                selected = currentDays(daysState) == d,
                onClick = {
                    setDays(daysState, d)
                    Prefs.setCalendarDays(activity, d)
                    AgendaRefreshWorker.refreshNow(activity)
                },
            )
        }

        Spacer(Modifier.height(12.dp))
        // Disabled while signed out, although the scope and range choices above stay clickable and
        // still trigger a refresh.
        Button(onClick = { AgendaRefreshWorker.refreshNow(activity) }, enabled = isSignedIn(signedInState)) {
            Text("Refresh widgets now")
        }

        Spacer(Modifier.height(20.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))

        // Only records the pending action; nothing is signed out until the "signout" confirmation
        // is handled elsewhere.
        OutlinedButton(
            onClick = { setConfirm(confirmState, "signout") },
            modifier = Modifier.fillMaxWidth(),
            enabled = isSignedIn(signedInState),
        ) { Text("Sign out on this phone") }
        // Always enabled, so a signed-out phone can still switch to a different address.
        TextButton(
            onClick = { setConfirm(confirmState, "address") },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Sign in to a different address") }

        Spacer(Modifier.height(8.dp))
        Text(
            "Lost a phone? Sign it out from Loadout on the web: Settings \u2192 Account \u2192 Phones.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

}
