/*
 * Renders the Ask Gopher home-screen widget with Glance. The widget is a padded column with a
 * small image on the right, a prompt line and a rounded search-box row holding a tinted search
 * icon. The whole column is one tap target that starts MainActivity with the deep-link path as its
 * data and the widget extra set to true. The path and extra key are top-level constants, so other
 * code can match the same values.
 */
package com.lorvirio.alarmmobile.android.mobiletech.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.wrapContentHeight
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.Text
import com.lorvirio.alarmmobile.android.mobiletech.MainActivity
import com.lorvirio.alarmmobile.android.mobiletech.compose.theme.AlarmFontWeight
import com.lorvirio.alarmmobile.android.mobiletech.compose.theme.AlarmGlanceColorScheme
import com.lorvirio.alarmmobile.android.mobiletech.compose.theme.AlarmTextStyles
import com.lorvirio.alarmmobile.android.tools.mobiletech.R

class AskGopherWidget : GlanceAppWidget() {

    /**
     * Glance calls this when it needs the widget's UI, and provideContent supplies the composable
     * tree for that instance.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            AskGopherWidgetContent(context)
        }
    }
}

@Composable
fun AskGopherWidgetContent(context: Context) {
    // The click and the content description sit on the outer column, so a tap anywhere opens the
    // app. FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, so the
    // launch starts a fresh task.
    Column(
        modifier = GlanceModifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp)
            .semantics { contentDescription = context.getString(R.string.app_name) + " Ask Gopher" }
            .clickable(
                actionStartActivity(
                    Intent(context, MainActivity::class.java)
                        .setData(Uri.parse(DEEP_LINK_PATH))
                        .putExtra(IS_WIDGET_INTENT_EXTRA, true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
                ),
            )
            .background(ImageProvider(R.drawable.gopher_widget_background)),
    ) {
        // Alignment.End pushes the 30dp image to the right edge. Its null description leaves the
        // column's description to be read.
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.End,
        ) {
            Image(
                provider = ImageProvider(R.drawable.gopher_excited),
                contentDescription = null,
                modifier = GlanceModifier.size(30.dp),
            )
        }
        Text(
            text = context.getString(R.string.widget_ask_gopher),
            style = AlarmTextStyles.Body2.copy(
                color = AlarmGlanceColorScheme.textPrimary,
                fontWeight = AlarmFontWeight.Medium,
            ),
        )
        // Adds a 4dp gap between the prompt text and the search row.
        Spacer(modifier = GlanceModifier.height(4.dp))
        // The 100dp radius is far larger than the row's padded height, so both ends are rounded as
        // far as the height allows.
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 18.dp, vertical = 16.dp)
                .cornerRadius(100.dp)
                .background(ImageProvider(R.drawable.gopher_widget_search_box_background)),
        ) {
            // This icon is drawn at its drawable's own size and is tinted gray60, whatever colours
            // the drawable holds.
            Image(
                provider = ImageProvider(R.drawable.icn_search),
                contentDescription = null,
                colorFilter = ColorFilter.tint(AlarmGlanceColorScheme.gray60),
            )
        }
    }
}

/**
 * The src query parameter marks links that come from this widget.
 */
const val DEEP_LINK_PATH = "/spark/help?src=gopher_widget_android"

/**
 * This key is added to the launch intent with the value true.
 */
const val IS_WIDGET_INTENT_EXTRA = "IS_WIDGET_INTENT_EXTRA"

/**
 * Wraps the content in GlanceTheme and takes the context from LocalContext instead of a caller.
 */
@Composable
private fun PreviewAskGopherWidgetContent() {
    GlanceTheme {
        AskGopherWidgetContent(LocalContext.current)
    }
}
