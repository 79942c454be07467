/*
 * Shows the hidden apps in a grid and hides or unhides apps, optionally behind a PIN or pattern
 * overlay. onCreate reads the passwordhide table into password and patternMode, then
 * onPasswordLoaded branches. In hide mode it runs hideApps at once, or after unlocking. Otherwise
 * initViews builds the grid, menu and selection bar, and the lock overlay goes on top if a
 * password exists. Hiding writes the hide table, then unwinds the app from folders, drag-and-drop
 * pages and swipe slots; deleteFolder, deleteDragDropPage and hideFolder recurse through parent or
 * child containers. Selection state in selectedApps and selectedViews is shared by the click,
 * long-click, hideclick, uninstall, info and resetSelection paths. The companion lets other code
 * refresh or close the live screen.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import click.ItemClickListener
import click.ItemLongClickListener
import app.setup.DatabaseManager
import app.setup.CursorUtils.isEmpty
import app.setup.CursorUtils.isNotEmpty
import app.dock.ShortcutStore
import app.gl.launcher.AppItem
import app.gl.launcher.BadgeStore
import app.gl.launcher.ChoiceDialog
import app.gl.launcher.ConfirmDialog
import app.gl.launcher.ErrorLogger
import app.gl.launcher.FolderIconLoader
import app.gl.launcher.ForgotPasswordDialog
import app.gl.launcher.LauncherStore
import app.gl.launcher.R
import app.loader.LoadLatchRegistry
import app.lockscreen.LockCallback
import app.lockscreen.PatternLockLayout
import app.lockscreen.PinKeypadView
import g.app.gl.al.ThemeHelper
import java.util.Collections

/**
 * Lists the apps in LauncherStore.hiddenAppList, behind an optional PIN or pattern lock. With the
 * TOHIDE extra it instead runs hideApps on LauncherStore.appsToHide once unlocked, then
 * closes.
 */
class Hidden : AppCompatActivity(), ItemLongClickListener.AppLongClickListener, ItemClickListener.AppClickListener, ConfirmDialog.ConfirmDialogCallback {

    /**
     * Static state: reloadCallback is installed by initViews and cleared in onDestroy, so the
     * notify methods reach whichever instance last ran initViews, and do nothing when none is
     * alive.
     */
    companion object HiddenCompanion {
        private var reloadCallback: ReloadCallback? = null
        private var selectedViews: MutableList<SelectedView>? = null

        /**
         * Through the callback installed in initViews this closes the screen only in hide mode; in
         * list mode it does nothing. Exceptions are logged, not rethrown.
         */
        fun notifyFinish() {
            try {
                reloadCallback?.onFinishRequested()
            } catch (e: Exception) {
                ErrorLogger.logError(e)
            }
        }

        /**
         * In list mode the callback re-sorts hiddenAppList and rebuilds the grid; in hide mode it
         * drops the pending appsToHide and closes the screen.
         */
        fun notifyRefresh() {
            try {
                reloadCallback?.onRefresh()
            } catch (e: Exception) {
                ErrorLogger.logError(e)
            }
        }
    }

    private interface ReloadCallback {
        fun onRefresh()
        fun onFinishRequested()
    }

    /**
     * Holds a selected grid row so resetSelection can later clear the highlight background that
     * marks it as selected.
     */
    private inner class SelectedView {
        var view: View? = null
    }

    /**
     * Given to the lock widget placed inside lockView, so stopLockView can find that widget again
     * by id.
     */
    private val lockViewId = 2131361801
    private var animation: Animation? = null
    private var choiceDialog: ChoiceDialog? = null
    private var confirmDialog: ConfirmDialog? = null
    private var container: RelativeLayout? = null
    private var darkTheme: Boolean = false
    private var emptyView: View? = null
    /**
     * True from onCreate until the first onStart finishes, so that first onStart skips re-reading
     * the password, which onCreate already loaded.
     */
    private var firstStart: Boolean = false
    private var forgotDialog: ForgotPasswordDialog? = null
    private var gridView: GridView? = null
    private var imageParams: ViewGroup.LayoutParams? = null
    private var lockView: View? = null
    /**
     * An empty password means no lock overlay is shown and hide mode runs without unlocking.
     */
    private var password: String = ""
    private var patternMode: Boolean = false
    /**
     * Set by initViews. The first row inflated afterwards clears it again in prepareIconLayout, so
     * icon and row sizes are computed once, from that row's params.
     */
    private var ready: Boolean = false
    /**
     * Set whenever an app is hidden or unhidden; onDestroy then calls the host's onResume so it
     * reloads.
     */
    private var changed: Boolean = false
    private var selectedApps: MutableList<AppItem>? = null
    private var selectionBar: View? = null
    private var selectionMode: Boolean = false
    private var textParams: FrameLayout.LayoutParams? = null
    private var textSize: Int = 0
    /**
     * Read from the TOHIDE extra in onCreate; it decides between hide mode and list mode
     * throughout.
     */
    private var toHide: Boolean = false

    private fun hideActionBar() {
        supportActionBar?.hide()
    }

