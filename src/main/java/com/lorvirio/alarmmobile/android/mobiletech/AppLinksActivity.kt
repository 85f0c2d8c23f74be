/*
 * Forwards an app link to MainActivity by starting it with the same action and data URI, or, when
 * the incoming intent carries no data string, logs a warning and closes instead.
 */
package com.lorvirio.alarmmobile.android.mobiletech

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Helper activity that forwards app link intents to MainActivity
 */
class AppLinksActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uriString = intent.dataString
        if (!uriString.isNullOrEmpty()) {
            MobileTechLogger.i("Launching application from app link: $uriString")

            val launchIntent = Intent(intent.action, intent.data, this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // CLEAR_TASK works only together with NEW_TASK, so MainActivity becomes the root
                // of a fresh task and any activities already in that task are cleared.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(launchIntent)
        } else {
            MobileTechLogger.w("Failed to launch application from app link")
            // Closes this activity and the activities below it in the current task that share its
            // affinity.
            finishAffinity()
        }
    }
}
