package g.app.gl.al.activity

import android.content.Intent
import android.os.Bundle
import app.gl.launcher.AppPrefs
import app.gl.launcher.ChoiceDialog

class packageNameKey internal constructor(private val activity: HomeActivity) : ChoiceDialog.ChoiceDialogListener {
    /**
     * Positions outside 0..4 leave intent null, so nothing is started.
     */
    override fun onOptionSelected(dialog: ChoiceDialog, position: Int, whichone: String) {
        var intent: Intent? = null
        when (position) {
            0 -> {
                intent = Intent(activity, SettingsActivity::class.java)
            }
            1 -> {
                intent = Intent(activity, GLsettings::class.java)
                val b = Bundle()
                b.putString("which", "app_drawer")
                intent.putExtras(b)
            }
            2 -> {
                intent = Intent(activity, LockActivity::class.java)
                // Positions 2 and 3 (Hidden case) start at once and return, skipping the
                // pending-runnable path below.
                activity.startActivity(intent)
                activity.overridePendingTransition(activity.getPageIndex2(), activity.getAnimDurationNormal())
                return
            }
            3 -> {
                // With HIDEDHIDEMENU set and prefs not loaded, position 3 opens the same
                // HelpHelper screen as position 4.
                if (AppPrefs.prefs.getBoolean("HIDEDHIDEMENU", false) && !AppPrefs.isLoaded())
                    intent = Intent(activity, HelpHelper::class.java)
                else {
                    activity.startActivity(Intent(activity, Hidden::class.java))
                    activity.overridePendingTransition(activity.getPageIndex2(), activity.getAnimDurationNormal())
                    return
                }
            }
            4 -> {
                intent = Intent(activity, HelpHelper::class.java)
            }
        }
        if (intent != null) {
            // The launch is stored on the activity instead of started here.
            activity.setPendingRunnable(Runnable { runAfterDialog(intent, activity) })

            // When not idle, it is dispatched immediately; otherwise it stays pending.
            if (!activity.isIdle())
                activity.dispatchPendingRunnable()
        }
    }
        
    companion object {
        private fun runAfterDialog(intent: Intent, activity: HomeActivity) {
            activity.startActivity(intent)
            activity.overridePendingTransition(activity.getPageIndex2(), activity.getAnimDurationNormal())
        }
    }
        
    override fun onDismiss(dialog: ChoiceDialog) {
        dialog.cancelDialog()
    }

}
