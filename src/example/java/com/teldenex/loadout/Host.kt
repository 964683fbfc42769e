package com.teldenex.loadout

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * What a phone and its launcher do for Loadout under Robolectric: WorkManager's startup provider,
 * widgets on the home screen, the WebView's page loads and sign-in cookie, and a person's taps and
 * typing on the app's own Compose screens, run on the main looper as on a phone.
 */
object Host {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Android runs the manifest's startup provider before WorkManager is used. */
    fun startWorkManager() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
    }

    /**
     * A launcher placing a widget of this receiver, width by height pixels. The shadow hands
     * APPWIDGET_UPDATE to this receiver alone; a broadcast would reach every widget receiver.
     */
    fun placeWidget(receiver: Class<out AppWidgetProvider>, width: Int, height: Int): Int {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // The shadow's reapply of an update leaves a list's old rows; a launcher shows the new ones.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        val id = manager.createWidget(receiver, androidx.glance.appwidget.R.layout.glance_default_loading_layout)
        manager.putWidgetInfo(id, AppWidgetProviderInfo().apply {
            provider = ComponentName(context, receiver); minWidth = width; minHeight = height
        })
        waitFor { shown(widgetView(id)) }
        return id
    }

    /** The widget's view as the launcher shows it, laid out at its placed size (a list makes its rows then). */
    fun widgetView(id: Int): View? = AppWidgetManager.getInstance(context).let { manager ->
        val info = manager.getAppWidgetInfo(id)
        shadowOf(manager).getViewFor(id)?.also { layout(it, info.minWidth, info.minHeight) }
    }

    /** The web sign-in the WebView does: POST /login, and the session cookie kept for the server. */
    fun webSignIn(server: String, login: String) {
        val conn = URL("$server/login").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.instanceFollowRedirects = false
        conn.doOutput = true
        conn.outputStream.use { it.write("name=$login".toByteArray()) }
        CookieManager.getInstance().setCookie(server, conn.getHeaderField("Set-Cookie").substringBefore(";"))
    }

    /** The WebView finishing a page load: the shadow WebView loads nothing, so its client is told. */
    fun pageFinished(activity: Activity, url: String) {
        val web = webView(activity.window.decorView)!!
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    fun webView(v: View): WebView? = views(v).filterIsInstance<WebView>().firstOrNull()

    /** The view and all views inside it. */
    fun views(v: View?): Sequence<View> = if (v == null) emptySequence() else sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    /**
     * Runs the main looper for this long. Robolectric empties the main looper between tests, and
     * with it a dispatch that Compose's main-thread dispatcher (one for the whole run) may have
     * posted; that dispatcher then waits for it for ever. Running its callback, as the lost
     * message would have, frees it.
     */
    private fun idle(millis: Long) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(main)
        if (field("scheduledTrampolineDispatch") == true) (field("dispatchCallback") as Choreographer.FrameCallback).doFrame(System.nanoTime())
    }

    /** Runs the main looper until done() holds, letting background work finish meanwhile. */
    fun waitFor(done: () -> Boolean) {
        repeat(300) {
            idle(200)
            if (done()) return
            Thread.sleep(50)
        }
        error("Timed out")
    }

    /** Whether the view shows anything: a text or a described image. */
    fun shown(v: View?) = views(v).any { (it as? TextView)?.text?.isNotEmpty() == true || it.contentDescription != null }

    fun texts(v: View?) = views(v).filterIsInstance<TextView>().map { it.text.toString() }.toList()

    /** The Compose nodes in every window on screen, dialogs too, with their texts merged as a screen reader reads them. */
    fun nodes(): List<SemanticsNode> {
        idle(100)
        return WindowManagerGlobal.getInstance().windowViews.asReversed()
            .flatMap { views(it).filterIsInstance<RootForTest>().toList() }
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    fun textsOf(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun <T> node(action: SemanticsPropertyKey<T>, shows: (String) -> Boolean): T =
        nodes().first { n -> action in n.config && textsOf(n).any(shows) }.config[action]

    /** A tap on the control whose text is this. */
    fun tap(text: String) {
        node(SemanticsActions.OnClick) { it == text }.action!!()
        idle(100)
    }

    /** Typing into the field that shows this label or placeholder. */
    fun type(field: String, text: String) {
        node(SemanticsActions.SetText) { it.contains(field) }.action!!(AnnotatedString(text))
        idle(100)
    }

    fun shows(text: String) = nodes().any { n -> textsOf(n).any { it.contains(text) } }

    fun layout(view: View, width: Int, height: Int) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
    }

    /** Draws a view into target/NAME.png. */
    fun picture(view: View, width: Int, height: Int, name: String) {
        layout(view, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/$name.png")
    }
}
