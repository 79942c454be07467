/*
 * Shows a short message in a panel laid over the host layout and takes it away again after 2000
 * ms. The constructor detaches the panel from any parent it has. Each show() call first cancels a
 * pending dismissal, so a new message gets the full time. It then picks the dismiss callback: the
 * default one removes the panel with an exit animation. showMessage() sets the text, adds the
 * panel with an enter animation if it is not attached, and schedules the dismissal on the main
 * handler. If showing throws, the callback runs at once and the message appears as a Toast.
 */
package app.gl.launcher

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.setup.MainHandlers

class InfoBanner(private val activity: Activity, private val hostView: RelativeLayout, private val infoDialog: ViewGroup) {
    private val messageView: TextView
    private val displayMillis = 2000L
    private var callback: DismissCallback? = null
    private val handler = MainHandlers.get()
    /**
     * One fixed Runnable, so removeCallbacks() in show() can cancel it. It reads callback when it
     * runs, so it uses whichever callback the latest show() set.
     */
    private val dismissRunnable = Runnable { callback!!.onDismiss(hostView, infoDialog) }

    interface DismissCallback {
        fun onDismiss(hostView: ViewGroup, infoDialog: ViewGroup)
    }

    init {
        try {
            // The cast throws when the panel has no parent, and that is ignored. Either way the
            // panel starts detached, which is what showMessage() checks for.
            val parent = infoDialog.parent as ViewGroup
            parent.removeView(infoDialog)
        } catch (ignored: Exception) {}

        this.messageView = infoDialog.findViewById(R.id.infoMessage)
    }

    private fun removeDialog() {
        // Once the activity is finishing, the panel is left in place.
        if (activity.isFinishing) return
        val a = AnimationUtils.loadAnimation(activity,
                R.anim.abc_popup_exit)
        this.infoDialog.startAnimation(a)
        hostView.removeView(this.infoDialog)
    }

    private fun showMessage(msg: String) {
        this.messageView.text = msg
        // The panel is added only while detached. A show() during display just swaps the text and
        // restarts the timer, without replaying the enter animation.
        if (this.infoDialog.parent == null) {
            val lp = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            this.hostView.addView(this.infoDialog, lp)
            val a = AnimationUtils.loadAnimation(activity,
                    R.anim.abc_popup_enter)
            this.infoDialog.startAnimation(a)
        }

        // postDelayed() returns false when the message could not be queued; the dismissal then
        // runs at once instead.
        if (!handler.postDelayed(dismissRunnable,
                        this.displayMillis)) {
            callback!!.onDismiss(hostView, infoDialog)
        }
    }

    fun show(msg: String) {
        show(msg, null)
    }

    fun show(msg: String, dismissCallback: DismissCallback?) {
        // Cancels the pending dismissal from the previous show(), so this message gets the full
        // display time.
        handler.removeCallbacks(this.dismissRunnable)
        if (dismissCallback == null) {
            callback = object : DismissCallback {
                override fun onDismiss(hostView: ViewGroup, infoDialog: ViewGroup) {
                    try {
                        removeDialog()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        } else
            this.callback = dismissCallback

        try {
            showMessage(msg)
        } catch (ignored: Exception) {
            // On failure the dismissal runs right away, and the text falls back to a Toast on the
            // UI thread.
            callback!!.onDismiss(this.hostView, this.infoDialog)
            activity.runOnUiThread {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT)
                        .show()
            }
        }

    }
}
