/*
 * Gates and edits the launcher's app-lock passwords. On create it opens the password and lock
 * databases and reads the hidden-app password from passwordhide. It then shows a pattern or PIN
 * lock view, whose unlock callback leads to the settings screen, or it goes straight to settings
 * when no hidden password exists or the intent asks for the forgot flow. The settings screen
 * creates or deletes the locker password (table password) and the hidden password (table
 * passwordhide); hiddenMode, set by the button handlers, decides which table a dialog result
 * reaches. Checkbox changes are written to preferences and mirrored into tables, and most changes
 * restart Passwordservice.
 */
package g.app.gl.al.activity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import app.setup.CursorUtils
import app.setup.DatabaseManager.instance as DatabaseManager

import app.gl.launcher.ChoiceDialog
import app.gl.launcher.ConfirmDialog
import app.gl.launcher.ForgotPasswordDialog
import app.gl.launcher.InfoBanner
import app.gl.launcher.LauncherStore
import app.gl.launcher.PatternLockDialog
import app.gl.launcher.R
import g.app.gl.al.ThemeHelper as ThemeUtils
import g.app.gl.locker.Passwordservice

import app.lockscreen.LockCallback
import app.lockscreen.PatternLockLayout
import app.lockscreen.PinKeypadView

/**
 * Serves as the callback target for ConfirmDialog results, lock-view unlocks and reset requests,
 * and PatternLockDialog entries; each callback routes its work through the mode flags below.
 */
class PasswordActivity : AppCompatActivity(), ConfirmDialog.ConfirmDialogCallback, LockCallback, PatternLockDialog.PatternResultListener {
    private lateinit var messageBar: InfoBanner
    private lateinit var samePassCheck: CheckBox
    private lateinit var answerEdit: EditText
    private lateinit var customQuestionEdit: EditText
    private lateinit var questionSpinner: Spinner

    /**
     * Hidden password read in onCreate and handed to the lock views as the value to match;
     * syncSamePassword later overwrites it with the passwordhide row.
     */
    private var password: String = ""
    /**
     * Set by onPatternEntered just before saveNewPassword writes it into the table chosen by
     * hiddenMode.
     */
    private var newPassword: String? = null

    /**
     * Starts as the stored row's mode (column 0 equal to 1), then is reset by the choice dialog
     * from the picked index, so saves write 1 for pattern and 0 for PIN.
     */
    private var patternMode = false
    /**
     * True only when launched with forgotted set to fromService; it forces fingerprint off in the
     * lock views and makes dismissing the reset dialog finish the activity.
     */
    private var fromService = false
    /**
     * Set by the four button handlers before a dialog opens; true sends new or delete actions to
     * passwordhide, false to password.
     */
    private var hiddenMode = false
    private var useSamePassword = false
    /**
     * True while passwordhide has no rows; it greys out the forgot button and the same-password
     * checkbox.
     */
    private var hiddenPasswordEmpty = false
    /**
     * True while the password table has no rows; it keeps the new locker password button disabled.
     */
    private var noPassword = false
    private var vibrate = false

    private var confirmDialog: ConfirmDialog? = null
    private var passwordDialog: PatternLockDialog? = null
    private var forgotDialog: AlertDialog? = null
    private var questionDialog: ChoiceDialog? = null

    private var resetHelper: ForgotPasswordDialog? = null

    /**
     * Id given to whichever lock view is added, so resetLockView can find it again inside
     * customParentLayout.
     */
    private val lockViewId = 0x7f0a0009

