/*
 * Runs a two-step passcode setup dialog: the user enters a code, enters it again, and the listener
 * receives it once both entries match. invoke stores the caller's colours, margin and listener,
 * then shows a numeric PIN pad when stealthMode is false or a MaterialLockView pattern grid when
 * it is true. Both inputs lead into confirm, which checks the length and then calls advanceStage.
 * advanceStage uses currentStage to decide whether to record the first entry or compare against
 * it. The dialog stays open after a match until dismiss is called.
 */
package app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import g.app.gl.al.pattern.MaterialLockView
import app.setup.MainHandlers

class PatternLockDialog : View.OnClickListener {

    /**
     * Called on every entry after the first that matches it, because the stage counter is never
     * reset.
     */
    interface PatternResultListener {
        fun onPatternEntered(entered: String)
    }

    private var v: View? = null
    private var context: Context? = null
    private var listener: PatternResultListener? = null
    private var color = 0
    private var backgroundColor = 0
    private var margin = 0
    private var stealthMode = false
    /**
     * Exists only in PIN mode, so code that uses it first checks stealthMode or runs only from the
     * PIN keys.
     */
    private var inputView: TextView? = null
    private var errorView: TextView? = null
    /**
     * Exists only in pattern mode, so the PIN path does not touch it.
     */
    private var patternView: MaterialLockView? = null
    private var dialog: AlertDialog? = null
    /**
     * The counter only goes up, so after the first entry every later entry is compared with
     * firstEntered.
     */
    private var currentStage = 0   //0: first entry, 1: confirm entry, 2 and up: compare with first entry

    private var firstEntered: String = ""
    private var entered: String = ""

    private val patternListener = object : MaterialLockView.PatternListener() {
        override fun onPatternStart(pattern: List<MaterialLockView.Cell>, patternString: String) {
            super.onPatternStart(pattern, patternString)
        }

        override fun onPatternCleared() {
            super.onPatternCleared()
        }

        // Each finished pattern is stored, then checked against the length rule and the current
        // stage. patternString is the string compared between the two entries.
        override fun onPatternDetected(pattern: List<MaterialLockView.Cell>, patternString: String) {
            // The pattern is stored before confirm runs, because confirm reads entered.
            enteredPattern(patternString)
            confirm()

            super.onPatternDetected(pattern, patternString)
        }

        override fun onPatternCellAdded() {
            super.onPatternCellAdded()
        }
    }

    /**
     * Runs 200 ms after a mismatch. It clears the red digits in PIN mode or the wrong-pattern
     * display in pattern mode.
     */
    private fun resetAnimation() {
        if (!stealthMode) {
            inputView!!.text = ""
            inputView!!.setTextColor(color)
        } else {
            patternView!!.clearPattern()
        }
    }

    private fun enteredPattern(pattern: String) {
        entered = pattern
    }

    private fun confirm() {
        if (isCorrectInputLength()) {
            advanceStage()
        } else {
            showInputError()
        }
    }

    private fun isCorrectInputLength(): Boolean {
        // A PIN always passes, because onClick calls confirm only at exactly four digits. Only a
        // pattern can fall short, e.g. a 3-character patternString against MIN_PATTERN_LENGTH 4.
        return !stealthMode || entered.length >= MIN_PATTERN_LENGTH
    }

    private fun showInputError() {
        // Once past the first entry, a pattern that is too short shows the mismatch message rather
        // than the not-enough-points message.
        if (currentStage >= STAGE_CONFIRM) {
            errorView!!.setText(R.string.pattern_confirm_error)
        } else {
            errorView!!.setText(R.string.no_enough_points)
        }
        patternView!!.clearPattern()
    }

