/*
 * Builds a themed text-entry dialog at construction but shows it only when show() is called. The
 * listener's onSubmit decides whether Done closes it. Colours come from AppPrefs, and the hint
 * passed in replaces the default hint that is set while colouring.
 */
package app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class InputDialog(private val context: Context, private val listener: InputListener,
                  private var existingValue: String, title: String, msg: String, hint: String) {

    private var dialog: AlertDialog? = null
    /**
     * Set in buildDialog from init, so the public setters can use it at any time after
     * construction.
     */
    private var editText: EditText? = null

    init {
        buildDialog(title, msg, hint)
    }

    private fun buildDialog(title: String, msg: String, hint: String) {
        val view = LayoutInflater.from(context).inflate(R.layout.input_dialog, null, false)

        editText = view.findViewById(R.id.input_dialog_edit_text)

        // Must run before the hint is set, because applyColors sets a default hint that the
        // caller's hint has to replace.
        applyColors(view)

        view.findViewById<TextView>(R.id.input_dialog_title).text = title
        view.findViewById<TextView>(R.id.input_dialog_msg).text = msg
        editText!!.hint = hint
        // The field starts with existingValue, so the user edits the old value instead of retyping
        // it.
        editText!!.setText(existingValue)

        view.findViewById<Button>(R.id.input_dialog_done).setOnClickListener {
            val text = editText!!.text.toString().trim()

            // The text is trimmed first. If onSubmit returns false the dialog stays open, so the
            // caller can show an error through setErrorMessage.
            if (listener.onSubmit(text)) dismiss()
        }

        view.findViewById<Button>(R.id.input_dialog_cancel).setOnClickListener {
            dismiss()
        }

         dialog = AlertDialog.Builder(context)
                .setView(view)
                .create()
    }

    private fun applyColors(view: View) {
        val textColor = AppPrefs.getPrefsInstance().getInt("DALERTTXTCLR", Color.BLACK)
        val btnColor = AppPrefs.getPrefsInstance().getInt("DALERTBTNCLR", 0xFF1198E6.toInt())
        val titleColor = AppPrefs.getPrefsInstance().getInt("DALERTTITLECLR", 0xFFFF8000.toInt())
        val bgColor = AppPrefs.getPrefsInstance().getInt("DALERTBKCLR", Color.WHITE)

        view.setBackgroundColor(bgColor)

        view.findViewById<TextView>(R.id.input_dialog_msg).setTextColor(textColor)
        view.findViewById<TextView>(R.id.input_dialog_title).setTextColor(titleColor)
        view.findViewById<Button>(R.id.input_dialog_cancel).setTextColor(btnColor)
        view.findViewById<Button>(R.id.input_dialog_done).setTextColor(btnColor)

        view.findViewById<EditText>(R.id.input_dialog_edit_text).apply {
            setTextColor(textColor)
            // The hint uses the text colour at alpha 120 of 255.
            setHintTextColor(Color.argb(120, Color.red(textColor), Color.green(textColor), Color.blue(textColor)))
            setHint(R.string.enter_txt)
        }
    }

    fun setErrorMessage(error: String) {
        editText!!.error = error
    }

    fun setInputFilters(filters: Array<InputFilter>) {
        // Replaces every filter on the field, including any set in the layout.
        editText!!.filters = filters
    }

    fun show() {
        dialog?.show()
    }

    fun dismiss() {
        dialog?.cancel()
    }

    interface InputListener {
        fun onSubmit(text: String): Boolean
    }
}
