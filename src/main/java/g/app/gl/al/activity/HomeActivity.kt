/*
 * Runs the home screen. onCreate prepares LauncherStore and the databases and upgrades stored
 * data, then builds the drawer, the dock and one HomeGridLayout per page row; all of them share
 * one HomeDragController that finds a grid by page index or by the DOCK index. Every touch passes
 * through dispatchTouchEvent to the folder panel, the pinch detector and the drag controller
 * before the views get it. Gestures are looked up in the swipe table and sent to paging, the
 * drawer, accessibility global actions, quick actions or app launches. Adding a widget or shortcut
 * chains the picker, bind, configure and shortcut results through pendingItem, and the companion
 * serves other screens and backup code.
 */
package g.app.gl.al.activity

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.core.app.ActivityCompat
import app.gl.launcher.AdminReceiver
import app.gl.launcher.ExpandNotificationAccessibilityService
import app.gl.launcher.QuickActions
import app.setup.MainHandlers
import app.shortcut.AppFileCache
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.content.Context
import android.graphics.Color
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import android.widget.ImageView
import android.widget.TextView
import android.view.animation.AnimationUtils
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.PagerAdapter
import app.dock.HomeDragController
import app.dock.HomeGridLayout
import app.dock.ItemInfo
import app.dock.ShortcutListener
import app.dock.ShortcutStore
import app.gl.launcher.AUGApplication
import app.gl.launcher.AppInfo
import app.drag.DragController
import app.folder.FolderPanel
import app.gl.launcher.AppItem
import app.gl.launcher.AppsController
import app.gl.launcher.BadgeStore
import app.gl.launcher.ChoiceDialog
import app.gl.launcher.ErrorLogger
import app.gl.launcher.DragDropIconLoader
import app.gl.launcher.FolderIconLoader
import app.gl.launcher.FolderLoader
import app.gl.launcher.InputDialog
import app.gl.launcher.LauncherCallbacks
import app.gl.launcher.LauncherStore
import app.gl.launcher.LauncherWidgetHostView
import app.gl.launcher.R
import app.gl.launcher.ReceiverRegistry
import app.gl.launcher.WidgetOverlay
import app.gl.launcher.WidgetPicker
import app.loader.LoadLatchRegistry
import app.overlay.OverlayPanel
import app.overlay.PageHolder
import app.setup.DatabaseManager
import app.setup.DbUpgrader
import g.app.gl.al.ThemeHelper
import g.app.gl.al.drag.CustomViewPager
import g.app.gl.al.drag.WidgetHost
import g.app.gl.al.drawer.DrawerGrid
import g.app.gl.al.views.DockHost
import g.app.gl.al.views.MainAppDrawerHolder
import g.app.gl.al.views.MainHomeHolder
import gesture.AppActionCallback
import widgetresize.WidgetResizer
import swipe.GestureController

/**
 * The launcher's home screen: the pages of drag_drop_table in a pager, the dock below them, and
 * the home gestures. The first start (and a version change) runs DbUpgrader.
 */
