package com.teldenex.loadout

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.net.toUri
import androidx.test.core.app.ActivityScenario
import com.teldenex.loadout.Host.context
import com.teldenex.loadout.StubServer.url
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The first run, the web app in the WebView, and deep links. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @Test fun firstRunConnectsToALoadoutAndLoadsIt() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { a ->
            assertTrue(Host.nodes().any { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled in it.config })
            Host.type("Loadout address", url)
            Host.tap("Connect")
            Host.waitFor { Host.webView(a.window.decorView) != null }
            assertEquals(url, Prefs.serverUrl(context))
            assertEquals("$url/", shadowOf(Host.webView(a.window.decorView)).lastLoadedUrl)
        }
    }

    @Test fun anAddressWithNoLoadoutShowsAMessageAndStoresNothing() {
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            Host.type("Loadout address", StubServer.answering(200, "<html>not Loadout</html>"))
            Host.tap("Connect")
            Host.waitFor { Host.shows("No Loadout answered") }
            assertNull(Prefs.serverUrl(context))
        }
    }

    @Test fun theWebViewKeepsLoadoutLinksAndHandsOnTheRest() {
        Prefs.setServerUrl(context, url)
        shadowOf(context as android.app.Application).checkActivities(true)
        ActivityScenario.launch(MainActivity::class.java).onActivity { a ->
            val web = Host.webView(a.window.decorView)!!
            val client = shadowOf(web).webViewClient
            fun link(u: String) = client.shouldOverrideUrlLoading(web, request(u))
            assertFalse(link("$url/jobs/arena"))
            assertTrue(link("https://maps.example.org/venue"))
            assertEquals("No app can open that link.", ShadowToast.getTextOfLatestToast())

            // Back walks the WebView's history, and leaves only when there is none.
            shadowOf(web).setCanGoBack(true)
            a.onBackPressedDispatcher.onBackPressed()
            assertEquals(1, shadowOf(web).goBackInvocations)
            assertFalse(a.isFinishing)

            // The camera is for Loadout's own pages only.
            val chrome = shadowOf(web).webChromeClient!!
            shadowOf(a).grantPermissions(Manifest.permission.CAMERA)
            val mine = Permission(url.toUri()).also { chrome.onPermissionRequest(it) }
            val theirs = Permission("https://evil.example.org".toUri()).also { chrome.onPermissionRequest(it) }
            assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), mine.granted)
            assertTrue(theirs.denied)

            // A download goes to DownloadManager with the session cookie and the user agent.
            CookieManager.getInstance().setCookie(url, "loadout_session=abc")
            shadowOf(web).downloadListener.onDownloadStart("$url/files/rider.pdf", "LoadoutAndroid/1.0.0", null, "application/pdf", 10)
            val manager = shadowOf(a.getSystemService(DownloadManager::class.java))
            val headers = shadowOf(manager.getRequest(manager.requestCount - 1L)).requestHeaders.associate { it.first to it.second }
            assertEquals("loadout_session=abc", headers["Cookie"])
            assertEquals("LoadoutAndroid/1.0.0", headers["User-Agent"])

            // A page asking for a file gets the system chooser.
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("image/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            }
            shadowOf(context.packageManager).addResolveInfoForIntent(params.createIntent(), android.content.pm.ResolveInfo())
            assertTrue(chrome.onShowFileChooser(web, {}, params))
        }
    }

    @Test fun deepLinksLoadTheirPathOnTheStoredServer() {
        Prefs.setServerUrl(context, url)
        val link = Intent(Intent.ACTION_VIEW, "loadout://open/jobs/arena?tab=crew".toUri())
        val main = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        fun loaded() = shadowOf(Host.webView(main.get().window.decorView)).lastLoadedUrl
        assertEquals("$url/jobs/arena?tab=crew", loaded())
        main.newIntent(Intent(Intent.ACTION_VIEW, "loadout://open/tasks".toUri()))
        assertEquals("$url/tasks", loaded())
        // After a server change the held path opens in a new view on the new server.
        val other = StubServer.answering(200, "")
        Prefs.setServerUrl(context, other)
        main.newIntent(Intent(Intent.ACTION_VIEW, "loadout://open/settings".toUri()))
        Host.waitFor { loaded() == "$other/settings" }
    }

    private fun request(u: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = u.toUri()
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private class Permission(private val from: Uri) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin() = from
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }
}
