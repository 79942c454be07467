/*
 * Lets the user choose which launchable apps are locked and protects that screen with a
 * full-screen pattern or PIN overlay window. On start it reads the stored lock mode and password.
 * If none is stored, it turns the lock off and asks the user to set passwords. Otherwise it checks
 * usage-access and then draw-over-apps permission; each missing one is requested through a confirm
 * dialog that opens system settings, and onActivityResult resumes the chain. Once both pass,
 * startLock builds the app list and adds the overlay through WindowManager, and the LockCallback
 * methods remove it on unlock. The list's letter sidebar shares indexMap, scrollLabels and
 * sidebarLabels, all built by loadApps, with the scroll and touch handlers.
 */
package g.app.gl.al.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.setup.CursorUtils
import app.setup.DatabaseManager.instance as DatabaseManager
import app.gl.launcher.AppItem
import app.gl.launcher.ChoiceDialog
import app.gl.launcher.ConfirmDialog
import app.gl.launcher.ForgotPasswordDialog
import app.gl.launcher.GridSizeCalculator
import app.gl.launcher.LauncherStore
import g.app.gl.al.ThemeHelper as ThemeUtils
import app.gl.launcher.LayoutPrefsKt.getLockBottomOffset
import g.app.gl.locker.Passwordservice
import app.lockscreen.LockCallback
import app.lockscreen.PatternLockLayout
import app.lockscreen.PinKeypadView
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

// ── LockActivity ───────────────────────────────────────────────────────────

class LockActivity : AppCompatActivity(), View.OnTouchListener, LockCallback {

    // ── View / window state ────────────────────────────────────────────────────
    private var windowManager: WindowManager? = null
    /**
     * Root of the overlay window. Each showPatternLock or showPinLock call replaces it, and
     * removeOverlay detaches it from windowManager.
     */
    private var lockView: LinearLayout? = null
    private var appList: ListView? = null
    /**
     * Launchable apps, excluding this package, sorted by label. The adapter, click handler,
     * scrollLabels and indexMap all address rows by their position in this list.
     */
    private var apps: MutableList<AppItem>? = null
    private var titleView: TextView? = null
    /**
     * Set only at the end of startLock. Once true, onStart skips the database and permission
     * checks and just re-adds a fresh overlay.
     */
    private var setupDone = false
    /**
     * Set when a permission prompt is shown, so that returning to onStart from settings does not
     * start the check chain again; onActivityResult continues it instead.
     */
    private var permissionRequested = false

    // ── Sidebar / section index ────────────────────────────────────────────────
    private var indexMap: HashMap<String?, Int?>? = null
    private var sidebarLayout: LinearLayout? = null
    /**
     * Keys of indexMap in order, one per sidebar child. An index into this list is also the child
     * index in sidebarLayout.
     */
    private var sidebarLabels: MutableList<String?>? = null
    /**
     * One upper-cased first letter per row, parallel to apps. The scroll listener uses it to find
     * a visible row's letter.
     */
    private var scrollLabels: MutableList<String?>? = null
    private var fastScroller: TextView? = null
    private var sidebarAnimator: ObjectAnimator? = null

    // ── Lock mode ──────────────────────────────────────────────────────────────
    private var password: String = ""
    /**
     * True when column 0 of the passwordhide row is nonzero; chooses the pattern widget over the
     * PIN keypad.
     */
    private var usePattern: Boolean = false

    private var togSwitch: Switch? = null
    private var forgotPassword: ForgotPasswordDialog? = null
    private var sidebarViews: MutableList<TextView?>? = null
    /**
     * Index of the sidebar letter pressed at ACTION_DOWN. ACTION_MOVE starts its search from here.
     */
    private var sidebarClickIndex = 0

    /**
     * Reused by isTouchInside so that each move event does not allocate a new Rect and array.
     */
    private val rect = Rect()
    private val location = IntArray(2)
    private var viewColor = Color.BLACK
    /**
     * Recomputed in loadApps as viewColor at alpha 100; it dims sidebar letters whose rows are off
     * screen.
     */
    private var viewColorDark = 0x704B4B4B
    /**
     * One holder per inflated row. updatePackageIcon scans it to change lock icons without
     * rebuilding the list.
     */
    private val holders = ArrayList<AppItemHolder>()
    private var dialog: AlertDialog? = null
    private var choiceDialog: ChoiceDialog? = null
    private var confirmDialog: ConfirmDialog? = null
    private var lockedPackagesList: MutableList<String>? = null
    /**
     * Fixed view id given to the pattern or PIN widget so refreshOverlay can find it again inside
     * lockView.
     */
    private val lockViewId = 2131361801