    override fun onCreate(bundle: Bundle?) {
        // LauncherStore must be ready before the theme is read from its preferences, and the theme
        // is set before super.onCreate so the window uses it.
        LauncherStore.initialize(this)
        setTheme(ThemeUtils.getThemeStyleRes())
        super.onCreate(bundle)
        ThemeUtils.setupCustomActionBar(this)

        // Both databases stay open for the activity's whole life; onDestroy releases them.
        DatabaseManager.openPasswordDb(this)
        DatabaseManager.openLockDb(this)

        val cursor = DatabaseManager.getPasswordDb().rawQuery("SELECT * FROM passwordhide", null)
        // With no hidden password there is nothing to unlock, so settings open directly and the
        // intent extras are never read.
        if (CursorUtils.isEmpty(cursor)) {
            hiddenPasswordEmpty = true
            cursor.close()
            showPasswordSetup()
            return
        }
        // Only the first row is read: column 0 holds the mode flag and column 1 the password
        // string.
        if (cursor.moveToNext()) {
            hiddenPasswordEmpty = false
            patternMode = cursor.getInt(0) == 1
            password = cursor.getString(1)
        }
        cursor.close()

        val extras = intent.extras
        // An extras bundle whose forgotted value is neither opened nor fromService matches no
        // branch, so no content view is set.
        when {
            extras == null -> {
                fromService = false
                showLockView()
            }
            extras.getString("forgotted") == "opened" -> {
                fromService = false
                showPasswordSetup()
            }
            // Shows the lock view and also builds the reset helper, whose correct answer opens
            // settings and whose dismissal finishes the activity.
            extras.getString("forgotted") == "fromService" -> {
                fromService = true
                showLockView()
                initResetHelper()
            }
        }
    }

    // --- Lock view management ---

    private fun showLockView() {
        if (patternMode) showPatternView() else showPinView()
    }

