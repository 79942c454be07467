/*
 * Lays out one home page or the dock as a grid of fixed-size cells inside an absolute layout,
 * placing each child with margins of cellWidth times its column and cellHeight times its row.
 * After construction, setup must run first: it stores the drag controller and listener, takes the
 * page id from the view tag, reads grid size and styling from preferences and loads this page's
 * rows from drag_drop_table. Each row becomes an ItemInfo and is routed by its class name to the
 * folder, widget, intent or app path. Each path builds a view, tags it with the info and registers
 * it with the drag controller under this page index. Shortcut, intent and widget rows that cannot
 * be built are deleted from the shortcut store instead of shown.
 */
package app.dock

import absolutelayout.MyAbsoluteLayout
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import app.loader.LoadLatchRegistry
import app.setup.CursorUtils
import app.setup.DatabaseManager
import app.gl.launcher.AUGApplication
import app.gl.launcher.AppPrefs
import app.gl.launcher.BadgeStore
import app.gl.launcher.DragDropIconLoader
import app.gl.launcher.LauncherWidgetHostView
import app.gl.launcher.R
import g.app.gl.al.ThemeHelper
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.WidgetHost

/**
 * The constructor's tag argument is read back as the page id in setup, and pageIndex names this
 * page to the drag controller; neither changes for the life of the view.
 */
