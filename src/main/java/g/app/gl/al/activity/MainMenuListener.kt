/*
 * Maps the position chosen in the main menu dialog to an activity started from HomeActivity,
 * always with a fade-in and fade-out transition. Positions 0, 1 and 4 build an intent and start it
 * through runAfterDialog, and position 1 also passes "which" = "app_drawer" as an extra. Position
 * 2 starts its activity directly and returns early. Position 3 does the same for Hidden unless the
 * help screen is chosen instead. Any other position starts nothing.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.os.Bundle
import app.gl.launcher.AppPrefs
import app.gl.launcher.ChoiceDialog

class MainMenuListener internal constructor(private val activity: HomeActivity) : ChoiceDialog.ChoiceDialogListener {
    override fun onItemChosen(dialog: ChoiceDialog, position: Int, whichone: String) {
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
                activity.startActivity(intent)
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                return
            }
            3 -> {
                // When HIDEDHIDEMENU is true and hidden apps have not been listed, HelpHelper
                // opens instead of Hidden.
                if (AppPrefs.prefs.getBoolean("HIDEDHIDEMENU", false) && !AppPrefs.hiddenAppsListed)
                    intent = Intent(activity, HelpHelper::class.java)
                else {
                    activity.startActivity(Intent(activity, Hidden::class.java))
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    return
                }
            }
            4 -> {
                intent = Intent(activity, HelpHelper::class.java)
            }
        }
        if (intent != null) {
            runAfterDialog(intent, activity)
        }
    }
        
    companion object {
        private fun runAfterDialog(intent: Intent, activity: HomeActivity) {
            activity.startActivity(intent)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }
        
    /**
     * Cancels the dialog without starting an activity.
     */
    override fun onActionRequested(dialog: ChoiceDialog) {
        dialog.cancelDialog()
    }

}