    private fun showPatternView() {
        // Each call inflates a fresh container; the lock view fills customParentLayout and takes
        // lockViewId.
        setContentView(R.layout.common_password_layout)
        val patternLayout = PatternLockLayout(this)
        patternLayout.id = lockViewId
        // Passes the password to match plus theme, vibrate, hide-pattern, fingerprint (forced off
        // when fromService) and background colour from preferences.
        patternLayout.configure(
            this,
            password,
            LauncherStore.prefs.getInt("THEME", 0),
            LauncherStore.prefs.getBoolean("VIBRATEPATTERN", false),
            LauncherStore.prefs.getBoolean("HIDEPATTERN", false),
            if (fromService) false else LauncherStore.prefs.getBoolean("FINGER_LOCK", true),
            LauncherStore.prefs.getInt("DEF_LOCKERBKCLR", -0x8000)
        )
        patternLayout.initWithMargins(this, 0, dpToPx(10))
        findViewById<LinearLayout>(R.id.customParentLayout).addView(patternLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        patternLayout.consumeParentClicks()
    }

    private fun showPinView() {
        setContentView(R.layout.common_password_layout)
        val pinView = PinKeypadView(this)
        pinView.id = lockViewId
        // Same settings as the pattern view, except the hide flag is always false for PIN entry.
        pinView.configure(
            this,
            password,
            LauncherStore.prefs.getInt("THEME", 0),
            LauncherStore.prefs.getBoolean("VIBRATEPATTERN", false),
            false,
            if (fromService) false else LauncherStore.prefs.getBoolean("FINGER_LOCK", true),
            LauncherStore.prefs.getInt("DEF_LOCKERBKCLR", -0x8000)
        )
        pinView.setupLayoutHideIcon(this, 0, dpToPx(10))
        findViewById<LinearLayout>(R.id.customParentLayout).addView(pinView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        pinView.bindParentClick()
    }

    /**
     * Stops fingerprint listening on the current lock view; the cast follows patternMode, so
     * patternMode must still match the kind of view that was added.
     */
    private fun resetLockView() {
        if (patternMode) {
            val patternView = findViewById<View>(R.id.customParentLayout).findViewById<View>(lockViewId) as PatternLockLayout
            patternView.stopFingerprint()
        } else {
            val pinView = findViewById<View>(R.id.customParentLayout).findViewById<View>(lockViewId) as PinKeypadView
            pinView.stopFingerPrint()
        }
    }

    // --- Password setup screen ---

    private fun showPasswordSetup() {
        // Replaces any lock view with the settings layout and rereads preferences and the
        // database, so it can run again after an unlock or a correct reset answer.
        setContentView(R.layout.activity_password)

        val layout = findViewById<RelativeLayout>(R.id.password)
        val cursor = DatabaseManager.getPasswordDb().rawQuery("SELECT * FROM password", null)
        // Only the row count matters here; it sets noPassword and through it the new button.
        noPassword = cursor.count == 0
        cursor.close()

        // The forgot-question button is enabled only once a hidden password exists.
        setForgotButtonEnabled(!hiddenPasswordEmpty)

        messageBar = InfoBanner(this, layout, layoutInflater
            .inflate(R.layout.banner_info_layout, null, false) as ViewGroup)

        vibrate = LauncherStore.prefs.getBoolean("VIBRATEPATTERN", false)
        useSamePassword = LauncherStore.prefs.getBoolean("USESAMEPASS", false)
        samePassCheck = findViewById(R.id.same_password)
        val hidePatternCheck = findViewById<CheckBox>(R.id.hide_pattern)
        val vibrateCheck = findViewById<CheckBox>(R.id.vibrate)

        hidePatternCheck.isChecked = LauncherStore.prefs.getBoolean("HIDEPATTERN", false)
        vibrateCheck.isChecked = vibrate

        // The fingerprint row stays hidden unless FINGER_SENSOR_AVAILABLE is true; its default is
        // true, so an unset flag shows it.
        if (LauncherStore.prefs.getBoolean("FINGER_SENSOR_AVAILABLE", true)) {
            findViewById<View>(R.id.finger_option_layout).visibility = View.VISIBLE
            val fingerLockCheck = findViewById<CheckBox>(R.id.finger_lock)
            fingerLockCheck.isChecked = LauncherStore.prefs.getBoolean("FINGER_LOCK", true)
            fingerLockCheck.setOnCheckedChangeListener { b, checked ->
                onFingerLockChanged(this, b, checked)
            }
        }

        val ownerCheck = findViewById<CheckBox>(R.id.for_owner)
        ownerCheck.isChecked = LauncherStore.prefs.getBoolean("FOR_OWNER_ONLY", false)
        ownerCheck.setOnCheckedChangeListener { b, v -> onOwnerOnlyChanged(b, v) }

        // Runs before the same-password listener is attached, so setting the checkbox here does
        // not fire onSamePassChanged.
        updateSamePassState()

        samePassCheck.setOnCheckedChangeListener { b, v -> onSamePassChanged(this, b, v) }
        hidePatternCheck.setOnCheckedChangeListener { b, v -> onHidePatternChanged(this, b, v) }
        vibrateCheck.setOnCheckedChangeListener { b, v -> onVibrateChanged(this, b, v) }

        // Without a saved security question the question dialog is forced open; outside touches
        // cannot close it, and dismissing it while PASSWORDINITIALIZED is still false finishes the
        // activity.
        if (!LauncherStore.prefs.getBoolean("PASSWORDINITIALIZED", false)) {
            forgotPattern(null)
            forgotDialog!!.setCanceledOnTouchOutside(false)
            forgotDialog!!.setOnDismissListener { onForgotDismiss(this, it) }
        }

        LauncherStore.prefs.edit().putBoolean("PASSWORDVISITED", true).apply()
    }

    // --- Password saving ---

    private fun saveNewPassword() {
        // hiddenMode picks the target table for the value in newPassword.
        if (hiddenMode) saveHiddenPassword() else savePassword()
    }

    private fun savePassword() {
        // Delete-then-insert keeps the table at one row, the single row that onCreate and
        // syncSamePassword read.
        DatabaseManager.getPasswordDb().execSQL("DELETE FROM password")
        if (patternMode) {
            // Column 0 stores 1 for pattern and 0 for PIN, the same encoding onCreate reads back.
            DatabaseManager.getPasswordDb().execSQL("INSERT INTO password VALUES(1,'$newPassword')")
        } else {
            DatabaseManager.getPasswordDb().execSQL("INSERT INTO password VALUES(0,'$newPassword')")
        }
        noPassword = false
        // Passwordservice is restarted after every locker password change.
        restartLockService()
        setNewButtonEnabled(true)
        passwordDialog?.dismiss()
        showMessage(getString(R.string.message_done))
    }

    private fun saveHiddenPassword() {
        // After writing the hidden row it sets VALID_PASSWORD and, when mirroring is on, copies
        // the row into password via syncSamePassword before refreshing the buttons.
        DatabaseManager.getPasswordDb().execSQL("DELETE FROM passwordhide")
        if (patternMode) {
            DatabaseManager.getPasswordDb().execSQL("INSERT INTO passwordhide VALUES(1,'$newPassword')")
        } else {
            DatabaseManager.getPasswordDb().execSQL("INSERT INTO passwordhide VALUES(0,'$newPassword')")
        }
        LauncherStore.prefs.edit().putBoolean("VALID_PASSWORD", true).apply()
        hiddenPasswordEmpty = false
        syncSamePassword()
        updateSamePassState()
        setForgotButtonEnabled(true)
        passwordDialog?.dismiss()
        showMessage(getString(R.string.message_done))
    }

    // --- UI state helpers ---

    private fun updateSamePassState() {
        // New is allowed only when a locker password exists and is not mirrored; delete is blocked
        // only while mirroring. Example: useSamePassword false, noPassword true gives new
        // disabled, delete enabled.
        setNewButtonEnabled(!useSamePassword && !noPassword)
        setDeleteButtonEnabled(!useSamePassword)
        // The checkbox shows unchecked and disabled while no hidden password exists, even if
        // USESAMEPASS is stored as true.
        samePassCheck.isChecked = !hiddenPasswordEmpty && useSamePassword
        samePassCheck.isEnabled = !hiddenPasswordEmpty
        samePassCheck.alpha = if (hiddenPasswordEmpty) 0.5f else 1.0f
    }

    private fun showPasswordDialog() {
        passwordDialog = PatternLockDialog()
        // Text colour is black for theme 0 and white for any other theme; the second colour also
        // switches on theme 0 versus any other value.
        passwordDialog!!.invoke(
            this, this, patternMode,
            if (LauncherStore.prefs.getInt("THEME", 0) == 0) Color.BLACK else Color.WHITE,
            if (LauncherStore.prefs.getInt("THEME", 0) == 0) -0x60607 else -0xc9c9ca,
            dpToPx(10)
        )
    }

    private fun showNewPasswordDialog() {
        // Index 0 is pattern and index 1 is PIN, matching patternMode being set from index == 0.
        val options = arrayOf(getString(R.string.Pattern_txt), getString(R.string.pin))
        // Any previous choice dialog is cancelled first, so only one is on screen.
        questionDialog?.cancelDialog()
        questionDialog = ChoiceDialog(this, object : ChoiceDialog.ChoiceDialogListener {
            override fun onItemChosen(dialog: ChoiceDialog, index: Int, which: String) {
                patternMode = index == 0
                showPasswordDialog()
            }
            override fun onActionRequested(dialog: ChoiceDialog) {}
        }, options, 0, "password")
        questionDialog!!.showDialog()
    }

    private fun showDeleteDialog() {
        forgotDialog?.cancel()
        confirmDialog?.dismiss()
        // The tag is passed along, but onResult ignores it and acts on hiddenMode.
        confirmDialog = ConfirmDialog(this, this, "Delete ?", "Remove Password ?", "delete_password", LauncherStore.prefs)
        confirmDialog!!.show()
    }

    private fun setNewButtonEnabled(enabled: Boolean) {
        findViewById<View>(R.id.npassbtn).isEnabled = enabled
        findViewById<View>(R.id.npassbtn).alpha = if (enabled) 1.0f else 0.5f
    }

    private fun setDeleteButtonEnabled(enabled: Boolean) {
        findViewById<View>(R.id.dpassbtn).isEnabled = enabled
        findViewById<View>(R.id.dpassbtn).alpha = if (enabled) 1.0f else 0.5f
    }

    private fun setForgotButtonEnabled(enabled: Boolean) {
        findViewById<View>(R.id.frgbtn).isEnabled = enabled
        findViewById<View>(R.id.frgbtn).alpha = if (enabled) 1.0f else 0.5f
    }

    fun showMessage(text: String) {
        messageBar.show(text)
    }

    /**
     * Stop then start recreates the service; from API 26 on, startForegroundService is used for
     * the start.
     */
    private fun restartLockService() {
        stopService(Intent(this, Passwordservice::class.java))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, Passwordservice::class.java))
        } else {
            startService(Intent(this, Passwordservice::class.java))
        }
    }

    /**
     * Called from onStop; the lock view is reset only when customParentLayout exists in the
     * current content view.
     */
    private fun dismissDialogs() {
        forgotDialog?.cancel()
        confirmDialog?.dismiss()
        passwordDialog?.dismiss()
        questionDialog?.cancelDialog()
        if (findViewById<View>(R.id.customParentLayout) != null) {
            resetLockView()
        }
    }

    /**
     * When mirroring is on, copies the passwordhide row and its mode into password, also
     * overwriting the password and patternMode fields; an empty hidden value leaves the table
     * empty. Any exception inside is swallowed.
     */
    private fun syncSamePassword() {
        try {
            if (useSamePassword) {
                password = ""
                val cursor = DatabaseManager.getPasswordDb().rawQuery("SELECT * FROM passwordhide", null)
                if (cursor.moveToNext()) {
                    patternMode = cursor.getInt(0) == 1
                    password = cursor.getString(1)
                }
                cursor.close()
                DatabaseManager.getPasswordDb().execSQL("DELETE FROM password")
                if (password.isNotEmpty()) {
                    noPassword = false
                    if (patternMode) {
                        DatabaseManager.getPasswordDb().execSQL("INSERT INTO password VALUES(1,'$password')")
                    } else {
                        DatabaseManager.getPasswordDb().execSQL("INSERT INTO password VALUES(0,'$password')")
                    }
                }
                restartLockService()
            }
        } catch (_: Exception) {}
    }

    private fun dpToPx(dp: Int): Int {
        // Converts by display density and truncates: 10 dp at density 2.0 gives 20 px, at 1.5
        // gives 15 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    private fun initResetHelper() {
        // A correct answer clears fromService first, so a later dismissal no longer finishes the
        // activity.
        resetHelper = ForgotPasswordDialog(this, object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onAnswerCorrect() {
                fromService = false
                showPasswordSetup()
            }
            override fun onForgotDismissed() {
                if (fromService) {
                    finish()
                }
            }
        })
    }

    // --- Callbacks ---

    override fun onPatternEntered(pattern: String) {
        newPassword = pattern
        saveNewPassword()
    }
    override fun onUnlocked() {
        // Fingerprint listening is stopped before the lock view is replaced by the settings
        // screen.
        resetLockView()
        showPasswordSetup()
    }
    /**
     * Only builds the reset helper; showing it is left to ForgotPasswordDialog.
     */
    override fun onResetRequested() { initResetHelper() }

    /**
     * The tag is not read; which password is removed depends on hiddenMode set by the delete
     * button handlers.
     */
    override fun onResult(dialog: ConfirmDialog, confirmed: Boolean, tag: String) {
        if (confirmed) {
            // Removing the hidden password also turns mirroring off and clears the mirrored locker
            // password, since the copy would have no source.
            if (hiddenMode) {
                hiddenPasswordEmpty = true
                setForgotButtonEnabled(false)
                LauncherStore.prefs.edit().putBoolean("VALID_PASSWORD", false).apply()
                if (useSamePassword) {
                    useSamePassword = false
                    val editor = LauncherStore.prefs.edit()
                    editor.putBoolean("USESAMEPASS", useSamePassword)
                    editor.apply()
                    DatabaseManager.getPasswordDb().execSQL("DELETE FROM password")
                }
                updateSamePassState()
                DatabaseManager.getPasswordDb().execSQL("DELETE FROM passwordhide")
                // Sets no to 0 on every row of locked, then shows the Unhide_all message and
                // restarts the service.
                DatabaseManager.getLockDb().execSQL("UPDATE locked SET no=0")
                showMessage(getString(R.string.Unhide_all))
                restartLockService()
            } else {
                // Locker branch: clears only the password table and leaves passwordhide and
                // mirroring settings untouched.
                noPassword = true
                setNewButtonEnabled(false)
                DatabaseManager.getPasswordDb().execSQL("DELETE FROM password")
                DatabaseManager.getLockDb().execSQL("UPDATE locked SET no=0")
                showMessage(getString(R.string.Unhide_all))
                restartLockService()
            }
        }
    }

    // --- Button click handlers ---

    fun locker_new_password(v: View) {
        // Each handler sets hiddenMode before opening its dialog, because the dialog's callback
        // reads the flag later.
        hiddenMode = false
        showNewPasswordDialog()
    }

    fun locker_delete_password(v: View) {
        hiddenMode = false
        showDeleteDialog()
    }

    fun hided_new_password(v: View) {
        hiddenMode = true
        showNewPasswordDialog()
    }

    fun hided_delete_password(v: View) {
        hiddenMode = true
        showDeleteDialog()
    }

    // --- Forgot password question dialog ---

    fun forgotPattern(v: View?) {
        // Builds the security-question dialog: fills the spinner, preloads the saved answer and
        // question index, and replaces any earlier dialog of this kind.
        val style = if (LauncherStore.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK
        val builder = AlertDialog.Builder(this, style)
        val view = layoutInflater.inflate(R.layout.layout_forgot_password, null, false)

        questionSpinner = view.findViewById(R.id.forgot_spinner)
        answerEdit = view.findViewById(R.id.forgot_edit_text)
        customQuestionEdit = view.findViewById(R.id.custom_ques)

        val cancelBtn = view.findViewById<View>(R.id.cancel_forget)
        cancelBtn.setOnClickListener { onForgotCancel(this, it) }
        view.findViewById<View>(R.id.apply_forget).setOnClickListener { onForgotConfirm(this, it) }

        val questions = arrayOf(
            getString(R.string.for_pass01), getString(R.string.for_pass02),
            getString(R.string.for_pass03), getString(R.string.for_pass04),
            getString(R.string.customq)
        )
        questionSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, questions)

        val answerCursor = DatabaseManager.getLockDb().rawQuery("SELECT * FROM forgotans", null)
        // forgotans holds the answer in column 0.
        if (CursorUtils.isNotEmpty(answerCursor) && answerCursor.moveToNext()) {
            answerEdit.setText(answerCursor.getString(0))
        }
        answerCursor.close()

        // The listener is attached before setSelection, so restoring index 4 below also reveals
        // and fills the custom question field.
        questionSpinner.onItemSelectedListener = ForgotSpinnerListener(view, this)

        val forgotCursor = DatabaseManager.getLockDb().rawQuery("SELECT * FROM forgot", null)
        if (CursorUtils.isNotEmpty(forgotCursor) && forgotCursor.moveToNext()) {
            // forgot stores the spinner index in column 0 and the custom question text in column
            // 1.
            questionSpinner.setSelection(forgotCursor.getInt(0))
        } else {
            questionSpinner.setSelection(0)
        }
        forgotCursor.close()

        builder.setView(view)
        forgotDialog?.cancel()
        forgotDialog = builder.create()
        forgotDialog!!.show()
    }

    /**
     * Position 4 is the last entry, the custom question; only then is the custom input shown and
     * filled from forgot column 1.
     */
    class ForgotSpinnerListener internal constructor(private val dialogView: View, private val activity: PasswordActivity) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (position == 4) {
                dialogView.findViewById<View>(R.id.input_custom_layout).visibility = View.VISIBLE
                val cursor = DatabaseManager.getLockDb().rawQuery("SELECT * FROM forgot", null)
                if (CursorUtils.isNotEmpty(cursor) && cursor.moveToNext()) {
                    activity.customQuestionEdit.setText(cursor.getString(1))
                }
                cursor.close()
            } else {
                dialogView.findViewById<View>(R.id.input_custom_layout).visibility = View.GONE
            }
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private fun onForgotCancel(activity: PasswordActivity, v: View) {
        forgotDialog!!.cancel()
    }

    private fun onForgotConfirm(activity: PasswordActivity, v: View) {
        val answer = answerEdit.text.toString().trim { it <= ' ' }
        // The trimmed answer must be 4 to 20 characters: "abc" is rejected, "abcd" accepted. Bad
        // input returns silently and leaves the dialog open.
        if (answer != "" && answer.length > 3 && answer.length < 21) {
            if (questionSpinner.selectedItemPosition == 4) {
                val custom = customQuestionEdit.text.toString().trim { it <= ' ' }
                // A custom question must be 10 to 50 characters after trimming, otherwise nothing
                // at all is saved.
                if (custom == "" || custom.length <= 9 || custom.length >= 51) return
                DatabaseManager.getLockDb().execSQL("DELETE FROM forgot")
                DatabaseManager.getLockDb().execSQL("INSERT INTO forgot VALUES(?,?)", arrayOf<Any>(questionSpinner.selectedItemPosition, custom))
            } else {
                DatabaseManager.getLockDb().execSQL("DELETE FROM forgot")
                // Preset questions store their index with an empty text column.
                DatabaseManager.getLockDb().execSQL("INSERT INTO forgot VALUES(${questionSpinner.selectedItemPosition},'')")
            }
            DatabaseManager.getLockDb().execSQL("DELETE FROM forgotans")
            DatabaseManager.getLockDb().execSQL("INSERT INTO forgotans VALUES(?)", arrayOf<Any>(answerEdit.text.toString().trim { it <= ' ' }))
            // PASSWORDINITIALIZED is set before cancelling, because the first-visit dismiss
            // listener finishes the activity while it is still false.
            LauncherStore.prefs.edit().putBoolean("PASSWORDINITIALIZED", true).commit()
            forgotDialog!!.cancel()
        }
    }

    /**
     * Attached only on a first visit, so a cancelled question dialog closes the activity until a
     * question is saved.
     */
    private fun onForgotDismiss(activity: PasswordActivity, dialog: DialogInterface?) {
        if (!LauncherStore.prefs.getBoolean("PASSWORDINITIALIZED", false)) {
            finish()
        }
    }

    /**
     * Back finishes the activity instead of returning from settings to the lock view.
     */
    override fun onBackPressed() { finish() }

    override fun onDestroy() {
        DatabaseManager.releaseLockDb()
        DatabaseManager.releasePasswordDb()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Leaving the screen closes dialogs, stops fingerprint and finishes, so coming back always
     * starts from onCreate and the lock view again.
     */
    override fun onStop() {
        super.onStop()
        dismissDialogs()
        finish()
    }

    /**
     * Checkbox handlers take the activity explicitly; each stores its preference, mirrors it into
     * a table, and most restart the service.
     */
    companion object {
        private fun onFingerLockChanged(activity: PasswordActivity, b: CompoundButton, checked: Boolean) {
            val editor = LauncherStore.prefs.edit()
            editor.putBoolean("FINGER_LOCK", checked)
            editor.apply()
            // Writes the string 'true' or 'false' into the augutils row named finger.
            DatabaseManager.getPasswordDb().execSQL("UPDATE augutils SET value=${if (checked) "'true'" else "'false'"} WHERE name='finger'")
            activity.restartLockService()
        }

        private fun onOwnerOnlyChanged(b: CompoundButton, checked: Boolean) {
            LauncherStore.prefs.edit().putBoolean("FOR_OWNER_ONLY", checked).apply()
            // The service reads the owner table: 1 stops it, for a user other than the owner when
            // the lock is for the owner only.
            val notOwner = checked && !(b.context.getSystemService(Context.USER_SERVICE) as UserManager).isSystemUser
            // Delete-then-insert keeps owner at a single row; this handler does not restart the
            // service.
            DatabaseManager.getLockDb().execSQL("DELETE FROM owner")
            DatabaseManager.getLockDb().execSQL("INSERT INTO owner VALUES(?)", arrayOf<Any>(if (notOwner) 1 else 0))
        }

        private fun onSamePassChanged(activity: PasswordActivity, b: CompoundButton, checked: Boolean) {
            activity.useSamePassword = checked
            val editor = LauncherStore.prefs.edit()
            editor.putBoolean("USESAMEPASS", activity.useSamePassword)
            editor.apply()
            // The copy runs before the UI refresh, so button states reflect the mirrored row.
            activity.syncSamePassword()
            activity.updateSamePassState()
        }

        private fun onHidePatternChanged(activity: PasswordActivity, b: CompoundButton, checked: Boolean) {
            val editor = LauncherStore.prefs.edit()
            editor.putBoolean("HIDEPATTERN", checked)
            // Updates hidep on every row of passwordpattern, 1 when checked and 0 otherwise.
            DatabaseManager.getPasswordDb().execSQL("UPDATE passwordpattern SET hidep=${if (checked) 1 else 0}")
            editor.apply()
            activity.restartLockService()
        }

        private fun onVibrateChanged(activity: PasswordActivity, b: CompoundButton, checked: Boolean) {
            activity.vibrate = checked
            val editor = LauncherStore.prefs.edit()
            editor.putBoolean("VIBRATEPATTERN", activity.vibrate)
            editor.apply()
            // Updates vibra on every row of passwordpattern, 1 when checked and 0 otherwise.
            DatabaseManager.getPasswordDb().execSQL("UPDATE passwordpattern SET vibra=${if (activity.vibrate) 1 else 0}")
            activity.restartLockService()
        }
    }
}
