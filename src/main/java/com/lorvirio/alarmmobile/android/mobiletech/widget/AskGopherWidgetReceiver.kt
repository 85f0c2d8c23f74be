/*
 * Registers the Ask Gopher widget with the system by handing one AskGopherWidget to the Glance
 * receiver.
 */
package com.lorvirio.alarmmobile.android.mobiletech.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class AskGopherWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = AskGopherWidget()
}