    /**
     * Pairs a row's package name with that row's lock ImageView.
     */
    private inner class AppItemHolder {
        private var icon: ImageView? = null
        private var packageName: String? = null


        fun getPackageName(): String? {
            return this.packageName
        }

        fun setPackageName(packageName: String?) {
            this.packageName = packageName
        }

        fun getIcon(): ImageView {
            // Throws if setIcon was never given a view; getView always sets it before adding the
            // holder to holders.
            return this.icon!!
        }

        fun setIcon(icon: ImageView?) {
            this.icon = icon
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The store and the theme are set before super.onCreate so the theme applies to this
        // activity's windows. Both databases opened here are released in onDestroy.
        LauncherStore.initialize(this)
        setTheme(ThemeUtils.getThemeStyleRes())
        super.onCreate(savedInstanceState)

        DatabaseManager.openLockDb(this)
        DatabaseManager.openPasswordDb(this)

        // initViews later replaces this content view with the app-list layout when startLock runs.
        setContentView(2131558584)
        hideActionBar()
    }

    private fun hideActionBar() {
        supportActionBar?.hide()
    }

    override fun onDestroy() {
        // The overlay is detached before the databases are released, so the window does not
        // outlive the activity.
        removeOverlay()
        DatabaseManager.releaseLockDb()
        DatabaseManager.releasePasswordDb()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        // After setup, each return to the foreground removes any attached overlay first, so the
        // window is never added twice, then builds a new one in the stored mode.
        if (setupDone) {
            removeOverlay()
            if (usePattern) showPatternLock() else showPinLock()
            return
        }

        // Expected row layout: column 0 is the mode flag and column 1 is the password, as read
        // below.
        val modeCursor: Cursor = DatabaseManager.getPasswordDb().rawQuery("SELECT * FROM passwordhide", (null))
        // No row means no lock is configured. The lock flag is cleared (locked.no = 0) and the
        // user is prompted to set passwords.
        if (CursorUtils.isEmpty(modeCursor)) {
            password = ""
            showHelpMessage(2131952325)
            DatabaseManager.getLockDb().execSQL("UPDATE locked SET no=0")
            modeCursor.close()
            return
        }
        if (modeCursor.moveToNext()) {
            usePattern = modeCursor.getInt(0) != 0
            password = modeCursor.getString(1)
        }
        modeCursor.close()

        // The password table must also hold at least one row; otherwise the same reset and prompt
        // happen.
        val pwCursor: Cursor = DatabaseManager.getPasswordDb().rawQuery("SELECT * FROM password", (null))
        if (pwCursor.count <= 0) {
            password = ""
            showHelpMessage(2131952325)
            DatabaseManager.getLockDb().execSQL("UPDATE locked SET no=0")
            pwCursor.close()
        } else if (!permissionRequested) {
            checkUsagePermission()
        }
        pwCursor.close()
    }

    override fun onStop() {
        // Detaches the overlay so it does not stay over other apps while this activity is in the
        // background. If the switch is on, the service is stopped and started again. Any exception
        // is swallowed.
        if (setupDone) removeOverlay()

        try {
            val toggle = togSwitch
            if (toggle != null && toggle.isChecked) {
                restartLockService()
            }
        } catch (_: Exception) {
            // ignore
        }
        super.onStop()
    }

    override fun onBackPressed() {
        // The handlers for the confirm dialog also call this to close the activity.
        confirmDialog?.dismiss()
        finish()
    }

    /**
     * Continues the permission chain after a settings screen returns. If overlay permission is
     * missing, the lock is turned off and the activity closes. If usage access is missing, the
     * denial prompt is shown, and its buttons offer settings again or close the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == OVERLAY_REQUEST_CODE) {
            if (Settings.canDrawOverlays(getApplicationContext())) {
                startLock()
            } else {
                DatabaseManager.getLockDb()
                    .execSQL("UPDATE locked SET no=0")
                finish()
            }
        } else if (requestCode == USAGE_REQUEST_CODE) {
            if (checkUsageAccess(this)) {
                checkOverlayPermission()
            } else {
                showHelpMessage(2131952453)
            }
        }
    }

    // ── Setup ──────────────────────────────────────────────────────────────────
    private fun initViews() {
        // Swaps in the app-list layout. Everything below looks up views in this layout, so this
        // call must come first.
        setContentView(2131558504)

        // An empty listener still makes the lock container clickable, so taps on it are consumed
        // and do not reach the list beneath.
        findViewById<View?>(2131361916)?.setOnClickListener {  }

        applyBackgroundColor()

        setupSwitch()
        loadLockedApps()
        loadApps()
        setupListClick()

        if (LauncherStore.hasMultipleProfiles()) {
            Toast.makeText(this, this.getString(2131952455), Toast.LENGTH_SHORT).show()
        }
    }

    private fun applyBackgroundColor() {
        findViewById<View>(2131362246).setBackgroundColor(ThemeUtils.getThemeBackgroundColor())
    }

    private fun setupSwitch() {
        // The initial state comes from column 0 of the first row of locked (1 means on). It is set
        // before the listener is attached, so loading it writes nothing and starts no service.
        togSwitch = findViewById<Switch>(2131362248)
        val cursor = DatabaseManager.getLockDb().rawQuery("SELECT * FROM locked", null)
        if (CursorUtils.isNotEmpty(cursor) && cursor.moveToNext()) {
            togSwitch!!.setChecked(cursor.getInt(0) == 1)
        }
        cursor.close()

        // Each toggle stores the flag and then starts or stops Passwordservice to match it.
        togSwitch!!.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                DatabaseManager.getLockDb()
                    .execSQL("UPDATE locked SET no=1")
                startLockService()
            } else {
                DatabaseManager.getLockDb()
                    .execSQL("UPDATE locked SET no=0")
                stopService(Intent(this@LockActivity, Passwordservice::class.java))
            }
        }
    }

    private fun startLockService() {
        // From Android O on, a service started while the app may be in the background must be
        // started with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, Passwordservice::class.java))
        } else {
            startService(Intent(this, Passwordservice::class.java))
        }
    }

    // Stops the lock service and starts it again.
    private fun restartLockService() {
        stopService(Intent(this, Passwordservice::class.java))
        startLockService()
    }

    // ── App lock state ────────────────────────────────────────────────────────
    private fun loadLockedApps() {
        // Copies column 0 of every lockedapps row into memory. isAppLocked reads only this copy,
        // and the click handler keeps it in step with the table.
        lockedPackagesList = ArrayList()
        val cursor = DatabaseManager.getLockDb()
            .rawQuery("SELECT * FROM lockedapps", null)
        if (CursorUtils.isNotEmpty(cursor)) {
            while (cursor.moveToNext()) {
                lockedPackagesList!!.add(cursor.getString(0))
            }
        }
        cursor.close()
    }

    private fun isAppLocked(packageName: String?): Boolean {
        // loadLockedApps must have run first, or the list is still null.
        return lockedPackagesList!!.contains(packageName)
    }

    // ── Apps loading ───────────────────────────────────────────────────────────
    fun loadApps() {
        // Rebuilds every list-derived structure from scratch. For example, labels "apple",
        // "Banana", "avocado" sort to apple, avocado, Banana, which gives scrollLabels [A, A, B]
        // and indexMap {A=0, B=2}.
        apps = ArrayList()
        scrollLabels = ArrayList()
        indexMap = LinkedHashMap()

        loadLauncherApps()

        // Sorting ignores case, so "Banana" sorts after "avocado". Every label must be non-null.
        apps!!.sortWith { first, second -> first.label!!.compareTo(second.label!!, true) }

        appList = findViewById<ListView>(2131362247)
        fastScroller = findViewById<TextView>(2131362057)

        // With no apps, the adapter is cleared and the sidebar, scroll listener and colors are not
        // set up.
        if (apps!!.size < 1) {
            appList!!.adapter = null
            return
        }

        for (i in apps!!.indices) {
            // Takes the first character, so each label must be non-empty. Upper-casing with
            // Locale.ROOT gives the same letter whatever the device locale.
            val label = apps!![i].label!!.substring(0, 1).uppercase(Locale.ROOT)
            scrollLabels!!.add(label)
            // Only the first position of each letter is kept, which is where a sidebar tap scrolls
            // to.
            if (indexMap!![label] == null) {
                indexMap!![label] = i
            }
        }

        viewColor = ThemeUtils.getTextColorForTheme(LauncherStore.prefs.getInt("THEME", 0))
        // Same RGB as viewColor at alpha 100 out of 255, about 39 percent opacity.
        viewColorDark = Color.argb(
            100,
            Color.red(viewColor),
            Color.green(viewColor),
            Color.blue(viewColor)
        )
        appList!!.adapter = AppListAdapter(this)
        buildSidebar()
        setupScrollListener()
        appList!!.smoothScrollToPosition(0)
    }

    private fun loadLauncherApps() {
        // Collects one AppItem per MAIN/LAUNCHER activity: key is the package, summary the
        // activity class name. A package with several launcher activities therefore gets several
        // rows. Any exception stops the loop but keeps the items already added.
        try {
            val pm = packageManager
            apps?.clear()

            val launcherIntent = Intent("android.intent.action.MAIN")
            launcherIntent.addCategory("android.intent.category.LAUNCHER")

            val resolveInfoList = pm.queryIntentActivities(launcherIntent, 0)

            for (resolveInfo in resolveInfoList) {
                val item = AppItem()

                val activityInfo = resolveInfo.activityInfo
                item.key = activityInfo.packageName

                // This app's own launcher entries are left out of the list.
                if (item.key == packageName) {
                    continue
                }

                item.label = activityInfo.loadLabel(pm).toString()
                item.summary = activityInfo.name
                // Loads the activity's icon resource from its own package. If that gives null,
                // loadIcon supplies the activity or app default icon.
                item.icon = pm.getDrawable(item.key!!, activityInfo.iconResource, pm.getApplicationInfo(item.key!!, 0))
                if (item.icon == null) {
                    item.icon = activityInfo.loadIcon(pm)
                }
                apps!!.add(item)
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    // ── Adapter for the list ───────────────────────────────────────────────────
    private inner class AppListAdapter(context: Context) : ArrayAdapter<AppItem>(context, 2131558503, apps!!) {
        /**
         * Shared across rows and overwritten by every inflation; only the row being built uses it.
         */
        private var iconView: ImageView? = null

        override fun getItem(position: Int): AppItem? {
            return apps!![position]
        }

        override fun getCount(): Int {
            return apps!!.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getViewTypeCount(): Int {
            return getCount()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = getLayoutInflater().inflate(2131558503, null, false)
                val lock = view.findViewById<ImageView>(2131362227)
                // Tints the lock icon in the theme text color so it matches the labels.
                lock.setColorFilter(viewColor, PorterDuff.Mode.SRC_ATOP)

                // Registering the holder lets a later click change this row's icon in place.
                val holder = AppItemHolder()
                holder.setPackageName(apps!![position].key)
                holder.setIcon(lock)
                holders.add(holder)

                // Rows for locked apps start with the lock image. Unlocked rows keep whatever
                // image the layout gives.
                if (isAppLocked(apps!![position].key)) {
                    lock.setImageResource(2131230955)
                }

                try {
                    iconView = view.findViewById<ImageView>(2131362228)
                    iconView!!.setImageDrawable(apps!![position].icon)
                } catch (e: Exception) {
                    // If setting the icon fails, a fixed fallback image is used instead.
                    iconView!!.setImageResource(2131230845)
                }

                try {
                    // titleView is an activity field and is simply overwritten for each new row.
                    titleView = view.findViewById<TextView>(2131362229)
                    titleView!!.setText(apps!![position].label)
                    titleView!!.setTextColor(viewColor)
                } catch (e: Exception) {
                    titleView!!.setText(2131951677)
                }
            }
            return view!!
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────
    private fun isTouchInside(view: View, rawY: Int): Boolean {
        // Converts the view's drawing rect to screen coordinates and tests only the vertical
        // position, with x pinned to the centre. Example: a view at screen y 400 that is 50 px
        // tall spans 400 to 450. rawY 420 is inside; 450 is not, because Rect.contains excludes
        // the bottom edge.
        view.getDrawingRect(rect)
        view.getLocationOnScreen(location)
        rect.offset(location[0], location[1])
        return rect.contains(rect.centerX(), rawY)
    }

    private fun showHelpMessage(message: Int) {
        // Resolves the resource to text because showHelpDialog picks its dialog by comparing
        // message text.
        val text = this.getString(message)
        showHelpDialog(text)
    }

    // ── ListView click ─────────────────────────────────────────────────────────
    private fun setupListClick() {
        // Each tap first deletes the package's row, so the table holds at most one row per
        // package. A locked app is then unlocked in memory and its icon cleared. Otherwise the row
        // is inserted again and the package is added to memory, with remove before add so the list
        // holds it only once.
        appList!!.setOnItemClickListener { _, _, position, _ ->
            val packageName = apps!![position].key
            DatabaseManager.getLockDb()
                .execSQL("DELETE FROM lockedapps WHERE name=?", arrayOf(packageName))

            if (isAppLocked(packageName)) {
                lockedPackagesList!!.remove(packageName)
                updatePackageIcon(packageName, false)
                return@setOnItemClickListener
            }
            DatabaseManager.getLockDb()
                .execSQL("INSERT INTO lockedapps VALUES(?);", arrayOf(packageName))
            lockedPackagesList!!.remove(packageName)
            lockedPackagesList!!.add(packageName!!)
            updatePackageIcon(packageName, true)
        }
    }

    private fun updatePackageIcon(packageName: String?, locked: Boolean) {
        // Every holder with the package is updated, including the extra rows of a package that has
        // several launcher activities.
        for (holder in holders) {
            if (holder.getPackageName() == packageName) {
                if (locked) {
                    holder.getIcon().setImageResource(2131230955)
                } else {
                    holder.getIcon().setImageDrawable(null)
                }
            }
        }
    }

    // ── Sidebar / ScrollListener ───────────────────────────────────────────────
    private fun buildSidebar() {
        // Builds one touchable TextView per letter. Row height is the smaller of 25 dp and the
        // available height divided by the number of letters. Example at density 2.0 with a 2000 px
        // window: 2000 minus 140 px padding is 1860 px, and 1860 / 26 letters is 71 px, above 50
        // px, so each row gets 50 px.
        sidebarLayout = findViewById<LinearLayout>(2131362491)

        val heightPadding = 70
        val sidebarHeight = GridSizeCalculator.getMaxWindowSize(this).y - dpToPx(heightPadding)

        sidebarLayout!!.removeAllViews()
        sidebarLabels = ArrayList(indexMap!!.keys)
        // Parallel to sidebarLabels. onTouch walks it to find the letter under a moving finger.
        sidebarViews = java.util.ArrayList()

        if (sidebarLabels!!.isNotEmpty()) {
            val itemHeight = if (sidebarHeight / sidebarLabels!!.size > dpToPx(25))
                dpToPx(25)
            else
                sidebarHeight / sidebarLabels!!.size

            for (letter in sidebarLabels!!) {
                val view = layoutInflater.inflate(2131558615, null) as TextView
                view.text = letter
                // Every letter routes touches to this activity's onTouch.
                view.setOnTouchListener(this)
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight)
                sidebarLayout!!.addView(view, params)
                sidebarViews!!.add(view)
            }
        }
    }

    private fun dpToPx(dp: Int): Int {
        // applyDimension returns a float, and toInt truncates it toward zero.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    private fun setupScrollListener() {
        // On every scroll, all letters are dimmed and then the letters of the visible rows are
        // restored to full color. Example: with scrollLabels [A, A, B, B, C, D, D],
        // firstVisibleItem 3 and visibleItemCount 4, rows 3 to 6 light up B, C and D.
        appList!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                val end = firstVisibleItem + visibleItemCount
                for (j in sidebarLabels!!.indices) {
                    (sidebarLayout!!.getChildAt(j) as TextView).setTextColor(viewColorDark)
                }
                for (i in firstVisibleItem until end) {
                    // A letter's index in sidebarLabels equals its child index, because
                    // buildSidebar adds the children in that order.
                    val textView = sidebarLayout!!.getChildAt(sidebarLabels!!.indexOf(scrollLabels!![i])) as TextView
                    textView.setTextColor(viewColor)
                }
            }
        })
    }

    // ── TouchListener for sidebar letters ──────────────────────────────────────
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Always consumes the event, so the sidebar receives the whole gesture. Down shows the
        // letter and scrolls to its first app, move follows the finger, and up or cancel fades the
        // label out.
        if (event == null) return false

        val action = event.getAction()

        if (action == MotionEvent.ACTION_DOWN) {
            sidebarClickIndex = sidebarViews!!.indexOf(v)
            val letter = (v as TextView).text.toString()
            fastScroller?.setText(letter)
            showSectionLabel()
            appList!!.smoothScrollToPositionFromTop(indexMap!![letter]!!, 0, 0)
            return true
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // event.y is relative to the letter pressed at ACTION_DOWN. A negative value means the
            // finger is above it, so the search walks upward from that index. Otherwise it walks
            // downward, and the first letter whose bounds contain rawY wins.
            if (event.y < 0) {
                for (i in sidebarClickIndex downTo 0) {
                    val textView = sidebarViews!![i]
                    if (isTouchInside(textView!!, event.getRawY().toInt())) {
                        val letter = textView.getText().toString()
                        fastScroller?.setText(letter)
                        appList!!.smoothScrollToPositionFromTop(indexMap!![letter]!!, 0, 0)
                        break
                    }
                }
            } else {
                for (i in sidebarClickIndex until sidebarViews!!.size) {
                    val textView = sidebarViews!![i]
                    if (isTouchInside(textView!!, event.getRawY().toInt())) {
                        val letter = textView.getText().toString()
                        fastScroller?.setText(letter)
                        appList!!.smoothScrollToPositionFromTop(indexMap!![letter]!!, 0, 0)
                        break
                    }
                }
            }
            return true
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            fadeOutLetter()
            return true
        }
        return true
    }

    // ── Section label animation ────────────────────────────────────────────────
    private fun showSectionLabel() {
        // Fades the floating letter in from transparent to opaque over 100 ms.
        val label = fastScroller ?: return
        // Cancelling a running fade-out hides the label, so it is shown after the cancel.
        sidebarAnimator?.cancel()
        label.setVisibility(View.VISIBLE)
        sidebarAnimator = ObjectAnimator.ofFloat(fastScroller, "alpha", 0f, 1f).setDuration(100)
        sidebarAnimator!!.start()
    }

    private fun fadeOutLetter() {
        // Fades the letter out over FADE_DURATION_MS. Whether the fade ends or is cancelled, the
        // label becomes invisible and the animator reference is cleared.
        if (fastScroller == null) return
        sidebarAnimator?.cancel()
        sidebarAnimator = ObjectAnimator.ofFloat(fastScroller, "alpha", 1f, 0f)
            .setDuration(FADE_DURATION_MS.toLong())
        sidebarAnimator!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                fastScroller!!.setVisibility(View.INVISIBLE)
                // This runs during cancel(), before the caller assigns the next animator, so
                // clearing the field here does not drop the new one.
                sidebarAnimator = null
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                fastScroller!!.setVisibility(View.INVISIBLE)
                sidebarAnimator = null
            }
        })
        sidebarAnimator!!.start()
    }

    // ── Lock view activating / deactivating ────────────────────────────────────
    private fun showLockView() {
        // Shows the lock container in the activity layout; hideLockView hides it again after
        // unlock. Both return quietly if the layout lacks it.
        val view = findViewById<View?>(2131361916) ?: return
        view.visibility = View.VISIBLE
    }

    private fun hideLockView() {
        val view = findViewById<View?>(2131361916) ?: return
        view.visibility = View.GONE
    }

    private fun showPatternLock() {
        showLockView()
        // Inflates a new overlay with the application context, fills its container with a
        // PatternLockLayout built from the stored password and preferences, and adds it as a
        // window.
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        lockView = null
        lockView = LayoutInflater.from(getApplicationContext()).inflate(2131558580, null, false) as LinearLayout

        // The widget gets the fixed id lockViewId so refreshOverlay can find it again inside the
        // inflated overlay.
        val pl = PatternLockLayout(this).also { it.setId(lockViewId) }
        // The two integer preference reads fall back to fixed defaults when the keys are unset.
        pl.configure(
            this,
            password,
            LauncherStore.prefs.getInt("THEME", 0),
            LauncherStore.prefs.getBoolean("VIBRATEPATTERN", false),
            LauncherStore.prefs.getBoolean("HIDEPATTERN", false),
            LauncherStore.prefs.getBoolean("FINGER_LOCK", true),
            LauncherStore.prefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        pl.initWithMargins(this, 0, getLockBottomOffset())

        lockView!!.findViewById<LinearLayout>(2131362409)
            .addView(pl, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        pl.consumeParentClicks()

        // If the window cannot be added, for example without overlay permission, the lock flag is
        // cleared and the activity closes.
        try {
            windowManager!!.addView(lockView, createLayoutParams())
        } catch (e: Exception) {
            DatabaseManager.getLockDb()
                .execSQL("UPDATE locked SET no=0")
            finish()
        }
    }

    private fun showPinLock() {
        // Same steps as showPatternLock, but with a PinKeypadView, whose fifth configure argument
        // is fixed to false instead of the HIDEPATTERN preference.
        showLockView()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        lockView = LayoutInflater.from(getApplicationContext()).inflate(2131558580, null, false) as LinearLayout

        val pk = PinKeypadView(this).also { it.setId(lockViewId) }
        pk.configure(
            this,
            password,
            LauncherStore.prefs.getInt("THEME", 0),
            LauncherStore.prefs.getBoolean("VIBRATEPATTERN", false),
            false,
            LauncherStore.prefs.getBoolean("FINGER_LOCK", true),
            LauncherStore.prefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        pk.setupLayoutHideIcon(this, 0, getLockBottomOffset())

        lockView!!.findViewById<LinearLayout>(2131362409)
            .addView(pk, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        pk.bindParentClick()

        try {
            windowManager!!.addView(lockView, createLayoutParams())
        } catch (e: Exception) {
            DatabaseManager.getLockDb()
                .execSQL("UPDATE locked SET no=0")
            finish()
        }
    }

    private fun removeOverlay() {
        // removeView throws when the overlay is not attached, and the !! throws when windowManager
        // is still null. Both are caught, and refreshOverlay runs only after a successful removal.
        try {
            windowManager!!.removeView(lockView)
            refreshOverlay()
        } catch (_: Exception) {
            // view not attached
        }
    }

    private fun refreshOverlay() {
        // Finds the widget through lockViewId and casts it by the current usePattern, so the mode
        // must not change while the overlay exists.
        val view = lockView ?: return
        if (usePattern) {
            val pl = view.findViewById<View>(2131362409).findViewById<View>(lockViewId)
            (pl as PatternLockLayout).stopFingerprint()
        } else {
            val pk = view.findViewById<View>(2131362409).findViewById<View>(lockViewId)
            (pk as PinKeypadView).stopFingerPrint()
        }
    }

    private fun createLayoutParams(): WindowManager.LayoutParams {
        // Size comes from the WIDTH and HEIGHT preferences, defaulting to the maximum window size,
        // placed at 0,0 from the top-left. From Android O, apps must use TYPE_APPLICATION_OVERLAY;
        // earlier versions use TYPE_SYSTEM_ALERT. From Android P the window also extends into
        // short-edge display cutouts.
        val params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams(
                LauncherStore.prefs.getInt("WIDTH", GridSizeCalculator.getMaxWindowSize(this).x),
                LauncherStore.prefs.getInt("HEIGHT", GridSizeCalculator.getMaxWindowSize(this).y),
                0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                201393672, PixelFormat.TRANSLUCENT
            ).also {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
        } else {
            WindowManager.LayoutParams(
                LauncherStore.prefs.getInt("WIDTH", GridSizeCalculator.getMaxWindowSize(this).x),
                LauncherStore.prefs.getInt("HEIGHT", GridSizeCalculator.getMaxWindowSize(this).y),
                0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                201393672, PixelFormat.TRANSLUCENT
            )
        }
        params.gravity = Gravity.TOP or Gravity.START
        return params
    }

    // ── Lock / unlock logic ────────────────────────────────────────────────────
    private fun startLock() {
        // Order matters. initViews rebuilds the list and the lock container, any old overlay is
        // removed before the new one is added, and only then is setupDone set. Startup, the
        // permission results and a dismissed forgot-password dialog all call this.
        initViews()
        removeOverlay()
        if (usePattern) showPatternLock() else showPinLock()
        setupDone = true
    }

    // ── Dialogs ────────────────────────────────────────────────────────────────
    fun showHelpDialog(message: String) {
        // Compares the message with five resolved strings to choose the button label and tag. Text
        // that matches none of them shows no dialog.
        val overlayMessage = this.getString(2131951668)
        val usageMessage = this.getString(2131951670)
        val drawOverlayNotAllowed = this.getString(2131952452)
        val usageDenied = this.getString(2131952453)
        val emptyPassword = this.getString(2131952325)

        when (message) {
            drawOverlayNotAllowed -> showConfirmDialog(message, this.getString(2131952195), "no_draw_overlay")
            usageDenied -> showConfirmDialog(message, this.getString(2131952195), "no_usage_stats")
            emptyPassword -> showConfirmDialog(message, this.getString(2131952327), "set_passwords")
            overlayMessage -> showConfirmDialog(message, this.getString(2131951671), "allow_draw_overlay")
            usageMessage -> showConfirmDialog(message, this.getString(2131951671), "allow_usage_stats")
        }
    }

    private fun showConfirmDialog(message: String, positiveLabel: String, tag: String) {
        // Keeps at most one confirm dialog. It cannot be cancelled, so the user must pick a
        // button, and the tag is passed on to handleSettingsResult.
        confirmDialog?.dismiss()
        confirmDialog = ConfirmDialog(this, object : ConfirmDialog.ConfirmDialogCallback {
            override fun onResult(dialog: ConfirmDialog, success: Boolean, whichone: String) {
                handleSettingsResult(success, tag)
            }
        }, positiveLabel, message, tag, LauncherStore.prefs)
        confirmDialog!!.setCancelable(false)
        confirmDialog!!.show()
    }

    private fun handleSettingsResult(success: Boolean, tag: String) {
        // On a negative answer, an allow_* prompt escalates to the matching no_* prompt, while
        // no_* and set_passwords close the activity. On a positive answer, the matching settings
        // screen opens for a result, or PasswordActivity opens.
        if (!success) {
            when (tag) {
                "allow_usage_stats" ->
                    showConfirmDialog(this.getString(2131952453), this.getString(2131952195), "no_usage_stats")
                "no_usage_stats", "set_passwords", "no_draw_overlay" -> onBackPressed()
                "allow_draw_overlay" ->
                    showConfirmDialog(this.getString(2131952452), this.getString(2131952195), "no_draw_overlay")
                else -> return
            }
            return
        }
        when (tag) {
            "no_usage_stats", "allow_usage_stats" ->
                startActivityForResult(
                    Intent("android.settings.USAGE_ACCESS_SETTINGS"),
                    USAGE_REQUEST_CODE
                )
            "no_draw_overlay", "allow_draw_overlay" ->
                startActivityForResult(
                    Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + getPackageName())
                    ),
                    OVERLAY_REQUEST_CODE
                )
            "set_passwords" -> {
                // setIntent replaces this activity's own intent, so getIntent on the next line
                // returns the PasswordActivity intent.
                setIntent(Intent(applicationContext, PasswordActivity::class.java))
                startActivity(getIntent())
            }
        }
    }

    // ── Permissions ────────────────────────────────────────────────────────────
    private fun checkUsagePermission() {
        // Usage access is checked only on 5.1 and later. When it is missing, the prompt is shown,
        // the lock flag is cleared and the service is stopped until access is granted. Older
        // versions go straight to startLock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!checkUsageAccess(this)) {
                permissionRequested = true
                showHelpMessage(2131951670)
                DatabaseManager.getLockDb()
                    .execSQL("UPDATE locked SET no=0")
                stopService(Intent(this, Passwordservice::class.java))
            } else {
                checkOverlayPermission()
            }
        } else {
            startLock()
        }
    }

    private fun checkOverlayPermission() {
        // Before Android M, no runtime overlay check is made, so the lock starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                permissionRequested = true
                showHelpMessage(2131951668)
            } else {
                startLock()
            }
        } else {
            startLock()
        }
    }

    fun helpinLock(view: View) {
        // Below Android M, the choice dialog is shown first; otherwise the overlay help dialog
        // opens directly. The view argument is not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showOptionsDialog()
            return
        }
        showOverlayDialog()
    }

    private fun openForgotPassword() {
        // The "forgotted" extra with value "opened" is what this activity passes to
        // PasswordActivity.
        val intent = Intent(this, PasswordActivity::class.java)
        val bundle = Bundle()
        bundle.putString("forgotted", "opened")
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun showOptionsDialog() {
        // Closes any earlier choice dialog. Choosing index 0 opens the overlay help dialog; any
        // other index opens the allow dialog.
        val options = arrayOf(
            this.getString(2131952016),
            this.getString(2131952438)
        )
        choiceDialog?.cancelDialog()

        choiceDialog = ChoiceDialog(
            this,
            object : ChoiceDialog.ChoiceDialogListener {
                override fun onItemChosen(dialog: ChoiceDialog, which: Int, whichone: String) {
                    if (which == 0) {
                        showOverlayDialog()
                    } else {
                        showAllowDialog()
                    }
                }

                override fun onActionRequested(dialog: ChoiceDialog) {
                    // no-op
                }
            },
            options,
            0,
            "locker"
        )
        choiceDialog!!.showDialog()
    }

    private fun showAllowDialog() {
        // Uses the same help layout as showOverlayDialog with white background and black text.
        // Only one button is used; the other is made INVISIBLE, so it still takes its space.
        val view = layoutInflater.inflate(2131558635, null, false)
        view.setBackgroundColor(Color.WHITE)

        (view.findViewById<View>(2131362665) as TextView).setTextColor(Color.BLACK)
        (view.findViewById<View>(2131362665) as TextView).setText(2131951992)

        (view.findViewById<View>(2131362667) as TextView).setText(2131952438)
        (view.findViewById<View>(2131362667) as TextView).setTextColor(Color.BLACK)

        (view.findViewById<View>(2131362666) as Button).setTextColor(Color.BLACK)
        (view.findViewById<View>(2131362666) as Button).setText(2131951984)
        view.findViewById<View>(2131362664).visibility = View.INVISIBLE

        // The dialog field is read at click time, so it refers to the dialog created below.
        view.findViewById<View>(2131362666).setOnClickListener { dialog!!.cancel() }

        dialog?.cancel()
        dialog = AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(view).create()
        dialog?.show()
    }

    private fun showOverlayDialog() {
        // Same layout with both buttons. The first opens this package's app-details settings page
        // and closes the dialog; the second only closes it.
        val view = layoutInflater.inflate(2131558635, null, false)
        view.setBackgroundColor(Color.WHITE)

        (view.findViewById<View>(2131362665) as TextView).setTextColor(Color.BLACK)
        (view.findViewById<View>(2131362665) as TextView).setText(2131951998)

        (view.findViewById<View>(2131362667) as TextView).setText(2131951999)
        (view.findViewById<View>(2131362667) as TextView).setTextColor(Color.BLACK)

        (view.findViewById<View>(2131362666) as Button).setTextColor(Color.BLACK)
        (view.findViewById<View>(2131362666) as Button).setText(2131952263)

        (view.findViewById<View>(2131362664) as Button).setTextColor(Color.BLACK)
        (view.findViewById<View>(2131362664) as Button).setText(2131951664)

        view.findViewById<View>(2131362666).setOnClickListener {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName)
            )
            startActivity(intent)
            dialog!!.cancel()
        }

        view.findViewById<View>(2131362664).setOnClickListener { dialog!!.cancel() }

        dialog?.cancel()
        dialog = AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(view).create()
        dialog?.show()
    }

    private fun showAccessPrompt() {
        // The overlay is removed first so the dialog is reachable. A correct answer closes this
        // activity and opens PasswordActivity in forgot-password mode; dismissing rebuilds the
        // lock through startLock.
        removeOverlay()
        forgotPassword = ForgotPasswordDialog(
            this,
            object : ForgotPasswordDialog.ForgotPasswordListener {
                override fun onAnswerCorrect() {
                    onBackPressed()
                    openForgotPassword()
                }

                override fun onForgotDismissed() {
                    startLock()
                }
            }
        )
    }

    // ── Callback from PatternLockLayout / PinKeypadView ────────────────────────
    override fun onUnlocked() {
        // Removing the overlay and hiding the lock container reveals the app list.
        removeOverlay()
        hideLockView()
    }

    override fun onResetRequested() {
        showAccessPrompt()
    }

    companion object {
        /**
         * The two request codes separate the usage-access and overlay results in onActivityResult.
         */
        private const val USAGE_REQUEST_CODE = 100

        private const val FADE_DURATION_MS = 200
        private const val OVERLAY_REQUEST_CODE = 300

        /**
         * Reports whether the usage-stats app-op is allowed for this package. Any exception
         * counts as access granted.
         */
        private fun checkUsageAccess(context: Context): Boolean {
            try {
                val pm = context.getPackageManager()
                val appInfo = pm.getApplicationInfo(context.getPackageName(), 0)
                val appOpsManager = context.getSystemService("appops") as AppOpsManager
                // checkOpNoThrow returns the op's mode instead of throwing, and only MODE_ALLOWED
                // counts as granted; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all return false.
                return appOpsManager.checkOpNoThrow(
                    "android:get_usage_stats",
                    appInfo.uid,
                    appInfo.packageName
                ) == AppOpsManager.MODE_ALLOWED
            } catch (e: Exception) {
                return true
            }
        }
    }
}
