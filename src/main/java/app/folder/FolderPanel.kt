/*
 * Shows the items of one folder or one page as a full-screen grid panel laid over the host layout,
 * and serves as the drag listener for that grid. show() reads the title from the database, applies
 * the FOLDER* preferences, loads AppDetail rows from folderDb (folder mode) or from viewDb's
 * drag_drop_table (page mode), binds them to the DragGridView, attaches the panel and can run the
 * slide-in animation; hide() removes the panel right away or when the hide animation ends. Each
 * load stores LauncherStore.openFolderId, and refreshAppInFolder and refreshDragItem later read it
 * to find the open container. initViews must run before show, dispatchTouch or stopDrag, because
 * the DragController is created there.
 */
package app.folder

import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import app.drag.DragController
import app.drag.DragListener
import app.setup.CursorUtils
import app.setup.DatabaseManager
import app.setup.MainHandlers
import app.gl.launcher.AppDetail
import app.gl.launcher.BadgeStore
import app.gl.launcher.DragDropIconLoader
import app.gl.launcher.LauncherStore
import app.gl.launcher.R
import g.app.gl.al.ThemeHelper
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.grid.DragGridView

/**
 * Full-screen folder/page viewer.
 */
class FolderPanel(
    private val mContext: HomeActivity,
    private val host: RelativeLayout,
    private val dragHost: RelativeLayout,
    private val screenWidth: Int,
    private val screenHeight: Int
) : DragListener {

    /**
     * Created in initViews; stopDrag and dispatchTouch throw UninitializedPropertyAccessException
     * if they are called before that.
     */
    private lateinit var controller: DragController
    /**
     * A new menu is built by setupMenu on every show; hide only dismisses it while isVisible is
     * true, and that happens only after show has built it.
     */
    private lateinit var popupMenu: PopupMenu
    /**
     * Volatile because the background thread started from show's layout listener reads it to
     * decide whether to push grid bounds.
     */
    @Volatile private var isVisible = false
    /**
     * Each loader replaces this with a fresh list, and show hands that list to the grid; it stays
     * null until the first load runs past the allApps check.
     */
    private var apps: MutableList<AppDetail>? = null

    /**
     * Inflated once without a parent and reused for every show; the panel is added to and removed
     * from host each time rather than re-inflated.
     */
    private val panelView: ViewGroup =
        LayoutInflater.from(mContext).inflate(R.layout.folderlayout, null, false) as ViewGroup

    private val panel: ViewGroup = panelView.findViewById(R.id.panel)

    private val topTouchArea: View = panelView.findViewById(R.id.topTouchAreaView)

    private val gridView: DragGridView = panelView.findViewById(R.id.gridView1)

    private val animHide: Animation = AnimationUtils.loadAnimation(mContext, R.anim.push_up_out)

    private val animShow: Animation = AnimationUtils.loadAnimation(mContext, R.anim.abc_slide_in_bottom)

    /**
     * The same MATCH_PARENT params object is passed to host.addView on every show.
     */
    private val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

    /**
     * The panel is detached only when the hide animation ends, so an animated hide keeps the view
     * attached until the slide-out has finished.
     */
    init {
        animHide.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                detachView()
            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
        })
    }

    /**
     * Fills the rect with the view's visible area in screen coordinates; the Boolean that
     * getGlobalVisibleRect returns is ignored.
     */
    private fun visibleBoundsOf(view: View): Rect {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        return rect
    }

    private fun detachView() {
        host.removeView(panelView)
    }

    // ── Data loading ──────────────────────────────────────────────────────────

    private fun setTitleFromFolder(folderId: String): Boolean {
        // If a folder row exists, its name is pushed to the activity and true is returned; the
        // cursor is closed on both branches, and false makes show abort.
        val cursor = DatabaseManager.folderDb.rawQuery(
            "SELECT name FROM folder WHERE id=$folderId", null
        )
        return if (cursor.moveToNext()) {
            mContext.updateFolderName(cursor.getString(0))
            cursor.close()
            true
        } else {
            cursor.close()
            false
        }
    }

    private fun setTitleFromApp(packageName: String): Boolean {
        // Page-mode title: the label of the first drag_drop_table row whose pname matches, passed
        // as a bound argument.
        val cursor = DatabaseManager.viewDb.rawQuery(
            "SELECT label FROM drag_drop_table WHERE pname=?", arrayOf(packageName)
        )
        return if (cursor.moveToNext()) {
            mContext.updateFolderName(cursor.getString(0))
            cursor.close()
            true
        } else {
            cursor.close()
            false
        }
    }

    private fun loadFolderApps(folderId: String): Int {
        // openFolderId is set before the allApps check, so later refreshAppInFolder calls use
        // this folder even when loading returns -1.
        LauncherStore.openFolderId = folderId
        // Returns -1 before any query, and apps keeps its previous contents.
        if (LauncherStore.allApps == null) return -1
        apps = null
        apps = ArrayList()
        // The id is parsed before the query, so a non-numeric folder id throws
        // NumberFormatException here.
        val parentId = LauncherStore.openFolderId!!.toInt()
        val cursor = DatabaseManager.folderDb.rawQuery(
            "SELECT * FROM folderapps WHERE id=$folderId ORDER BY position ASC", null
        )
        // Rows arrive in position order, and rows whose app is no longer installed are skipped, so
        // the count returned can be smaller than the number of rows.
        while (cursor.moveToNext()) {
            val app = createAppFromFolderCursor(cursor, parentId)
            app?.let { apps!!.add(it) }
        }
        cursor.close()
        return apps!!.size
    }

    private fun loadPageApps(pageId: String): Int {
        // Page mode shares openFolderId with folder mode; refreshDragItem reads it as the page id.
        LauncherStore.openFolderId = pageId
        if (LauncherStore.allApps == null) return -1
        apps = null
        apps = ArrayList()
        val cursor = DatabaseManager.viewDb.rawQuery(
            "SELECT id,x,pname,cname,label,current_icon,icon,intent " +
                "FROM drag_drop_table WHERE pageid=$pageId ORDER BY x ASC", null
        )
        // Parsed after the query has run, so a non-numeric page id throws here and the cursor is
        // left open.
        val parentId = pageId.toInt()
        while (cursor.moveToNext()) {
            val app = createAppFromDragCursor(cursor, parentId)
            app?.let { apps!!.add(it) }
        }
        cursor.close()
        return apps!!.size
    }

    /**
     * Reads columns 1 and 2 as the two lookup keys for findInstalledApp and column 3 as the
     * position, then stamps position and parentId on the object it got back. Returns null when the
     * app is not installed.
     */
    private fun createAppFromFolderCursor(cursor: Cursor, folderId: Int): AppDetail? {
        val appDetail = mContext.findInstalledApp(cursor.getString(1), cursor.getString(2))
        if (appDetail != null) {
            appDetail.position = cursor.getInt(3)
            appDetail.parentId = folderId
            return appDetail
        }
        return null
    }

    /**
     * Column indexes follow the SELECT list id,x,pname,cname,label,current_icon,icon,intent. The
     * row is resolved as a folder entry, then as an entry with its own intent, then as an
     * installed app. The first two branches delete their row when no icon can be found.
     */
    private fun createAppFromDragCursor(cursor: Cursor, pageId: Int): AppDetail? {
        val appDetail = AppDetail()
        appDetail.rank = cursor.getInt(0)
        appDetail.itemType = LauncherStore.pageItemType
        appDetail.parentId = pageId
        appDetail.position = cursor.getInt(1)
        appDetail.key = cursor.getString(2)
        appDetail.summary = cursor.getString(3)
        appDetail.label = cursor.getString(4)
        appDetail.iconBytes = cursor.getBlob(5)
        // Folder items are matched by exact class name before the shortcut prefix test, so they
        // never reach the later branches.
        if (appDetail.summary!! == LauncherStore.folderPackage) {
            // Icon comes from the stored blob, else it is loaded by package; rows without any icon are removed
            if (appDetail.iconBytes != null) {
                // An empty blob is not decoded, so the icon stays null and the loader below is
                // tried.
                if (appDetail.iconBytes!!.isNotEmpty()) {
                    appDetail.icon = ThemeHelper.decodeDrawable(mContext, appDetail.iconBytes)
                }
            }
            if (appDetail.icon == null) {
                appDetail.icon = DragDropIconLoader().getDragDropEntry(appDetail.key, mContext, true, false).icon
                // When neither the blob nor the loader yields an icon, the row is deleted from
                // drag_drop_table by its id, so it is gone on every later load too.
                if (appDetail.icon == null) {
                    DatabaseManager.viewDb.execSQL("DELETE FROM drag_drop_table WHERE id=" + appDetail.rank)
                    return null
                }
            }
            // Folder entries take their badge count from BadgeStore, keyed by pname.
            appDetail.count = BadgeStore.getBadge(appDetail.key!!)
            return appDetail
        }
        if (appDetail.summary!!.startsWith(LauncherStore.addPrefix)) {
            // Entries carrying their own intent fall back to the stored icon column
            val drawable = ThemeHelper.decodeDrawable(mContext, appDetail.iconBytes)
            // current_icon (column 5) is tried first and the icon column (column 6) second; the
            // row is deleted only if both fail to decode.
            appDetail.icon = drawable ?: ThemeHelper.decodeDrawable(mContext, cursor.getBlob(6))
            if (appDetail.icon == null) {
                DatabaseManager.viewDb.execSQL("DELETE FROM drag_drop_table WHERE id=" + appDetail.rank)
                return null
            }
            // These entries keep their launch intent as the stored string in column 7.
            appDetail.intent = cursor.getString(7)
            return appDetail
        }
        val installed = mContext.findInstalledApp(appDetail.key, appDetail.summary)
        if (installed != null) {
            // A stored label that is null or equal to bracketBang is replaced with the installed
            // app's label.
            if (appDetail.label == null || appDetail.label == LauncherStore.bracketBang) {
                appDetail.label = installed.appLabel
            }
            // A non-empty current_icon blob overrides the installed icon; a null or empty blob
            // falls back to installed.icon.
            if (appDetail.iconBytes != null) {
                if (appDetail.iconBytes!!.isNotEmpty()) {
                    appDetail.icon = ThemeHelper.decodeDrawable(mContext, appDetail.iconBytes)
                } else {
                    appDetail.icon = installed.icon
                }
            } else {
                appDetail.icon = installed.icon
            }
            appDetail.resolvedKey = installed.resolvedKey
            appDetail.userSerial = installed.userSerial
            appDetail.count = installed.count
            return appDetail
        }
        // An app that is not installed gives null, but unlike the branches above its row stays in
        // the table.
        return null
    }

    private fun setTopView(grid: DragGridView, view: View) {
        grid.topView = view
    }

    /**
     * Ignored while the panel is hidden, so a late menu click after hide does not change the
     * grid's selection.
     */
    private fun onSelectAllClicked() {
        if (isVisible) gridView.selectAll()
    }

    /**
     * The panel and the top touch area are attached invisible; the title is refreshed from the
     * activity's current folder name.
     */
    private fun prepareViews() {
        updateTitle()
        panel.setVisibility(View.INVISIBLE)
        panelView.findViewById<View>(R.id.topTouchAreaView).setVisibility(View.INVISIBLE)
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Refresh a single icon inside the folder.
     */
    fun refreshAppInFolder(packageName: String, className: String) {
        // Targets the container stored by the last load. If no load has run, openFolderId is null,
        // the SQL reads id=null, and no row matches.
        val cursor = DatabaseManager.folderDb.rawQuery(
            "SELECT * FROM folderapps WHERE id=${LauncherStore.openFolderId} " +
                "AND pname=? AND cname=?", arrayOf(packageName, className)
        )
        // Only the first matching row is used; the grid view is replaced only when the app still
        // resolves as installed.
        if (CursorUtils.isNotEmpty(cursor) && cursor.moveToNext()) {
            val folderId = LauncherStore.openFolderId!!.toInt()
            val app = createAppFromFolderCursor(cursor, folderId)
            app?.let {
                gridView.replaceAppView(packageName, className, it)
            }
        }
        cursor.close()
    }

    /**
     * Refresh the drag item at [itemId] inside the folder.
     */
    fun refreshDragItem(itemId: Int) {
        // Looks up one row by page id and item id; createAppFromDragCursor can delete that row as
        // a side effect when it has no icon.
        val cursor = DatabaseManager.viewDb.rawQuery(
            "SELECT id,x,pname,cname,label,current_icon,icon,intent " +
                "FROM drag_drop_table WHERE pageid=${LauncherStore.openFolderId} AND id=$itemId", null
        )
        if (CursorUtils.isNotEmpty(cursor) && cursor.moveToNext()) {
            val pageId = LauncherStore.openFolderId!!.toInt()
            val app = createAppFromDragCursor(cursor, pageId)
            app?.let {
                gridView.replaceChildAt(itemId, it)
            }
        }
        cursor.close()
    }

    /**
     * Does nothing when already hidden, so repeated calls are harmless. isVisible is cleared
     * first, so the pending bounds thread in show skips its post.
     */
    fun hide(animated: Boolean) {
        if (isVisible) {
            isVisible = false
            popupMenu.dismiss()
            if (animated) {
                panelView.startAnimation(animHide)
            } else {
                detachView()
            }
        }
    }

    /**
     * Returns false, without attaching anything, when the title lookup fails or no item loads. The
     * same id string is used for the title lookup and for the load: as a pname or folder id for
     * the title, and as a page id or folder id for the load.
     */
    fun show(id: String, animated: Boolean, byPackage: Boolean): Boolean {
        if (if (byPackage) !setTitleFromApp(id) else !setTitleFromFolder(id)) {
            return false
        }
        // The grid is cleared before loading, so it stays empty if the load then fails.
        gridView.clearApps()
        applySettings()
        // Both loaders return -1 when allApps is not ready and 0 when no row resolves; either
        // way the panel is not shown.
        if ((if (byPackage) loadPageApps(id) else loadFolderApps(id)) < 1) {
            return false
        }
        // The step order matters: the loaders fill apps, the grid is bound, the panel is prepared,
        // then isVisible is set before the view is attached.
        gridView.bindApps(apps!!, id)
        prepareViews()
        isVisible = true
        // Drops any animation still set on the reused view before it is added again.
        panelView.clearAnimation()
        host.addView(panelView, layoutParams)
        panelView.getViewTreeObserver().addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first, so the bounds work runs once per show and
                    // not on every later layout pass.
                    panelView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                    // Waits on the grid off the UI thread, then hands it the grid area bounds
                    val thread = Thread {
                        // Blocks only the background thread until the grid signals it is
                        // initialised; the view reads and the bounds update happen back on the UI
                        // thread through post.
                        gridView.initedLock.await()
                        if (isVisible) {
                            panelView.post {
                                val gridArea: View = panelView.findViewById(R.id.gridArea)
                                val area = visibleBoundsOf(gridArea)
                                gridView.setGridBounds(area)
                            }
                        }
                    }
                    thread.start()
                }
            }
        )
        if (animated) {
            panelView.startAnimation(animShow)
            // The grid is told shortly before the slide-in ends; for example, a 300 ms animation
            // schedules the callback at 290 ms. If postDelayed returns false, the callback runs at
            // once.
            val handled = MainHandlers.mainHandler.postDelayed(
                { gridView.onShowFinished() },
                animShow.duration - 10
            )
            if (!handled) gridView.onShowFinished()
        } else {
            gridView.onShowFinished()
        }
        return true
    }

    fun updateTitle() {
        panelView.findViewById<TextView>(R.id.folderTitle).setText(mContext.folderName)
    }

    fun setupMenu() {
        // A THEME value of 0 picks popupTheme; any other value picks popupThemeWhite.
        val isDark = LauncherStore.prefs.getInt("THEME", 0) == 0
        val ctx = ContextThemeWrapper(mContext, if (isDark) R.style.popupTheme else R.style.popupThemeWhite)
        // Builds a new menu anchored at the menuFolder icon and aligned to its end edge.
        popupMenu = PopupMenu(ctx, panelView.findViewById(R.id.menuFolder), Gravity.END)
        popupMenu.inflate(R.menu.folder)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.m_s -> {
                    // Opens the settings activity by class name, with which=folder as an extra.
                    val intent = Intent().setClassName(mContext, "g.app.gl.al.activity.GLsettings")
                    val bundle = Bundle()
                    bundle.putString("which", "folder")
                    intent.putExtras(bundle)
                    mContext.startActivity(intent)
                    true
                }
                R.id.m_sa -> {
                    onSelectAllClicked(); true
                }
                else -> false
            }
        }
    }

    fun forwardDragLocation(v: View, x: Float, y: Float, rect: Rect) {
        gridView.dragOver(v, x, y, rect)
    }

    // ── DragListener ──────────────────────────────────────────────────────────

    override fun onItemDropped(appDetail: AppDetail, dropIdx: Int) {
        // The item is updated and placed at its anchorId. The folder icon is refreshed only when
        // the drop index or the anchor lies in the first defaultColumns slots and the two differ.
        // Example with defaultColumns 4: anchor 2 and drop 7 give 7<4 false, 2<4 true and 2≠7, so
        // it refreshes; anchor 5 and drop 9 do not.
        AppDetailUpdater.update(appDetail)
        gridView.finishDrop()
        gridView.addApp(appDetail, appDetail.anchorId)
        if (dropIdx < LauncherStore.defaultColumns ||
            appDetail.anchorId < LauncherStore.defaultColumns
        ) {
            if (appDetail.anchorId != dropIdx) {
                mContext.refreshFolderIcon(appDetail.parentId.toString())
            }
        }
    }

    override fun refreshFolderIcon(folderId: String) { mContext.refreshFolderIcon(folderId) }
    override fun onItemSelected(appDetail: AppDetail) { mContext.launchEntry(appDetail) }
    override fun onSlotChanged(from: Int, to: Int) { gridView.moveItem(from, to) }
    override fun onViewAttached(v: View) { mContext.markPending() }
    override fun onDragTimeout(dragController: DragController) { mContext.handleFolderDrag(dragController) }
    /**
     * Expects the detached view's tag to hold its AppDetail; any other tag throws
     * ClassCastException.
     */
    override fun onViewDetached(v: View) { mContext.bindAppView(v.tag as AppDetail, v, "FOLDER") }

    // ── Misc helpers ──────────────────────────────────────────────────────────

    fun resetGrid() { gridView.resetLayout() }
    /**
     * Cancels the controller's drag, then tells the activity that dragging stopped.
     */
    fun stopDrag() { controller.cancelDrag(); mContext.onDragStopped() }
    fun getPanel(): ViewGroup = panel
    fun dispatchTouch(me: MotionEvent) { controller.onTouchEvent(me) }

    /**
     * Must run before show, because the grid is attached to this listener and controller here, and
     * dispatchTouch and stopDrag rely on the controller.
     */
    fun initViews() {
        controller = DragController(mContext, this, dragHost)
        gridView.attach(this, controller)
        // A tap beside the panel closes it, as Back does.
        topTouchArea.setOnClickListener { hide(true) }
    }

    /** The FOLDER* settings (SizeSettings' folder type), applied each time the panel opens. */
    private fun applySettings() {
        // Runs on every show, so the grid layout, the menu, the click listeners and the colours
        // are all reset to the current preferences.
        resetGrid()
        // Read now but applied at the end to gridArea; the panel itself is made transparent below.
        val bgColor = LauncherStore.prefs.getInt("FOLDERBACKCLR", Color.WHITE)
        setupMenu()
        panelView.findViewById<ImageView>(R.id.menuFolder).setOnClickListener { popupMenu.show() }
        // One icon colour tints every toolbar icon and the oldTV text.
        val iconColor = LauncherStore.prefs.getInt("FOLDERICONCOLR", Color.BLACK)
        panelView.findViewById<ImageView>(R.id.menuFolder)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        panel.findViewById<ImageView>(R.id.addicon)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        panel.findViewById<ImageView>(R.id.unhideAll)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        panel.findViewById<ImageView>(R.id.autoI)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        panel.findViewById<ImageView>(R.id.hideInfo)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        panel.findViewById<ImageView>(R.id.homeI)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        panel.findViewById<ImageView>(R.id.folderUp)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        panel.findViewById<TextView>(R.id.oldTV).setTextColor(iconColor)
        panel.setBackgroundColor(Color.TRANSPARENT)
        val gridArea = panelView.findViewById<RelativeLayout>(R.id.gridArea)
        // The nav-bar spacer is hidden by default and shown again only for positions 0 and 3 while
        // the nav bar is displayed.
        panelView.findViewById<View>(R.id.navBarPlace).setVisibility(View.GONE)
        var pad = HomeActivity.dpToPx(2)
        gridView.setGridPadding(pad, pad, pad, pad)
        // FOLDERPOS 1 pins the grid to the top, 2 centres it and 3 pins it to the bottom; 0 is
        // top-aligned at full height. Any other value leaves panel1's gravity unchanged.
        val position = LauncherStore.prefs.getInt("FOLDERPOS", 1)
        if (position != 0) {
            if (position == 1) {
                panelView.findViewById<LinearLayout>(R.id.panel1).setGravity(Gravity.TOP)
            } else if (position == 2) {
                panelView.findViewById<LinearLayout>(R.id.panel1).setGravity(Gravity.CENTER)
            } else if (position == 3) {
                panelView.findViewById<LinearLayout>(R.id.panel1).setGravity(Gravity.BOTTOM)
                if (mContext.isNavBarShown) {
                    // The bottom padding becomes the nav-bar height plus the 2 dp padding, so the
                    // last row stays clear of the spacer view sized below.
                    gridView.setGridPadding(pad, pad, pad, HomeActivity.getNavHeightPref() + pad)
                    panelView.findViewById<View>(R.id.navBarPlace).setVisibility(View.VISIBLE)
                    val barParams = panelView.findViewById<View>(R.id.navBarPlace).getLayoutParams()
                    barParams.height = HomeActivity.getNavHeightPref()
                    panelView.findViewById<View>(R.id.navBarPlace).setLayoutParams(barParams)
                    panelView.findViewById<View>(R.id.navBarPlace).setBackgroundColor(mContext.navBarColor)
                }
            }
        } else {
            panelView.findViewById<LinearLayout>(R.id.panel1).setGravity(Gravity.TOP)
            if (mContext.isNavBarShown) {
                gridView.setGridPadding(pad, pad, pad, HomeActivity.getNavHeightPref() + pad)
                panelView.findViewById<View>(R.id.navBarPlace).setVisibility(View.VISIBLE)
                val navParams = panelView.findViewById<View>(R.id.navBarPlace).getLayoutParams()
                navParams.height = HomeActivity.getNavHeightPref()
                panelView.findViewById<View>(R.id.navBarPlace).setLayoutParams(navParams)
                panelView.findViewById<View>(R.id.navBarPlace).setBackgroundColor(mContext.navBarColor)
            }
        }
        // Long clicks on the panel are consumed so they go no further.
        panel.setOnLongClickListener { true }
        val titleView = panelView.findViewById<TextView>(R.id.folderTitle)
        titleView.setText(mContext.folderName)
        titleView.setTextColor(LauncherStore.prefs.getInt("FOLDERTITLECLR", Color.BLACK))
        // Any exception from the rename dialog is swallowed, so a tap on the title cannot crash
        // the panel.
        titleView.setOnClickListener {
            try {
                mContext.showFolderNameDialog()
            } catch (ignored: Exception) {}
        }
        setTopView(gridView, panelView.findViewById(R.id.topTouchAreaView))
        // pad is reused as the grid height: MATCH_PARENT for position 0, otherwise two thirds of
        // the screen in integer steps. For example, 1920 gives 640*2=1280, and 1000 gives
        // 333*2=666.
        pad = if (LauncherStore.prefs.getInt("FOLDERPOS", 1) == 0) LinearLayout.LayoutParams.MATCH_PARENT else screenHeight / 3 * 2
        val gridParams = gridArea.getLayoutParams() as LinearLayout.LayoutParams
        gridParams.height = pad
        gridArea.setLayoutParams(gridParams)
        // The top padding equals the activity's top inset, so the grid starts below the status
        // area.
        gridArea.setPadding(0, HomeActivity.getTopInset(), 0, 0)
        gridArea.setBackgroundColor(bgColor)
    }
}
