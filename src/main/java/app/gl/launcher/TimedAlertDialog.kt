/*
 * Builds and shows the dialog during construction. With a positive seconds value it then runs a
 * countdown on MainHandlers' main-thread Handler: the tick Runnable calls countDown, which posts
 * it again each second. The button click and the automatic press both go through select, which
 * removes any pending tick before telling the listener. Dismissing the dialog also removes the
 * tick.
 */
package app.gl.launcher

import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import app.setup.MainHandlers

/**
 * A notice with an icon and one (neutral) button, shown at once. Pressing the button reports the
 * message's string id to the listener. Given [seconds] > 0 it is timed: the button counts the
 * seconds down and, when they run out, the dialog presses it by itself.
 */
class TimedAlertDialog(
    context: Context,
    icon: Int,
    private val message: Int,
    neutral: Int,
    private val listener: ActionListener,
    extra: String?,
    private var seconds: Int
) {
    interface ActionListener {
        /** [messageId] is the string id of the dialog's message. */
        fun onSelected(messageId: Int)
    }

    private val label = context.getString(neutral)
    private val tick = Runnable { countDown() }

    private val dialog: AlertDialog = AlertDialog.Builder(context)
        .setIcon(icon)
        .setMessage(extra ?: context.getString(message))
        .setNeutralButton(label) { _, _ -> select() }
        .setOnDismissListener { MainHandlers.handler.removeCallbacks(tick) }
        .show()

    init {
        if (seconds > 0) {
            showSeconds()
            MainHandlers.handler.postDelayed(tick, 1000)
        }
    }

    private fun button(): Button? = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)

    private fun showSeconds() {
        button()?.text = "$label ($seconds)"
    }

    private fun countDown() {
        // A tick that runs after the dialog has gone away stops here, so no press is reported once
        // the dialog is closed.
        if (!dialog.isShowing) return
        seconds--
        if (seconds > 0) {
            showSeconds()
            MainHandlers.handler.postDelayed(tick, 1000)
        } else {
            // With seconds 3 the button reads (3), then (2), then (1); the third tick, three
            // seconds in, brings the count to 0, dismisses the dialog and presses the button.
            dialog.dismiss()
            select()
        }
    }

    private fun select() {
        MainHandlers.handler.removeCallbacks(tick)
        listener.onSelected(message)
    }

    fun setCancelable(cancelable: Boolean) = dialog.setCancelable(cancelable)
}
