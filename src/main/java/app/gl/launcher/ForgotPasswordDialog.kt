/*
 * Shows the forgot-password part of the pass_lock layout. It reads the stored security question
 * and answer from the lock database, asks the user to type the answer, and tells the listener
 * whether it matched or the dialog was left. The database is opened, read from the forgot and
 * forgotans tables, and released before any button can be pressed. The cancelled flag decides
 * which callback the cancel listener sends, so every path that closes the dialog sets it first.
 */
package app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.setup.CursorUtils
import app.setup.DatabaseManager.instance as DatabaseManager
import g.app.gl.al.ThemeHelper

class ForgotPasswordDialog(context: Context, listener: ForgotPasswordListener) {

    private var dialog: AlertDialog? = null
    private var cancelled = false
    init {

        DatabaseManager.openLockDb(context)
        val view = LayoutInflater.from(context).inflate(R.layout.pass_lock, null, false)
        view.findViewById<View>(R.id.pl_pinpad).visibility = View.GONE
        view.findViewById<View>(R.id.pl_top).visibility = View.GONE
        view.findViewById<View>(R.id.pl_forgot).visibility = View.VISIBLE
        // Defaults to true, so any cancel before a correct answer reports onForgotDismissed. That
        // includes the back key and dismiss().
        cancelled = true


        // THEME 0, which is also the default when the key is unset, gives black text. Any other
        // value gives white.
        val textColor = if (AppPrefs.getPrefsInstance().getInt("THEME", 0) == 0) Color.BLACK else Color.WHITE

        view.findViewById<TextView>(R.id.pl_forgotTv).setTextColor(textColor)
        view.findViewById<TextView>(R.id.pl_head).setTextColor(textColor)
        view.findViewById<TextView>(R.id.pl_passwrd).setTextColor(textColor)
        view.findViewById<TextView>(R.id.pl_profileNameET).setTextColor(textColor)
        view.findViewById<TextView>(R.id.pl_profileNameET).hint = ""
        // The hint colour is the text colour at alpha 0x90.
        view.findViewById<TextView>(R.id.pl_profileNameET).setHintTextColor(if (textColor == Color.BLACK) 0x90000000.toInt() else 0x90FFFFFF.toInt())

        view.findViewById<TextView>(R.id.pl_forgotHint).setText(R.string.ans_to_return_to_settings)

        val questions: Array<String> = arrayOf(context.getString(R.string.what_is_your_fav_person),
                context.getString(R.string.what_is_your_pet),
                context.getString(R.string.where_were_you_born),
                context.getString(R.string.what_is_your_fav_tree),
                context.getString(R.string.whats_ur_custom_ques))

        DatabaseManager.getLockDb().rawQuery("SELECT * FROM forgot", null).apply {
            if (CursorUtils.isNotEmpty(this) && moveToNext()) {
                // The first column picks the question. The value 4 means a custom question whose
                // text is in the second column; other values index questions.
                if (getInt(0) == 4) {
                    var customQuestion = getString(1)!!
                    // Appends " ?" when no question mark is present, e.g. "First school" becomes
                    // "First school ?".
                    if (!customQuestion.contains("?")) customQuestion += " ?"
                    view.findViewById<TextView>(R.id.pl_forgotTv).text = customQuestion
                } else
                    view.findViewById<TextView>(R.id.pl_forgotTv).text = questions[getInt(0)]
            } else view.findViewById<TextView>(R.id.pl_forgotTv).text = questions[0]
            close()
        }

        var answer = ""

        DatabaseManager.getLockDb().rawQuery("SELECT * FROM forgotans", null).apply {
            // Only the first column of the first row is used as the answer.
            if (CursorUtils.isNotEmpty(this) && moveToNext()) answer = getString(0)
            close()
        }

        DatabaseManager.releaseLockDb()

        view.findViewById<View>(R.id.pl_cancel_btn).setOnClickListener {
            cancelled = true
            dialog!!.cancel()
        }

        view.findViewById<View>(R.id.pl_done_btn).setOnClickListener {
            val str = view.findViewById<TextView>(R.id.pl_profileNameET).text.toString()

            // The input is trimmed but the stored answer is not, and the match is case-sensitive.
            // A wrong answer leaves the dialog open with a wrong-answer hint.
            if (str.trim() == answer) {
                listener.onAnswerCorrect()
                cancelled = false
                dialog!!.cancel()
            } else {
                cancelled = true
                view.findViewById<TextView>(R.id.pl_profileNameET).text = ""
                view.findViewById<TextView>(R.id.pl_profileNameET).setHint(R.string.wrng_ans)
            }
        }

        dialog = AlertDialog.Builder(context, ThemeHelper.getThemeStyleRes())
                .setView(view)
                .create()

        dialog!!.setOnCancelListener {
            if(cancelled)
                listener.onForgotDismissed()
        }

        dialog!!.show()
    }

    fun dismiss() {
        dialog?.cancel()
    }

    interface ForgotPasswordListener {
        fun onAnswerCorrect()
        fun onForgotDismissed()
    }
}
