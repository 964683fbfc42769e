/*
 * Collects one task phrase in a sheet drawn over a dimmed full-screen backdrop, sends it to
 * LoadoutApi.quickAdd, asks AgendaRefreshWorker to refresh, shows a toast built by describe and
 * closes. The phrase lives in the activity's text field, which the recogniser callback,
 * applyIntent, onSaveInstanceState and the Compose sheet all read and write, so a change from any
 * of them recomposes the field. onCreate either restores that phrase from the saved bundle or
 * reads the launching intent, and only then sets the content. The sheet shows a checking line, a
 * sign-in prompt or the editor, depending on a stored token or a pairing attempt, and dictation
 * requested by the intent waits until the user counts as signed in.
 */
package com.teldenex.loadout.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.teldenex.loadout.data.ApiException
import com.teldenex.loadout.data.LoadoutApi
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.data.QuickAddResult
import com.teldenex.loadout.data.Session
import com.teldenex.loadout.widget.AgendaRefreshWorker
import java.io.IOException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Overlay sheet for adding a task from one natural-language line, typed,
 * dictated or shared in via ACTION_SEND. A toast confirms what was added.
 */
class QuickAddActivity : ComponentActivity() {

    /**
     * Compose snapshot state held on the activity rather than inside the composable, so the
     * recogniser callback and applyIntent, which run outside composition, can write it and the
     * sheet still recomposes.
     */
    private var text by mutableStateOf("")
    /**
     * Reset from the voice query parameter on every applied intent, so a later intent without it
     * drops a pending request. It is cleared as soon as listen is called, either at once in
     * applyIntent when a token exists or later by the pairing effect.
     */
    private var wantsVoice = false

    /** Dictation through the system speech recogniser; the spoken text is
     *  appended to what is already typed. */
    private val speech = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val spoken = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
        // Only the recogniser's first result is used, and a cancelled or blank result leaves the
        // phrase unchanged. Example: typed "buy milk " plus spoken "tomorrow" gives "buy milk
        // tomorrow". With nothing typed, the empty part is filtered out, so no leading space
        // appears.
        if (result.resultCode == Activity.RESULT_OK && !spoken.isNullOrBlank()) {
            text = listOf(text.trim(), spoken.trim())
                .filter(String::isNotEmpty)
                .joinToString(" ")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // After recreation the saved phrase is used and the intent is not reapplied, so shared
        // text does not overwrite edits and a voice request does not reopen the microphone.
        if (savedInstanceState != null) {
            text = savedInstanceState.getString(KEY_TEXT, "")
        } else {
            applyIntent(intent)
        }

        // Content is set only after text holds its restored or shared value, so the first
        // composition already shows it.
        setContent { LoadoutTheme { QuickAddSheet() } }
    }

