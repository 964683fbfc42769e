/*
 * Connects AgendaWidget to the system widget host, which sends its updates through this
 * receiver.
 */
package com.teldenex.loadout.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class AgendaWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = AgendaWidget()
}
