/*
 * Runs one end-to-end pass in a fixed order: it places both widgets, pairs through the setup
 * screen and the web sign-in, adds a task through quick add, then waits for the agenda widget to
 * show that task before taking pictures. Each step needs the one before it. The sign-in needs the
 * WebView that the Connect tap brings up, quick add needs the token the page load yields, and the
 * widget check needs the title taken from the toast.
 */
package com.teldenex.loadout

import android.app.Activity
import androidx.test.core.app.ActivityScenario
import com.teldenex.loadout.Host.context
import com.teldenex.loadout.data.Prefs
import com.teldenex.loadout.ui.Intents
import com.teldenex.loadout.widget.AgendaWidgetReceiver
import com.teldenex.loadout.widget.QuickAddWidgetReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Starts Loadout under Robolectric as a phone would, against the Loadout server named by
 * -Dloadout.server (see README): the launcher activity from the manifest, after LoadoutApp. Host
 * does the phone's part; the person's part (the address, a quick-add line) is typed into the app's
 * own screens. Pictures of each screen and widget go to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * If the property is unset or empty, the test class fails while being constructed, before any
     * screen is touched.
     */
    private val server = System.getProperty("loadout.server").orEmpty().ifEmpty { error("Set -Dloadout.server") }

    @Test fun start() {
        // This runs first, as it would on a phone, before anything below touches WorkManager.
        Host.startWorkManager()
        // The widgets are placed before the app starts, and the same pixel sizes are reused for
        // their pictures at the end.
        val agenda = Host.placeWidget(AgendaWidgetReceiver::class.java, 800, 900)
        val quickAdd = Host.placeWidget(QuickAddWidgetReceiver::class.java, 800, 160)

        // The manifest's launch intent is used rather than a named class, so whichever activity
        // the manifest marks as the launcher is the one started.
        val main = ActivityScenario.launch<Activity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        main.onActivity { a ->
            screen(a, "setup")
            Host.type("Loadout address", server)
            Host.tap("Connect")
            // Both conditions are needed: webSignIn uses the stored address, and pageFinished
            // needs a WebView in the decor view.
            Host.waitFor { Prefs.serverUrl(context) != null && Host.webView(a.window.decorView) != null }
            // loadout.login chooses the account; a default is used when it is unset.
            Host.webSignIn(server, System.getProperty("loadout.login", "sam"))
            // This reports a finished load of the server's root page, after which the next wait
            // expects a token to be stored.
            Host.pageFinished(a, "$server/")
            Host.waitFor { Prefs.token(context) != null }
            println("Paired as ${Prefs.userName(context)}")
        }

        // Set inside the quick-add callback and read afterwards by the widget wait.
        var title = ""
        ActivityScenario.launch<Activity>(Intents.quickAdd(context)).onActivity { a ->
            Host.type("e.g. call the venue", System.getProperty("loadout.line", "call the venue tomorrow at 3 /p1 #arena +alex"))
            screen(a, "quick-add")
            Host.tap("Add task")
            Host.waitFor { ShadowToast.getTextOfLatestToast() != null }
            println(ShadowToast.getTextOfLatestToast())
            // Takes the text between the curly quotes, e.g. "Added “call the venue” · tomorrow
            // 15:00" gives "call the venue". A toast without those quotes leaves the whole text.
            title = ShadowToast.getTextOfLatestToast().substringAfter("“").substringBefore("”")
        }

        // Waits until the agenda widget lists the new title and the quick-add widget shows some
        // text, so the pictures are not of the loading layout.
        Host.waitFor { title in Host.texts(Host.widgetView(agenda)) && Host.texts(Host.widgetView(quickAdd)).isNotEmpty() }
        println("Agenda widget: " + Host.texts(Host.widgetView(agenda)))
        Host.picture(Host.widgetView(agenda)!!, 800, 900, "agenda-widget")
        Host.picture(Host.widgetView(quickAdd)!!, 800, 160, "quick-add-widget")
        ActivityScenario.launch<Activity>(Intents.settings(context)).onActivity { screen(it, "settings") }
    }

    /**
     * The decor view's own laid-out width and height are used, so the picture matches the screen's
     * size.
     */
    private fun screen(activity: Activity, name: String) =
        activity.window.decorView.let { Host.picture(it, it.width, it.height, name) }
}
