package app.dock

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import app.gl.launcher.DragDropIconLoader
import app.gl.launcher.LauncherStore
import app.gl.launcher.R

/**
 * Drags home items. Each page (and the dock, page index -1) registers its items here; a long press
 * picks the dragged item, the item follows the finger, and the drop stores its new cell: on a page
 * it takes a free cell (or a free dock slot), in the dock DockPlacer shifts the others aside. The
 * listener hears when the item has moved past the touch slop.
 */
class HomeDragController(private val listener: ShortcutListener, private val grids: (Int) -> HomeGridLayout?) : DockPlacer.Listener {
    class DragEntry(val itemInfo: ItemInfo, val pageIndex: Int)

    private val entries = HashMap<Int, MutableList<DragEntry>>()
    private val dockPlacer = DockPlacer(this)
    private var dragItem: ItemInfo? = null
    private var dockTargetX = -1
    private var downX = 0f
    private var downY = 0f
    private var moved = false

    var isDragActive = false
        private set

    fun addItem(info: ItemInfo, fromFolder: Boolean, pageIndex: Int) {
        val entry = DragEntry(info, pageIndex)
        entries.getOrPut(pageIndex) { ArrayList() }.add(entry)
        if (pageIndex == DOCK) dockPlacer.moveToEnd(entry)
    }

    fun removeItem(info: ItemInfo, fromFolder: Boolean, pageIndex: Int) {
        entries[pageIndex]?.removeAll { entry ->
            (entry.itemInfo === info || entry.itemInfo.id == info.id).also { if (it) dockPlacer.removeEntry(entry) }
        }
    }

    fun clearItems(fromFolder: Boolean, pageIndex: Int) {
        entries.remove(pageIndex)
        if (pageIndex == DOCK) dockPlacer.clearItems()
    }

    /** Puts every item of a page at its stored cell, after the page's cell size changed. */
    fun layoutPage(pageIndex: Int) {
        val grid = grids(pageIndex) ?: return
        for (entry in entries[pageIndex].orEmpty()) {
            entry.itemInfo.targetCellX = entry.itemInfo.cellX
            entry.itemInfo.targetCellY = entry.itemInfo.cellY
            grid.placeItem(entry.itemInfo, false, false)
        }
    }

    /** Starts dragging the long-pressed item. */
    fun setDragItem(info: ItemInfo) {
        dragItem = info
        isDragActive = true
        moved = false
        dockTargetX = -1
        if (info.pageId == DOCK) {
            dockPlacer.loadPreferences()
            dockPlacer.beginDrag(info)
        }
    }

