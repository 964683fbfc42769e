/*
 * Draws a home-screen quick-add bar with Glance. QuickAddWidget's provideGlance wraps QuickAddBar
 * in the Glance theme. QuickAddBar reads the widget's current size and picks one of two layouts. A
 * widget narrower than 120dp gets a single rounded add button. A wider one gets a row with an add
 * icon, a label and a mic button. Both layouts open the activity from Intents.quickAdd. Only the
 * mic button passes true as the extra argument.
 */
package com.teldenex.loadout.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.teldenex.loadout.R
import com.teldenex.loadout.ui.Intents

class QuickAddWidget : GlanceAppWidget() {
    /**
     * Exact mode recomposes with each widget's real size, so LocalSize gives the true width that
     * the 120dp check depends on.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { GlanceTheme { QuickAddBar() } }
    }
}

@Composable
private fun QuickAddBar() {
    val context = LocalContext.current
    val size = LocalSize.current

    // Narrow widgets only show a single add button.
    if (size.width < 120.dp) {
        // The whole box is the click target, and its icon carries the content description because
        // nothing else labels the button.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(GlanceTheme.colors.widgetBackground)
                .cornerRadius(28.dp)
                .clickable(actionStartActivity(Intents.quickAdd(context))),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                provider = ImageProvider(R.drawable.ic_add),
                contentDescription = "Add a task",
                modifier = GlanceModifier.size(22.dp),
                colorFilter = ColorFilter.tint(GlanceTheme.colors.primary),
            )
        }
        // Returning here keeps the wide row below from also being emitted under the compact
        // button.
        return
    }

    // The end padding is smaller than the start padding because the mic image adds its own 9dp
    // inset inside its 40dp size.
    Row(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(GlanceTheme.colors.widgetBackground)
            .cornerRadius(28.dp)
            .padding(start = 14.dp, end = 4.dp)
            .clickable(actionStartActivity(Intents.quickAdd(context))),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the "Add a task" text next to it already announces the
        // row, which avoids reading it twice.
        Image(
            provider = ImageProvider(R.drawable.ic_add),
            contentDescription = null,
            modifier = GlanceModifier.size(22.dp),
            colorFilter = ColorFilter.tint(GlanceTheme.colors.primary),
        )
        Spacer(GlanceModifier.width(10.dp))
        // defaultWeight gives the label all the leftover width, which pushes the mic button to the
        // far end; maxLines keeps it from wrapping.
        Text(
            text = "Add a task",
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(
                color = GlanceTheme.colors.onSurfaceVariant,
                fontSize = 15.sp,
            ),
            maxLines = 1,
        )
        // This image has its own clickable, so a tap on the mic area starts quickAdd with true
        // instead of the row's plain action.
        Image(
            provider = ImageProvider(R.drawable.ic_mic),
            contentDescription = "Add a task by voice",
            modifier = GlanceModifier
                .size(40.dp)
                .padding(9.dp)
                .cornerRadius(20.dp)
                .clickable(actionStartActivity(Intents.quickAdd(context, true))),
            colorFilter = ColorFilter.tint(GlanceTheme.colors.onSurfaceVariant),
        )
    }
}
