package com.teldenex.loadout

import android.app.Activity
import androidx.test.core.app.ActivityScenario
import com.teldenex.loadout.Host.context
import com.teldenex.loadout.StubServer.url
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone settings, and the two confirmations that leave them. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun setUp() {
        StubServer.workManager()
        StubServer.paired()
    }

    @Test fun choicesAreStoredAndRefreshTheWidgets() {
        ActivityScenario.launch(SettingsActivity::class.java).use {
            assertTrue(Host.shows("Phone settings") && Host.shows(url) && Host.shows("Signed in as Sam Rivers"))
            Host.tap("Only jobs I manage or am crewed on")
            Host.tap("A month")
            assertEquals("mine" to 31, Prefs.calendarScope(context) to Prefs.calendarDays(context))
            assertEquals(1, StubServer.work("agenda-refresh-now").size)
        }
    }

    @Test fun signingOutConfirmsThenOpensTheLoginPage() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Host.tap("Sign out on this phone")
        Host.tap("Sign out")
        Host.waitFor { settings.isFinishing }
        assertNull(Prefs.token(context))
        assertEquals(url, Prefs.serverUrl(context))
        assertEquals("loadout://open/login", shadowOf(settings).nextStartedActivity.dataString)
    }

    @Test fun aDifferentAddressForgetsTheServerAndShowsSetup() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Host.tap("Sign in to a different address")
        Host.tap("Cancel")
        assertFalse(Host.shows("Continue"))
        Host.tap("Sign in to a different address")
        Host.tap("Continue")
        Host.waitFor { settings.isFinishing }
        assertNull(Prefs.serverUrl(context))
        assertNull(Prefs.token(context))
        val next = shadowOf(settings).nextStartedActivity
        assertEquals("loadout://open/", next.dataString)
        ActivityScenario.launch<Activity>(next).use { assertTrue(Host.shows("Connect to Loadout")) }
    }
}