class HomeActivity : AppCompatActivity(), LauncherCallbacks, ShortcutListener, AppActionCallback {
    /**
     * Public so that the companion's wallpaper scrolling can read the pager's adapter and current
     * item.
     */
    lateinit var pager: CustomViewPager
    private lateinit var dock: HomeGridLayout
    private lateinit var dragController: HomeDragController
    /**
     * A page's position in this list is both its pager position and its drag-controller index;
     * pageIds holds the matching page_table ids in the same order.
     */
    private val pages = ArrayList<HomeGridLayout>()
    private var pageIds = IntArray(0)
    /**
     * setLocked(true) clears this flag, and the gesture host reads it through isTouchEnabled.
     */
    private var touchEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store and the databases come first, because the VERSION read below goes through
        // LauncherStore.prefs.
        LauncherStore.initialize(this)
        DatabaseManager.INSTANCE.openAllDatabases(this)
        val current = getString(R.string.app_version)
        val metrics = resources.displayMetrics
        // With no stored VERSION, the current version is passed as both the old and the new value.
        DbUpgrader(this, metrics.widthPixels, metrics.heightPixels)
            .upgradeFrom(LauncherStore.prefs.getString("VERSION", current)!!, current)
        LauncherStore.host = this
        // instance is set before the layout is built, so companion helpers that reach the window
        // through it work during setup.
        instance = this
        setContentView(R.layout.activity_home)
        pager = findViewById(R.id.pager)
        // The holder's listener is this activity, which receives the home area's gestures through
        // the AppActionCallback overrides below.
        findViewById<MainHomeHolder>(R.id.homeHolder).listener = this
        // A swipe down that starts above the threshold (here anywhere on the screen) runs the swipedown row.
        homeHolder.updateGestureParams(resources.displayMetrics.heightPixels, LauncherStore.prefs.getBoolean("SHOWSTATUS", true))
        // The lambda maps the DOCK index to the dock and a page index to its grid, with null past
        // the last page. It reads dock only when called, so it can be built before dock is
        // assigned on the next line.
        dragController = HomeDragController(this) { index -> if (index == HomeDragController.DOCK) dock else pages.getOrNull(index) }
        // The dock uses DOCK as both its page id and its drag index.
        dock = HomeGridLayout(this, HomeDragController.DOCK, HomeDragController.DOCK)
        val dockHost = findViewById<DockHost>(R.id.dock)
        // setupDrawer builds the drawer and loads the app list before any page is built. The dock
        // host gets the drawer's GestureController and the DOCK_DRAG_TO_DRAWER flag, which
        // defaults to true.
        dockHost.setSwipeActionForDrawer(setupDrawer(), LauncherStore.prefs.getBoolean("DOCK_DRAG_TO_DRAWER", true))
        // The dock height is DOCKHEIGHT in px; when unset it is 75 dp converted with dpToPx.
        dockHost.addView(dock, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LauncherStore.prefs.getInt("DOCKHEIGHT", dpToPx(75))))
        dock.setup(dragController, this)
        // This runs after addView because it sets margins on the dock's layout params.
        applyDockBackground()
        loadPages()
        pager.setPageAnimation(LauncherStore.prefs.getInt("PAGEANIM", 0))
        // Receivers registered here are unregistered in onDestroy, and only by the activity that
        // is still the current instance.
        ReceiverRegistry.instance.registerReceivers(application)
    }

    /** Builds one grid per page_table row; the pager starts on the main page. */
    private fun loadPages() {
        val cursor = ShortcutStore.INSTANCE.queryPageTable()
        // Each slot advances the cursor once, so the ids keep the query's order, and that order
        // fixes each page's position.
        pageIds = IntArray(cursor.count) { cursor.moveToNext(); cursor.getInt(0) }
        cursor.close()
        // The old pages' items leave the drag controller: a page index holds only the shown page's.
        pages.indices.forEach { dragController.clearItems(false, it) }
        pages.clear()
        // Each grid gets its page_table id and its position, which is also its drag-controller
        // index.
        pageIds.forEachIndexed { index, id -> pages.add(HomeGridLayout(this, id, index)) }
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            // Each page is its own key, because instantiateItem returns the view itself.
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val page = pages[position]
                // Setup runs whenever a grid is attached to the pager; a grid still in place is
                // returned as it is.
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
        // Set once the new adapter is in: the old one would report the refilled pages to the pager.
        pager.offscreenPageLimit = pages.size.coerceAtLeast(1)
        // MAINHOMEPAGE is clamped to the page range, and 0 is used when there are no pages. For
        // example, a stored 5 with 3 pages opens position 2.
        pager.currentItem = LauncherStore.prefs.getInt("MAINHOMEPAGE", 0).coerceIn(0, (pages.size - 1).coerceAtLeast(0))
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the down position is kept, stored in left and top of a Rect that serves as a point;
        // isFreeArea later checks it against a grid.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downAt = Rect(ev.rawX.toInt(), ev.rawY.toInt(), 0, 0)
        folderPanel?.dispatchTouch(ev)
        // The pinch detector sees every event before the drag controller, so a pinch that starts
        // over an item still counts.
        pinch.onTouchEvent(ev)
        // The folder panel and the pinch detector observe events without consuming them; when the
        // drag controller consumes one, the views never see it.
        return dragController.onTouchEvent(ev) || super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        // A newer HomeActivity may already have replaced instance, so only the current one
        // unregisters and clears it.
        if (instance === this) {
            ReceiverRegistry.instance.unregisterReceivers(application)
            instance = null
        }
        if (LauncherStore.host === this) LauncherStore.host = null
        super.onDestroy()
    }

    /** Runs the action that the gesture's row in the swipe table names. */
    fun performGesture(key: String) {
        // No gesture runs while the picker, a menu or the resize frame is open.
        if (widgetPicker != null || menuOpened || resizeFrame != null) return
        // The key matches the swipe table's type column. A missing row leaves both values null, so
        // nothing runs.
        val cursor = DatabaseManager.INSTANCE.swipeDb.rawQuery("SELECT pname,cname FROM swipe WHERE type=?", arrayOf(key))
        val (pname, action) = if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else null to null
        cursor.close()
        // The key is remembered even when nothing runs, so a permission grant can repeat it
        // through onRequestPermissionsResult.
        lastGesture = key
        // Built-in actions are matched by the action string first; otherwise pname picks the
        // handler, either a quick-action name or an app key with action as its class.
        when (action) {
            "g.app.gl.al.SWIPEPAGETOLEFT" -> pager.setCurrentItem(pager.currentItem + 1, true)
            "g.app.gl.al.SWIPEPAGETORIGHT" -> pager.setCurrentItem(pager.currentItem - 1, true)
            // A free spot of the page opens the widget picker, a free spot of the dock the main menu.
            "g.app.gl.al.OPTIONS" -> if (isFreeArea(pages.getOrNull(pager.currentItem))) showWidgetPicker() else if (isFreeArea(dock)) showMainMenu()
            "g.app.gl.al.HomeActivity.AllApps" -> openDrawer()
            "g.app.gl.al.NOTIFICATIONS" -> globalAction(MainHandlers.notificationsAction)
            "g.app.gl.al.QUICKSETTINGS" -> globalAction(MainHandlers.quickSettingsAction)
            "g.app.gl.al.RECENTS" -> globalAction(MainHandlers.recentsAction)
            "g.app.gl.al.LOCKSCREEN" -> lockScreen()
            else -> when (pname) {
                // Rows without a package, and rows naming the launcher's own package with an
                // action not matched above, are ignored.
                null, "g.app.gl.al" -> {}
                in quickActionNames -> quickActions.handleEvent(pname, action!!)
                else -> LauncherStore.launchApp(pname, action!!)
            }
        }
    }

    // ── AppActionCallback: the home area's gestures ──
    override fun onPackageTouch(packageName: String, motionEvent: MotionEvent) {}
    /**
     * Long presses and swipes on the home area use the same gesture table, under the key longclick
     * or under the direction key the holder reports.
     */
    override fun onPackageSelected(packageName: String) = performGesture("longclick")
    override fun isTouchEnabled() = touchEnabled
    override fun onPackageAction(packageName: String) {}
    override fun onPackageSwiped(packageName: String, direction: String) = performGesture(direction)

    // ── ShortcutListener: the home items ──
    override fun canDropOnPage(pageId: Int) = true
    /**
     * An unknown page id returns -1 and leaves the pager where it is.
     */
    override fun findPageIndex(pageId: Int, updateScroll: Boolean): Int {
        val index = pageIds.indexOf(pageId)
        if (updateScroll && index >= 0) pager.currentItem = index
        return index
    }
    /** The long-pressed item's menu goes once the item is dragged. */
    override fun onDragStateChanged(isDragging: Boolean, startedItem: ItemInfo?, isInvalidLocation: Boolean, dropTargetPageIndex: Int) {
        if (isDragging) widgetOverlay?.dismiss()
    }
    /** A tap on an item starts it; a tap on a folder opens it. */
    override fun onItemClicked(itemInfo: ItemInfo) {
        // A folder item carries the folder marker as its class and the folder id as its package
        // name; opening by package shows a home folder.
        if (itemInfo.className == LauncherStore.folderPackage) openFolder(itemInfo.packageName!!, true)
        else LauncherStore.launchDragItem(itemInfo)
    }
    override fun onItemMoved(itemInfo: ItemInfo, targetItem: ItemInfo?, position: Int) {}
    override fun onItemRemoved(itemInfo: ItemInfo, isRemoved: Boolean, fromFolder: Boolean, isWidget: Boolean) {}
    override fun onItemSelected(itemInfo: ItemInfo) {}
    /** The long-pressed item is lifted for the drag and shows its menu. */
    override fun setViewHighlight(view: View, on: Boolean) {
        view.alpha = 0.6f
        showWidgetOverlay(view)
    }

    // ── LauncherCallbacks: calls from receivers and other screens ──
    override fun setHidden(hidden: Boolean) {}
    /** DockBackground calls this with false; SizeSettings with true after the dock's sizes changed. */
    override fun setAnimated(animated: Boolean) {
        // true also reloads every dock item so that new sizes apply; the background is redrawn in
        // both cases.
        if (animated) dock.reloadAll()
        applyDockBackground()
    }
    override fun setVisible(visible: Boolean) = onRefresh()
    override fun setLocked(locked: Boolean) {
        touchEnabled = !locked
    }
    /** Callers pass package, class, icon and label: the drawer entry takes the new label and icon. */
    override fun onAppAdded(packageName: String, className: String, icon: Drawable?, label: String, notify: Boolean) {
        // Entries are keyed package/class, as loadApps builds them. An app that is not loaded is
        // skipped, and only the grid redraws.
        LauncherStore.appsByKey?.get("$packageName/$className")?.let { entry -> entry.label = label; icon?.let { entry.icon = it } }
        refreshGrid()
    }
    override fun onAppRemoved(packageName: String, user: UserHandle, className: String) = removePackage(packageName, user)
    /** An item edited in IconEdit or WallpaperSet: the pages and the dock show it anew from drag_drop_table. */
    override fun onIconLoaded(id: Int, iconData: ByteArray?, name: String, refresh: Boolean) = refreshAllPages()
    override fun onItemLoaded(item: ItemInfo) = onRefresh()
    override fun onShortcutsQueried(packages: Array<String>, user: UserHandle, enabled: Boolean, action: String) {}
    override fun onNotificationsCleared(packages: Array<String>) {}
    /** The app list anew (an icon pack chosen in IconPack; apps that came, changed or went, from LauncherStore.launcherCallback), then the pages. */
    override fun onReload() {
        loadApps()
        onRefresh()
    }
    override fun onIntent(intent: Intent) = refreshBadges()
    override fun onRestore() = onRefresh()
    override fun onCreateItems() {}
    override fun onClearAll() {}
    override fun onSearch() {}
    /** Rebuilds the pages and the dock from the database; the drawer takes its settings anew. */
    override fun onRefresh() {
        // The dock reloads in place, while loadPages rebuilds every page grid and the pager
        // adapter from page_table.
        dock.reloadAll()
        loadPages()
        drawer.loadSettings()
    }
    override fun onSync() {}
    /** Hidden calls this after it hid or unhid apps (the lifecycle's own call comes while STARTED): the drawer and home load anew. */
    public override fun onResume() {
        super.onResume()
        drawer.loadSettings()
        if (lifecycle.currentState != Lifecycle.State.STARTED) {
            loadApps()
            refreshAllPages()
        }
    }
    public override fun onPause() = super.onPause()
    override fun onFinish() = finish()

    // ── Badges and removed packages ──
    /** Shows the unread counts on the home, dock and drawer icons again. */
    fun refreshBadges() {
        dock.refreshBadges()
        pages.forEach { it.refreshBadges() }
        refreshGrid()
    }

    /** A package removed while the home runs: its items, folder rows and cached files go. */
    private fun removePackage(packageName: String, user: UserHandle) {
        // The activity's own user gets no serial, so the key is the bare package; another
        // profile's key carries its serial through makeUserKey.
        val serial = if (user == Process.myUserHandle()) null else getSystemService(UserManager::class.java).getSerialNumberForUser(user)
        AppsController().removePackage(this, LauncherStore.makeUserKey(packageName, serial))
        // The home is rebuilt from the database after the removal, and loadApps then drops the
        // package from the drawer lists.
        onRefresh()
        loadApps()
        Hidden.notifyRefresh()
    }

    // ── Widgets and shortcuts: the picker, the widget menu and the resize frame ──
    private var widgetPicker: WidgetPicker? = null
    private var widgetOverlay: WidgetOverlay? = null
    private var resizeFrame: View? = null
    /** The widget or shortcut being added while its bind, configure or create activity runs. */
    private var pendingItem: ItemInfo? = null
    private var menuOpened = false
    /**
     * Raw screen position of the last ACTION_DOWN, kept in left and top.
     */
    private var downAt = Rect()
    /**
     * The view is looked up on every access, not cached.
     */
    private val homeHolder get() = findViewById<MainHomeHolder>(R.id.homeHolder)

    /** True while the widget picker is shown. */
    val isWidgetsVisible get() = widgetPicker != null

    /** True while the dock is on screen. */
    val isDockShown get() = findViewById<View>(R.id.dock).isShown

    /** True while a menu is shown: then no item may be dropped into the drawer. */
    var isDrawerDropDisabled = false
        private set

    fun drawerDropDisabled(disabled: Boolean) {
        isDrawerDropDisabled = disabled
    }

    fun setMenuOpened(opened: Boolean) {
        menuOpened = opened
    }

    /** The menu is on its way out (true), or gone (false). */
    fun setMenuClosing(closing: Boolean) {
        // Only the end of the closing clears menuOpened, so gestures and Back still treat the menu
        // as open while it animates away.
        if (!closing) menuOpened = false
    }

    /** True when the last touch went down on [grid] where no item lies. */
    private fun isFreeArea(grid: HomeGridLayout?): Boolean {
        val page = grid ?: return false
        // Converts the raw down point into the grid's own coordinates. For example, a grid at (0,
        // 200) on screen and a touch at (40, 260) give x 40 and y 60.
        val at = IntArray(2).also { page.getLocationOnScreen(it) }
        val x = downAt.left - at[0]
        val y = downAt.top - at[1]
        // A touch outside the grid does not count as free.
        if (x !in 0 until page.width || y !in 0 until page.height) return false
        // Only children tagged with an ItemInfo count as items. Right and bottom are exclusive, so
        // a touch exactly on a child's right edge counts as free.
        return (0 until page.childCount).map(page::getChildAt).none { it.tag is ItemInfo && x in it.left until it.right && y in it.top until it.bottom }
    }

    /** Opens the picker of widgets and shortcut activities over the home screen. */
    fun showWidgetPicker() {
        // The picker stays in widgetPicker until a selection or Back clears it, and gestures do
        // nothing while it is set.
        widgetPicker = WidgetPicker(this, homeHolder, object : WidgetPicker.OnWidgetSelectListener {
            override fun onWidgetSelected(appInfo: AppInfo, view: View) = addFromPicker(appInfo)
        }, null, null)
    }

    /** A widget gets an id, bound where allowed (else the user is asked); a shortcut activity is asked for its shortcut. */
    private fun addFromPicker(appInfo: AppInfo) {
        // The picker is closed and cleared before the add begins, so gestures work again whatever
        // the outcome.
        widgetPicker?.dismiss()
        widgetPicker = null
        // A picker entry without a component adds nothing.
        val component = appInfo.component ?: return
        val item = ItemInfo()
        item.spanX = appInfo.spanX
        item.spanY = appInfo.spanY
        item.label = appInfo.label
        item.packageName = component.packageName
        item.drawable = appInfo.icon
        // pendingItem carries the item across the activity results that follow; onActivityResult
        // ignores any result while it is null.
        pendingItem = item
        try {
            // An entry with visible false takes the shortcut path; only visible entries become
            // widgets.
            if (!appInfo.visible) {
                val user = LauncherStore.parseUserKey(component.packageName)
                val activityInfo = appInfo.activityInfo
                // An app in another profile, whose key carries a user, is asked through
                // LauncherApps' config intent sender; the own profile uses CREATE_SHORTCUT on the
                // app's class.
                if (user.user != null && activityInfo != null) {
                    startIntentSenderForResult(LauncherStore.launcherApps.getShortcutConfigActivityIntent(activityInfo)!!, REQUEST_SHORTCUT, null, 0, 0, 0)
                } else {
                    startActivityForResult(Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName(user.packageName, component.className), REQUEST_SHORTCUT)
                }
                return
            }
            // The widget prefix on the class marks the stored row as a widget.
            item.className = LauncherStore.widgetPrefix + component.className
            // The id is allocated before binding, and every failure path below gives it back
            // through dropPendingItem.
            item.widgetId = AUGApplication.companion.appWidgetHost.allocateAppWidgetId()
            // Binding succeeds without asking only when the system allows this launcher to bind
            // the provider; otherwise the system's bind screen asks the user.
            if (AUGApplication.companion.appWidgetManager.bindAppWidgetIdIfAllowed(item.widgetId, component)) {
                configureWidget(item)
            } else {
                startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, item.widgetId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, component), REQUEST_BIND)
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            // Any exception drops the item and frees a widget id that was already allocated.
            dropPendingItem(item)
        }
    }

    /** Runs the provider's configure activity when it has one, else places the widget. */
    private fun configureWidget(item: ItemInfo) {
        val configure = AUGApplication.companion.appWidgetManager.getAppWidgetInfo(item.widgetId)?.configure
        if (configure == null) placeItem(item)
        else startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(configure)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, item.widgetId), REQUEST_CONFIGURE)
    }

    private fun dropPendingItem(item: ItemInfo) {
        // Only an item that holds a widget id gives one back to the host.
        if (item.widgetId != -1) AUGApplication.companion.appWidgetHost.deleteAppWidgetId(item.widgetId)
        pendingItem = null
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val item = pendingItem ?: return
        // The three request codes are consecutive, 71 to 73, so the range test admits exactly
        // them.
        if (requestCode !in REQUEST_BIND..REQUEST_SHORTCUT) return
        // A cancelled or failed step drops the pending item together with its widget id.
        if (resultCode != RESULT_OK) return dropPendingItem(item)
        when (requestCode) {
            REQUEST_BIND -> configureWidget(item)
            REQUEST_CONFIGURE -> placeItem(item)
            // A shortcut result without data is dropped in the same way as a failure.
            REQUEST_SHORTCUT -> addShortcut(item, data ?: return dropPendingItem(item))
        }
    }

    /** A shortcut row: the returned intent, name and icon (the activity's icon when none came). */
    @Suppress("DEPRECATION")
    private fun addShortcut(item: ItemInfo, data: Intent) {
        // Without EXTRA_SHORTCUT_INTENT there is nothing to launch, so the item is dropped.
        val intent = data.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT) ?: return dropPendingItem(item)
        item.className = LauncherStore.addPrefix
        // The intent is kept in its URI form, the form that launchEntry parses back.
        item.intentUri = intent.toUri(0)
        data.extras?.get(Intent.EXTRA_SHORTCUT_NAME)?.let { item.label = it.toString() }
        val iconResource = data.getParcelableExtra<Intent.ShortcutIconResource>(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)
        // The icon is taken from the returned bitmap first, then from the named resource in the
        // shortcut's package, and last from the picker entry's drawable; each is stored as PNG
        // bytes.
        item.icon = data.getParcelableExtra<Bitmap>(Intent.EXTRA_SHORTCUT_ICON)?.let { ThemeHelper.bitmapToPngBytes(it) }
            ?: iconResource?.let { r ->
                val res = packageManager.getResourcesForApplication(r.packageName)
                ThemeHelper.drawableToPngBytes(res.getDrawable(res.getIdentifier(r.resourceName, null, null), null))
            } ?: ThemeHelper.drawableToPngBytes(item.drawable)
        placeItem(item)
    }

    /** Stores a new item at the first cells of the current page that its span fits, and shows it. */
    fun placeItem(info: ItemInfo) {
        pendingItem = null
        val index = pager.currentItem
        val page = pages.getOrNull(index)
        // Origins are tried row by row, left to right, wherever the span still fits. For example,
        // 5 columns and a span of 2 try x from 0 to 3.
        for (y in 0..LauncherStore.repository.rowCount - info.spanY) for (x in 0..LauncherStore.repository.columnCount - info.spanX) {
            // A missing current page makes every cell fail, which ends in the no-room message.
            if (page != null && dragController.isFree(info, index, x, y)) {
                info.pageId = pageIds[index]
                info.cellX = x
                info.cellY = y
                // The row is saved to the database before the view is added to the page.
                ShortcutStore.INSTANCE.saveItem(info)
                page.addItem(info)
                return
            }
        }
        // When no cell fits, the widget id is given back and the user is told.
        dropPendingItem(info)
        Toast.makeText(this, R.string.no_room_on_page, Toast.LENGTH_SHORT).show()
    }

    /** The menu of a long-pressed widget. */
    private fun showWidgetOverlay(view: View) {
        val holder = homeHolder
        // The item's visible rectangle on screen is where the menu is placed.
        val rect = Rect().also { view.getGlobalVisibleRect(it) }
        // The long-pressed view's tag has to be its ItemInfo, which the menu is shown for.
        widgetOverlay = WidgetOverlay(this, holder, this, holder.width, holder.height).also { it.showForItem(rect, view.tag as ItemInfo) }
        // A tap beside the menu closes it.
        holder.getChildAt(holder.childCount - 1).setOnClickListener { widgetOverlay?.animateHide() }
    }

    /** Runs a reconfigurable widget's configure activity again. */
    fun showWidgetMenu(info: ItemInfo, widget: LauncherWidgetHostView) {
        widgetOverlay?.dismiss()
        // When the provider declares no configure activity, only the overlay closes.
        val configure = widget.appWidgetInfo?.configure ?: return
        startActivity(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, info.widgetId))
    }

    /** Removes a home item once the menu's click is done; a widget also gives back its id. */
    fun queueItemRemoval(info: ItemInfo) {
        // An item that is not inside a home grid is ignored.
        val page = info.view?.parent as? HomeGridLayout ?: return
        pager.post { if (info.widgetId != -1) page.deleteWidget(info) else page.deleteItem(info) }
    }

    /** Shows the resize frame over a widget (back, or a tap beside the handles, closes it); any other item opens IconEdit. */
    fun showItemEditor(info: ItemInfo) {
        // Only widgets, whose widgetId is not -1, get the resize frame.
        if (info.widgetId == -1) return editItem(info.packageName, info.className, LauncherStore.homeTag, info.id)
        val view = info.view ?: return
        val page = view.parent as? View ?: return
        val holder = homeHolder
        val pageAt = IntArray(2).also { page.getLocationInWindow(it) }
        val holderAt = IntArray(2).also { holder.getLocationInWindow(it) }
        // A cell's size is the widget's size divided by its span, so 400 px over a span of 4 gives
        // 100 px per cell. The last argument is the page's vertical offset inside the holder.
        WidgetResizer(this, holder, info, dragController, view.layoutParams.width / info.spanX, view.layoutParams.height / info.spanY,
            LauncherStore.repository.rowCount, LauncherStore.repository.columnCount, pageAt[1] - holderAt[1])
        // The holder's newest child is the resizer's frame; keeping it in resizeFrame lets Back
        // and performGesture see that it is open.
        resizeFrame = holder.getChildAt(holder.childCount - 1).apply { setOnClickListener { closeResizeFrame() } }
    }

    private fun closeResizeFrame() {
        homeHolder.removeView(resizeFrame)
        resizeFrame = null
    }

    // ── The app drawer and folders ──
    private lateinit var drawer: MainAppDrawerHolder
    private lateinit var drawerGrid: DrawerGrid
    private lateinit var drawerGesture: GestureController
    private var folderPanel: FolderPanel? = null
    private var folderDialog: InputDialog? = null
    /** Set when a folder changed while the drawer was shut: the drawer reloads when it opens. */
    private var drawerPending = false
    /** The name of the folder shown last. */
    var folderName = ""
    /**
     * True only when ISNAVINDISP is on and ISINVISNAV is off.
     */
    val isNavBarShown get() = LauncherStore.prefs.getBoolean("ISNAVINDISP", false) && !LauncherStore.prefs.getBoolean("ISINVISNAV", false)
    val navBarColor get() = if (LauncherStore.prefs.getBoolean("BLACKSYSTEMDECORNAV", false)) Color.BLACK else Color.TRANSPARENT

    /** The drawer: its list, its open/close drag (also the dock's), and the app lists it shows. */
    private fun setupDrawer(): GestureController {
        drawer = findViewById(R.id.drawerHolder)
        drawerGrid = findViewById(R.id.recyclerView)
        drawerGrid.onItemClick = { launchEntry(it) }
        drawerGrid.onItemLongClick = { showDrawerEntryMenu(it) }
        // The controller reports each open and close; a drawer opened while drawerPending is set
        // is rebuilt at that moment.
        drawerGesture = GestureController(drawer) { open -> if (open && drawerPending) refreshDrawer() }
        drawer.setSwipeActionForDrawer(drawerGesture)
        drawer.loadSettings()
        loadApps()
        return drawerGesture
    }

    /**
     * Every launchable activity of each profile into the store's lists (by label), then the folders. A label and icon
     * stored in AppFileCache (IconEdit) come first; with ICONPACK on, the chosen pack's icon where its appfilter names the app.
     */
    fun loadApps() {
        val apps = ArrayList<AppItem>()
        val map = HashMap<String, AppItem>()
        // The pack counts only while ICONPACK is on; otherwise pack is null and the filter is
        // empty.
        val pack = LauncherStore.prefs.getString("ICONPACKPACKAGE", null)?.takeIf { LauncherStore.prefs.getBoolean("ICONPACK", false) }
        val filter = pack?.let { IconSelectorFromPack.readAppFilter(packageManager, it) }.orEmpty()
        // The appfilter is keyed ComponentInfo{key/class}. A name the pack has no drawable for
        // (identifier 0) falls back to the next icon source.
        fun packIcon(key: String, className: String) = filter["ComponentInfo{$key/$className}"]?.let { name ->
            packageManager.getResourcesForApplication(pack!!).getIdentifier(name, "drawable", pack)
                .takeIf { it != 0 }?.let { packageManager.getDrawable(pack, it, null) }
        }
        fun add(key: String, className: String, label: String, icon: Drawable?) {
            val app = AppItem(key, className)
            // A label from AppFileCache overrides the system label, while appLabel always keeps
            // the system one.
            app.label = AppFileCache.instance.readDrawerLabel(key, className) ?: label
            app.appLabel = label
            // The icon is chosen in this order: the edited icon from AppFileCache, the pack's
            // icon, then the activity's own icon.
            app.icon = AppFileCache.instance.loadDrawerIcon(key, className) ?: packIcon(key, className) ?: icon
            app.previewIcon = app.icon
            app.resolvedKey = "$key/$className"
            app.userSerial = LauncherStore.parseUserId(key)
            apps.add(app)
            map[app.resolvedKey!!] = app
        }
        val launchable = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // The calling user's launchable activities come from PackageManager and get plain package
        // keys.
        for (info in packageManager.queryIntentActivities(launchable, 0))
            add(info.activityInfo.packageName, info.activityInfo.name, info.loadLabel(packageManager).toString(), info.loadIcon(packageManager))
        // Other profiles are listed through LauncherApps; the entry with a null serial is the own
        // user, which the loop above already covered.
        for ((serial, user) in LauncherStore.userProfiles) if (serial != null)
            for (info in LauncherStore.launcherApps.getActivityList(null, user))
                add(LauncherStore.makeUserKey(info.componentName.packageName, serial), info.componentName.className, info.label.toString(), info.getBadgedIcon(0))
        apps.sortWith(Comparator(AppNameOrder))
        // Each hide row becomes a name/cla key, and rows whose app is not loaded are dropped by
        // mapNotNullTo.
        LauncherStore.hiddenAppList = DatabaseManager.hideDb.rawQuery("SELECT name,cla FROM hide", null).use { c ->
            generateSequence { if (c.moveToNext()) "${c.getString(0)}/${c.getString(1)}" else null }.mapNotNullTo(ArrayList()) { map[it] }
        }
        // The store's lists are assigned only once they are complete.
        LauncherStore.allApps = apps
        LauncherStore.appsByKey = map
        LauncherStore.hiddenAppsListed = LauncherStore.isShowHiddenApps
        refreshDrawer()
    }

    fun openDrawer() = drawerGesture.open()

    /** Rebuilds the drawer list (folders first, then the apps in no folder) from the loaded apps. */
    fun refreshDrawer() {
        // The pending flag is cleared before the rebuild, so the drawer's open callback does not
        // rebuild it again.
        drawerPending = false
        FolderLoader(this)
        drawerGrid.showApps(LauncherStore.visibleApps.orEmpty())
    }

    /** Redraws the drawer's entries. */
    fun refreshGrid() = drawerGrid.adapter?.notifyDataSetChanged()

    /**
     * Reloads every page grid and the dock in place, without building a new pager adapter.
     */
    fun refreshAllPages() {
        for (page in pages) page.reloadAll()
        dock.reloadAll()
    }

    /** Opens the drawer folder [id], or the home folder [id] when [byPackage]. */
    fun openFolder(id: String, byPackage: Boolean): Boolean {
        // The panel is built and initViews runs on first use only; later calls reuse the same
        // panel.
        val panel = folderPanel ?: FolderPanel(this, findViewById(R.id.folderHost), findViewById(R.id.dragHost),
            resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels).also { folderPanel = it; it.initViews() }
        // The add button shows only for drawer folders, whose contents pickAppForFolder edits.
        panel.getPanel().findViewById<View>(R.id.addicon).visibility = if (byPackage) View.GONE else View.VISIBLE
        panel.getPanel().findViewById<View>(R.id.addicon).setOnClickListener { pickAppForFolder() }
        return panel.show(id, true, byPackage)
    }

    /** Lists the drawer's apps that are in no folder; the chosen one joins the open drawer folder at its end. */
    private fun pickAppForFolder() {
        // Without an open drawer folder no list is shown.
        val folderId = LauncherStore.openFolderId ?: return
        // Folders themselves are left out of the choices.
        val apps = LauncherStore.visibleApps.orEmpty().filter { it.summary != LauncherStore.folderPackage }
        AlertDialog.Builder(this).setItems(apps.map { it.label }.toTypedArray()) { _, which ->
            val position = DatabaseManager.folderDb.rawQuery("SELECT IFNULL(MAX(position) + 1, 0) FROM folderapps WHERE id=?", arrayOf(folderId)).use { it.moveToFirst(); it.getInt(0) }
            // The new row's position is one past the folder's highest, or 0 in an empty folder;
            // positions 0 to 2 give 3.
            DatabaseManager.folderDb.execSQL("INSERT INTO folderapps VALUES(?,?,?,?)", arrayOf<Any?>(folderId, apps[which].key, apps[which].summary, position))
            // The icon is redrawn, and the panel is hidden and shown again so that it lists the
            // new app.
            refreshFolderIcon(folderId)
            folderPanel?.hide(false)
            folderPanel?.show(folderId, false, false)
        }.show()
    }

    fun updateFolderName(name: String) {
        folderName = name
        folderPanel?.updateTitle()
    }

    /** A copy of the loaded entry of "package/class", or null when it is not installed. */
    fun findInstalledApp(packageName: String?, className: String?): AppItem? = findAppDetailCached(packageName, className)?.let { AppItem(it) }

    /** Draws the folder's icon anew: a home folder's on the pages, a drawer folder's in the drawer. */
    fun refreshFolderIcon(id: String) {
        // isFolderId decides the kind: an id found in drag_drop_folder_table belongs to a home
        // folder.
        if (isFolderId(id)) {
            DragDropIconLoader().removeDragDropEntry(id)
            refreshAllPages()
        } else {
            FolderIconLoader().removeFolder(id)
            refreshDrawer()
        }
    }

    /** Starts a tapped entry: a folder opens, a shortcut runs its intent, an app starts. */
    fun launchEntry(app: AppItem) {
        when {
            // A folder uses its key as its id, and a page item type marks a home folder.
            app.summary == LauncherStore.folderPackage -> openFolder(app.key!!, app.itemType == LauncherStore.pageItemType)
            // A stored intent URI is parsed and started in a new task.
            app.intent != null -> startActivity(Intent.parseUri(app.intent, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else -> LauncherStore.launchApp(app.key!!, app.summary!!)
        }
    }

    fun markPending() {
        drawerPending = true
    }

    /** An item dragged out of the open folder leaves it: to the drawer, or to a free home cell (the drag's refreshFolderIcon then redraws the folder). */
    fun handleFolderDrag(controller: DragController) {
        val app = controller.dragItem ?: return
        // An item from a home folder is deleted by its row id, held in rank, and placed again as a
        // new home item on a free cell.
        if (app.itemType == LauncherStore.pageItemType) {
            ShortcutStore.INSTANCE.deleteItemById(app.rank)
            ShortcutStore.INSTANCE.placeNewItem(ItemInfo().apply {
                packageName = app.key
                className = app.summary
                label = app.label
                currentIcon = app.iconBytes
                intentUri = app.intent
            })
        } else {
            // An item from a drawer folder loses only its folderapps row.
            DatabaseManager.folderDb.execSQL("DELETE FROM folderapps WHERE id=? AND pname=? AND cname=?", arrayOf<Any?>(app.parentId, app.key, app.summary))
        }
        folderPanel?.hide(true)
    }

    /** Shows [app]'s icon, label and unread count in an icon view (launcherview_icon_and_text), sized as SizeSettings stores (px):
     *  the drawer type's keys, or with [prefix] "FOLDER" the folder type's. */
    fun bindAppView(app: AppItem, view: View, prefix: String = "") {
        val prefs = LauncherStore.prefs
        val card = view.findViewById<View>(R.id.cardView)
        // The card is square: its height takes the width set from IMGHEIGHT.
        card.layoutParams = card.layoutParams.apply { width = prefs.getInt(prefix + "IMGHEIGHT", 50); height = width }
        card.visibility = if (prefs.getBoolean(prefix + "IMGVISIBLE", true)) View.VISIBLE else View.GONE
        view.findViewById<ImageView>(R.id.icon).setImageDrawable(app.icon)
        view.findViewById<TextView>(R.id.iconName).apply {
            text = app.label
            setTextSize(TypedValue.COMPLEX_UNIT_PX, prefs.getInt(prefix + "TXTSIZE", 10).toFloat())
            setTextColor(prefs.getInt(prefix + "TXTCLR", Color.BLACK))
            visibility = if (prefs.getBoolean(prefix + "TXTVISIBLE", true)) View.VISIBLE else View.GONE
        }
        view.alpha = 1f
        // An app without a key stops here, before any badge is shown.
        HomeGridLayout.showBadge(view, BadgeStore.getBadge(app.key ?: return))
    }

    fun onDragStopped() {
        // Folder changes marked pending during a drag are applied once it stops.
        if (drawerPending) refreshDrawer()
    }

    fun getFolderNameDialog(): InputDialog? = folderDialog

    fun showFolderNameDialog() {
        folderDialog = InputDialog(this, FolderRenameListener(folderName, this), folderName,
            getString(R.string.rename_folder), getString(R.string.rename_folder_msg), getString(R.string.unnamed_folder))
        folderDialog!!.show()
    }

    /** Back closes the resize frame, the widget menu, the picker, the open folder, then the drawer. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val picker = widgetPicker
        val panel = folderPanel
        when {
            // Each Back handles only the first open layer, in this order.
            resizeFrame != null -> closeResizeFrame()
            menuOpened -> widgetOverlay?.animateHide()
            // The picker may handle Back itself, and it is forgotten only when it reports true.
            picker != null -> if (picker.onBackPressed()) widgetPicker = null
            panel != null && panel.getPanel().isAttachedToWindow -> panel.hide(true)
            drawer.visibility == View.VISIBLE -> drawerGesture.close()
            // Home stays open: Back goes on only to a callback such as the page overview's.
            else -> if (onBackPressedDispatcher.hasEnabledCallbacks()) super.onBackPressed()
        }
    }

    // ── The page overview (app.overlay): a pinch on home shows the pages to add, remove, reorder ──
    private var overview: OverlayPanel? = null
    private var pinchScale = 1f
    /**
     * Built on the first touch from dispatchTouchEvent. Quick scale is off, so a double tap
     * followed by a drag does not count as a pinch.
     */
    private val pinch by lazy {
        ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                pinchScale = 1f
                // A pinch is ignored while the overview is open.
                return overview == null
            }
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Factors multiply across events, so 0.9 and then 0.85 give 0.765.
                pinchScale *= detector.scaleFactor
                return true
            }
            override fun onScaleEnd(detector: ScaleGestureDetector) {
                // Only a pinch that ends below 0.8 of its starting span opens the overview: 0.765
                // opens it, 0.85 does not.
                if (pinchScale < 0.8f) openOverview()
            }
        }).apply { isQuickScaleEnabled = false }
    }

    /** Shows every page as a thumbnail, the main page marked, over home until back is pressed. */
    fun openOverview() {
        // MAINHOMEPAGE is compared with list positions, not page ids.
        val main = LauncherStore.prefs.getInt("MAINHOMEPAGE", 0)
        val items = pages.mapIndexedTo(ArrayList()) { index, page ->
            PageHolder().apply {
                pageId = pageIds[index]
                position = index
                setSelectedQuietly(index == main)
                // A page not laid out yet (width 1 or less) gets no thumbnail; the others are
                // drawn at half scale into a half-size bitmap.
                if (page.width > 1) setThumbnail(Bitmap.createBitmap(page.width / 2, page.height / 2, Bitmap.Config.ARGB_8888)
                    .also { Canvas(it).run { scale(0.5f, 0.5f); page.draw(this) } })
            }
        }
        overview = OverlayPanel(this, findViewById(R.id.homeHolder), findViewById(R.id.overviewHost), items,
            AnimationUtils.loadAnimation(this, android.R.anim.fade_in), AnimationUtils.loadAnimation(this, android.R.anim.fade_out))
        // The callback is tied to this activity's lifecycle and removes itself on its first Back,
        // so one Back closes one overview.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                remove()
                overview?.hide()
                overview = null
            }
        })
    }

    // ── Settings screens: the dock drawn with DockBackground's values ──
    /** DOCKBK*: corner radii, stroke, colours, and a 5dp margin on each side switched on. */
    private fun applyDockBackground() {
        val prefs = LauncherStore.prefs
        // Each corner's stored radius fills both its x and y slots, in GradientDrawable's order:
        // top-left, top-right, bottom-right, bottom-left.
        val radii = listOf("DOCKBKlefttop", "DOCKBKrighttop", "DOCKBKrightbottom", "DOCKBKleftbottom")
            .flatMap { val r = prefs.getInt(it, 0).toFloat(); listOf(r, r) }
        dock.background = GradientDrawable().apply {
            cornerRadii = radii.toFloatArray()
            setColor(prefs.getInt("DOCKBKbkclr", 0x10FFFFFF))
            setStroke(prefs.getInt("DOCKBKstrokesize", 0), prefs.getInt("DOCKBKstrokeclr", 0x10FFFFFF))
        }
        val margin = { key: String -> if (prefs.getBoolean(key, false)) dpToPx(5) else 0 }
        (dock.layoutParams as ViewGroup.MarginLayoutParams)
            .setMargins(margin("DOCKBKmleft"), margin("DOCKBKmtop"), margin("DOCKBKmright"), margin("DOCKBKmbottom"))
        dock.requestLayout()
    }

    // ── Icon and label editing ──
    /** Opens IconEdit on an app, shortcut or folder: [from] the home screen (drag_drop_table row [id]) or the drawer. */
    fun editItem(packageName: String?, className: String?, from: String, id: Int) = startActivity(Intent(this, IconEdit::class.java)
        .putExtra("packageName", packageName).putExtra("className", className).putExtra("from", from).putExtra("id", id))

    // ── Hidden apps: the drawer's hide action, beside its edit action ──
    /** A long press on a drawer entry (an app or a folder) offers to edit it in IconEdit or to hide it; an app also to put it in a new folder or on home. */
    private fun showDrawerEntryMenu(app: AppItem) {
        val entries = arrayOf(getString(R.string.menu_edit), getString(R.string.hide_app), getString(R.string.new_folder), getString(R.string.add_to_home))
        // A folder entry gets only the first two choices, edit and hide, while an app gets all
        // four.
        AlertDialog.Builder(this).setItems(entries.sliceArray(0 until if (app.summary == LauncherStore.folderPackage) 2 else 4)) { _, which ->
            if (which == 0) return@setItems editItem(app.key, app.summary, LauncherStore.drawerTag, 0)
            if (which == 2) return@setItems newFolder(app)
            if (which == 3) return@setItems addToHome(app)
            // The remaining choice, hide at index 1, hands the app to Hidden through appsToHide.
            LauncherStore.appsToHide = arrayListOf(app)
            startActivity(Intent(this, Hidden::class.java).putExtra("TOHIDE", true))
        }.show()
    }

    /** A new drawer folder holding [app]; the drawer shows it and it opens. */
    private fun newFolder(app: AppItem) {
        // The new id is one past the highest in the folder table, or 1 when the table is empty.
        val id = DatabaseManager.folderDb.rawQuery("SELECT IFNULL(MAX(id), 0) + 1 FROM folder", null).use { it.moveToFirst(); it.getInt(0) }
        DatabaseManager.folderDb.execSQL("INSERT INTO folder VALUES(?,?)", arrayOf<Any?>(id, getString(R.string.unnamed_folder)))
        // The app enters the new folder at position 0.
        DatabaseManager.folderDb.execSQL("INSERT INTO folderapps VALUES(?,?,?,?)", arrayOf<Any?>(id, app.key, app.summary, 0))
        refreshDrawer()
        openFolder(id.toString(), false)
    }

    /** Puts [app] on a free home cell (ShortcutStore.placeNewItem, as a pin request does) and shows it. */
    private fun addToHome(app: AppItem) {
        val item = ItemInfo()
        item.packageName = app.key
        item.className = app.summary
        // placeNewItem returns null when no cell is free; a placed item refreshes the whole home
        // through onItemLoaded.
        ShortcutStore.INSTANCE.placeNewItem(item)?.let { onItemLoaded(it) } ?: Toast.makeText(this, R.string.not_enough_space, Toast.LENGTH_SHORT).show()
    }

    // ── Gesture actions: quick actions, global actions through the accessibility service, the lock screen ──
    /** The gesture run last: it runs again once the permission it asked for is granted. */
    private var lastGesture = ""
    private val quickActions by lazy {
        QuickActions(this, object : QuickActions.ActionListener {
            override fun showMessage(message: String) = Toast.makeText(this@HomeActivity, message, Toast.LENGTH_SHORT).show()
            override fun showPermissionRationale(permission: String) = showMessage(getString(R.string.permission_needed_msg, permission))
            // Each request code maps to one permission, and an unknown code throws from getValue.
            override fun requestPermission(requestCode: Int) =
                ActivityCompat.requestPermissions(this@HomeActivity, arrayOf(QUICK_PERMISSIONS.getValue(requestCode)), requestCode)
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant of the first permission for a known code replays the last gesture.
        if (requestCode in QUICK_PERMISSIONS && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) performGesture(lastGesture)
    }

    /** Hands [id] to ExpandNotificationAccessibilityService; asks the user to turn it on when it is off. */
    private fun globalAction(id: Int) {
        val manager = getSystemService(AccessibilityManager::class.java)
        // The service counts as on when its class name is among the enabled services of any
        // feedback type.
        if (manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                .none { it.resolveInfo?.serviceInfo?.name == ExpandNotificationAccessibilityService::class.java.name }) {
            Toast.makeText(this, R.string.enable_accessibility_msg, Toast.LENGTH_LONG).show()
            return startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        @Suppress("DEPRECATION")
        manager.sendAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED).also {
            // The event carries the global action id in its action field and this package as its
            // source.
            it.action = id
            it.packageName = packageName
        })
    }

    /** The main menu (MainMenuListener): settings, drawer settings, app lock, hidden apps, help. */
    fun showMainMenu() = ChoiceDialog(this, MainMenuListener(this), resources.getStringArray(R.array.main_menu),
        intArrayOf(R.drawable.menu_entry, R.drawable.menu_entry, R.drawable.ic_app_lock, R.drawable.menu_entry, R.drawable.menu_entry), "main_menu").showDialog()

    /** Locks the screen through AdminReceiver's device admin; asks for the admin first. */
    private fun lockScreen() {
        val admin = ComponentName(this, AdminReceiver::class.java)
        val policy = getSystemService(DevicePolicyManager::class.java)
        // Without an active admin nothing is locked; the user is sent to the screen that enables
        // it.
        if (policy.isAdminActive(admin)) policy.lockNow()
        else startActivity(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin))
    }

    companion object {
        /** The quick-action rows' package names (QuickActions). */
        @JvmField val quickActionNames = listOf("torch", "wifi", "hotspot", "data", "bluetooth", "call")
        @JvmField val companion = this
        /** The running home screen, while there is one. */
        @JvmStatic var instance: HomeActivity? = null

        /**
         * Rounds to the nearest pixel at the system density: 75 dp at density 2.75 is 206.25, plus
         * 0.5 and truncated, giving 206.
         */
        @JvmStatic fun dpToPx(dp: Int) = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

        /** The app entry of "package/class" as loaded in the store, or null. */
        @JvmStatic fun findAppDetailCached(key: String?, summary: String?): AppItem? =
            if (key == null || summary == null) null else LoadLatchRegistry.INSTANCE.findClassEntry(key, summary)

        /** As findAppDetailCached, else asks the system for the activity. */
        @JvmStatic
        fun findAppDetail(key: String?, summary: String?): AppItem? {
            findAppDetailCached(key, summary)?.let { return it }
            if (key == null || summary == null) return null
            // The key may carry a profile serial; parseUserKey gives the bare package and its
            // UserHandle.
            val user = LauncherStore.parseUserKey(key)
            // A failed resolve and an activity that does not resolve both give null.
            val info = try {
                LauncherStore.launcherApps.resolveActivity(Intent().setClassName(user.packageName, summary), user.userHandle)
            } catch (e: Exception) {
                null
            } ?: return null
            return AppItem(key, summary).apply {
                label = info.label.toString()
                appLabel = label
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
            LauncherStore.hiddenAppsListed = false
        }

        /** True when the package is one of the hidden apps (hiddenAppList: the hide table's list; allApps holds every app). */
        @JvmStatic fun isInHiddenList(packageName: String) = LauncherStore.hiddenAppList.orEmpty().any { it.key == packageName }

        private fun showBars(types: Int, show: Boolean) {
            // Does nothing when no home screen is running or the window has no controller.
            val window = instance?.window ?: return
            val controller = WindowCompat.getInsetsController(window, window.decorView) ?: return
            if (show) controller.show(types) else controller.hide(types)
        }

        /** Shows or hides the status bar as SHOWSTATUS says. */
        @JvmStatic
        fun applyStatusVisibility(fromTouch: Boolean) =
            showBars(WindowInsetsCompat.Type.statusBars(), LauncherStore.prefs.getBoolean("SHOWSTATUS", true))

        /** Hides the navigation bar when ISINVISNAV says so. */
        @JvmStatic
        fun applyNavVisibility(fromTouch: Boolean) =
            showBars(WindowInsetsCompat.Type.navigationBars(), !LauncherStore.prefs.getBoolean("ISINVISNAV", false))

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
            // The offset spreads the pages over 0 to 1: position 2 of 5 gives 2 / 4 = 0.5, and a
            // single page stays centred at 0.5.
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

        /**
         * where goes into the SQL text, while the values go through bound arguments.
         */
        private fun isInHideTable(where: String, vararg args: String) =
            DatabaseManager.instance.hideDb.rawQuery("SELECT 1 FROM hide WHERE $where", args).use { it.count > 0 }

        /** An app the user hid (its class is in the hide table). */
        @JvmStatic fun isHiddenApp(className: String) = isInHideTable("cla=?", className)

        /** A folder the user hid (its id is in the hide table with the folder marker). */
        @JvmStatic fun isHiddenFolder(folderId: String) = isInHideTable("name=? AND cla=?", folderId, LauncherStore.folderPackage)

        /** A home folder's unread count is the sum of the counts of the items in it. */
        @JvmStatic
        fun refreshFolderBadge(folderId: String) {
            // Every drag_drop_table row whose pageid equals the folder id counts as an item of
            // that folder.
            var total = 0
            DatabaseManager.instance.viewDb.rawQuery("SELECT pname FROM drag_drop_table WHERE pageid=?", arrayOf(folderId)).use {
                while (it.moveToNext()) total += BadgeStore.getBadge(it.getString(0))
            }
            BadgeStore.setCount(folderId, total)
        }

        // --- Widgets and shortcuts ---
        private const val REQUEST_BIND = 71
        private const val REQUEST_CONFIGURE = 72
        private const val REQUEST_SHORTCUT = 73


        // --- The app drawer and folders ---

        /** A home folder's id is a drag_drop_folder_table row; drawer folders are folder table ids. */
        @JvmStatic
        fun isFolderId(id: String) =
            DatabaseManager.viewDb.rawQuery("SELECT 1 FROM drag_drop_folder_table WHERE id=?", arrayOf(id)).use { it.count > 0 }

        /** Removes the home items that show the drawer folder [folderId]. */
        @JvmStatic
        fun removeFolderShortcut(context: Context, folderId: String?) {
            // A home item that shows a drawer folder stores the folder's id as pname and the
            // folder marker as cname.
            DatabaseManager.viewDb.execSQL("DELETE FROM drag_drop_table WHERE pname=? AND cname=?", arrayOf<Any?>(folderId, LauncherStore.folderPackage))
        }

        /** Height kept free at the top for the status bar while it shows. */
        @JvmStatic fun getTopInset() = if (LauncherStore.prefs.getBoolean("SHOWSTATUS", true)) getStatusHeightPref() else 0

        // --- Hidden apps ---

        /** A drawer folder that is gone: its home items and its cached icon go too. */
        @JvmStatic
        fun removeFolder(context: Context, folderId: String) {
            removeFolderShortcut(context, folderId)
            FolderIconLoader().removeFolder(folderId)
        }

        // --- Gesture actions ---
        /** QuickActions' request codes and the permission each one asks for. */
        private val QUICK_PERMISSIONS = mapOf(100 to Manifest.permission.READ_CONTACTS, 200 to Manifest.permission.CALL_PHONE,
            300 to Manifest.permission.CAMERA, 400 to Manifest.permission.BLUETOOTH_ADMIN, 500 to Manifest.permission.CHANGE_WIFI_STATE)
    }
}
