/*
 * Draws a pattern or PIN lock screen over a target app, with every setting read from intent
 * extras. onCreate closes early when Passwordservice.suppressLock is set or the password or
 * package extra is missing. Otherwise it stores a LockStateCallback in the companion object and
 * calls its onUnlock, which builds and adds the lock view. onStart finds that view by the shared
 * id to start fingerprint listening, and onStop and onDestroy stop it. Correct input reaches
 * onUnlocked, which tells Passwordservice the fake lock was dismissed; a back press or reset
 * request sends the user to the home screen instead.
 */
package g.app.gl.al.activity.locker

import lockstate.LockStateCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import app.lockscreen.LockCallback
import app.lockscreen.PatternLockLayout
import app.lockscreen.PinKeypadView
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import app.gl.launcher.ErrorLogger
import app.gl.launcher.R
import g.app.gl.al.activity.PasswordActivity
import g.app.gl.locker.Passwordservice
import compat.CutoutCompat

class FakeLock : AppCompatActivity(), LockCallback {

    private var packageName: String? = null
    private var pattern = false
    private var finger = false
    private var color: Int = 0
    private var password: String? = null
    private var bottomMargin = 0
    private var topMargin = 0
    private var hidePattern = false
    private var vibrate = false
    private var adaptive = false
    private var theme: Int = 0
    /**
     * Both lock view types get this id. stopView and onStart find whichever one was added through
     * it, then cast it according to the pattern flag.
     */
    private val viewId = R.id.pattern_lock_view

    companion object {
        /**
         * Static, so it is shared across instances: it is set in onCreate and cleared in
         * onDestroy. getCallback returns null before the first onCreate and after onDestroy.
         */
        private var callback: LockStateCallback? = null

        fun getCallback(): LockStateCallback? = callback
    }

    /**
     * Starts the home screen as a new task. onBackPressed and onResetRequested call this before
     * finish().
     */
    private fun launchHome() {
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(homeIntent)
    }

    /**
     * NO_HISTORY keeps PasswordActivity out of the back stack once the user leaves it; the
     * "forgotted" extra is set to "fromService".
     */
    private fun openPasswordScreen() {
        val i = Intent(this, PasswordActivity::class.java)
        val b = Bundle()
        b.putString("forgotted", "fromService")
        i.putExtras(b)
        i.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
    }

