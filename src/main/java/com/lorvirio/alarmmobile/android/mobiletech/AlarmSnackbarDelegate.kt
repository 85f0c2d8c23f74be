package com.lorvirio.alarmmobile.android.mobiletech

import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Shows snackbars one after another, queueing new ones while a snackbar is visible.
 */
class AlarmSnackbarDelegate {
    private val snackbarQueue: Queue<Snackbar> = ConcurrentLinkedDeque()

    /**
     * The head entry is the snackbar just dismissed, so it is dropped and the next waiting one
     * returned; that one stays at the head while it shows. Returns null when nothing waits.
     */
    private fun deQueueSnackbar(): Snackbar? {
        snackbarQueue.poll()
        return snackbarQueue.peek()
    }

    private fun enQueueSnackbar(snackbar: Snackbar) {
        // An empty queue means nothing is waiting, so this snackbar is shown at once and kept at
        // the head while it shows.
        val isFirst = snackbarQueue.size == 0
        snackbarQueue.offer(snackbar)
        if (isFirst) {
            snackbar.show()
        }
    }

    /**
     * Show a new snackbar, if a snackbar is already visible then queue the new message
     */
    fun showQueuedAlarmSnackBar(message: String, duration: Int = Snackbar.LENGTH_LONG, viewGroup: ViewGroup) {
        val snackbar = Snackbar.make(viewGroup, message, duration)
        // Every dismissal, whatever the event, shows the next queued snackbar.
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(snackbar: Snackbar, event: Int) {
                deQueueSnackbar()?.show()
            }
        })
        enQueueSnackbar(snackbar)
    }
}