    /** A new intent while the sheet is already showing updates it in place. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent. applyIntent replaces text only
        // for ACTION_SEND, so other intents keep what is already typed.
        setIntent(intent)
        applyIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back under the same key in onCreate when the activity is recreated.
        outState.putString(KEY_TEXT, text)
    }

    private fun applyIntent(intent: Intent) {
        if (intent.action == Intent.ACTION_SEND) {
            // Shared text may arrive as subject + body; join whatever is present.
            val shared = listOfNotNull(
                intent.getStringExtra(Intent.EXTRA_SUBJECT),
                intent.getStringExtra(Intent.EXTRA_TEXT),
            ).joinToString(" ")
            // Runs of whitespace, including newlines, collapse to single spaces. Example: subject
            // "Venue" and body "call\n  them" become "Venue call them". A send with neither extra
            // yields an empty phrase, which replaces any typed text.
            text = shared.replace(Regex("\\s+"), " ").trim()
        }

        // ?voice=1 opens the microphone straight away.
        wantsVoice = intent.data?.getQueryParameter("voice") == "1"
        // Without a stored token the flag stays set, so the pairing effect in QuickAddSheet can
        // start dictation once pairing returns true.
        if (wantsVoice && Prefs.token(this) != null) {
            wantsVoice = false
            listen()
        }
    }

    private fun listen() {
        // Asks for free-form recognition with an example prompt. The result arrives in the speech
        // callback above.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say the task, e.g. \"call the venue tomorrow at 3\"")
        try {
            speech.launch(intent)
        } catch (e: ActivityNotFoundException) {
            // No speech recogniser installed.
            Toast.makeText(this, "Voice input isn't available on this phone.", Toast.LENGTH_SHORT).show()
        }
    }

    @Composable
    private fun QuickAddSheet() {
        // null while the sign-in state is still being checked.
        var signedIn by remember { mutableStateOf<Boolean?>(if (Prefs.token(this) != null) true else null) }
        // While true, the field, the microphone button and the Add button are disabled, and submit
        // ignores further calls.
        var busy by remember { mutableStateOf(false) }
        // When set, this replaces the hint line below the field and marks the field as in error.
        // Typing clears it.
        var error by remember { mutableStateOf<String?>(null) }
        val focus = remember { FocusRequester() }
        val keyboard = LocalSoftwareKeyboardController.current
        val scope = rememberCoroutineScope()

        // Tap anywhere outside the sheet to put it away.
        val dismissSource = remember { MutableInteractionSource() }
        // Both clickables share dismissSource with no indication, so neither shows a ripple.
        // imePadding lifts the bottom-aligned sheet above the keyboard.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f))
                .clickable(interactionSource = dismissSource, indication = null) { finish() }
                .imePadding(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Surface(
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                color = MaterialTheme.colorScheme.surface,
                modifier = Modifier
                    .fillMaxWidth()
                    // Eat the tap so the overlay behind it does not.
                    .clickable(interactionSource = dismissSource, indication = null) { },
            ) {
                // navigationBarsPadding keeps the buttons clear of the navigation bar, since
                // enableEdgeToEdge lets content draw behind it.
                Column(modifier = Modifier.navigationBarsPadding().padding(16.dp)) {
                    when (signedIn) {
                        null -> Text(
                            "Checking you're signed in…",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        false -> {
                            Text("Sign in first", style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Open Loadout and sign in, then you can add tasks from here.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.height(12.dp))
                            // Finishing after starting the app keeps this overlay from staying in
                            // the back stack behind it.
                            Button(onClick = { startActivity(Intents.open(this@QuickAddActivity)); finish() }) {
                                Text("Open Loadout")
                            }
                        }
                        true -> {
                            Text("Add a task", style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.height(8.dp))

                            // The IME Done action calls submit regardless of the Add button's
                            // enabled state, so submit's own blank and busy checks are what stop
                            // an empty or repeated request.
                            OutlinedTextField(
                                value = text,
                                onValueChange = { text = it; error = null },
                                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                                enabled = !busy,
                                placeholder = { Text("e.g. call the venue tomorrow at 3") },
                                isError = error != null,
                                keyboardOptions = KeyboardOptions(
                                    capitalization = KeyboardCapitalization.Sentences,
                                    imeAction = ImeAction.Done,
                                ),
                                keyboardActions = KeyboardActions(
                                    onDone = { submit(scope, busy, setBusy = { busy = it }, setError = { error = it }) },
                                ),
                                maxLines = 4,
                            )

                            Spacer(Modifier.height(6.dp))
                            Text(
                                error ?: "Dates and times are picked out. /p1–/p4 priority · #job or #project · @tag · +person",
                                style = MaterialTheme.typography.bodySmall,
                                color = if (error != null) MaterialTheme.colorScheme.error
                                        else MaterialTheme.colorScheme.onSurfaceVariant,
                            )

                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                IconButton(onClick = { listen() }, enabled = !busy) {
                                    Icon(Icons.Filled.Mic, contentDescription = "Dictate")
                                }
                                Spacer(Modifier.weight(1f))
                                TextButton(onClick = { finish() }) { Text("Cancel") }
                                // Enabled only for non-blank text when idle, and the label
                                // switches to "Adding…" while the request runs.
                                Button(
                                    onClick = { submit(scope, busy, setBusy = { busy = it }, setError = { error = it }) },
                                    enabled = text.isNotBlank() && !busy,
                                ) { Text(if (busy) "Adding…" else "Add task") }
                            }
                        }
                    }
                }
            }
        }

        // Keyed on Unit, so it runs once when the sheet first composes, and it only pairs when no
        // token was found at the start. If pairing succeeds and the intent asked for voice,
        // dictation starts here instead of in applyIntent.
        LaunchedEffect(Unit) {
            if (signedIn == null) {
                // No stored token: try to pair from the web session once.
                signedIn = Session.pairFromWebSession(this@QuickAddActivity)
                if (signedIn == true && wantsVoice) {
                    wantsVoice = false
                    listen()
                }
            }
        }
        // Keyed on signedIn, so it runs again when pairing flips the value to true. The
        // focusRequester is attached only in the true branch, so requesting focus before then
        // would have no field to target.
        LaunchedEffect(signedIn) {
            if (signedIn == true) {
                focus.requestFocus()
                keyboard?.show()
            }
        }
    }

    /**
     * Takes busy as a value and the setters as lambdas because that state belongs to the
     * composable. On error, busy is reset so the user can retry; on success the activity finishes
     * without resetting it.
     */
    private fun submit(
        scope: CoroutineScope,
        busy: Boolean,
        setBusy: (Boolean) -> Unit,
        setError: (String?) -> Unit,
    ) {
        // Trimming means whitespace-only input returns early, as does a call made while a request
        // is still in flight.
        val phrase = text.trim()
        if (phrase.isEmpty() || busy) return

        setBusy(true)
        setError(null)

        // The scope comes from rememberCoroutineScope, so the request is cancelled if the sheet
        // leaves composition.
        scope.launch {
            try {
                val created = LoadoutApi.quickAdd(this@QuickAddActivity, phrase)
                // The agenda just gained a row; refresh it.
                AgendaRefreshWorker.refreshNow(this@QuickAddActivity)
                Toast.makeText(this@QuickAddActivity, describe(created), Toast.LENGTH_LONG).show()
                // Clearing text before finish means a recreated or reused instance will not show
                // the added phrase again.
                text = ""
                finish()
            } catch (e: ApiException) {
                setBusy(false)
                // A 401 clears the stored sign-in by passing nulls to Prefs.setSignIn. Other API
                // errors show the exception message; if that message is null, the error clears and
                // the hint line returns.
                if (e.status == 401) {
                    Prefs.setSignIn(this@QuickAddActivity, null, null)
                    setError("This phone isn't signed in to Loadout any more. Open Loadout to sign in again.")
                } else {
                    setError(e.message)
                }
            } catch (e: IOException) {
                setBusy(false)
                setError("Couldn't reach Loadout. Check your connection and try again.")
            }
        }
    }

    /** The confirmation line shown in the toast: title, day and time, and the
     *  parsed priority, job, project and assignee. */
    private fun describe(added: QuickAddResult): String {
        // Dates are compared with the device's current local date. Other dates are formatted in
        // the default locale as a short weekday, a day number and a short month. Example: title
        // "call the venue", date tomorrow, no time, priority P1 and no job, project or assignee
        // gives "Added “call the venue” · tomorrow · P1".
        val today = LocalDate.now()
        val parts = mutableListOf("Added “${added.title}”")

        added.date?.let { date ->
            val day = when (date) {
                today -> "today"
                today.plusDays(1) -> "tomorrow"
                else -> date.format(DateTimeFormatter.ofPattern("EEE d MMM"))
            }
            parts += if (added.time != null) "$day ${added.time}" else day
        }
        if (added.repeats) parts += "repeats"
        // P4 is left out of the toast, while any other priority string is shown as it is.
        if (added.priority != "P4") parts += added.priority
        added.job?.let { parts += it }
        added.project?.let { parts += it }
        added.assignee?.let { parts += "for $it" }

        return parts.joinToString(" · ")
    }

    private companion object {
        /**
         * The bundle key under which the phrase is saved and restored.
         */
        const val KEY_TEXT = "text"
    }
}