    /**
     * Builds a new adapter over hiddenAppList on every call, so callers only need to change the
     * list and call this again. gridView is assigned even for an empty list, which leaves the grid
     * with no adapter, and setupItemClicks and setupSelectionBar rely on that.
     */
    private fun setupGrid() {
        var gv: GridView = findViewById(2131362139)
        gridView = gv
        gv.numColumns = LauncherStore.prefs.getInt("COLUMNNO", 4)
        if (LauncherStore.hiddenAppList!!.size < 1) {
            gv.adapter = null
            return
        }
        gv.adapter = object : ArrayAdapter<AppItem>(this@Hidden, 2131558500, LauncherStore.hiddenAppList!!) {
            private var iconView: ImageView? = null
            private var labelView: TextView? = null
            private var rowLayout: LinearLayout? = null

            // Because the view type is the position, the grid only hands back a convertView made
            // earlier for this same position. That is why the row is filled in only in the inflate
            // branch.
            override fun getItemViewType(position: Int): Int = position

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view = convertView
                if (view == null) {
                    view = layoutInflater.inflate(2131558500, null, false)!!
                    rowLayout = view.findViewById<View>(R.id.row) as LinearLayout
                    iconView = view.findViewById<View>(R.id.icon) as ImageView
                    labelView = view.findViewById<View>(R.id.label) as TextView
                    // A press animates the row. Returning false lets the touch still reach the grid's
                    // click and long-click listeners.
                    rowLayout!!.setOnTouchListener { v, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            // Pressing a row plays the shared press animation loaded in initViews.
                            v.startAnimation(animation)
                        }
                        false
                    }
                    // Only the first row inflated after initViews gets here, and it computes the
                    // shared sizes from its own icon params.
                    if (ready) {
                        prepareIconLayout(iconView!!)
                    }
                    // The same imageParams and textParams objects are given to every row, so all
                    // icons and rows share one size.
                    iconView!!.layoutParams = imageParams
                    // TXTSIZE is applied as raw pixels.
                    labelView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                    rowLayout!!.layoutParams = textParams
                    // The item is read straight from the shared list by position, the same list
                    // the adapter was built over.
                    val app: AppItem = LauncherStore.hiddenAppList!![position]
                    try {
                        iconView!!.setImageDrawable(app.icon)
                        // If setting or dimming the icon throws, the fixed fallback image is shown
                        // instead.
                        LauncherStore.dimIcon(iconView!!, app)
                    } catch (e: Exception) {
                        iconView!!.setImageResource(2131230845)
                    }
                    // A label that cannot be set falls back to a fixed string.
                    try {
                        labelView!!.text = app.label
                    } catch (e: Exception) {
                        labelView!!.setText(2131951677)
                    }
                }
                return view
            }

