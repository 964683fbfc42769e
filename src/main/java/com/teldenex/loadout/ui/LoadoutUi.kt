/*
 * Provides the app's colour theme, a full-screen background, and the first-run setup screen.
 * SetupScreen keeps the typed address, a busy flag and an error message in remembered state.
 * Tapping Connect normalises the address and checks it with LoadoutApi on the composition's
 * coroutine scope; a valid address goes to onConnect, otherwise the error is set. Editing the
 * field clears the error, and while a check runs the busy flag disables both the field and the
 * button.
 */
package com.teldenex.loadout.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.teldenex.loadout.data.LoadoutApi
import com.teldenex.loadout.data.Prefs
import kotlinx.coroutines.launch

/** Plain Material 3 light and dark colour schemes. */
@Composable
fun LoadoutTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // darkTheme follows the system setting by default, so a caller passes it only to force one
    // scheme.
    MaterialTheme(colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(), content = content)
}

/** Fills the screen with the theme's background colour. */
@Composable
fun Background(content: @Composable () -> Unit) {
    // fillMaxSize makes the colour cover the whole window, not just the area the content takes up.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) { content() }
}

/**
 * First run: asks for Loadout's address, a bare slug such as "acme" or a full address. Only an
 * address where a Loadout answers reaches onConnect; anything else shows a message and stores
 * nothing.
 */
@Composable
fun SetupScreen(onConnect: (String) -> Unit) {
    // These values survive recomposition only, because they use remember; a recreated activity
    // starts again with an empty field and no error.
    var address by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so a check still running when the screen leaves is
    // cancelled with it.
    val scope = rememberCoroutineScope()

    Background {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text("Connect to Loadout", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(16.dp))
            // onValueChange clears any error, so the message goes away as soon as the address is
            // edited. The label text is what the example run types against.
            OutlinedTextField(
                value = address,
                onValueChange = { address = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Loadout address") },
                placeholder = { Text("acme or loadout.example.com") },
                isError = error != null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            )
            Spacer(Modifier.height(6.dp))
            // This one line serves as both hint and error: with no error it shows the hint in
            // onSurfaceVariant, otherwise the message in the error colour.
            Text(
                error ?: "Your company's name, or the address you open Loadout at.",
                style = MaterialTheme.typography.bodySmall,
                color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            // The address is normalised before the check, so the error message and onConnect both
            // get the normalised form, not what was typed. busy is set before launching, which
            // disables the button and the field until the check ends.
            Button(
                onClick = {
                    val url = Prefs.normalizeUrl(address)
                    busy = true
                    scope.launch {
                        // onConnect is called from inside the coroutine, after the check has
                        // returned.
                        if (LoadoutApi.looksLikeLoadout(url)) onConnect(url)
                        else error = "No Loadout answered at $url. Check the address and try again."
                        busy = false
                    }
                },
                enabled = address.isNotBlank() && !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy) "Connecting…" else "Connect") }
        }
    }
}