    /** Takes the touch events while a drag is active; returns false when none is. */
    fun onTouchEvent(ev: MotionEvent): Boolean {
        // The item follows the finger from where it went down for the long press.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = ev.rawX
            downY = ev.rawY
        }
        val info = dragItem ?: return false
        val view = info.getView() ?: return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                view.translationX = ev.rawX - downX
                view.translationY = ev.rawY - downY
                if (!moved && Math.hypot(view.translationX.toDouble(), view.translationY.toDouble()) > ViewConfiguration.get(view.context).scaledTouchSlop) {
                    moved = true
                    listener.onDragStateChanged(true, info, false, pageIndexOf(info))
                }
                if (info.pageId == DOCK) cellAt(view)?.let { dockPlacer.onDragTo(it.left) }
            }
            MotionEvent.ACTION_UP -> drop(info, view)
            MotionEvent.ACTION_CANCEL -> endDrag(view)
        }
        return true
    }

    private fun drop(info: ItemInfo, view: View) {
        val cell = cellAt(view)
        val pageIndex = pageIndexOf(info)
        if (cell != null && info.pageId == DOCK) {
            if (dockPlacer.dropAt(info.spanX, cell.left)) moveTo(info, dockTargetX, 0, pageIndex)
        } else if (cell != null && isFree(info, pageIndex, cell.left, cell.top)) {
            moveTo(info, cell.left, cell.top, pageIndex)
        } else if (cell != null) {
            entries[pageIndex].orEmpty().map { it.itemInfo }.firstOrNull {
                it !== info && Rect(it.cellX, it.cellY, it.cellX + it.spanX, it.cellY + it.spanY).contains(cell.left, cell.top)
            }?.let { dropOnItem(info, it, pageIndex) }
        } else if (info.pageId != DOCK) dropInDock(info, view, pageIndex)
        endDrag(view)
    }

    /** A page item let go over a free dock slot moves there; widgets stay on their page. */
    private fun dropInDock(info: ItemInfo, view: View, pageIndex: Int) {
        val dock = grids(DOCK) ?: return
        if (info.className!!.startsWith(LauncherStore.widgetPrefix)) return
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val dockAt = IntArray(2).also { dock.getLocationInWindow(it) }
        val x = at[0] + view.width / 2 - dockAt[0]
        val y = at[1] + view.height / 2 - dockAt[1]
        val slot = x / dock.cellWidth
        if (x < 0 || y < 0 || y >= dock.height || slot >= dock.columnCount || !isFree(info, DOCK, slot, 0)) return
        info.pageId = DOCK
        info.cellX = slot
        info.cellY = 0
        ShortcutStore.INSTANCE.updateItem(info)
        grids(pageIndex)?.reloadAll()
        dock.reloadAll()
    }

    private fun endDrag(view: View) {
        view.translationX = 0f
        view.translationY = 0f
        view.alpha = 1f
        dragItem = null
        isDragActive = false
        dockPlacer.clearSelection()
    }

    /** The cell under the dragged view's centre on its own page, or null outside the grid. */
    private fun cellAt(view: View): Rect? {
        val grid = view.parent as? HomeGridLayout ?: return null
        val info = view.tag as ItemInfo
        val x = view.left + view.translationX + view.width / 2f
        val y = view.top + view.translationY + view.height / 2f
        val cellWidth = view.width / info.spanX
        val cellHeight = view.height / info.spanY
        if (cellWidth <= 0 || cellHeight <= 0 || x < 0 || y < 0 || x >= grid.width || y >= grid.height) return null
        val cx = (x / cellWidth).toInt() - info.spanX / 2
        val cy = (y / cellHeight).toInt() - info.spanY / 2
        return Rect(cx.coerceAtLeast(0), cy.coerceAtLeast(0), 0, 0)
    }

    private fun pageIndexOf(info: ItemInfo) = entries.entries.firstOrNull { (_, list) -> list.any { it.itemInfo === info } }?.key ?: DOCK

    fun isFree(info: ItemInfo, pageIndex: Int, x: Int, y: Int, spanX: Int = info.spanX, spanY: Int = info.spanY): Boolean {
        val area = Rect(x, y, x + spanX, y + spanY)
        return entries[pageIndex].orEmpty().none {
            val other = it.itemInfo
            other !== info && Rect.intersects(area, Rect(other.cellX, other.cellY, other.cellX + other.spanX, other.cellY + other.spanY))
        }
    }

    private fun moveTo(info: ItemInfo, x: Int, y: Int, pageIndex: Int) {
        if (x < 0) return
        info.cellX = x
        info.cellY = y
        info.targetCellX = x
        info.targetCellY = y
        ShortcutStore.INSTANCE.updateItem(info)
        grids(pageIndex)?.placeItem(info, false, false)
    }

    override fun onItemShifted(item: ItemInfo) {
        item.cellX = item.targetCellX
        item.targetCellY = item.cellY
        ShortcutStore.INSTANCE.updateItem(item)
        grids(DOCK)?.placeItem(item, true, false)
    }

    /** In the dock an item dropped on another shifts it aside; on a page drop() folds them (dropOnItem). */
    override fun canDropOnItem() = false

    /**
     * As DockPlacer's rule: no widget is dropped or dropped on. Onto a folder the item joins it;
     * onto an app or shortcut both go into a new folder, whose [!fldr] item takes the target's cell.
     */
    private fun dropOnItem(info: ItemInfo, target: ItemInfo, pageIndex: Int) {
        val widget = LauncherStore.widgetPrefix
        if (info.className!!.startsWith(widget) || target.className!!.startsWith(widget)) return
        val grid = grids(pageIndex) ?: return
        var folderId = target.packageName!!
        if (target.className != LauncherStore.folderPackage) {
            folderId = ShortcutStore.INSTANCE.createFolder()
            val folder = ItemInfo()
            folder.packageName = folderId
            folder.className = LauncherStore.folderPackage
            folder.label = grid.context.getString(R.string.unnamed_folder)
            folder.pageId = target.pageId
            folder.cellX = target.cellX
            folder.cellY = target.cellY
            ShortcutStore.INSTANCE.moveToFolder(target, folderId)
            ShortcutStore.INSTANCE.saveItem(folder)
        }
        ShortcutStore.INSTANCE.moveToFolder(info, folderId)
        DragDropIconLoader().removeDragDropEntry(folderId)
        grid.reloadAll()
    }

    override fun moveDraggedItem(cellX: Int): Boolean {
        dockTargetX = cellX
        return true
    }

    override fun setDropTarget(item: ItemInfo?) {}

    // ── Widget resize (widgetresize.WidgetResizer) ──
    private var resizeItem: ItemInfo? = null

    /** The widget under the resize frame; the frame keeps the touches, so no drag starts. */
    fun startResize(info: ItemInfo) {
        resizeItem = info
    }

    /** True when the resized widget's new cells are free of the other items of its page. */
    fun canResizeTo(cellX: Int, cellY: Int, spanX: Int, spanY: Int): Boolean {
        val info = resizeItem ?: return false
        return isFree(info, pageIndexOf(info), cellX, cellY, spanX, spanY)
    }

    /** Puts the items of the resized widget's page at their stored cells. */
    fun relocateItems() {
        resizeItem?.let { layoutPage(pageIndexOf(it)) }
    }

    companion object {
        const val DOCK = -1
    }
}