    private fun advanceStage() {
        // The post-increment means the when sees the old value. The first confirm sees 0 and
        // leaves the counter at 1; the second sees 1, takes the else branch and leaves it at 2.
        when (currentStage++) {
            STAGE_WELCOME -> {
                if (!stealthMode) {
                    errorView!!.setText(R.string.pin_code_confirm)
                    inputView!!.text = ""
                } else {
                    errorView!!.setText(R.string.pattern_codeconfirm)
                }

                // The first entry is kept for comparison, and entered is cleared for the second
                // attempt.
                firstEntered = entered
                entered = ""
            }
            else -> if (entered == firstEntered)
                verifyPasscode()
            else {
                if (!stealthMode) {
                    errorView!!.setText(R.string.pin_code_confirm_error)
                    inputView!!.setTextColor(Color.RED)
                } else {
                    errorView!!.setText(R.string.pattern_confirm_error)
                    patternView!!.displayMode = MaterialLockView.DisplayMode.Wrong
                }
                // Vibrates for 200 ms and schedules the reset to match. If anything here throws,
                // the display is reset at once instead.
                try {
                    val vibrator = context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    vibrator.vibrate(200)
                    MainHandlers.mainHandler().postDelayed({ resetAnimation() }, 200)
                } catch (ex: Exception) {
                    if (!stealthMode) {
                        inputView!!.text = ""
                        inputView!!.setTextColor(color)
                    } else {
                        patternView!!.clearPattern()
                    }
                }

                // Only entered is cleared; the stage stays at 1 or above, so the next entry is
                // compared with firstEntered again.
                entered = ""
            }
        }
    }

    /**
     * listener is set by invoke. This method does not close the dialog.
     */
    private fun verifyPasscode() {
        // Reports the confirmed value: the digit string for a PIN, patternString for a pattern.
        listener!!.onPatternEntered(entered)
    }

    private fun showPatternDialog() {
        v = LayoutInflater.from(context).inflate(R.layout.activity_pattern_lock_view, null, false)
        patternView = v!!.findViewById<View>(R.id.pattern_lock_view) as MaterialLockView
        val params = patternView!!.layoutParams as LinearLayout.LayoutParams
        params.bottomMargin = margin
        patternView!!.layoutParams = params

        // The pattern layout also has PIN widgets, and they are hidden here.
        v!!.findViewById<View>(R.id.pin_code_dialog_current_input).visibility = View.GONE
        errorView = v!!.findViewById<View>(R.id.pin_code_dialog_message) as TextView
        errorView!!.visibility = View.VISIBLE
        v!!.findViewById<View>(R.id.pin_code_dialog_input).visibility = View.GONE

        errorView!!.setText(R.string.emptypattern)

        // The view's own stealth setting is turned off, whatever this class's stealthMode flag
        // holds.
        patternView!!.setInStealthMode(false)
        patternView!!.isTactileFeedbackEnabled = true
        patternView!!.setCircleColor(color)
        patternView!!.setOnPatternListener(patternListener)
        // A white primary colour selects the dark dialog theme; any other colour selects the light
        // theme.
        val theme = if (color == Color.WHITE) AlertDialog.THEME_DEVICE_DEFAULT_DARK else AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        dialog = AlertDialog.Builder(context!!, theme).create()
        v!!.setBackgroundColor(backgroundColor)
        dialog!!.setView(this.v)

        dialog!!.show()
    }

