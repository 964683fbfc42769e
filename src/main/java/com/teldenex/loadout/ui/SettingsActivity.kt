/*
 * An activity for device-local settings, built with Compose. onCreate reads the stored token, sync
 * scope and day count into remembered state once, hands them with the server URL and user name to
 * SettingsScreenContent, and shows a confirmation dialog whenever the shared confirm state holds a
 * value. SettingsScreen lays out the server URL, the Google Calendar connect or disconnect button,
 * a scope label and a duration slider. It re-reads the token and user name each time the activity
 * resumes, and it writes the slider value back to Prefs only when a drag ends. Two label helpers
 * turn the stored scope and day count into display text.
 */
package com.teldenex.loadout.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.lifecycleScope
import com.teldenex.loadout.data.Prefs
import kotlinx.coroutines.launch

/**
 * Device-local settings: the server in use, the Google Calendar connection, the sync scope
 * and the event duration.
 */
class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            LoadoutTheme {
                // These values are read from Prefs only on first composition, so a change stored
                // elsewhere shows up only after the activity is recreated.
                val signedIn = remember { mutableStateOf(Prefs.token(this) != null) }
                val scope = remember { mutableStateOf(Prefs.calendarScope(this)) }
                val days = remember { mutableStateOf(Prefs.calendarDays(this)) }
                val confirm = remember { mutableStateOf<String?>(null) }
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    SettingsScreenContent(
                        remember { Prefs.serverUrl(this) }, remember { Prefs.userName(this) }, this,
                        signedIn, scope, days, confirm,
                    )
                }
                // A non-null confirm value opens the dialog. Only "signout" gets the sign-out
                // title, and any other value gets the different-address title.
                confirm.value?.let { which ->
                    AlertDialog(
                        onDismissRequest = { setConfirm(confirm, null) },
                        confirmButton = {
                            TextButton(onClick = {
                                lifecycleScope.launch { signOutAndLeave(this@SettingsActivity, which, signedIn, this@SettingsActivity) }
                            }) { ConfirmButtonText(which) }
                        },
                        dismissButton = { TextButton(onClick = { setConfirm(confirm, null) }) { Text("Cancel") } },
                        title = { Text(if (which == "signout") "Sign out on this phone?" else "Sign in to a different address?") },
                        text = { Text("The widgets stop showing your calendar until you sign in again.") },
                    )
                }
            }
        }
    }

    @Composable
    private fun SettingsScreen() {
        // The server URL is read once, when the screen first composes. A change made elsewhere
        // appears only after the activity is recreated.
        val serverUrl = remember { Prefs.serverUrl(this) }
        // The connected state comes from whether a token is stored. Connecting signs in on another
        // screen, so it and the user name are read again each time this screen resumes.
        var calendarConnected by remember { mutableStateOf(Prefs.token(this) != null) }
        var userName by remember { mutableStateOf(Prefs.userName(this)) }
        // With Unit as the key, recomposition does not restart the effect. The block runs on each
        // ON_RESUME, which picks up a sign-in finished on another screen.
        LifecycleResumeEffect(Unit) {
            calendarConnected = Prefs.token(this@SettingsActivity) != null
            userName = Prefs.userName(this@SettingsActivity)
            // LifecycleResumeEffect requires this block. There is nothing to undo on pause.
            onPauseOrDispose { }
        }
        // Unlike the connection state, scope is not re-read on resume, so it keeps the value from
        // first composition.
        val scope by remember { mutableStateOf(Prefs.calendarScope(this)) }
        var days by remember { mutableStateOf(Prefs.calendarDays(this)) }
        // A null value means no dialog is shown.
        var dialog by remember { mutableStateOf<String?>(null) }   // "connect" | "signout"
        val coroutineScope = rememberCoroutineScope()

        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Background {
                Column(
                    Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
                ) {
                    Spacer(Modifier.height(24.dp))
                    Text("Server", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    // A null URL is shown as an empty line instead of the text "null".
                    Text(serverUrl.orEmpty(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(32.dp))
                    Text("Google Calendar", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    if (calendarConnected) {
                        Text("Signed in as $userName", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(8.dp))
                    }
                    // The button does not act directly. It only picks which confirmation dialog to
                    // open, based on the current connection state.
                    Button(onClick = {
                        dialog = if (calendarConnected) "signout" else "connect"
                    }) { Text(if (calendarConnected) "Disconnect Google Calendar" else "Connect Google Calendar") }
                    Spacer(Modifier.height(12.dp))
                    // Any stored value other than the three named scope constants is shown as
                    // duties only.
                    Text(scopeChoiceLabel(scope), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(12.dp))
                    Text("Event duration", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The slider covers 2 to 30 and has 27 intermediate steps, which with the two
                    // ends gives 29 stops, one per whole number of days. Dragging to 5.0 sets days
                    // to 5.
                    Slider(
                        value = days.toFloat(),
                        onValueChange = { days = it.toInt() },
                        onValueChangeFinished = {
                            Prefs.setCalendarDays(this@SettingsActivity, days)
                        },
                        valueRange = 2f..30f,
                        steps = 27,
                        modifier = Modifier.padding(horizontal = 24.dp).fillMaxWidth(),
                    )
                    Text(daysLabel(days), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // Dismissing the dialog or pressing Cancel only clears dialog. Prefs is changed only by
        // the confirm button.
        dialog?.let { kind ->
            AlertDialog(
                onDismissRequest = { dialog = null },
                confirmButton = {
                    TextButton(onClick = {
                        coroutineScope.launch {
                            if (kind == "signout") {
                                // Disconnect just drops the stored session token.
                                Prefs.signOut(this@SettingsActivity)
                                // Clearing the flag right away switches the button to Connect
                                // without waiting for the next resume.
                                calendarConnected = false
                            } else {
                                // Connecting leaves calendarConnected unchanged here. The resume
                                // effect updates it from the stored token when the user comes back
                                // to this screen.
                                Prefs.signInWithGoogle(this@SettingsActivity)
                            }
                            // The dialog closes only after the sign-out or sign-in call has
                            // returned.
                            dialog = null
                        }
                    }) { Text(if (kind == "signout") "Disconnect" else "Connect") }
                },
                dismissButton = { TextButton(onClick = { dialog = null }) { Text("Cancel") } },
                title = { Text(if (kind == "signout") "Disconnect Google Calendar?" else "Connect Google Calendar?") },
                text = {
                    Text(if (kind == "signout")
                        "Existing calendar events stay. You won't be able to re-link watches until you sign in again."
                    else
                        "You'll be asked to sign in with your Google account.")
                },
            )
        }
    }

    /**
     * Matches the stored scope string against the Prefs constants and returns a sentence
     * describing what gets synced.
     */
    private fun scopeChoiceLabel(scope: String) = when (scope) {
        Prefs.SCOPE_FULL -> "Sync duties + context notes + documents"
        Prefs.SCOPE_CONTEXT -> "Sync duties + context notes"
        Prefs.SCOPE_DUTIES_DOCS -> "Sync duties + documents"
        else -> "Sync duties only"
    }

    /**
     * Picks the singular form only for exactly 1. For example, 5 gives "Event will last about 5
     * days".
     */
    private fun daysLabel(days: Int) = if (days == 1) "Event will last about 1 day" else "Event will last about $days days"
}
