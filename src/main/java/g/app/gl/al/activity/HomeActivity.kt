package g.app.gl.al.activity

import android.app.WallpaperManager
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager.widget.PagerAdapter
import app.dock.HomeDragController
import app.dock.HomeGridLayout
import app.dock.ItemInfo
import app.dock.ShortcutListener
import app.dock.ShortcutStore
import app.gl.launcher.AppItem
import app.gl.launcher.AppsController
import app.gl.launcher.BadgeStore
import app.gl.launcher.LauncherCallbacks
import app.gl.launcher.LauncherStore
import app.gl.launcher.R
import app.gl.launcher.ReceiverRegistry
import app.loader.LoadLatchRegistry
import app.setup.DatabaseManager
import app.setup.DbUpgrader
import g.app.gl.al.drag.CustomViewPager
import g.app.gl.al.views.DockHost
import g.app.gl.al.views.MainHomeHolder
import gesture.AppActionCallback

/**
 * The launcher's home screen: the pages of drag_drop_table in a pager, the dock below them, and
 * the home gestures. The first start (and a version change) runs DbUpgrader.
 */
class HomeActivity : AppCompatActivity(), LauncherCallbacks, ShortcutListener, AppActionCallback {
    lateinit var pager: CustomViewPager
    private lateinit var dock: HomeGridLayout
    private lateinit var dragController: HomeDragController
    private val pages = ArrayList<HomeGridLayout>()
    private var pageIds = IntArray(0)
    private var touchEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LauncherStore.initialize(this)
        DatabaseManager.INSTANCE.openAllDatabases(this)
        val current = getString(R.string.app_version)
        val metrics = resources.displayMetrics
        DbUpgrader(this, metrics.widthPixels, metrics.heightPixels)
            .upgradeFrom(LauncherStore.prefs.getString("VERSION", current)!!, current)
        LauncherStore.host = this
        instance = this
        setContentView(R.layout.activity_home)
        pager = findViewById(R.id.pager)
        findViewById<MainHomeHolder>(R.id.homeHolder).listener = this
        dragController = HomeDragController { index -> if (index == HomeDragController.DOCK) dock else pages.getOrNull(index) }
        dock = HomeGridLayout(this, HomeDragController.DOCK, HomeDragController.DOCK)
        val dockHost = findViewById<DockHost>(R.id.dock)
        dockHost.setSwipeActionForDrawer(null, false)
        dockHost.addView(dock, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LauncherStore.prefs.getInt("DOCKHEIGHT", dpToPx(75))))
        dock.setup(dragController, this)
        loadPages()
        pager.setPageAnimation(LauncherStore.prefs.getInt("PAGEANIM", 0))
        ReceiverRegistry.instance.registerReceivers(application)
    }

    /** Builds one grid per page_table row; the pager starts on the main page. */
    private fun loadPages() {
        val cursor = ShortcutStore.INSTANCE.queryPageTable()
        pageIds = IntArray(cursor.count) { cursor.moveToNext(); cursor.getInt(0) }
        cursor.close()
        pages.clear()
        pageIds.forEachIndexed { index, id -> pages.add(HomeGridLayout(this, id, index)) }
        pager.offscreenPageLimit = pages.size.coerceAtLeast(1)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val page = pages[position]
                if (page.parent == null) {
                    container.addView(page)
                    page.setup(dragController, this@HomeActivity)
                }
                return page
            }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        pager.currentItem = LauncherStore.prefs.getInt("MAINHOMEPAGE", 0).coerceIn(0, (pages.size - 1).coerceAtLeast(0))
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        dragController.onTouchEvent(ev) || super.dispatchTouchEvent(ev)

    override fun onDestroy() {
        if (instance === this) ReceiverRegistry.instance.unregisterReceivers(application)
        if (instance === this) instance = null
        if (LauncherStore.host === this) LauncherStore.host = null
        super.onDestroy()
    }

    /** Runs the action that the gesture's row in the swipe table names. */
    fun performGesture(key: String) {
        val cursor = DatabaseManager.INSTANCE.swipeDb.rawQuery("SELECT pname,cname FROM swipe WHERE type=?", arrayOf(key))
        val action = if (cursor.moveToFirst()) cursor.getString(1) else null
        cursor.close()
        when (action) {
            "g.app.gl.al.SWIPEPAGETOLEFT" -> pager.setCurrentItem(pager.currentItem + 1, true)
            "g.app.gl.al.SWIPEPAGETORIGHT" -> pager.setCurrentItem(pager.currentItem - 1, true)
        }
    }

    // ── AppActionCallback: the home area's gestures ──
    override fun onPackageTouch(packageName: String, motionEvent: MotionEvent) {}
    override fun onPackageSelected(packageName: String) = performGesture("longclick")
    override fun isTouchEnabled() = touchEnabled
    override fun onPackageAction(packageName: String) {}
    override fun onPackageSwiped(packageName: String, direction: String) = performGesture(direction)

    // ── ShortcutListener: the home items ──
    override fun canDropOnPage(pageId: Int) = true
    override fun findPageIndex(pageId: Int, updateScroll: Boolean): Int {
        val index = pageIds.indexOf(pageId)
        if (updateScroll && index >= 0) pager.currentItem = index
        return index
    }
    override fun onDragStateChanged(isDragging: Boolean, startedItem: ItemInfo?, isInvalidLocation: Boolean, dropTargetPageIndex: Int) {}
    /** A tap on an item starts it. */
    override fun onItemDropped(itemInfo: ItemInfo) = LauncherStore.launchDragItem(itemInfo)
    override fun onItemMoved(itemInfo: ItemInfo, targetItem: ItemInfo?, position: Int) {}
    override fun onItemRemoved(itemInfo: ItemInfo, isRemoved: Boolean, fromFolder: Boolean, isWidget: Boolean) {}
    override fun onItemSelected(itemInfo: ItemInfo) {}
    /** The long-pressed item is lifted for the drag. */
    override fun setViewHighlight(view: View, on: Boolean) {
        view.alpha = 0.6f
    }

    // ── LauncherCallbacks: calls from receivers and other screens ──
    override fun setHidden(hidden: Boolean) {}
    override fun setAnimated(animated: Boolean) {}
    override fun setVisible(visible: Boolean) {}
    override fun setLocked(locked: Boolean) {
        touchEnabled = !locked
    }
    override fun onAppAdded(packageName: String, label: String, icon: Drawable, className: String, notify: Boolean) {}
    override fun onAppRemoved(packageName: String, user: UserHandle, className: String) = removePackage(packageName, user)
    override fun onIconLoaded(id: Int, iconData: ByteArray, name: String, refresh: Boolean) {}
    override fun onItemLoaded(item: ItemInfo) = onRefresh()
    override fun onShortcutsQueried(packages: Array<String>, user: UserHandle, enabled: Boolean, action: String) {}
    override fun onNotificationsCleared(packages: Array<String>) {}
    override fun onReload() = onRefresh()
    override fun onIntent(intent: Intent) = refreshBadges()
    override fun onRestore() = onRefresh()
    override fun onCreateItems() {}
    override fun onClearAll() {}
    override fun onSearch() {}
    /** Rebuilds the pages and the dock from the database. */
    override fun onRefresh() {
        dock.reloadAll()
        loadPages()
    }
    override fun onSync() {}
    public override fun onResume() = super.onResume()
    public override fun onPause() = super.onPause()
    override fun onFinish() = finish()

    // ── Badges and removed packages (issue 14) ──
    /** Shows the unread counts on the home and dock icons again. */
    fun refreshBadges() {
        dock.refreshBadges()
        pages.forEach { it.refreshBadges() }
    }

    /** A package removed while the home runs: its items, folder rows and cached files go. */
    private fun removePackage(packageName: String, user: UserHandle) {
        val serial = if (user == Process.myUserHandle()) null else getSystemService(UserManager::class.java).getSerialNumberForUser(user)
        AppsController().removePackage(this, LauncherStore.makeUserKey(packageName, serial))
        onRefresh()
    }

    companion object {
        @JvmField val companion = this
        /** The running home screen, while there is one. */
        @JvmStatic var instance: HomeActivity? = null

        @JvmStatic fun dpToPx(dp: Int) = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

        /** The app entry of "package/class" as loaded in the store, or null. */
        @JvmStatic fun findAppDetailCached(key: String?, summary: String?): AppItem? =
            if (key == null || summary == null) null else LoadLatchRegistry.INSTANCE.findClassEntry(key, summary)

        /** As findAppDetailCached, else asks the system for the activity. */
        @JvmStatic
        fun findAppDetail(key: String?, summary: String?): AppItem? {
            findAppDetailCached(key, summary)?.let { return it }
            if (key == null || summary == null) return null
            val user = LauncherStore.parseUserKey(key)
            val info = try {
                LauncherStore.launcherApps.resolveActivity(Intent().setClassName(user.packageName, summary), user.userHandle)
            } catch (e: Exception) {
                null
            } ?: return null
            return AppItem(key, summary).apply {
                label = info.label.toString()
                category = label
                icon = info.getIcon(0)
                previewIcon = icon
                resolvedKey = "$key/$summary"
            }
        }

        /** Fills a stored item's icon and label anew and writes them back. */
        @JvmStatic
        fun prepareNewItem(info: ItemInfo) {
            LoadLatchRegistry.INSTANCE.resolveMetadata(info, true)
            ShortcutStore.INSTANCE.updateItem(info)
        }

        /** After an upgrade the app lists are loaded anew. */
        @JvmStatic fun migrateIfNeeded() {
            LauncherStore.isLoaded = false
        }

        /** True when the package is one of the hidden apps. */
        @JvmStatic fun isInHiddenList(packageName: String) = LauncherStore.hiddenApps.orEmpty().any { it.key == packageName }

        /** Shows or hides the status bar as SHOWSTATUS says. */
        @JvmStatic
        fun applyStatusVisibility(fromTouch: Boolean) {
            val window = instance?.window ?: return
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            if (LauncherStore.prefs.getBoolean("SHOWSTATUS", true)) controller?.show(WindowInsetsCompat.Type.statusBars())
            else controller?.hide(WindowInsetsCompat.Type.statusBars())
        }

        /** Hides the navigation bar when ISINVISNAV says so. */
        @JvmStatic
        fun applyNavVisibility(fromTouch: Boolean) {
            val window = instance?.window ?: return
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            if (LauncherStore.prefs.getBoolean("ISINVISNAV", false)) controller?.hide(WindowInsetsCompat.Type.navigationBars())
            else controller?.show(WindowInsetsCompat.Type.navigationBars())
        }

        @JvmStatic
        fun hideNavAndStatus(fromTouch: Boolean) {
            applyStatusVisibility(fromTouch)
            applyNavVisibility(fromTouch)
        }

        /** Scrolls the wallpaper with the pages when HOMESCROLLWALLPAPER is on. */
        @JvmStatic
        fun applyWallpaperScroll() {
            val home = instance ?: return
            if (!LauncherStore.prefs.getBoolean("HOMESCROLLWALLPAPER", false)) return
            val count = home.pager.adapter?.count ?: return
            WallpaperManager.getInstance(home).setWallpaperOffsets(home.pager.windowToken,
                if (count > 1) home.pager.currentItem / (count - 1f) else 0.5f, 0.5f)
        }

        // --- Used by backup and restore (app.backup, BackUpRestore) ---

        private fun systemDimen(name: String): Int = Resources.getSystem().let { res ->
            res.getIdentifier(name, "dimen", "android").let { if (it > 0) res.getDimensionPixelSize(it) else 0 }
        }

        /** The stored navigation bar height, else the system's. */
        @JvmStatic fun getNavHeightPref() = LauncherStore.prefs.getInt("NAVHEIGHT", systemDimen("navigation_bar_height"))

        /** The stored status bar height, else the system's. */
        @JvmStatic fun getStatusHeightPref() = LauncherStore.prefs.getInt("STATUSHEIGHT", systemDimen("status_bar_height"))

        /** The launcher itself ("package" or "#serial#package") is never a target to restore. */
        @JvmStatic fun isExcludedPackage(key: String) =
            LauncherStore.parseUserKey(key).packageName == LauncherStore.repository.context.packageName

        private fun isInHideTable(where: String, vararg args: String) =
            DatabaseManager.instance.hideDb.rawQuery("SELECT 1 FROM hide WHERE $where", args).use { it.count > 0 }

        /** An app the user hid (its class is in the hide table). */
        @JvmStatic fun isHiddenApp(className: String) = isInHideTable("cla=?", className)

        /** A folder the user hid (its id is in the hide table with the folder marker). */
        @JvmStatic fun isHiddenFolder(folderId: String) = isInHideTable("name=? AND cla=?", folderId, LauncherStore.folderPackage)

        /** A home folder's unread count is the sum of the counts of the items in it. */
        @JvmStatic
        fun refreshPageCount(folderId: String) {
            var total = 0
            DatabaseManager.instance.viewDb.rawQuery("SELECT pname FROM drag_drop_table WHERE pageid=?", arrayOf(folderId)).use {
                while (it.moveToNext()) total += BadgeStore.getBadge(it.getString(0))
            }
            BadgeStore.setCount(folderId, total)
        }
    }
}