    private fun showPinDialog() {
        v = LayoutInflater.from(context).inflate(R.layout.activity_pin_code, null, false)
        inputView = v!!.findViewById<TextView>(R.id.pin_code_text)
        v!!.findViewById<View>(R.id.pin_code_dialog_current_input).visibility = View.GONE
        errorView = v!!.findViewById<View>(R.id.pin_code_dialog_message) as TextView
        errorView!!.visibility = View.VISIBLE
        val headerParams = v!!.findViewById<View>(R.id.pin_code_dialog_header).layoutParams as RelativeLayout.LayoutParams
        headerParams.topMargin = margin
        v!!.findViewById<View>(R.id.pin_code_dialog_header).layoutParams = headerParams
        v!!.findViewById<View>(R.id.pin_code_dialog_input).visibility = View.GONE

        // The PIN layout also has a pattern_lock_view, and it gets the same bottom margin.
        val lockParams = v!!.findViewById<View>(R.id.pattern_lock_view).layoutParams as LinearLayout.LayoutParams
        lockParams.bottomMargin = margin
        v!!.findViewById<View>(R.id.pattern_lock_view).layoutParams = lockParams

        errorView!!.setText(R.string.pin_code_input)

        // All twelve keys send their clicks to onClick.
        v!!.findViewById<View>(R.id.pin_code_button0).setOnClickListener(this)
        v!!.findViewById<View>(R.id.pin_code_button1).setOnClickListener(this)
        v!!.findViewById<View>(R.id.pin_code_button2).setOnClickListener(this)
        v!!.findViewById<View>(R.id.pin_code_button3).setOnClickListener(this)
        v!!.findViewById<View>(R.id.pin_code_button4).setOnClickListener(this)
        v!!.findViewById<View>(R.id.pin_code_button5).setOnClickListener(this)
        v!!.findViewById<View>(R.id.pin_code_button6).setOnClickListener(this)
        v!!.findViewById<View>(R.id.pin_code_button7).setOnClickListener(this)
        v!!.findViewById<View>(R.id.pin_code_button8).setOnClickListener(this)
        v!!.findViewById<View>(R.id.pin_code_button9).setOnClickListener(this)
        v!!.findViewById<View>(R.id.pin_code_button_ok).setOnClickListener(this)
        v!!.findViewById<View>(R.id.pin_code_button_delete).setOnClickListener(this)
        (v!!.findViewById<View>(R.id.pin_code_button_delete) as ImageButton).setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        (v!!.findViewById<View>(R.id.pin_code_button_ok) as ImageButton).setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        val theme = if (color == Color.WHITE) AlertDialog.THEME_DEVICE_DEFAULT_DARK else AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        dialog = AlertDialog.Builder(context!!, theme).create()
        v!!.setBackgroundColor(backgroundColor)
        dialog!!.setView(this.v)

        dialog!!.show()
    }

    /**
     * Must run before anything else, because every other method reads the fields set here. The
     * fields are assigned before a dialog is shown because both show methods read color, margin
     * and backgroundColor.
     */
    operator fun invoke(context: Context, listener: PatternResultListener, stealthMode: Boolean, primaryColor: Int, backgroundColor: Int, margin: Int) {
        this.listener = listener
        this.context = context
        this.color = primaryColor
        this.backgroundColor = backgroundColor
        this.margin = margin
        this.stealthMode = stealthMode

        if (stealthMode)
            showPatternDialog()
        else
            showPinDialog()
    }

    override fun onClick(view: View) {
        // Starts from the text on screen, so the displayed digits and entered stay in step.
        entered = inputView!!.text.toString()
        // A Button key uses its label as the key. ImageButton is not a Button, so the ok and
        // delete keys supply their key through their tag.
        val key = if (view is Button) view.getText().toString() else view.tag.toString()
        if (key == "clear") {
            inputView!!.text = ""
            entered = ""
        } else if (key == "back") {
            // This guard keeps substring from running on empty text.
            if (inputView!!.text.toString() != "") {
                inputView!!.text = entered.substring(0, entered.length - 1)
            }
        } else {
            inputView!!.append(key)
        }

        entered = inputView!!.text.toString()
        // Confirms automatically on the fourth character, for example on the fourth press of 1, 2,
        // 3, 4. Lengths of 3 or 5 do not confirm.
        if (entered.length == 4)
            confirm()
    }

    fun dismiss() {
        // Does nothing when no dialog has been shown.
        if (dialog != null) dialog!!.cancel()
    }

    companion object {
        /**
         * The stage values compared with currentStage. Stages 2 and up are handled like
         * STAGE_CONFIRM.
         */
        private const val STAGE_WELCOME = 0
        private const val STAGE_CONFIRM = 1
        private const val MIN_PATTERN_LENGTH = 4
    }
}
