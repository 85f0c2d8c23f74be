package com.lorvirio.alarmmobile.android.mobiletech.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

class AskGopherWidget : GlanceAppWidget() {

    /**
     * Content uses only the passed context; the widget id is ignored.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            AskGopherWidgetContent(context)
        }
    }
}