@SuppressLint("ClickableViewAccessibility")
class HomeGridLayout(context: Context, tag: Int, pageIndex: Int) :
    MyAbsoluteLayout(context) {
    /**
     * Set only by setup; every add, remove, placement and long-click path dereferences it with !!,
     * so those calls fail before setup has run.
     */
    private var dragController: HomeDragController? = null
    /**
     * Grid rows: 1 on the dock, otherwise HOMEROWNO. Rows with cellY at or beyond it are skipped
     * on load, and widget spans are clipped to it.
     */
    private var rowCount = 0
    var columnCount = 0
        private set
    /**
     * Icon side in pixels, which is also the height of the icon part of each cell.
     */
    private var imageHeight = 0
    private var textSize = 0
    private var textColor = 0
    /**
     * imageHeight plus the text-height pref; with the home defaults that is 50 + 20 = 70 px.
     */
    private var cellHeight = 0
    var cellWidth = 0
        private set
    /**
     * Comes from the view tag in setup. It selects the drag_drop_table rows, and comparing it with
     * HomeDragController.DOCK picks the dock or home prefs.
     */
    private var pageId = 0
    /**
     * Layout params shared by icon cards. loadItems resets it to null, so the first card of a
     * batch rebuilds it from the current imageHeight.
     */
    private var cachedLayoutParams: ViewGroup.LayoutParams? = null
    private var dragListener: ShortcutListener? = null
    private var appearAnimation: Animation? = null
    private var disappearAnimation: Animation? = null
    /**
     * Filled lazily by addAppItem and cleared at the end of loadItems.
     */
    private var packageManager: PackageManager? = null
    private val context: Context

    // Index of the page this grid shows; passed on to the drag controller.
    private val pageIndex: Int

    // 5dp in pixels, the padding toggled on widget hosts.
    private val paddingPx: Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt()

    init {
        this.context = context
        this.pageIndex = pageIndex
        // With splitting off, a multi-finger gesture is not divided among several item views.
        isMotionEventSplittingEnabled = false
        // setup reads this tag back as the page id, so it must stay an Int.
        setTag(tag)
    }

    // ── view factory (shared by the icon item types) ─────────────────────────

    private fun addAppItem(info: ItemInfo, animate: Boolean) {
        LoadLatchRegistry.INSTANCE.resolveMetadata(info, animate)
        var label = info.label
        // A null label, or one equal to AppPrefs.bracketBang, falls back to secondaryLabel.
        if (info.label == null || info.label == AppPrefs.bracketBang) label = info.secondaryLabel
        if (packageManager == null) packageManager = context.packageManager
        addIconView(info, label)
    }

    private fun addIconView(info: ItemInfo, label: String?) {
        // Inflated without a parent; addView below supplies the grid's own LayoutParams.
        val cell =
            LayoutInflater.from(context).inflate(R.layout.launcherview_icon_and_text, null, false)

        // Example: with cellWidth 70, cellHeight 70 and cell (2, 3), the item sits at left 140,
        // top 210 and fills one 70x70 cell.
        val params = LayoutParams(cellWidth, cellHeight)
        params.topMargin = cellHeight * info.cellY
        params.leftMargin = cellWidth * info.cellX
        addView(cell, params)

        val card = cell.findViewById<View>(R.id.cardView)

        // All icon cards share one LayoutParams sized to the icon height.
        if (cachedLayoutParams == null) {
            cachedLayoutParams = card.layoutParams
            // The object is shared, so resizing it resizes every card that uses it. Cards added
            // outside loadItems reuse whatever size was cached during the last load.
            cachedLayoutParams!!.height = imageHeight
            cachedLayoutParams!!.width = imageHeight
        }
        card.layoutParams = cachedLayoutParams

        val icon = card.findViewById<View>(R.id.icon) as ImageView
        icon.setImageDrawable(info.drawable)
        AppPrefs.dimIcon(icon, info)

        val text = cell.findViewById<TextView>(R.id.iconName)
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        text.setTextColor(textColor)
        text.text = label
        // The badge is set while the cell is built, and refreshBadges sets it again later.
        showBadge(cell, info)

        // The tag lets the listeners, hasItemAt and refreshBadges recover the ItemInfo from a
        // view.
        cell.setTag(info)
        // This touch listener returns false, so the click and long-click listeners below still get
        // the gesture.
        cell.setOnTouchListener(AnimatingTouchListener())
        cell.setOnClickListener(ItemClickListener())
        cell.setOnLongClickListener(ItemLongClickListener())

        info.setView(cell)
        // The item is registered with the drag controller only after its view is attached and
        // stored on the info.
        dragController!!.addItem(info, false, pageIndex)
    }

    // ── DB load ───────────────────────────────────────────────────────────────

    private fun loadItems(animate: Boolean) {
        // Selects only this page's rows; readItemFromCursor reads the columns by position.
        val sql = "SELECT * FROM drag_drop_table WHERE pageid=$pageId"
        val cursor = DatabaseManager.INSTANCE.viewDb.rawQuery(sql, null)
        // On an empty result the cursor is closed and nothing else changes, including the layout
        // cache and packageManager.
        if (CursorUtils.isEmpty(cursor)) {
            cursor.close()
            return
        }

        // Reset layout-param cache once — remains valid for the whole batch.
        cachedLayoutParams = null
        // Rows are added in query order. Occupied cells are not checked here, only in addItem.
        while (cursor.moveToNext()) readItemFromCursor(cursor, animate)
        cursor.close()

        // Release the (potentially heavy) PackageManager reference.
        packageManager = null
    }

    // ── per-type add ──────────────────────────────────────────────────────────

    private fun addShortcutItem(info: ItemInfo, animate: Boolean) {
        LoadLatchRegistry.INSTANCE.buildMetadata(info, animate)
        // An item that still has no drawable after buildMetadata is removed from the store and
        // never shown.
        if (info.drawable == null) {
            ShortcutStore.INSTANCE.deleteItem(info)
            return
        }
        // secondaryLabel is set to label so both hold the same text.
        info.secondaryLabel = info.label
        addIconView(info, info.label)
    }

    private fun addIntentItem(info: ItemInfo) {
        // A non-empty currentIcon blob is decoded in preference to icon; an empty blob counts as
        // absent.
        val currentIcon = info.currentIcon
        if (currentIcon != null && currentIcon.isNotEmpty()) info.drawable =
            ThemeHelper.decodeDrawable(getContext(), currentIcon)
        else info.drawable = ThemeHelper.decodeDrawable(getContext(), info.icon)

        if (info.drawable == null) {
            ShortcutStore.INSTANCE.deleteItem(info)
            return
        }
        // An intentUri that fails to parse deletes the row and adds no view.
        try {
            info.intent = Intent.parseUri(info.intentUri, 0)
        } catch (e: Exception) {
            ShortcutStore.INSTANCE.deleteItem(info)
            return
        }
        info.secondaryLabel = info.label
        addIconView(info, info.label)
    }

    /**
     * Builds and attaches a widget in one call; addItem uses it. addWidgetDeferred does the same
     * sizing but attaches on a later UI pass.
     */
    private fun addWidgetNow(info: ItemInfo) {
        // A widgetId of -1 deletes the row and adds nothing.
        if (info.widgetId == -1) {
            ShortcutStore.INSTANCE.deleteItem(info)
            return
        }

        // Clamp widget bounds to current grid dimensions.
        var dirty = false
        // Example: with 4 columns, cellX 2 and spanX 3, 2 + 3 = 5 > 4, so spanX becomes 2. The
        // store is updated once, after both checks.
        if (info.cellX + info.spanX > columnCount) {
            info.spanX = columnCount - info.cellX; dirty = true
        }
        if (info.cellY + info.spanY > rowCount) {
            info.spanY = rowCount - info.cellY; dirty = true
        }
        if (dirty) ShortcutStore.INSTANCE.updateItem(info)

        val pkg = info.packageName!!
        if (HomeActivity.isInHiddenList(pkg)) {
            // A widget from a hidden package gets a placeholder only while AppPrefs.hiddenAppsListed is
            // false and HIDEDSHOWWIDGET is off. Otherwise the real widget is created.
            if (!AppPrefs.hiddenAppsListed && !AppPrefs.getPrefs().getBoolean("HIDEDSHOWWIDGET", false)) {
                // The placeholder covers the widget's full span and takes the same long-click drag
                // path, flagged as a placeholder. It has no click handler.
                val hiddenChild = LayoutInflater.from(context)
                    .inflate(R.layout.launcherview_hidden_packageinlist, null, false)
                val widgetW = cellWidth * info.spanX
                val widgetH = cellHeight * info.spanY
                val params = LayoutParams(widgetW, widgetH)
                params.topMargin = cellHeight * info.cellY
                params.leftMargin = cellWidth * info.cellX
                addView(hiddenChild, params)
                info.setView(hiddenChild)
                hiddenChild.tag = info
                hiddenChild.setOnTouchListener(WakeTouchListener())
                hiddenChild.setOnLongClickListener(ItemLongClickListener(true))
                dragController!!.addItem(info, false, pageIndex)
                return
            }
        }


        // providerInfo may be null; it is still passed to createView and checked again below.
        val providerInfo = AUGApplication.companion.appWidgetManager.getAppWidgetInfo(info.widgetId)
        val widget = AUGApplication.companion.appWidgetHost
            .createView(context.applicationContext, info.widgetId, providerInfo) as LauncherWidgetHostView
        widget.setPadding(0, 0, 0, 0)

        val widgetW = cellWidth * info.spanX
        val widgetH = cellHeight * info.spanY
        widget.minimumHeight = widgetH
        widget.minimumWidth = widgetW
        // On API S and later the size is a list holding one SizeF in dp; older versions get the
        // same dp size as both minimum and maximum. Example: 4 spans of 70 px give 280 px, which
        // is 140 dp at density 2.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val sizes = listOf(SizeF(widgetW / resources.displayMetrics.density, widgetH / resources.displayMetrics.density))
            widget.updateAppWidgetSize(Bundle(), sizes)
        } else {
            val widthDp = (widgetW / resources.displayMetrics.density).toInt()
            val heightDp = (widgetH / resources.displayMetrics.density).toInt()
            widget.updateAppWidgetSize(null, widthDp, heightDp, widthDp, heightDp)
        }

        // The widget view gets the exact pixel span, and the host below is sized the same.
        widget.layoutParams = ViewGroup.LayoutParams(widgetW, widgetH)

        val host = LayoutInflater.from(context).inflate(R.layout.widget_layout_home, null, false) as WidgetHost
        val params = LayoutParams(widgetW, widgetH)
        params.topMargin = cellHeight * info.cellY
        params.leftMargin = cellWidth * info.cellX
        addView(host, params)
        host.addView(widget)

        // The padding saved by toggleWidgetPadding for this widget id, or 0 if none was saved.
        val pad = AppPrefs.getPrefs().getInt("WIDGETPADDING" + info.widgetId, 0)
        host.setPadding(pad, pad, pad, pad)

        info.setView(host)
        host.tag = info

        // Without provider info the widget gets a click handler of its own.
        if (providerInfo == null) host.setOnClickListener(WidgetClickListener())
        host.setOnLongClickListener(ItemLongClickListener())
        dragController!!.addItem(info, false, pageIndex)
    }

    /**
     * Used during the DB load. The widget is created and sized now, but it only enters the layout
     * and the drag controller when the block posted by postAttachWidgetHost runs.
     */
    private fun addWidgetDeferred(info: ItemInfo) {
        if (info.widgetId == -1) {
            ShortcutStore.INSTANCE.deleteItem(info)
            return
        }

        // Clamp widget bounds to current grid dimensions.
        var dirty = false
        if (info.cellX + info.spanX > columnCount) {
            info.spanX = columnCount - info.cellX; dirty = true
        }
        if (info.cellY + info.spanY > rowCount) {
            info.spanY = rowCount - info.cellY; dirty = true
        }
        if (dirty) ShortcutStore.INSTANCE.updateItem(info)

        val pkg = info.packageName!!
        if (HomeActivity.isInHiddenList(pkg)) {
            if (!AppPrefs.hiddenAppsListed && !AppPrefs.getPrefs().getBoolean("HIDEDSHOWWIDGET", false)) {
                val hiddenChild = LayoutInflater.from(context)
                    .inflate(R.layout.launcherview_hidden_packageinlist, null, false)
                val widgetW = cellWidth * info.spanX
                val widgetH = cellHeight * info.spanY
                val params = LayoutParams(widgetW, widgetH)
                params.topMargin = cellHeight * info.cellY
                params.leftMargin = cellWidth * info.cellX
                addView(hiddenChild, params)
                info.setView(hiddenChild)
                hiddenChild.tag = info
                hiddenChild.setOnTouchListener(WakeTouchListener())
                hiddenChild.setOnLongClickListener(ItemLongClickListener(true))
                dragController!!.addItem(info, false, pageIndex)
                return
            }
        }


        val providerInfo = AUGApplication.companion.appWidgetManager.getAppWidgetInfo(info.widgetId)
        val widget = AUGApplication.companion.appWidgetHost
            .createView(context.applicationContext, info.widgetId, providerInfo) as LauncherWidgetHostView
        widget.setPadding(0, 0, 0, 0)

        val widgetW = cellWidth * info.spanX
        val widgetH = cellHeight * info.spanY
        widget.minimumHeight = widgetH
        widget.minimumWidth = widgetW
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val sizes = listOf(SizeF(widgetW / resources.displayMetrics.density, widgetH / resources.displayMetrics.density))
            widget.updateAppWidgetSize(Bundle(), sizes)
        } else {
            val widthDp = (widgetW / resources.displayMetrics.density).toInt()
            val heightDp = (widgetH / resources.displayMetrics.density).toInt()
            widget.updateAppWidgetSize(null, widthDp, heightDp, widthDp, heightDp)
        }
        widget.layoutParams = ViewGroup.LayoutParams(widgetW, widgetH)

        postAttachWidgetHost(info, widget)
    }

    // Attaches the created widget inside a host view on a later pass of the UI loop.
    private fun postAttachWidgetHost(info: ItemInfo, widget: LauncherWidgetHostView) {
        // Cell sizes and spans are read when the block runs, so a loadSettings call in between
        // moves where the host lands.
        post {
            val host = LayoutInflater.from(context).inflate(R.layout.widget_layout_home, null, false) as WidgetHost
            val widgetW = cellWidth * info.spanX
            val widgetH = cellHeight * info.spanY
            val params = LayoutParams(widgetW, widgetH)
            params.topMargin = cellHeight * info.cellY
            params.leftMargin = cellWidth * info.cellX
            addView(host, params)
            host.addView(widget)

            val pad = AppPrefs.getPrefs().getInt("WIDGETPADDING" + info.widgetId, 0)
            host.setPadding(pad, pad, pad, pad)

            info.setView(host)
            host.tag = info

            // Without provider info the widget gets a click handler of its own.
            if (widget.appWidgetInfo == null) host.setOnClickListener(WidgetClickListener())
            host.setOnLongClickListener(ItemLongClickListener())
            dragController!!.addItem(info, false, pageIndex)
        }
    }

    // Builds an item from one drag_drop_table row and adds it according to its type.
    private fun readItemFromCursor(cursor: Cursor, animate: Boolean) {
        // Columns are read by position: 0 id, 1 page id, 2-3 cell, 4-5 span, 6 package, 7 class, 8
        // label, 9 currentIcon, 10 icon, 11 intent URI, 12 widget id.
        val item = ItemInfo()
        item.id = cursor.getInt(0)
        item.pageId = cursor.getInt(1)
        item.cellX = cursor.getInt(2)
        item.cellY = cursor.getInt(3)

        // Skip rows that overflow the current grid bounds (e.g. after a row/col setting change).
        if (item.cellX >= columnCount || item.cellY >= rowCount) return

        // placeItem reads targetCellX and targetCellY, so they start
        // equal to the stored cell.
        item.targetCellX = item.cellX
        item.targetCellY = item.cellY
        item.pendingCellX = item.cellX
        item.pendingCellY = item.cellY
        item.spanX = cursor.getInt(4)
        item.spanY = cursor.getInt(5)
        item.packageName = cursor.getString(6)
        item.className = cursor.getString(7)
        item.label = cursor.getString(8)
        item.currentIcon = cursor.getBlob(9)
        item.icon = cursor.getBlob(10)
        item.intentUri = cursor.getString(11)
        // Starts empty rather than null.
        item.secondaryLabel = ""

        // Folder rows go to addShortcutItem with the negated animate flag, as app rows do below.
        when (item.className) {
            AppPrefs.folderPackage -> {
                addShortcutItem(item, !animate)
                return
            }
        }

        val cn = item.className
        // Every row must have a class name, because it is dereferenced with !! here.
        if (cn!!.startsWith(AppPrefs.widgetPrefix)) {
            // Only widget rows read column 12.
            item.widgetId = cursor.getInt(12)
            addWidgetDeferred(item)
            return
        }
        if (cn.startsWith(AppPrefs.addPrefix)) {
            addIntentItem(item)
            return
        }

        addAppItem(item, !animate)
    }

    // ── public API ────────────────────────────────────────────────────────────

    /** Refresh grid dimensions/styling from prefs and re-layout the page. */
    fun refreshPage() {
        // Unlike reloadAll, this keeps the existing views and asks the drag controller to re-place
        // them with the new sizes.
        loadSettings()
        dragController!!.layoutPage(pageIndex)
    }

    /** Full teardown and rebuild from the database. */
    fun reloadAll() {
        loadSettings()
        // The overridden removeAllViews also clears this page from the drag controller; the store
        // is left untouched.
        removeAllViews()
        refreshItems(true)
    }

    /** Remove an item's view and add it again from its info. */
    fun relocateItem(info: ItemInfo) {
        // detachItem removes the view first, so the item does not block itself in addItem; another
        // child at the same top-left cell still does.
        detachItem(info)
        addItem(info)
    }

    /** Remove item from view, drag controller and DB. */
    fun deleteItem(info: ItemInfo) {
        // The item leaves the store first, then the drag controller, then the layout.
        ShortcutStore.INSTANCE.deleteItem(info)
        dragController!!.removeItem(info, false, pageIndex)
        super.removeView(info.getView())
    }

    /**
     * Detach a view from this layout and the drag controller without touching the DB.
     */
    fun detachItem(info: ItemInfo) {
        dragController!!.removeItem(info, false, pageIndex)
        // super.removeView is used because this class's own removeView would also delete the item
        // from the store.
        super.removeView(info.getView())
    }

    fun deleteWidget(info: ItemInfo?) {
        if (info == null) return
        // Frees the widget id and its saved padding before the row and view are removed.
        AUGApplication.companion.appWidgetHost.deleteAppWidgetId(info.widgetId)
        AppPrefs.getPrefs().edit().remove("WIDGETPADDING" + info.widgetId)
            .apply()
        deleteItem(info)
        super.removeView(info.getView())
    }

    /** Add an item unless its cell is already taken. */
    fun addItem(info: ItemInfo) {
        if (hasItemAt(info)) return
        when (info.className) {
            AppPrefs.folderPackage -> {
                // A folder's icon data and its DragDropIconLoader entry are cleared, so
                // addShortcutItem starts with no cached icon.
                info.icon = null
                DragDropIconLoader().removeDragDropEntry(info.packageName!!)
                info.drawable = null
                addShortcutItem(info, false)
                return
            }
        }
        if (info.className!!.startsWith(AppPrefs.widgetPrefix)) {
            addWidgetNow(info)
            return
        }
        if (info.className!!.startsWith(AppPrefs.addPrefix)) {
            addIntentItem(info)
            return
        }
        // Any other class name is treated as an app item and added without animation.
        addAppItem(info, false)
    }

    /** Shows each icon's unread count (BadgeStore) again; a home folder's is its items' sum. */
    fun refreshBadges() {
        // Children without an ItemInfo tag are skipped.
        for (i in 0 until childCount) (getChildAt(i).tag as? ItemInfo)?.let { showBadge(getChildAt(i), it) }
    }

    private fun showBadge(cell: View, info: ItemInfo) {
        if (info.className == AppPrefs.folderPackage) HomeActivity.refreshFolderBadge(info.packageName!!)
        // An item without a package name returns here and its badge stays as it was.
        showBadge(cell, BadgeStore.getBadge(info.packageName ?: return))
    }

    override fun removeAllViews() {
        super.removeAllViews()
        // Clears this page's entries in the drag controller after the views are gone.
        dragController!!.clearItems(false, pageIndex)
    }

    override fun removeView(view: View) {
        // Any removeView call on this layout also deletes the item from the store, and the view's
        // tag must be an ItemInfo.
        deleteItem(view.tag as ItemInfo)
    }

    /**
     * Moves an attached item's view to its target cell, either with a 200 ms margin animation or
     * at once.
     */
    fun placeItem(info: ItemInfo, animate: Boolean, animRepeat: Boolean) {
        // The target comes from targetCellX and targetCellY, not cellX and cellY.
        val left = cellWidth * info.targetCellX
        val top = cellHeight * info.targetCellY

        val v = info.getView()!!
        val params = v.layoutParams as LayoutParams
        // The animation starts from the current margins, so an item caught mid-move continues from
        // where it is.
        if (animate) moveItem(animRepeat, v, params, params.leftMargin, params.topMargin, left, top)
        else {
            // A running move animation is cleared before the margins are set, so it cannot
            // overwrite them on a later frame.
            v.clearAnimation(); params.topMargin = top; params.leftMargin = left
            v.setLayoutParams(params)
        }
    }

    /**
     * Toggle 5 dp inner padding on a widget's host view and persist the new value.
     */
    fun toggleWidgetPadding(info: ItemInfo) {
        val host = info.getView() as ViewGroup
        // Any non-zero top padding switches padding off, so a custom saved value also toggles back
        // to 0. Example: 0 becomes 5 dp, which is 10 px at density 2.0; 10 becomes 0.
        val p = if (host.paddingTop == 0) paddingPx else 0
        host.setPadding(p, p, p, p)
        AppPrefs.getPrefs().edit().putInt("WIDGETPADDING" + info.widgetId, p)
            .apply()
    }

    /** Attach the drag controller and listener, then load this page's items. */
    fun setup(dragController: HomeDragController, listener: ShortcutListener) {
        this.dragController = dragController
        dragListener = listener
        // The constructor set the tag to an Int, which becomes the page id here.
        pageId = tag as Int
        appearAnimation = AnimationUtils.loadAnimation(context, R.anim.item_appear)
        disappearAnimation = AnimationUtils.loadAnimation(context, R.anim.item_disappear)
        // Settings must load before the rows, since the row filter and the cell positions use
        // rowCount, columnCount and the cell size.
        loadSettings()
        refreshItems(false)
    }

    // ── private helpers ───────────────────────────────────────────────────────

    private fun moveItem(
        loop: Boolean, v: View, params: LayoutParams,
        startX: Int, startY: Int, endX: Int, endY: Int
    ) {
        // Each frame interpolates both margins. At interpolatedTime 0.5, a move from 0 to 140 puts
        // leftMargin at 70.
        val a: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                params.topMargin = startY + ((endY - startY) * interpolatedTime).toInt()
                params.leftMargin = startX + ((endX - startX) * interpolatedTime).toInt()
                v.layoutParams = params
            }
        }
        a.duration = 200L
        a.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                // Only while looping during an active drag, and only once the view has reached its
                // end margins, the disappear animation plays on it.
                if (loop && dragController!!.isDragActive) {
                    if (params.leftMargin != endX || params.topMargin != endY) return
                    v.startAnimation(disappearAnimation)
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        v.startAnimation(a)
    }

    private fun loadSettings() {
        // The dock reads its own DOCK* keys: one row of DOCKITEMSNO cells.
        val dock = pageId == HomeDragController.DOCK
        // The prefix forms keys such as HOMEIMGHEIGHT or DOCKTXTSIZE.
        val key = if (dock) "DOCK" else "HOME"
        rowCount = if (dock) 1 else AppPrefs.getPrefs().getInt("HOMEROWNO", 5)
        columnCount = if (dock) AppPrefs.getPrefs().getInt("DOCKITEMSNO", 5) else AppPrefs.getPrefs().getInt("HOMECOLUMNNO", 4)
        imageHeight = AppPrefs.getPrefs().getInt(key + "IMGHEIGHT", 50)
        textSize = AppPrefs.getPrefs().getInt(key + "TXTSIZE", 10)
        textColor = AppPrefs.getPrefs().getInt(key + "TXTCLR", Color.WHITE)
        // Cell width comes from the TXTWIDTH key, while cellHeight adds TXTHEIGHT to the icon
        // height.
        cellWidth = AppPrefs.getPrefs().getInt(key + "TXTWIDTH", 70)
        cellHeight = imageHeight + AppPrefs.getPrefs().getInt(key + "TXTHEIGHT", 20)
    }

    private fun refreshItems(animate: Boolean) {
        loadItems(animate)
    }

    private fun hasItemAt(info: ItemInfo): Boolean {
        for (i in 0 until childCount) {
            val tagItem = getChildAt(i).tag ?: continue
            val existing = tagItem as ItemInfo
            // Only top-left cells are compared, so a cell inside a multi-cell widget's span, but
            // not at its corner, counts as free.
            if (existing.cellX == info.cellX && info.cellY == existing.cellY) return true
        }
        return false
    }

    companion object {
        /** Shows [count] on the cell's badge (R.id.badge) while above 0; the drawer's cells show theirs so too. */
        @JvmStatic
        fun showBadge(cell: View, count: Int) {
            // Cells without a badge view are left unchanged.
            val badge = cell.findViewById<TextView>(R.id.badge) ?: return
            badge.text = count.toString()
            // A count of 0 or less hides the badge, though its text is still set.
            badge.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * hiddenPlaceholder is passed to setViewHighlight, so the listener can tell hidden-widget
     * placeholders from real items.
     */
    private inner class ItemLongClickListener @JvmOverloads constructor(private val hiddenPlaceholder: Boolean = false) :
        View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            // A long click starts a drag of the tagged item and returns true, so no click follows.
            dragController!!.setDragItem(v.tag as ItemInfo)
            dragListener!!.setViewHighlight(v, hiddenPlaceholder)
            return true
        }
    }

    private inner class ItemClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            dragListener!!.onItemClicked(v.tag as ItemInfo)
        }
    }

    private inner class WidgetClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Only hosts whose widget had no provider info get this listener; their taps are
            // reported as onItemSelected.
            dragListener!!.onItemSelected(v.tag as ItemInfo)
        }
    }

    private inner class AnimatingTouchListener : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Plays the appear animation on press and hides the system bars; returning false
                // leaves the event for the click handlers.
                v.startAnimation(appearAnimation)
                HomeActivity.hideNavAndStatus(true)
            }
            return false
        }
    }

    private inner class WakeTouchListener : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // The placeholder version hides the bars without animating.
            if (event.action == MotionEvent.ACTION_DOWN) HomeActivity.hideNavAndStatus(true)
            return false
        }
    }
}