    /**
     * The icon comes from the target package's applicationInfo. icon!! below always holds because
     * the fallback ends at defaultActivityIcon, which is not wrapped in a try. packageName!! and
     * password!! hold because onCreate returns before onUnlock when either is missing.
     */
    private fun addPatternView() {
        val pm = packageManager
        var icon: Drawable? = null
        try {
            val ai = pm.getPackageInfo(
                packageName!!, 0
            ).applicationInfo
            icon = pm.getDrawable(
                packageName!!, ai!!.icon, null
            )
        } catch (_: Exception) {
        }

        // Fall back to the application icon, then to the system default icon
        if (icon == null) {
            try {
                icon = pm.getApplicationIcon(packageName!!)
            } catch (_: Exception) {
                icon = pm.defaultActivityIcon
            }
        }

        val lockView = PatternLockLayout(this)
        lockView.id = viewId
        lockView.configure(
            this,
            password!!,
            theme,
            vibrate,
            hidePattern,
            finger,
            color
        )
        lockView.initWithDrawable(this, adaptive, topMargin, bottomMargin, icon!!)
        findViewById<LinearLayout>(R.id.root_lay).addView(
            lockView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        lockView.consumeParentClicks()
    }

    /**
     * Follows the same icon lookup and layout steps as addPatternView, but uses PinKeypadView with
     * its own setupWithDrawable and bindParentClick methods.
     */
    private fun addPinView() {
        val pm = packageManager
        var icon: Drawable? = null
        try {
            val ai = pm.getPackageInfo(
                packageName!!, 0
            ).applicationInfo
            icon = pm.getDrawable(
                packageName!!, ai!!.icon, null
            )
        } catch (_: Exception) {
        }

        // Fall back to the application icon, then to the system default icon
        if (icon == null) {
            try {
                icon = pm.getApplicationIcon(packageName!!)
            } catch (_: Exception) {
                icon = pm.defaultActivityIcon
            }
        }

        val lockView = PinKeypadView(this)
        lockView.id = viewId
        // Unlike the pattern view, the hide-pattern flag is always passed as false.
        lockView.configure(
            this,
            password!!,
            theme,
            vibrate,
            false,
            finger,
            color
        )
        lockView.setupWithDrawable(this, adaptive, topMargin, bottomMargin, icon!!)
        findViewById<LinearLayout>(R.id.root_lay).addView(
            lockView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        lockView.bindParentClick()
    }

    private fun addLockView() {
        if (pattern) addPatternView() else addPinView()
    }

    private fun stopView() {
        try {
            // root_lay is missing when onCreate finished before setContentView. A missing lock
            // view makes the cast throw, and the catch logs it.
            if (findViewById<View>(R.id.root_lay) == null) {
                return
            }
            if (pattern) {
                (findViewById<View>(R.id.root_lay)
                    .findViewById<View>(viewId) as PatternLockLayout).stopFingerprint()
            } else {
                (findViewById<View>(R.id.root_lay)
                    .findViewById<View>(viewId) as PinKeypadView).stopFingerPrint()
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    /**
     * The home screen is started first, so the password screen opens on top of it; then this
     * activity closes.
     */
    override fun onResetRequested() {
        launchHome()
        openPasswordScreen()
        finish()
    }

    /**
     * Only a correct pattern or PIN reaches this path.
     */
    override fun onUnlocked() {
        // The service is told the fake lock was dismissed before this screen closes.
        Passwordservice.locker.dismissFakeLock(true)
        finish()
    }

    /**
     * Back goes to the home screen rather than the app behind the lock.
     */
    override fun onBackPressed() {
        launchHome()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the activity opens without a transition animation.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        // While Passwordservice suppresses the lock (already unlocked, or stopped) this screen is
        // not needed, so it closes before installing a callback or inflating any layout.
        if (Passwordservice.suppressLock) {
            finish()
            return
        }

        // onUnlock builds the lock view and onClose finishes this activity; onShow and onHide have
        // empty bodies.
        callback = object : LockStateCallback {
            override fun onUnlock() {
                addLockView()
            }

            override fun onClose(animate: Boolean) {
                finish()
            }

            override fun onShow(activity: FragmentActivity, animate: Boolean) {}

            override fun onHide(animate: Boolean) {}
        }

        // On API 30 and later the content draws behind the system bars, and both bars take
        // nav_color_lock. Older versions only set the layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.setDecorFitsSystemWindows(false)
            val navColor = resources.getColor(R.color.nav_color_lock, null)
            window.navigationBarColor = navColor
            window.statusBarColor = navColor
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
            )
        }

        // SHORT_EDGES lets the layout extend into a display cutout on API 28 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CutoutCompat.setLayoutInDisplayCutoutMode(window.attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        }

        setContentView(R.layout.fake_layout)
        // When an extra is missing, adaptive and pattern default to true; the other flags default
        // to false and the margins to 0.
        adaptive = intent.getBooleanExtra("Adaptive", true)
        hidePattern = intent.getBooleanExtra("Hipdep", false)
        theme = intent.getIntExtra("theme", 0)
        password = intent.getStringExtra("password")
        pattern = intent.getBooleanExtra("pattern", true)
        finger = intent.getBooleanExtra("useFinger", false)
        color = intent.getIntExtra("defBkClr", -0x8000)
        packageName = intent.getStringExtra("pname")
        vibrate = intent.getBooleanExtra("vibrate", false)
        bottomMargin = intent.getIntExtra("bottomM", 0)
        topMargin = intent.getIntExtra("topM", 0)

        // Nothing to lock without a password and a target package
        if (password.isNullOrEmpty()) {
            finish()
            return
        }
        if (packageName == null) {
            finish()
            return
        }
        // This runs after setContentView, so root_lay exists when the lock view is added to it.
        callback!!.onUnlock()
    }

    override fun onDestroy() {
        stopView()
        // Clearing the static field makes later getCallback calls return null rather than a
        // callback bound to a destroyed activity.
        callback = null
        super.onDestroy()
    }

    /**
     * Fingerprint listening starts each time the activity becomes visible and is stopped again in
     * onStop through stopView. A failed lookup or cast is logged, not thrown.
     */
    override fun onStart() {
        super.onStart()
        try {
            if (pattern) {
                (findViewById<View>(R.id.root_lay)
                    .findViewById<View>(viewId) as PatternLockLayout).startFingerprint(this)
            } else {
                (findViewById<View>(R.id.root_lay)
                    .findViewById<View>(viewId) as PinKeypadView).startFingerPrint(this)
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    override fun onStop() {
        stopView()
        super.onStop()
    }
}
