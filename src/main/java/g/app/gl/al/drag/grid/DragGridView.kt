package g.app.gl.al.drag.grid

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import app.drag.DragController
import app.drag.DragListener
import app.folder.AppDetailUpdater
import app.gl.launcher.AppItem
import app.gl.launcher.LauncherStore
import app.gl.launcher.R
import g.app.gl.al.activity.HomeActivity
import java.util.concurrent.CountDownLatch

/**
 * The folder panel's grid: one icon view per item in FOLDERCLNNO columns, the child order being the
 * item order. A long press lifts an item for the DragController; moves reorder the children.
 */
class DragGridView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    /** The touch area above the panel; it shows once the panel is shown. */
    var topView: View? = null
    /** Opened when the shown grid is ready for its bounds. */
    var initedLock = CountDownLatch(1)
        private set
    private lateinit var listener: DragListener
    private lateinit var controller: DragController
    private val gap = HomeActivity.dpToPx(2)
    private val cellHeight = HomeActivity.dpToPx(80)
    private var columns = 3
    private var bounds = Rect()
    private var dragged: View? = null
    private var downX = 0f
    private var downY = 0f
    private val cells = object : ViewGroup(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val rows = (childCount + columns - 1) / columns
            // From the width given here: the grid's own width is not known before its first layout.
            val cellWidth = ((width - (columns - 1) * gap) / columns).coerceAtLeast(1)
            for (i in 0 until childCount) getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY))
            setMeasuredDimension(width, rows * (cellHeight + gap))
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            for (i in 0 until childCount) {
                val x = i % columns * (cellWidth + gap)
                val y = i / columns * (cellHeight + gap)
                getChildAt(i).layout(x, y, x + cellWidth, y + cellHeight)
            }
        }
    }

    init {
        addView(cells, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    private val cellWidth get() = ((width - paddingLeft - paddingRight - (columns - 1) * gap) / columns).coerceAtLeast(1)

    private fun globalRect(view: View) = Rect().also { view.getGlobalVisibleRect(it) }

    /** Where the first cell starts, in the drag host (the window). */
    val contentOffsetX get() = (bounds.left + paddingLeft).toFloat()
    val contentOffsetY get() = (bounds.top + paddingTop).toFloat()
    val maxScrollY get() = (cells.height + paddingTop + paddingBottom - height).coerceAtLeast(0)

    /** A raw screen position as a position in the grid's content. */
    fun toGridX(rawX: Float) = rawX - contentOffsetX + scrollX
    fun toGridY(rawY: Float) = rawY - contentOffsetY + scrollY

    fun attach(listener: DragListener, controller: DragController) {
        this.listener = listener
        this.controller = controller
        controller.setGridView(this)
    }

    fun resetLayout() {
        columns = LauncherStore.prefs.getInt("FOLDERCLNNO", 3).coerceAtLeast(1)
        scrollTo(0, 0)
        controller.setGridMetrics(bounds.right, columns, cellHeight, cellWidth)
        cells.requestLayout()
    }

    fun setGridPadding(left: Int, top: Int, right: Int, bottom: Int) = setPadding(left, top, right, bottom)

    /** The grid area's screen bounds: the drag's cell sizes, scroll zones and exit limits. */
    fun setGridBounds(rect: Rect) {
        bounds = globalRect(this)
        controller.setGridMetrics(bounds.right, columns, cellHeight, cellWidth)
        controller.setScrollBounds(rect, rect)
    }

    fun bindApps(apps: List<AppItem>, id: String) {
        initedLock = CountDownLatch(1)
        apps.forEachIndexed { index, app -> addApp(app, index) }
    }

    fun clearApps() {
        cells.removeAllViews()
        controller.clearItems()
        dragged = null
    }

    fun addApp(app: AppItem, index: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.launcherview_icon_and_text, cells, false)
        (context as HomeActivity).bindAppView(app, view, "FOLDER")
        view.tag = app
        app.view = view
        app.anchorId = index.coerceIn(0, cells.childCount)
        cells.addView(view, app.anchorId)
        view.setOnClickListener { listener.onItemSelected(app) }
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                downX = event.rawX
                downY = event.rawY
            }
            false
        }
        view.setOnLongClickListener { startDrag(it); true }
        controller.addItem(app)
    }

    /** Lifts a copy of the item's view; the item's own view stays as the empty slot that moves. */
    private fun startDrag(view: View) {
        val app = view.tag as AppItem
        app.anchorId = cells.indexOfChild(view)
        val copy = LayoutInflater.from(context).inflate(R.layout.launcherview_icon_and_text, null, false)
        (context as HomeActivity).bindAppView(app, copy, "FOLDER")
        copy.layoutParams = RelativeLayout.LayoutParams(view.width, view.height)
        view.visibility = View.INVISIBLE
        dragged = view
        parent?.requestDisallowInterceptTouchEvent(true)
        requestDisallowInterceptTouchEvent(true)
        controller.setDragItem(app)
        controller.startDrag(copy, downX, downY, globalRect(view))
    }

    /** Moves the slot at [from] to [to] and stores the new place of every other item that moved. */
    fun moveItem(from: Int, to: Int) {
        val view = cells.getChildAt(from) ?: return
        cells.removeViewAt(from)
        cells.addView(view, to.coerceIn(0, cells.childCount))
        for (i in 0 until cells.childCount) {
            val child = cells.getChildAt(i)
            val app = child.tag as AppItem
            if (child !== view && app.anchorId != i) {
                app.anchorId = i
                AppDetailUpdater.update(app)
            }
        }
    }

    /** Takes the lifted item's slot away; addApp puts the item back where it was dropped. */
    fun finishDrop() {
        val view = dragged ?: return
        dragged = null
        controller.removeItem(view.tag as AppItem)
        cells.removeView(view)
    }

    fun dragOver(view: View, x: Float, y: Float, rect: Rect) {
        val app = view.tag as? AppItem ?: return
        controller.setDragItem(app)
        controller.startDrag(view, x, y, rect)
    }

    private fun replace(app: AppItem, match: (AppItem) -> Boolean) {
        for (i in 0 until cells.childCount) {
            val child = cells.getChildAt(i)
            if (match(child.tag as AppItem)) {
                app.anchorId = i
                app.view = child
                child.tag = app
                (context as HomeActivity).bindAppView(app, child, "FOLDER")
                child.setOnClickListener { listener.onItemSelected(app) }
                return
            }
        }
    }

    fun replaceAppView(packageName: String, className: String, app: AppItem) =
        replace(app) { it.key == packageName && it.summary == className }

    fun replaceChildAt(itemId: Int, app: AppItem) = replace(app) { it.rank == itemId }

    fun selectAll() {
        for (i in 0 until cells.childCount) {
            (cells.getChildAt(i).tag as AppItem).isSelected = true
            cells.getChildAt(i).isActivated = true
        }
    }

    /** The show has ended: the panel and the touch area above it show, and the bounds may be read. */
    fun onShowFinished() {
        var view: View = this
        while (view.id != R.id.panel && view.parent is View) view = view.parent as View
        view.visibility = View.VISIBLE
        topView?.visibility = View.VISIBLE
        initedLock.countDown()
    }
}
