package com.teldenex.loadout

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun firstRunConnectsToALoadoutAndLoadsIt() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Connect").assertIsNotEnabled()
        compose.onNodeWithText("Loadout address").performTextInput(StubServer.url)
        compose.onNodeWithText("Connect").performClick()
        compose.waitUntil(10_000) { Prefs.serverUrl(StubServer.context) != null }
        assertEquals(StubServer.url, Prefs.serverUrl(StubServer.context))
        compose.waitForIdle()
        scenario.onActivity { a ->
            val web = findWebView(a.window.decorView)!!
            assertEquals(StubServer.url + "/", shadowOf(web).lastLoadedUrl)
        }
    }

    @Test fun anAddressWithNoLoadoutStoresNothing() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Loadout address").performTextInput("http://127.0.0.1:1")
        compose.onNodeWithText("Connect").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("No Loadout answered", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertNull(Prefs.serverUrl(StubServer.context))
    }

    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }
}
