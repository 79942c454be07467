package app.gl.launcher

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * A yes/no question: title, message, OK and Cancel. Each button closes it and reports the answer
 * with [tag]; dismissing it otherwise reports nothing. Given the launcher [prefs], it takes the
 * user's dialog colours (DALERTBKCLR, DALERTTITLECLR, DALERTTXTCLR, DALERTBTNCLR).
 */
class ConfirmDialog(
    context: Context,
    private val callback: ConfirmDialogCallback,
    title: String,
    message: String,
    private val tag: String,
    private val prefs: SharedPreferences? = null
) {
    interface ConfirmDialogCallback {
        fun onResult(dialog: ConfirmDialog, confirmed: Boolean, tag: String)
    }

    private val dialog: AlertDialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { _, _ -> callback.onResult(this, true, tag) }
        .setNegativeButton(android.R.string.cancel) { _, _ -> callback.onResult(this, false, tag) }
        .create()

    init {
        if (prefs != null) dialog.setOnShowListener { applyColors(prefs) }
    }

    private fun applyColors(prefs: SharedPreferences) {
        dialog.window?.setBackgroundDrawable(ColorDrawable(prefs.getInt("DALERTBKCLR", Color.WHITE)))
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
            ?.setTextColor(prefs.getInt("DALERTTITLECLR", -32768))
        dialog.findViewById<TextView>(android.R.id.message)
            ?.setTextColor(prefs.getInt("DALERTTXTCLR", Color.BLACK))
        val buttonColor = prefs.getInt("DALERTBTNCLR", -15623962)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(buttonColor)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(buttonColor)
    }

    fun show() = dialog.show()

    fun showDialog() = show()

    fun dismiss() = dialog.dismiss()

    fun cancelDialog() = dialog.cancel()

    fun setCancelable(cancelable: Boolean) = dialog.setCancelable(cancelable)
}