            override fun getViewTypeCount(): Int = count

        }
    }

    /**
     * Folder ids also serve as the folder's drawerFolderIcons label. A folder with no members left is
     * deleted everywhere. One that still has members only gets its icon and badge rebuilt. Either
     * way, the folders that hold it are then visited the same way, so the change cascades upward.
     */
    private fun deleteFolder(packageName: String) {
        val dm = DatabaseManager.instance
        // Rows whose id equals the folder are its members; no rows means the folder is now empty.
        val folderCursor = dm.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=?", arrayOf(packageName))
        if (folderCursor.count < 1) {
            // Also drops the folder from the home screen before its rows are removed.
            HomeActivity.removeFolder(this, packageName)

            // Rows whose pname is this folder list it as a member of another folder; column 0
            // holds that parent's id.
            val nestedFolders = dm.folderDb.rawQuery("SELECT * FROM folderapps WHERE pname=?", arrayOf(packageName))
            val names = ArrayList<String?>()
            if (isNotEmpty(nestedFolders)) {
                while (nestedFolders.moveToNext()) {
                    names.add(nestedFolders.getString(0))
                }
            }
            nestedFolders.close()
            // Both directions of membership are deleted: this folder's entries in its parents,
            // then its own member rows.
            dm.folderDb.execSQL("DELETE FROM folderapps WHERE pname=?", arrayOf<Any?>(packageName))
            dm.folderDb.execSQL("DELETE FROM folderapps WHERE id=?", arrayOf<Any?>(packageName))
            BadgeStore.disableUnreadFor(packageName)
            deleteSwipeEntries(packageName)
            dm.folderDb.execSQL("DELETE FROM folder WHERE id=?", arrayOf<Any?>(packageName))

            // A null lookup result removes nothing from allApps.
            val folderEntry = findAppItem(packageName, LauncherStore.folderPackage)
            LauncherStore.allApps!!.remove(folderEntry)

            // Scans for the drawer icon whose label is the folder id, giving -1 when none matches.
            val listIdx = LauncherStore.drawerFolderIcons!!.size.let { size ->
                (0 until size).firstOrNull { LauncherStore.drawerFolderIcons!![it].label == packageName } ?: -1
            }
            if (listIdx > -1) {
                LauncherStore.drawerFolderIcons!!.removeAt(listIdx)
            }

            // Parents lost a member, so each is visited again. For example, folder A empty inside
            // B, where B held only A: A is deleted and B is visited. B's row for A was just
            // deleted, so B is found empty and deleted too, and so on upward.
            names.forEach { deleteFolder(it!!) }
        } else {
            // Non-empty branch: the cached drawer icon is dropped and the folder's icon is rebuilt
            // below.
            val listIdx = LauncherStore.drawerFolderIcons!!.size.let { size ->
                (0 until size).firstOrNull { LauncherStore.drawerFolderIcons!![it].label == packageName } ?: -1
            }
            if (listIdx > -1) {
                LauncherStore.drawerFolderIcons!!.removeAt(listIdx)
            }

            // The folder must be registered and loadable here, because both lookups are unwrapped
            // with !!.
            val appItem = findAppItem(packageName, LauncherStore.folderPackage)!!
            val iconEntry = FolderIconLoader().getFolderEntry(packageName, this)!!
            appItem.icon = iconEntry.icon
            appItem.badgeIcon = appItem.icon
            appItem.previewIcon = appItem.icon
            // The folder's badge becomes the sum of its members' unread counts.
            updateFolderBadge(packageName)

            val subFolders = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE pname=?", arrayOf(packageName))
            val names = ArrayList<String?>()
            if (isNotEmpty(subFolders)) {
                while (subFolders.moveToNext()) {
                    names.add(subFolders.getString(0))
                }
            }
            subFolders.close()
            // Parents are revisited so their icons and badges pick up this folder's new icon and
            // count.
            names.forEach { deleteFolder(it!!) }
        }
        folderCursor.close()
    }

    /**
     * Mirrors deleteFolder for drag-and-drop pages. An empty page has its badge, shortcuts, folder
     * row and home folder icon cleared. A page with items only gets its badge refreshed. In both
     * cases, pages holding this page are then visited.
     */
    private fun deleteDragDropPage(pageId: Int) {
        // The page id as text: it is used in the queries and as the key for badges, shortcuts and
        // home folder icons.
        val pid = pageId.toString()
        val dm = DatabaseManager.instance
        val folderCursor = dm.viewDb.rawQuery("SELECT * FROM drag_drop_folder_table WHERE id=$pid", null)
        folderCursor.close()

        // Items placed on this page; none means the page is empty.
        val appCursor = dm.viewDb.rawQuery("SELECT id FROM drag_drop_table WHERE pageid=$pid", null)
        if (appCursor.count < 1) {
            // Rows whose pname is this page id are the page's own entries on other pages. Only
            // parent page ids below -1 are collected and followed.
            val nested = dm.viewDb.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname='$pid'", null)
            val ids = ArrayList<Int>()
            if (isNotEmpty(nested)) {
                while (nested.moveToNext()) {
                    if (nested.getInt(0) < -1) {
                        ids.add(nested.getInt(0))
                    }
                }
            }
            nested.close()
            // An empty page loses its badge, its shortcuts, its folder row and its home folder
            // icon.
            BadgeStore.disableUnreadFor(pid)
            ShortcutStore.INSTANCE.deleteItemsByPackage(pid)
            DatabaseManager.viewDb.execSQL("DELETE FROM drag_drop_folder_table WHERE id=$pid")
            removeFromHomeFolderIcons(pid)
            // Parents are visited after this page's own cleanup, so the cleanup runs upward
            // through the chain.
            ids.forEach { deleteDragDropPage(it) }
            appCursor.close()
        } else {
            // A page that still has items only gets its cached home icon dropped and its badge
            // recomputed, then its parents are visited.
            removeFromHomeFolderIcons(pid)
            updateDragDropBadge(pid)
            val nested = dm.viewDb.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname='$pid'", null)
            val ids = ArrayList<Int>()
            if (isNotEmpty(nested)) {
                while (nested.moveToNext()) {
                    if (nested.getInt(0) < -1) {
                        ids.add(nested.getInt(0))
                    }
                }
            }
            nested.close()
            ids.forEach { deleteDragDropPage(it) }
        }
        appCursor.close()
    }

    /**
     * Hides a whole folder. It leaves its parent folders, hides its plain member apps, hides
     * nested folders recursively, then removes its own rows, swipe slots, registry entry and
     * icons. Each call lowers folderCount by one, nested folders included.
     */
    private fun hideFolder(packageName: String?) {
        // Rows where this folder is a member of another folder; column 0 is the parent id.
        val cursor = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE cname=? AND pname=?", arrayOf(LauncherStore.folderPackage, packageName))
        val names = ArrayList<String>()
        if (isNotEmpty(cursor)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0))
            }
        }
        cursor.close()
        // Memberships are deleted before the parents are visited, so deleteFolder finds each
        // parent without this folder.
        DatabaseManager.folderDb.execSQL("DELETE FROM folderapps WHERE pname=?", arrayOf<Any?>(packageName))
        names.forEach { deleteFolder(it) }
        // Member apps are hidden while this folder's member rows still exist; they are deleted
        // further down.
        hideFolderApps(packageName)

        // Member rows whose class marks a folder, other than a row pointing to itself, are
        // subfolders; column 1 is the subfolder id.
        val subFolders = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=? AND cname=? AND pname!=?", arrayOf(packageName, LauncherStore.folderPackage, packageName))
        val subNames = ArrayList<String>()
        if (isNotEmpty(subFolders)) {
            while (subFolders.moveToNext()) {
                // Each subfolder's row is removed here, and the subfolder is hidden afterwards, so
                // nested folders' apps end up hidden too.
                DatabaseManager.folderDb.execSQL("DELETE FROM folderapps WHERE id=? AND pname=?", arrayOf<Any?>(packageName, subFolders.getString(1)))
                subNames.add(subFolders.getString(1))
            }
        }
        subFolders.close()
        subNames.forEach { hideFolder(it) }

        val dm = DatabaseManager.instance
        // From here on packageName must be non-null.
        dm.folderDb.execSQL("DELETE FROM folder WHERE id=?", arrayOf<Any?>(packageName!!))
        deleteSwipeEntries(packageName)
        dm.folderDb.execSQL("DELETE FROM folderapps WHERE id=?", arrayOf<Any?>(packageName))

        val folderEntry = findAppItem(packageName, LauncherStore.folderPackage)
        LauncherStore.allApps!!.remove(folderEntry)

        val listIdx = LauncherStore.drawerFolderIcons!!.size.let { size ->
            (0 until size).firstOrNull { LauncherStore.drawerFolderIcons!![it].label == packageName } ?: -1
        }
        if (listIdx > -1) {
            LauncherStore.drawerFolderIcons!!.removeAt(listIdx)
        }
        HomeActivity.removeFolder(this, packageName)
        // One decrement per hidden folder; a folder with two nested folders lowers the count by
        // three in total.
        LauncherStore.folderCount = LauncherStore.folderCount - 1
    }

    private fun isUnreadCountEnabled(packageName: String): Boolean {
        // Unread counts are on unless the per-package pref turns them off.
        return LauncherStore.prefs.getBoolean("UNREADCOUNT_$packageName", true)
    }

    private fun isInHiddenList(name: String?, className: String?): Boolean {
        // Matches on both key and summary, so the same package with another class counts as a
        // different entry.
        return LauncherStore.hiddenAppList!!.any { it.key == name && it.summary == className }
    }

    private fun launchApp(name: String, className: String) {
        LauncherStore.launchApp(name, className)
    }

    private fun openPasswordActivity() {
        val intent = Intent(this, PasswordActivity::class.java)
        val extras = Bundle()
        // Marks the password screen as opened through the forgotten-password path.
        extras.putString("forgotted", "opened")
        intent.putExtras(extras)
        startActivity(intent)
    }

    /**
     * Click handler set from the layout; the view argument is unused.
     */
    fun back(view: View) {
        onBackPressed()
    }

    /**
     * Any attached overlay is removed first, so at most one lock is on screen. Unlocking in hide
     * mode hides the pending apps and closes; otherwise it only uncovers the grid.
     */
    private fun showPatternLock() {
        if (lockView != null) {
            if (lockView!!.parent != null) {
                removeLockView()
            }
        }
        // A wrapper layout is inflated and the pattern widget goes into its host slot.
        lockView = layoutInflater.inflate(2131558580, null, false)
        val layout = PatternLockLayout(this)
        layout.id = lockViewId
        val callback = object : LockCallback {
            override fun onUnlocked() {
                if (toHide) {
                    hideApps()
                    // lockView is still set here, so onBackPressed finishes the activity.
                    onBackPressed()
                } else {
                    removeLockView()
                }
            }

            override fun onResetRequested() {
                showForgotDialog()
            }
        }
        // The lock is configured from prefs, each with a default when the pref is unset.
        layout.configure(
            callback,
            password,
            LauncherStore.prefs.getInt("THEME", 0),
            LauncherStore.prefs.getBoolean("VIBRATEPATTERN", false),
            LauncherStore.prefs.getBoolean("HIDEPATTERN", false),
            LauncherStore.prefs.getBoolean("FINGER_LOCK", true),
            LauncherStore.prefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        layout.initDefault(this)
        lockView!!.findViewById<LinearLayout>(R.id.locker_overlay_host).addView(layout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        layout.consumeParentClicks()
        // Added last with match-parent size, so the overlay covers the grid until it is removed.
        container!!.addView(lockView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Same flow as showPatternLock but with the PIN keypad. The fifth configure argument is always
     * false here, where the pattern lock reads HIDEPATTERN.
     */
    private fun showPinLock() {
        if (lockView != null) {
            if (lockView!!.parent != null) {
                removeLockView()
            }
        }
        lockView = layoutInflater.inflate(2131558580, null, false)
        val keypadView = PinKeypadView(this)
        keypadView.id = lockViewId
        val callback = object : LockCallback {
            override fun onUnlocked() {
                if (toHide) {
                    hideApps()
                    onBackPressed()
                } else {
                    removeLockView()
                }
            }

            override fun onResetRequested() {
                showForgotDialog()
            }
        }
        keypadView.configure(
            callback,
            password,
            LauncherStore.prefs.getInt("THEME", 0),
            LauncherStore.prefs.getBoolean("VIBRATEPATTERN", false),
            false,
            LauncherStore.prefs.getBoolean("FINGER_LOCK", true),
            LauncherStore.prefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        keypadView.setupDefaultLayout(this)
        lockView!!.findViewById<LinearLayout>(R.id.locker_overlay_host).addView(keypadView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        keypadView.bindParentClick()
        container!!.addView(lockView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * stopLockView still needs lockView to find the lock widget, so it runs before lockView is
     * nulled. Errors are logged.
     */
    private fun removeLockView() {
        try {
            if (lockView != null) {
                container!!.removeView(lockView)
                stopLockView()
                lockView = null
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    private fun hideFolderApps(packageName: String?) {
        // Members of the folder that are not folders themselves; columns 1 and 2 are the package
        // and class.
        val cursor = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=? AND cname!=?", arrayOf(packageName, LauncherStore.folderPackage))
        if (isEmpty(cursor)) {
            cursor.close()
            return
        }
        while (cursor.moveToNext()) {
            val db = DatabaseManager.instance
            // Delete then insert leaves exactly one hide row per package and class, even when the
            // app was already hidden.
            db.hideDb.execSQL("DELETE FROM hide WHERE name=? AND cla=?", arrayOf<Any?>(cursor.getString(1), cursor.getString(2)))
            db.hideDb.execSQL("INSERT INTO hide VALUES(?,?);", arrayOf<Any?>(cursor.getString(1), cursor.getString(2)))
            // The app's own folder memberships are dropped, so hidden apps do not stay in other
            // folders.
            db.folderDb.execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?", arrayOf<Any?>(cursor.getString(1), cursor.getString(2)))
            // Members not found in the registry are skipped after their database rows are changed.
            val target = findAppItem(cursor.getString(1), cursor.getString(2)) ?: continue
            if (!isInHiddenList(target.key, target.summary)) {
                LauncherStore.hiddenAppList!!.remove(target)
                LauncherStore.hiddenAppList!!.add(target)
            }
            // With hiddenAppsListed false, the hidden app is also taken out of allApps.
            if (!LauncherStore.hiddenAppsListed) {
                LauncherStore.allApps!!.remove(target)
            }
            hideDragDropEntries(target.key)
        }
        cursor.close()
    }

    private fun initViews() {
        // Installed first so notifyRefresh and notifyFinish work as soon as the screen is built.
        reloadCallback = object : ReloadCallback {
            override fun onFinishRequested() {
                if (toHide) {
                    finish()
                }
            }

            override fun onRefresh() {
                if (!toHide) {
                    dismissDialogs()
                    try {
                        // resetSelection throws if the selection views are missing; the exception
                        // is ignored so the grid still rebuilds.
                        resetSelection()
                    } catch (e: Exception) {
                    }
                    Collections.sort(LauncherStore.hiddenAppList!!, AppLabelComparator)
                    setupGrid()
                } else {
                    LauncherStore.appsToHide = null
                    finish()
                }
            }
        }
        animation = AnimationUtils.loadAnimation(this, R.anim.hidden_item_press)
        (findViewById<View>(R.id.header) as TextView).setTextColor(if (darkTheme) Color.WHITE else Color.BLACK)
        (findViewById<View>(R.id.menu) as ImageView).setColorFilter(if (darkTheme) Color.WHITE else Color.BLACK, PorterDuff.Mode.SRC_ATOP)
        // The selection bar starts transparent; setupSelectionBar later makes it visible only
        // while selecting.
        findViewById<View>(R.id.selection).setBackgroundColor(Color.TRANSPARENT)
        setupMenu()
        // Must be set before setupGrid so the first inflated row computes sizes. setupGrid must
        // run before the two click setups, because they use gridView.
        ready = true
        setupGrid()
        setupItemClicks()
        setupSelectionBar()
    }

    private fun showLockView() {
        if(patternMode) showPatternLock()
        else showPinLock()
    }

    private fun setupMenu() {
        val icon = findViewById<View>(R.id.menu) as ImageView
        // The popup's theme wrapper is picked by whether the THEME pref is 0.
        val contextMenu = PopupMenu(ContextThemeWrapper(this, if (LauncherStore.prefs.getInt("THEME", 0) == 0) 2132017168 else 2132017167), icon)
        contextMenu.inflate(R.menu.hidden)
        icon.setOnClickListener { contextMenu.show() }
        contextMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.changepassword -> {
                    startActivity(Intent(applicationContext, PasswordActivity::class.java))
                    true
                }
                R.id.unhideany -> {
                    showChoiceDialog()
                    true
                }
                R.id.unhideall -> {
                    showUnhideAllDialog()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Runs once per initViews, because it clears ready. With the defaults, IMGHEIGHT 50 and
     * TXTHEIGHT 20, the icon becomes 50 by 50 and the row 70 high; the starting height of 50 is
     * always overwritten.
     */
    private fun prepareIconLayout(imageView: ImageView) {
        ready = false
        imageParams = imageView.layoutParams
        textParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 50)

        textSize = LauncherStore.prefs.getInt("TXTSIZE", 10)
        imageParams!!.height = LauncherStore.prefs.getInt("IMGHEIGHT", 50)
        textParams!!.height = LauncherStore.prefs.getInt("TXTHEIGHT", 20) + imageParams!!.height
        imageParams!!.width = imageParams!!.height
    }

    /**
     * Views are built first, so the grid already sits under the overlay when it appears.
     */
    private fun showLockIfPassword() {
        initViews()
        if (password.length == 0) return
        showLockView()
    }

    private fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * patternMode must match the overlay that was built, since it decides which widget type the
     * lookup is cast to.
     */
    private fun stopLockView() {
        if(patternMode) {
            (lockView!!.findViewById<View>(lockViewId) as PatternLockLayout).stopFingerprint()
        } else {
            (lockView!!.findViewById<View>(lockViewId) as PinKeypadView).stopFingerPrint()
        }
    }

    private fun showChoiceDialog() {
        val items = resources.getStringArray(R.array.hidden_options)
        // One icon per entry of hidden_options, in the same order.
        val icons = intArrayOf(2131230941, 2131230985, 2131230990, 2131230962)
        dismissDialogs()
        choiceDialog = ChoiceDialog(this, items, icons)
        choiceDialog!!.showDialog()
    }

    /**
     * Sums the unread counts of the folder's members that have counts enabled. For example,
     * members with 3 (enabled) and 2 (disabled) give 3. On an error the partial total is still
     * stored.
     */
    private fun updateFolderBadge(packageName: String) {
        var total = 0
        try {
            val db = DatabaseManager.instance
            val cursor = db.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=?", arrayOf(packageName))
            while (cursor.moveToNext()) {
                val pkgName = cursor.getString(1)!!
                if (isUnreadCountEnabled(pkgName)) {
                    total += BadgeStore.getCount(pkgName)
                }
            }
            cursor.close()
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
        BadgeStore.setCount(packageName, total)
    }

    private fun updateDragDropBadge(folderId: String) {
        var total = 0
        try {
            val db = DatabaseManager.instance
            // Same sum as updateFolderBadge, but over the packages placed on a drag-and-drop page.
            val cursor = db.viewDb.rawQuery("SELECT pname FROM drag_drop_table WHERE pageid=$folderId", null)
            while (cursor.moveToNext()) {
                val pkgName = cursor.getString(0)!!
                if (isUnreadCountEnabled(pkgName)) {
                    total += BadgeStore.getCount(pkgName)
                }
            }
            cursor.close()
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
        BadgeStore.setCount(folderId, total)
    }

    /**
     * Shows a fixed error message and leaves selection mode.
     */
    private fun showErrorToast() {
        showToast(getString(2131951781))
        try {
            resetSelection()
        } catch (e: Exception) {
        }
    }

    /**
     * Throws if selectionBar or emptyView is not set yet, which is why callers wrap it in try. It
     * leaves selection mode with empty lists, the bar hidden and the empty view shown.
     */
    private fun resetSelection() {
        selectionMode = false
        if (selectedViews != null) {
            if (selectedViews!!.size != 0) {
                for (i in selectedViews!!.indices) {
                    // Each stored row has its highlight cleared; an empty background is what
                    // onAppSelected reads as unselected.
                    selectedViews!![i].view!!.background = null
                }
            }
            selectedViews!!.clear()
        }
        if (selectedApps != null) {
            selectedApps!!.clear()
        }
        selectionBar!!.visibility = View.INVISIBLE
        emptyView!!.visibility = View.VISIBLE
    }

    private fun removeFromHomeFolderIcons(packageName: String) {
        // Only the first entry with this label is removed.
        val entry = LauncherStore.homeFolderIcons.firstOrNull { it.label == packageName }
        entry?.let { LauncherStore.homeFolderIcons.remove(it) }
    }

    /**
     * Removes this package's drag-and-drop items, except those whose class carries the widget
     * prefix. It then processes every page below -1 that held one of them.
     */
    private fun hideDragDropEntries(packageName: String?) {
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT id,pageid,cname FROM drag_drop_table WHERE pname=?", arrayOf(packageName))
        val pageIds = ArrayList<Int>()
        val itemIds = ArrayList<Int>()
        if (isEmpty(cursor)) {
            cursor.close()
            return
        }
        while (cursor.moveToNext()) {
            val className = cursor.getString(2)
            // Rows whose class starts with widgetPrefix stay, but their page still counts below.
            if (!className.startsWith(LauncherStore.widgetPrefix)) {
                itemIds.add(cursor.getInt(0))
            }
            // Only pages numbered below -1 are revisited, the same threshold deleteDragDropPage
            // uses.
            if (cursor.getInt(1) < -1) {
                pageIds.add(cursor.getInt(1))
            }
        }
        cursor.close()
        val idList = TextUtils.join(",", itemIds)
        // The items are deleted before the pages are visited, so deleteDragDropPage counts what
        // remains.
        DatabaseManager.viewDb.delete("drag_drop_table", "id IN ($idList)", null)
        pageIds.forEach { deleteDragDropPage(it) }
    }

    private fun dismissDialogs() {
        choiceDialog?.cancelDialog()
        confirmDialog?.cancelDialog()
    }

    /**
     * The answer comes back through onResult, tagged with the type string passed here.
     */
    private fun showUnhideAllDialog() {
        dismissDialogs()
        val title = getString(2131952417)
        val message = getString(2131951691)
        confirmDialog = ConfirmDialog(this, this, title, message, "unhide_all", LauncherStore.prefs)
        confirmDialog!!.showDialog()
    }

    private fun deleteSwipeEntries(packageName: String) {
        // Column 0 of each swipe row is the pref key that names the swipe slot.
        val cursor = DatabaseManager.swipeDb.rawQuery("SELECT * FROM swipe WHERE pname=?", arrayOf(packageName))
        if (isEmpty(cursor)) {
            cursor.close()
            return
        }
        DatabaseManager.swipeDb.execSQL("DELETE FROM swipe WHERE pname=?", arrayOf<Any?>(packageName))
        while (cursor.moveToNext()) {
            val swipeKey = cursor.getString(0)
            resetSwipePref(swipeKey)
        }
        cursor.close()
    }

    private fun resetSwipePref(key: String) {
        // Both the slot key and its key plus "cna" are reset to "None".
        LauncherStore.prefs.edit().putString(key, "None").putString(key + "cna", "None").apply()
    }

    /**
     * Called once the password is known; hide mode skips building the grid entirely.
     */
    private fun onPasswordLoaded() {
        if (toHide) {
            handleToHide()
        } else {
            showLockIfPassword()
        }
    }

    private fun findAppItem(packageName: String?, className: String): AppItem? {
        // packageName must be non-null; the lookup goes through the shared registry.
        return LoadLatchRegistry.INSTANCE.findClassEntry(packageName!!, className)
    }

    private fun setupItemClicks() {
        gridView!!.onItemClickListener = ItemClickListener(this)
    }

    private fun setupSelectionBar() {
        selectionBar = findViewById(R.id.selection)
        // The selection bar's colors depend on the theme and its "view" child is hidden. Long
        // clicks on grid items start selection mode.
        selectionBar!!.findViewById<View>(R.id.view).visibility = View.GONE
        selectionBar!!.findViewById<ImageView>(R.id.unhide).setImageResource(2131230987)
        selectionBar!!.findViewById<ImageView>(R.id.unhide).setColorFilter(if (darkTheme) -394759 else Color.BLACK)
        selectionBar!!.findViewById<ImageView>(R.id.ic_selectedall).setColorFilter(if (darkTheme) -394759 else Color.BLACK)
        selectionBar!!.findViewById<ImageView>(R.id.ic_uninstall).setColorFilter(if (darkTheme) -394759 else Color.BLACK)
        selectionBar!!.findViewById<ImageView>(R.id.ic_info).setColorFilter(if (!darkTheme) Color.BLACK else -394759)
        selectionBar!!.findViewById<TextView>(R.id.countSelected).setTextColor(if (darkTheme) Color.WHITE else Color.BLACK)
        emptyView = findViewById(R.id.emptySelectionView)
        gridView!!.setOnItemLongClickListener(ItemLongClickListener(this))
    }

    /**
     * With no password, hiding runs at once and the activity closes even if it failed. Otherwise
     * unlocking runs it.
     */
    private fun handleToHide() {
        if (password.length == 0) {
            try {
                hideApps()
            } catch (e: Exception) {
                // A failed hide only shows a toast; the screen still closes below.
                showToast(getString(2131951774))
            }
            onBackPressed()
            return
        }
        showLockView()
    }

    /**
     * Deletes the hide rows of every selected app and drops them from the grid. When the store is
     * not loaded, each app is moved to the end of allApps.
     */
    fun hideclick(view: View?) {
        try {
            // A null selectedApps throws, which ends in the error toast.
            for (app in selectedApps!!) {
                changed = true
                // Removing the hide row is what unhides the app for the rest of the launcher.
                DatabaseManager.hideDb.execSQL("DELETE FROM hide WHERE name=? AND cla=?", arrayOf<Any?>(app.key, app.summary))
                LauncherStore.hiddenAppList!!.remove(app)
                if (!LauncherStore.hiddenAppsListed) {
                    LauncherStore.allApps!!.remove(app)
                    LauncherStore.allApps!!.add(app)
                }
            }
            try {
                resetSelection()
            } catch (e: Exception) {
            }
            // The list is re-sorted and the grid rebuilt, because setupGrid makes a new adapter
            // from the current list.
            Collections.sort(LauncherStore.hiddenAppList!!, AppLabelComparator)
            setupGrid()
        } catch (e: Exception) {
            showErrorToast()
        }
    }

    /**
     * Hides the apps in LauncherStore.appsToHide. Null or empty results do nothing. Results are
     * cleared afterwards, so a second call is a no-op.
     */
    private fun hideApps() {
        LauncherStore.appsToHide?.let { results ->
            if (results.size >= 1) {
                for (app in results) {
                    changed = true
                    // Folders are entries whose class equals folderPackage; they go through
                    // hideFolder as a whole.
                    if (app.summary == LauncherStore.folderPackage) {
                        hideFolder(app.key)
                        continue
                    }
                    val db = DatabaseManager.instance
                    // Delete then insert keeps a single hide row even if the app was already
                    // hidden.
                    db.hideDb.execSQL("DELETE FROM hide WHERE name=? AND cla=?", arrayOf<Any?>(app.key, app.summary))
                    db.hideDb.execSQL("INSERT INTO hide VALUES(?,?);", arrayOf<Any?>(app.key, app.summary))
                    if (!isInHiddenList(app.key, app.summary)) {
                        LauncherStore.hiddenAppList!!.remove(app)
                        LauncherStore.hiddenAppList!!.add(app)
                    }
                    if (!LauncherStore.hiddenAppsListed) {
                        LauncherStore.allApps!!.remove(app)
                    }
                    val folderApps = ArrayList<String?>()
                    // Folders that contain this app; column 0 is the folder id.
                    val cursor = db.folderDb.rawQuery("SELECT * FROM folderapps WHERE cname=? AND pname=?", arrayOf(app.summary, app.key))
                    if (isNotEmpty(cursor)) {
                        while (cursor.moveToNext()) {
                            folderApps.add(cursor.getString(0))
                        }
                    }
                    cursor.close()
                    // Memberships are deleted before the folders are visited, so each is rebuilt
                    // without the app, or removed if now empty.
                    DatabaseManager.folderDb.execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?", arrayOf<Any?>(app.key, app.summary))
                    folderApps.forEach { deleteFolder(it!!) }
                    hideDragDropEntries(app.key)
                }
                // Cleared only after every app is processed, so a throw partway leaves the list in
                // place.
                LauncherStore.appsToHide = null
                LauncherStore.hiddenAppList!!.sortWith(AppLabelComparator)
            }
        }
    }

    fun showForgotDialog() {
        // On a correct answer the dialog closes and this screen closes too, since a lock is up.
        // The password screen then opens in its forgotten-password mode.
        forgotDialog = ForgotPasswordDialog(this, object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onAnswerCorrect() {
                forgotDialog!!.dismiss()
                onBackPressed()
                openPasswordActivity()
            }

            override fun onForgotDismissed() {
            }
        })
    }

    /**
     * A second long press while selecting does nothing and is not consumed. Otherwise a new
     * selection starts with this row; returning true consumes the long press so no click follows.
     */
    override fun onAppLongSelected(app: AppItem, view: View, from: String): Boolean {
        if (selectionMode) return false

        selectedApps = null
        selectedApps = ArrayList()
        selectedViews = ArrayList()
        selectionMode = true
        val selView = SelectedView()
        selView.view = view
        selectedViews!!.add(selView)
        view.setBackgroundResource(2131231092)
        selectedApps!!.add(app)

        findViewById<TextView>(R.id.countSelected).text = selectedApps!!.size.toString()
        findViewById<View>(R.id.ic_info).let { infoIcon ->
            if (selectedApps!!.size == 1) {
                infoIcon.alpha = 1.0f
                infoIcon.isClickable = true
            } else {
                infoIcon.alpha = 0.4f
                infoIcon.isClickable = false
            }
        }
        selectionBar!!.visibility = View.VISIBLE
        emptyView!!.visibility = View.INVISIBLE
        return true
    }

    fun info(view: View) {
        try {
            // Acts only on the first selected app; an empty or null selection throws and ends in
            // the error toast.
            LauncherStore.launchAppItem(selectedApps!![0])
            try {
                resetSelection()
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
            showErrorToast()
        }
    }

    fun nothing(view: View) {
    }

    /**
     * With a lock overlay up the whole screen closes. While the selection bar is visible, back
     * only clears the selection.
     */
    override fun onBackPressed() {
        if (lockView != null) {
            finish()
            return
        }
        if (selectionBar != null) {
            if (selectionBar!!.visibility == View.VISIBLE) {
                try {
                    resetSelection()
                } catch (e: Exception) {
                }
                return
            }
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // THEME is read before the theme is applied; 0 means light text and icons stay black.
        darkTheme = LauncherStore.prefs.getInt("THEME", 0) != 0
        // The theme is set before super.onCreate and setContentView, so the inflated views use it.
        setTheme(ThemeHelper.getThemeStyleRes())
        super.onCreate(savedInstanceState)
        hideActionBar()
        toHide = intent.getBooleanExtra("TOHIDE", false)
        setContentView(2131558482)
        container = findViewById(R.id.windowFrame)
        firstStart = true

        // Column 0 nonzero means pattern mode; column 1 is the stored secret. An empty table means
        // no lock.
        val cursor = DatabaseManager.passwordDb.rawQuery("SELECT * FROM passwordhide", null)
        if (isEmpty(cursor)) {
            password = ""
            onPasswordLoaded()
        } else {
            while (cursor.moveToNext()) {
                patternMode = cursor.getInt(0) != 0
                password = cursor.getString(1)
                // Runs once for each row read, with that row's values.
                onPasswordLoaded()
            }
        }
        cursor.close()
    }

    override fun onDestroy() {
        if (changed) {
            // Only when something was hidden or unhidden does the host reload.
            LauncherStore.host!!.onResume()
        }
        // Clearing the static callback makes later notifyRefresh and notifyFinish calls do
        // nothing; the pending hide list is dropped too.
        reloadCallback = null
        LauncherStore.appsToHide = null
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // On a later start, for example after returning from the password screen, the password is
        // read again. If it was cleared there, the overlay is removed; otherwise the lock is shown
        // again.
        if (!firstStart) {
            val cursor = DatabaseManager.passwordDb.rawQuery("SELECT * FROM passwordhide", null)
            if (isEmpty(cursor)) {
                password = ""
            } else {
                while (cursor.moveToNext()) {
                    patternMode = cursor.getInt(0) != 0
                    password = cursor.getString(1)
                }
            }
            cursor.close()
            if (password.length > 0) {
                showLockView()
            } else {
                removeLockView()
            }
        }
        firstStart = false
    }

    /**
     * Stops the lock's fingerprint and clears the selection. In hide mode initViews never ran, so
     * resetSelection throws there and the exception is ignored.
     */
    override fun onStop() {
        try {
            if (lockView != null) {
                stopLockView()
            }
            resetSelection()
        } catch (e: Exception) {
        }
        super.onStop()
    }

    override fun onAppSelected(app: AppItem, view: View, from: String) {
        try {
            // Outside selection mode a click launches the app; a failed launch shows a toast.
            if (!selectionMode) {
                try {
                    view.clearAnimation()
                    launchApp(app.key!!, app.summary!!)
                } catch (e: Exception) {
                    showToast(getString(2131952350))
                }
                return
            }

            val selView = SelectedView()
            selView.view = view

            // An empty background means the row is unselected: the click selects it, otherwise it
            // deselects it.
            if (view.background == null) {
                view.setBackgroundResource(2131231092)
                selectedApps!!.add(app)
                selectedViews!!.add(selView)

                findViewById<View>(R.id.ic_info).let { infoIcon ->
                    if (selectedApps!!.size == 1) {
                        infoIcon.alpha = 1.0f
                        infoIcon.isClickable = true
                    } else {
                        infoIcon.alpha = 0.4f
                        infoIcon.isClickable = false
                    }
                }
                findViewById<TextView>(R.id.countSelected).text = selectedApps!!.size.toString()
            } else {
                selectedApps!!.remove(app)
                // Rows are matched by identity, so only the clicked row's entry is dropped.
                selectedViews!!.removeAll { it.view === view }
                view.background = null

                // Removing the last selected app ends selection mode; the info state and count are
                // still refreshed to zero after that.
                if (selectedApps!!.size == 0) {
                    try {
                        resetSelection()
                    } catch (e: Exception) {
                    }
                }

                findViewById<View>(R.id.ic_info).let { infoIcon ->
                    if (selectedApps!!.size == 1) {
                        infoIcon.alpha = 1.0f
                        infoIcon.isClickable = true
                    } else {
                        infoIcon.alpha = 0.4f
                        infoIcon.isClickable = false
                    }
                }
                findViewById<TextView>(R.id.countSelected).text = selectedApps!!.size.toString()
            }
        } catch (e: Exception) {
            showToast(getString(2131952349))
        }
    }

    fun uninstall(view: View) {
        try {
            // Starts one uninstall request per selected app, addressed to the app's user. The
            // package comes from parsing the key and the class is used as the URI fragment.
            for (i in 0 until selectedApps!!.size) {
                val packageName = LauncherStore.parseUserKey(selectedApps!![i].key!!).packageName
                val className = selectedApps!![i].summary!!
                val uri = Uri.fromParts("package", packageName, className)
                val intent = Intent("android.intent.action.DELETE", uri)
                intent.putExtra("android.intent.extra.USER", LauncherStore.getUserHandle(selectedApps!![i].userSerial))
                startActivity(intent)
            }
            try {
                resetSelection()
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
            showErrorToast()
        }
    }

    override fun onResult(dialog: ConfirmDialog, confirmed: Boolean, type: String) {
        // Acts only on a confirmed answer with at least one hidden app; otherwise the dialog
        // result is ignored.
        if (confirmed && LauncherStore.hiddenAppList != null && LauncherStore.hiddenAppList!!.size >= 1) {
            selectedApps = null
            selectedApps = ArrayList()
            // A copy is needed because hideclick removes each app from hiddenAppList while looping
            // over selectedApps; looping over the live list would throw
            // ConcurrentModificationException.
            selectedApps!!.addAll(LauncherStore.hiddenAppList!!)
            hideclick(null)
        }
    }
}
