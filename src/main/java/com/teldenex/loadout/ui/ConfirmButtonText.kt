/*
 * Labels a confirm button from an action key: "signout" reads "Sign out", any other key
 * "Continue".
 */
package com.teldenex.loadout.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConfirmButtonText(which: String) {
    Text(if (which == "signout") "Sign out" else "Continue")
}
