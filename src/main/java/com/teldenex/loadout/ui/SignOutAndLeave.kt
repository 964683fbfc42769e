/*
 * Ends the session, marks the screen signed out and reopens Loadout: "signout" opens "/login", any
 * other key opens "/", and "address" also clears the saved server.
 */
package com.teldenex.loadout.ui

import androidx.compose.runtime.MutableState
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.data.Session

internal suspend fun signOutAndLeave(
    context: SettingsActivity,
    which: String,
    signedInState: MutableState<Boolean>,
    activity: SettingsActivity,
) {
    Session.signOut(context)
    setSignedIn(signedInState, false)
    if (which == "address") Prefs.setServerUrl(context, null)
    activity.startActivity(Intents.open(context, if (which == "signout") "/login" else "/"))
    activity.finish()
}
