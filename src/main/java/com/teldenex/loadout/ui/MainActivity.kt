/*
 * Shows a setup screen until a server URL is stored, then hosts that server's web app in a
 * WebView. onCreate reads the stored URL and any deep-link path. Compose picks the screen from
 * serverUrl and keys the WebView on it, so a new URL builds a fresh view that loads base plus the
 * pending path. Same-origin links stay inside; other links go to system apps. File picking and
 * camera access pass through activity-result launchers, each holding one pending callback.
 * Finished page loads can start a one-time background pairing.
 */
package com.teldenex.loadout.ui

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color.TRANSPARENT
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.data.Session
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * At most one chooser callback is outstanding; the launcher clears it after delivering a
     * result.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the page's camera request while the system dialog is showing; a newer request denies
     * this one first.
     */
    private var pendingPermission: PermissionRequest? = null
    private var webView: WebView? = null
    /**
     * Set while a pairing coroutine runs, so later page loads don't start a second one.
     */
    private var pairing = false
    /**
     * Deep-link path waiting for the next WebView; createWebView consumes and clears it.
     */
    private var pendingPath: String? = null
    /**
     * Compose state: going from null to a URL replaces the setup screen, and any new value
     * recreates the WebView through key.
     */
    private var serverUrl by mutableStateOf<String?>(null)

    private val fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // parseResult gives null on cancel, which tells the page the chooser closed with no file.
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
        fileCallback = null
    }

    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = pendingPermission ?: return@registerForActivityResult
        if (granted) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        else request.deny()
        pendingPermission = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.light(TRANSPARENT, TRANSPARENT), SystemBarStyle.light(TRANSPARENT, TRANSPARENT))
        serverUrl = Prefs.serverUrl(this)
        pendingPath = Intents.pathOf(intent)
        setContent {
            LoadoutTheme(darkTheme = false) {
                val current = serverUrl
                if (current == null) {
                    SetupScreen {
                        Prefs.setServerUrl(this, it)
                        serverUrl = it
                    }
                } else {
                    // A different URL disposes the old AndroidView, whose onRelease destroys it,
                    // and builds a new WebView at the new base.
                    key(current) { WebScreen(current) }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val path = Intents.pathOf(intent) ?: return
        val currentUrl = Prefs.serverUrl(this)
        if (currentUrl != serverUrl) {
            pendingPath = path
            serverUrl = currentUrl
        } else {
            val view = webView
            if (currentUrl != null && view != null) view.loadUrl(currentUrl + path)
            else pendingPath = path
        }
    }

    @Composable
    private fun WebScreen(base: String) {
        // onRelease clears webView only if it still points at this view, so a replacement created
        // first stays referenced.
        AndroidView(
            factory = { createWebView(it, base).also { view -> webView = view } },
            modifier = Modifier.fillMaxSize().background(Color.White).safeDrawingPadding(),
            onRelease = {
                if (webView == it) webView = null
                it.destroy()
            },
        )
        // Go back through the WebView's history; finish only when there's no
        // page to return to.
        BackHandler {
            val view = webView
            if (view != null && view.canGoBack()) view.goBack() else finish()
        }
    }

    private fun createWebView(context: Context, base: String): WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.userAgentString = "${settings.userAgentString} LoadoutAndroid/1.0.0"
        CookieManager.getInstance().setAcceptCookie(true)
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets the WebView load same-origin pages itself; other URLs are
                // handed to the system and true stops the WebView loading them.
                if (isLoadout(request.url, base)) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this@MainActivity, "No app can open that link.", Toast.LENGTH_SHORT).show()
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Writes cookies to storage after every page load.
                CookieManager.getInstance().flush()
                maybePair(url)
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                // Returning false when no picker app exists tells the WebView no chooser was
                // shown, and the stored callback is dropped.
                return try {
                    fileChooser.launch(fileChooserParams.createIntent())
                    true
                } catch (_: ActivityNotFoundException) {
                    fileCallback = null
                    false
                }
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Only camera requests from the server's origin proceed; a held permission grants
                // at once, otherwise the system dialog is launched. Everything else is denied.
                if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && isLoadout(request.origin, base)) {
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    } else {
                        pendingPermission?.deny()
                        pendingPermission = request
                        cameraPermission.launch(Manifest.permission.CAMERA)
                    }
                } else request.deny()
            }
        }
        setDownloadListener { url, userAgent, contentDisposition, mimeType, _ -> download(url, userAgent, contentDisposition, mimeType) }
        // Falls back to "/" without a deep link. Clearing pendingPath makes a later rebuild open
        // at the root.
        loadUrl(base + (pendingPath ?: "/"))
        pendingPath = null
    }

    private fun isLoadout(uri: Uri?, base: String): Boolean {
        if (uri == null) return false
        val origin = base.toUri()
        return (uri.scheme == "https" || uri.scheme == "http") && uri.host.equals(origin.host, true) && uri.port == origin.port
    }

    private fun download(url: String, userAgent: String, contentDisposition: String?, mimeType: String?) {
        // Only http and https URLs can be queued; anything else, such as blob: or data:, gets the
        // toast instead.
        if (!URLUtil.isNetworkUrl(url)) {
            Toast.makeText(this, "That file can't be downloaded in the app.", Toast.LENGTH_SHORT).show()
            return
        }
        val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(url.toUri())
            .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url).orEmpty())
            .addRequestHeader("User-Agent", userAgent)
            .setMimeType(mimeType)
            .setTitle(filename)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // The public Downloads destination is set only on Q and later; older versions keep
        // DownloadManager's default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        }
        getSystemService(DownloadManager::class.java).enqueue(request)
        Toast.makeText(this, "Downloading $filename", Toast.LENGTH_SHORT).show()
    }

    private fun maybePair(url: String?) {
        val base = serverUrl ?: return
        // Pairs only when no token is stored and no pairing is in flight.
        if (url == null || pairing || Prefs.token(this) != null) return
        val uri = url.toUri()
        val path = uri.path ?: "/"
        // Skips off-origin pages and paths starting with /login, /guest or /portal; startsWith
        // also skips paths like "/loginx".
        if (!isLoadout(uri, base) || listOf("/login", "/guest", "/portal").any(path::startsWith)) return
        pairing = true
        lifecycleScope.launch {
            // finally resets the flag even when pairing throws, so the next page load can retry.
            try { Session.pairFromWebSession(this@MainActivity) } finally { pairing = false }
        }
    }
}
