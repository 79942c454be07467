/*
 * Shows a resize frame over a widget placed on a cell grid and turns drags of its eight edge and
 * corner handles into new cell positions and spans. The frame fills the host and is placed only by
 * four paddings, kept in host pixels. applyPadding widens the frame past those paddings by
 * handleOutset. ACTION_DOWN records where the touch started, limits how far each dragged edge may
 * travel and animates that edge to the finger. ACTION_MOVE calls the handle's apply method, which
 * uses a calculate method to round the finger's travel to whole cells and asks
 * dragController.canResizeTo. When that check passes, updateView resizes the widget, stores its
 * cells and spans, and calls relocateItems. ACTION_UP makes the result the baseline for the next
 * gesture and animates the frame onto the grid.
 */
package widgetresize

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.RelativeLayout
import absolutelayout.MyAbsoluteLayout
import app.dock.HomeDragController
import app.dock.ItemInfo
import app.dock.ShortcutStore
import app.gl.launcher.LauncherWidgetHostView
import app.gl.launcher.R
import g.app.gl.al.drag.WidgetHost

/**
 * Taking a listener for eight handles, it works through the handle's tag, so a single instance
 * serves every handle of one widget.
 */
class WidgetResizer(private val mContext: Context, private val host: RelativeLayout,
                    private val itemInfo: ItemInfo, private val dragController: HomeDragController,
                    private val cellWidth: Int, private val cellHeight: Int,
                    private val maxRow: Int, private val maxColumn: Int,
                    private val pageTop: Int) : View.OnTouchListener {
    /**
     * Each padding is the distance in host pixels from a host edge to a frame edge. Left and top
     * come from cellX*cellWidth and cellY*cellHeight plus pageTop, while right and bottom are what
     * remains of containerWidth and containerHeight.
     */
    private var leftPadding = 0
    private var rightPadding = 0
    private var topPadding = 0
    private var bottomPadding = 0
    private var resizeHandleView: View? = null
    /**
     * These limits are set on ACTION_DOWN for the dragged edges only. The calculate methods clamp
     * to them and report no change once a limit is hit.
     */
    private var maxVerticalPadding = 0
    private var maxHorizontalPadding = 0
    /**
     * The host's size is read once, in inflateHandles, and is not refreshed afterwards.
     */
    private var containerWidth = 0
    private var containerHeight = 0
    private var animating = false
    /**
     * toCellX and toCellY hold the candidate top-left cell while the left or top edge moves. They
     * are reset to cellX or cellY whenever a move brings no change.
     */
    private var toCellX = 0
    private var toCellY = 0
    /**
     * These are raw screen coordinates of the ACTION_DOWN. Every move measures its travel from
     * here, not from the previous move.
     */
    private var downRawX = 0f
    private var downRawY = 0f
    private val view: ViewGroup
    /**
     * spanX, spanY, cellX and cellY hold the live result, which changes on each accepted move.
     */
    private var spanX: Int
    /**
     * The init values are the span and cell at the start of the gesture. The calculate methods add
     * rounded cell travel to them, and ACTION_UP copies the live values back into them.
     */
    private var initWidth: Int
    private var spanY: Int
    private var initHeight: Int
    private var cellX: Int
    private var initX: Int
    private var cellY: Int
    private var initY: Int
    /**
     * 16dp, converted to pixels with the display density.
     */
    private val handleOutset: Int

    init {
        // The item view is cast to ViewGroup, because updateView resizes its first child.
        view = itemInfo.view as ViewGroup
        spanX = itemInfo.spanX
        initWidth = spanX
        spanY = itemInfo.spanY
        initHeight = spanY
        cellX = itemInfo.cellX
        initX = cellX
        cellY = itemInfo.cellY
        initY = cellY
        handleOutset = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16.0f, mContext.resources.displayMetrics
        ).toInt()
        // The frame is inflated and attached and startResize is called during construction, so the
        // host must already have its final size.
        inflateHandles()
    }

    /**
     * Snaps the frame to the current cell grid over 200 ms. The fields are set to the final values
     * first, then overwritten each frame with values interpolated from the start values.
     */
    private fun animateToFinalSize() {
        val startLeftPadding = leftPadding
        val startTopPadding = topPadding
        val startRightPadding = rightPadding
        val startBottomPadding = bottomPadding
        // For example, cellX 2, spanX 2, cellWidth 100 and containerWidth 500 give left 200 and
        // right 500 - 200 - 200 = 100.
        val finalLeftPadding = cellX * cellWidth
        leftPadding = finalLeftPadding
        // The top edge also carries the pageTop offset. The widget's own topMargin in updateView does
        // not include it.
        val finalTopPadding = cellY * cellHeight + pageTop
        topPadding = finalTopPadding
        val finalRightPadding = containerWidth - finalLeftPadding - cellWidth * spanX
        rightPadding = finalRightPadding
        val finalBottomPadding = containerHeight - finalTopPadding - cellHeight * spanY
        bottomPadding = finalBottomPadding
        val leftAnimation = finalLeftPadding - startLeftPadding
        val topAnimation = finalTopPadding - startTopPadding
        val rightAnimation = finalRightPadding - startRightPadding
        val bottomAnimation = finalBottomPadding - startBottomPadding
        val animation: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // The step is truncated to an Int. At interpolatedTime 1 it equals the difference,
                // so the last frame lands exactly on the final padding.
                leftPadding = startLeftPadding + (leftAnimation * interpolatedTime).toInt()
                topPadding = startTopPadding + (topAnimation * interpolatedTime).toInt()
                rightPadding = startRightPadding + (rightAnimation * interpolatedTime).toInt()
                bottomPadding = startBottomPadding + (bottomAnimation * interpolatedTime).toInt()
                applyPadding()
            }
        }
        // This animation does not set animating, so moves are not blocked while it runs.
        animation.duration = 200
        // Starting a new animation on the frame replaces one that is still running. The next frame
        // then continues from wherever the paddings are.
        resizeHandleView!!.startAnimation(animation)
    }

    /**
     * Moves the frame edges from their current paddings to the given ones. The parameters hide the
     * fields, so the fields are reached through this@WidgetResizer.
     */
    private fun animateToPaddingSize(
        leftPadding: Int, topPadding: Int,
        rightPadding: Int, bottomPadding: Int
    ) {
        val startLeftPadding = this.leftPadding
        val startTopPadding = this.topPadding
        val startRightPadding = this.rightPadding
        val startBottomPadding = this.bottomPadding
        // The differences are taken once at the start, so each frame sets a padding from its start
        // value and does not add to it.
        val leftAnimation = leftPadding - startLeftPadding
        val topAnimation = topPadding - startTopPadding
        val rightAnimation = rightPadding - startRightPadding
        val bottomAnimation = bottomPadding - startBottomPadding
        val animation: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                this@WidgetResizer.leftPadding =
                    startLeftPadding + (leftAnimation * interpolatedTime).toInt()
                this@WidgetResizer.topPadding =
                    startTopPadding + (topAnimation * interpolatedTime).toInt()
                this@WidgetResizer.rightPadding =
                    startRightPadding + (rightAnimation * interpolatedTime).toInt()
                this@WidgetResizer.bottomPadding =
                    startBottomPadding + (bottomAnimation * interpolatedTime).toInt()
                applyPadding()
            }
        }
        // While this runs, animating makes ACTION_MOVE return early, so drag math and the
        // animation don't both write the paddings.
        animation.duration = 100
        // The listener sets and clears animating, which ACTION_MOVE reads.
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                animating = true
            }

            override fun onAnimationEnd(animation: Animation) {
                animating = false
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        resizeHandleView!!.startAnimation(animation)
    }

    /**
     * Pushes the four paddings to the frame view. Each one is reduced by handleOutset, so the
     * frame reaches past the cell area by that amount.
     */
    private fun applyPadding() {
        // The frame is larger than the cell area by handleOutset on each side. A padding smaller than
        // handleOutset becomes negative here.
        resizeHandleView!!.setPadding(
            leftPadding - handleOutset, topPadding - handleOutset,
            rightPadding - handleOutset, bottomPadding - handleOutset
        )
    }

    /**
     * Turns the live spans and cells into pixels on the widget's params, which MyAbsoluteLayout
     * reads as size and offset. For example, spanX 3, cellWidth 120 and cellX 1 give width 360 and
     * leftMargin 120. Unlike the frame, the margin here adds no pageTop.
     */
    private fun updateView() {
        val width = spanX * cellWidth
        val height = spanY * cellHeight
        val params = view.layoutParams as MyAbsoluteLayout.LayoutParams
        params.width = width
        params.height = height
        params.leftMargin = cellX * cellWidth
        params.topMargin = cellY * cellHeight
        // Assigning the params back requests a new layout of the widget.
        view.layoutParams = params
        // When the view is a WidgetHost, its first child gets the new minimum size. If that child
        // is a LauncherWidgetHostView, it also receives the size in dp.
        if (view is WidgetHost) {
            val widgetView = view.getChildAt(0)
            widgetView.minimumHeight = height
            widgetView.minimumWidth = width
            if (widgetView is LauncherWidgetHostView) {
                // From API 31 the size goes as a list of fractional SizeF in dp. For example, 360
                // px at density 3 is 120dp.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val widthDp =
                        width / mContext.resources.displayMetrics.density
                    val heightDp =
                        height / mContext.resources.displayMetrics.density
                    widgetView.updateAppWidgetSize(
                        Bundle(), listOf(
                            SizeF(widthDp, heightDp)
                        )
                    )
                } else {
                    // Before API 31 the dp values are truncated to Int.
                    val widthDp =
                        (width / mContext.resources.displayMetrics.density).toInt()
                    val heightDp =
                        (height / mContext.resources.displayMetrics.density).toInt()
                    // The same width and height are passed as both the minimum and the maximum.
                    widgetView.updateAppWidgetSize(null, widthDp, heightDp, widthDp, heightDp)
                }
            }
        }
        // The first child also gets new RelativeLayout params of the full pixel size.
        view.getChildAt(0).layoutParams = RelativeLayout.LayoutParams(width, height)
        // itemInfo is updated and stored before relocateItems is called.
        storeSize()
        dragController.relocateItems()
    }

    /**
     * Runs on every accepted step of a drag, not only when the finger lifts, so each change in
     * cells goes to ShortcutStore as it happens.
     */
    private fun storeSize() {
        itemInfo.cellX = cellX
        itemInfo.cellY = cellY
        // The stored, pending and target cells are all set to the new position, so no earlier
        // position stays recorded.
        itemInfo.pendingCellX = cellX
        itemInfo.pendingCellY = cellY
        itemInfo.targetCellX = cellX
        itemInfo.targetCellY = cellY
        itemInfo.spanX = spanX
        itemInfo.spanY = spanY
        // Only this path calls updateItem. ACTION_UP sets itemInfo fields but does not store them
        // again.
        ShortcutStore.INSTANCE.updateItem(itemInfo)
    }

    // Returns the new span for a drag of the left edge, or -1 when nothing changes
    private fun calculateLeftSpanX(event: MotionEvent): Int {
        // The left edge follows the finger's raw screen X. It is capped at maxHorizontalPadding, which
        // ACTION_DOWN sets so at least one cell's worth of space stays between the edges.
        leftPadding = event.rawX.toInt()
        if (leftPadding > maxHorizontalPadding) {
            leftPadding = maxHorizontalPadding
            return -1
        }
        // deltaX is positive when the finger has moved left of where it went down, which widens
        // the widget.
        val deltaX = downRawX - event.rawX
        // Math.round rounds half cells up. With cellWidth 100, 160 px is 2 cells and 40 px is 0
        // cells.
        val cellsMovedX = Math.abs(Math.round(deltaX / cellWidth))
        // The frame follows the finger before any rounding or bounds check, so it moves even when
        // the span does not change.
        applyPadding()
        var newSpanX: Int
        // Moving the finger right by a number of cells narrows the widget and moves its left cell
        // right by the same count. The right edge stays in place.
        if (deltaX < 0) {
            newSpanX = initWidth - cellsMovedX
            toCellX = initX + cellsMovedX
        } else {
            newSpanX = initWidth + cellsMovedX
            toCellX = initX - cellsMovedX
        }
        // The span is kept at 1 or more, and the candidate cell at 0 or more.
        if (newSpanX <= 0) {
            newSpanX = 1
        }
        if (toCellX < 0) {
            toCellX = 0
        }
        // The move is rejected if the widget would pass maxColumn. For example, initX 1 and
        // initWidth 2 dragged 3 cells right give span 1 (raised from -1) at cell 4, and 5 > 4 is
        // rejected.
        if (newSpanX + toCellX > maxColumn) return -1
        // Returns -1 when the rounded result is the current state, so the caller does not run
        // canResizeTo or updateView.
        if (spanX == newSpanX && cellX == toCellX) return -1
        return newSpanX
    }

    // Returns the new span for a drag of the right edge, or -1 when nothing changes
    private fun calculateRightSpanX(event: MotionEvent): Int {
        // The right padding is measured back from the host's right edge to the finger's raw X.
        rightPadding = containerWidth - event.rawX.toInt()
        if (rightPadding > maxHorizontalPadding) {
            rightPadding = maxHorizontalPadding
            return -1
        }
        // deltaX is negative when the finger has moved right, which widens the widget.
        val deltaX = downRawX - event.rawX
        val cellsMovedX = Math.abs(Math.round(deltaX / cellWidth))
        applyPadding()
        // The left edge stays fixed, so only the span changes.
        var newSpanX = if (deltaX < 0) {
            initWidth + cellsMovedX
        } else {
            initWidth - cellsMovedX
        }
        if (newSpanX <= 0) {
            newSpanX = 1
        }
        // The right edge keeps cellX fixed, so it clamps to the columns left. For example,
        // maxColumn 4 and cellX 1 allow at most 3.
        if (newSpanX + cellX > maxColumn) {
            newSpanX = maxColumn - cellX
        }
        // Returns -1 when the clamped span equals the current one.
        if (newSpanX == spanX) return -1
        return newSpanX
    }

    // Returns the new span for a drag of the top edge, or -1 when nothing changes
    private fun calculateTopSpanY(event: MotionEvent): Int {
        // Mirrors calculateLeftSpanX on the vertical axis, with rows, cellHeight and maxRow.
        topPadding = event.rawY.toInt()
        if (topPadding > maxVerticalPadding) {
            topPadding = maxVerticalPadding
            return -1
        }
        // deltaY is positive when the finger has moved up, which makes the widget taller and
        // lowers toCellY.
        val deltaY = downRawY - event.rawY
        val cellsMovedY = Math.abs(Math.round(deltaY / cellHeight))
        applyPadding()
        var newSpanY: Int
        // Moving the finger down makes the widget shorter and moves its top row down by the same
        // count.
        if (deltaY < 0) {
            newSpanY = initHeight - cellsMovedY
            toCellY = initY + cellsMovedY
        } else {
            newSpanY = initHeight + cellsMovedY
            toCellY = initY - cellsMovedY
        }
        if (newSpanY <= 0) {
            newSpanY = 1
        }
        // The candidate row is kept at 0 or more.
        if (toCellY < 0) {
            toCellY = 0
        }
        // The move is rejected if the widget would pass maxRow. Returns -1 when the span and row
        // are unchanged.
        if (newSpanY + toCellY > maxRow) return -1
        if (spanY == newSpanY && cellY == toCellY) return -1
        return newSpanY
    }

    // Returns the new span for a drag of the bottom edge, or -1 when nothing changes
    private fun calculateBottomSpanY(event: MotionEvent): Int {
        // The bottom padding is measured back from the host's bottom edge to the finger's raw Y.
        bottomPadding = containerHeight - event.rawY.toInt()
        if (bottomPadding > maxVerticalPadding) {
            bottomPadding = maxVerticalPadding
            return -1
        }
        val deltaY = downRawY - event.rawY
        val cellsMovedY = Math.abs(Math.round(deltaY / cellHeight))
        applyPadding()
        // Moving the finger down (negative deltaY) makes the widget taller. The top row stays
        // fixed.
        var newSpanY = if (deltaY < 0) {
            initHeight + cellsMovedY
        } else {
            initHeight - cellsMovedY
        }
        if (newSpanY <= 0) {
            newSpanY = 1
        }
        // Clamps to the rows below cellY. For example, maxRow 5 and cellY 3 allow at most 2.
        if (newSpanY + cellY > maxRow) {
            newSpanY = maxRow - cellY
        }
        // Returns -1 when the clamped span equals the current one.
        if (newSpanY == spanY) return -1
        return newSpanY
    }

    /**
     * Applies a left-edge drag. This drag can change both spanX and cellX.
     */
    private fun applyLeftResize(event: MotionEvent) {
        val newSpanX = calculateLeftSpanX(event)
        // A -1 resets the candidate cell, so the next move does not start from a stale cell.
        if (newSpanX == -1) {
            toCellX = cellX
            return
        }
        // The new state is applied only when dragController accepts the spot. If it refuses, the
        // frame has still moved, and ACTION_UP snaps it back onto the grid.
        if (dragController.canResizeTo(toCellX, cellY, newSpanX, spanY)) {
            spanX = newSpanX
            cellX = toCellX
            updateView()
        }
    }

    /**
     * Works like applyLeftResize on the vertical axis, changing spanY and cellY together.
     */
    private fun applyTopResize(event: MotionEvent) {
        val newSpanY = calculateTopSpanY(event)
        if (newSpanY == -1) {
            toCellY = cellY
            return
        }
        if (dragController.canResizeTo(cellX, toCellY, spanX, newSpanY)) {
            spanY = newSpanY
            cellY = toCellY
            updateView()
        }
    }

    /**
     * A bottom-edge drag changes only spanY. cellY stays where it is.
     */
    private fun applyBottomResize(event: MotionEvent) {
        val newSpanY = calculateBottomSpanY(event)
        if (newSpanY != -1 && dragController.canResizeTo(cellX, cellY, spanX, newSpanY)) {
            spanY = newSpanY
            updateView()
        }
    }

    /**
     * A right-edge drag changes only spanX. cellX stays where it is.
     */
    private fun applyRightResize(event: MotionEvent) {
        val newSpanX = calculateRightSpanX(event)
        if (newSpanX != -1 && dragController.canResizeTo(cellX, cellY, newSpanX, spanY)) {
            spanX = newSpanX
            updateView()
        }
    }

    /**
     * Both calculate methods run on every move, so both dragged paddings follow the finger. cellX
     * never changes here.
     */
    private fun applyTopRightResize(event: MotionEvent) {
        var newSpanX = calculateRightSpanX(event)
        var newSpanY = calculateTopSpanY(event)
        // Nothing changed on either axis, so the candidate row is reset and nothing is applied.
        if (newSpanX == -1 && newSpanY == -1) {
            toCellY = cellY
            return
        }
        if (newSpanX == -1) {
            newSpanX = spanX
        }
        // When only one axis changed, the other one keeps its current span and cell, and both are
        // checked together in a single call.
        if (newSpanY == -1) {
            toCellY = cellY
            newSpanY = spanY
        }
        // Rows and columns are applied together or not at all, so the widget never takes half a
        // corner change.
        if (dragController.canResizeTo(cellX, toCellY, newSpanX, newSpanY)) {
            spanX = newSpanX
            spanY = newSpanY
            cellY = toCellY
            updateView()
        }
    }

    /**
     * Both the top row and the left column can move here, so each candidate cell is reset whenever
     * its axis reports no change.
     */
    private fun applyTopLeftResize(event: MotionEvent) {
        var newSpanY = calculateTopSpanY(event)
        var newSpanX = calculateLeftSpanX(event)
        if (newSpanY == -1 && newSpanX == -1) {
            toCellY = cellY
            toCellX = cellX
            return
        }
        // The left axis did not change, so the current column and span are kept.
        if (newSpanX == -1) {
            toCellX = cellX
            newSpanX = spanX
        }
        if (newSpanY == -1) {
            toCellY = cellY
            newSpanY = spanY
        }
        // Column, row and both spans change in a single updateView.
        if (dragController.canResizeTo(toCellX, toCellY, newSpanX, newSpanY)) {
            spanY = newSpanY
            cellY = toCellY
            spanX = newSpanX
            cellX = toCellX
            updateView()
        }
    }

    /**
     * The top-left cell never moves here, so there are no candidate cells to reset.
     */
    private fun applyBottomRightResize(event: MotionEvent) {
        var newSpanX = calculateRightSpanX(event)
        var newSpanY = calculateBottomSpanY(event)
        // The corner is applied only when at least one axis changed.
        if (newSpanX != -1 || newSpanY != -1) {
            if (newSpanX == -1) {
                newSpanX = spanX
            }
            if (newSpanY == -1) {
                newSpanY = spanY
            }
            if (dragController.canResizeTo(cellX, cellY, newSpanX, newSpanY)) {
                spanX = newSpanX
                spanY = newSpanY
                updateView()
            }
        }
    }

    /**
     * Only the column can move here. The row stays at cellY.
     */
    private fun applyBottomLeftResize(event: MotionEvent) {
        var newSpanX = calculateLeftSpanX(event)
        var newSpanY = calculateBottomSpanY(event)
        // Nothing changed on either axis, so the candidate column is reset and nothing is applied.
        if (newSpanX == -1 && newSpanY == -1) {
            toCellX = cellX
            return
        }
        if (newSpanX == -1) {
            toCellX = cellX
            newSpanX = spanX
        }
        if (newSpanY == -1) {
            newSpanY = spanY
        }
        // The check uses the candidate column, the fixed row and both new spans.
        if (dragController.canResizeTo(toCellX, cellY, newSpanX, newSpanY)) {
            spanX = newSpanX
            cellX = toCellX
            spanY = newSpanY
            updateView()
        }
    }

    /**
     * Builds the frame, adds it to the host, sets its first paddings from itemInfo and connects
     * all eight handles to this listener.
     */
    private fun inflateHandles() {
        // The layout is inflated with no parent, and addView then gives it MATCH_PARENT params.
        resizeHandleView = LayoutInflater.from(mContext).inflate(R.layout.widget_triple_borders, null, false)
        // The frame covers the whole host and is placed by its paddings.
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        host.addView(resizeHandleView, layoutParams)
        // The host size is read right after addView. These values are the reference for every
        // padding from here on.
        containerHeight = host.height
        containerWidth = host.width
        // The first paddings match the grid that animateToFinalSize uses, including pageTop on the
        // top edge.
        leftPadding = cellWidth * itemInfo.cellX
        topPadding = cellHeight * itemInfo.cellY + pageTop
        // For example, containerWidth 600, cellX 1, initWidth 2 and cellWidth 100 give left 100
        // and right 600 - 100 - 200 = 300.
        rightPadding = containerWidth - leftPadding - cellWidth * initWidth
        bottomPadding = containerHeight - topPadding - cellHeight * initHeight
        applyPadding()
        // Each handle is found by its tag, and onTouch branches on the same tag strings.
        resizeHandleView!!.findViewWithTag<View>("left").setOnTouchListener(this)
        resizeHandleView!!.findViewWithTag<View>("top").setOnTouchListener(this)
        resizeHandleView!!.findViewWithTag<View>("right").setOnTouchListener(this)
        resizeHandleView!!.findViewWithTag<View>("bottom").setOnTouchListener(this)
        resizeHandleView!!.findViewWithTag<View>("leftTop").setOnTouchListener(this)
        resizeHandleView!!.findViewWithTag<View>("leftBottom").setOnTouchListener(this)
        resizeHandleView!!.findViewWithTag<View>("rightTop").setOnTouchListener(this)
        resizeHandleView!!.findViewWithTag<View>("rightBottom").setOnTouchListener(this)
        // startResize is called only after the frame is attached and its handles are connected.
        dragController.startResize(itemInfo)
    }

    /**
     * Handles touches from all eight handles. ACTION_DOWN sets up the drag, ACTION_MOVE resizes,
     * and ACTION_UP keeps the result and snaps the frame.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val action = event.action
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // The start point is kept in raw coordinates, so moving the frame does not change
                // the travel measured later.
                downRawX = event.rawX
                downRawY = event.rawY
                // margin is the smaller cell side. A limit keeps the dragged edge at least margin
                // away from the opposite edge. For example, containerWidth 500, leftPadding 100
                // and margin 100 give a right limit of 300, which stops the right edge at x 200.
                val margin = Math.min(cellHeight, cellWidth)
                when (v.tag as String) {
                    "rightTop" -> {
                        maxHorizontalPadding = containerWidth - leftPadding - margin
                        maxVerticalPadding = containerHeight - bottomPadding - margin
                        // The side handles on the far sides of the dragged corner are hidden until
                        // ACTION_UP shows them again.
                        resizeHandleView!!.findViewWithTag<View>("left").visibility = View.INVISIBLE
                        resizeHandleView!!.findViewWithTag<View>("bottom").visibility = View.INVISIBLE
                        // The dragged edges jump to the finger over 100 ms while the other
                        // paddings stay as they are. During that jump animating drops all moves.
                        animateToPaddingSize(
                            leftPadding, event.rawY.toInt(),
                            containerWidth - event.rawX.toInt(), bottomPadding
                        )
                    }
                    "bottom" -> {
                        // A bottom drag limits only the bottom padding, measured from the current
                        // top edge.
                        maxVerticalPadding = containerHeight - topPadding - margin
                        resizeHandleView!!.findViewWithTag<View>("left").visibility = View.INVISIBLE
                        resizeHandleView!!.findViewWithTag<View>("top").visibility = View.INVISIBLE
                        resizeHandleView!!.findViewWithTag<View>("right").visibility = View.INVISIBLE
                        animateToPaddingSize(
                            leftPadding,
                            topPadding,
                            rightPadding,
                            containerHeight - event.rawY.toInt()
                        )
                    }
                    "rightBottom" -> {
                        // Like rightTop, but the vertical limit is measured from the top edge,
                        // because here the bottom moves.
                        maxHorizontalPadding = containerWidth - leftPadding - margin
                        maxVerticalPadding = containerHeight - topPadding - margin
                        resizeHandleView!!.findViewWithTag<View>("left").visibility = View.INVISIBLE
                        resizeHandleView!!.findViewWithTag<View>("top").visibility = View.INVISIBLE
                        animateToPaddingSize(
                            leftPadding,
                            topPadding,
                            containerWidth - event.rawX.toInt(),
                            containerHeight - event.rawY.toInt()
                        )
                    }
                    "top" -> {
                        maxVerticalPadding = containerHeight - bottomPadding - margin
                        resizeHandleView!!.findViewWithTag<View>("left").visibility = View.INVISIBLE
                        resizeHandleView!!.findViewWithTag<View>("right").visibility = View.INVISIBLE
                        resizeHandleView!!.findViewWithTag<View>("bottom").visibility = View.INVISIBLE
                        animateToPaddingSize(
                            leftPadding, event.rawY.toInt(), rightPadding,
                            bottomPadding
                        )
                    }
                    "left" -> {
                        // A left drag limits the left padding, measured from the current right
                        // edge.
                        maxHorizontalPadding = containerWidth - rightPadding - margin
                        resizeHandleView!!.findViewWithTag<View>("top").visibility = View.INVISIBLE
                        resizeHandleView!!.findViewWithTag<View>("right").visibility = View.INVISIBLE
                        resizeHandleView!!.findViewWithTag<View>("bottom").visibility = View.INVISIBLE
                        animateToPaddingSize(
                            event.rawX.toInt(), topPadding, rightPadding,
                            bottomPadding
                        )
                    }
                    "leftTop" -> {
                        maxHorizontalPadding = containerWidth - rightPadding - margin
                        maxVerticalPadding = containerHeight - bottomPadding - margin
                        resizeHandleView!!.findViewWithTag<View>("right").visibility = View.INVISIBLE
                        resizeHandleView!!.findViewWithTag<View>("bottom").visibility = View.INVISIBLE
                        animateToPaddingSize(
                            event.rawX.toInt(),
                            event.rawY.toInt(),
                            rightPadding,
                            bottomPadding
                        )
                    }
                    "right" -> {
                        maxHorizontalPadding = containerWidth - leftPadding - margin
                        resizeHandleView!!.findViewWithTag<View>("left").visibility = View.INVISIBLE
                        resizeHandleView!!.findViewWithTag<View>("top").visibility = View.INVISIBLE
                        resizeHandleView!!.findViewWithTag<View>("bottom").visibility = View.INVISIBLE
                        animateToPaddingSize(
                            leftPadding,
                            topPadding,
                            containerWidth - event.rawX.toInt(),
                            bottomPadding
                        )
                    }
                    "leftBottom" -> {
                        maxHorizontalPadding = containerWidth - rightPadding - margin
                        maxVerticalPadding = containerHeight - topPadding - margin
                        resizeHandleView!!.findViewWithTag<View>("top").visibility = View.INVISIBLE
                        resizeHandleView!!.findViewWithTag<View>("right").visibility = View.INVISIBLE
                        animateToPaddingSize(
                            event.rawX.toInt(), topPadding, rightPadding,
                            containerHeight - event.rawY.toInt()
                        )
                    }
                }
                // Returning true keeps the rest of the gesture on this handle.
                return true
            }
            MotionEvent.ACTION_UP -> {
                // The result becomes the new baseline, so a later gesture measures from it.
                initHeight = spanY
                initWidth = spanX
                initY = cellY
                initX = cellX
                // These itemInfo fields already hold these values from storeSize after any
                // accepted move.
                itemInfo.spanY = initHeight
                itemInfo.spanX = spanX
                itemInfo.cellY = cellY
                itemInfo.cellX = cellX
                // All four side handles are shown again, whichever handle was dragged.
                resizeHandleView!!.findViewWithTag<View>("left").visibility = View.VISIBLE
                resizeHandleView!!.findViewWithTag<View>("top").visibility = View.VISIBLE
                resizeHandleView!!.findViewWithTag<View>("right").visibility = View.VISIBLE
                resizeHandleView!!.findViewWithTag<View>("bottom").visibility = View.VISIBLE
                // Snaps the frame from the finger's position onto the grid at the final cells and
                // spans.
                animateToFinalSize()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves during the 100 ms jump are dropped. Travel is always measured from
                // downRawX and downRawY, so the next move catches up.
                if (animating) {
                    return true
                }
                // Each tag goes to its apply method. An unknown tag does nothing but still
                // consumes the event.
                when (v.tag as String) {
                    "rightTop" -> applyTopRightResize(event)
                    "bottom" -> applyBottomResize(event)
                    "rightBottom" -> applyBottomRightResize(event)
                    "top" -> applyTopResize(event)
                    "left" -> applyLeftResize(event)
                    "leftTop" -> applyTopLeftResize(event)
                    "right" -> applyRightResize(event)
                    "leftBottom" -> applyBottomLeftResize(event)
                }
                // Every move is consumed, whether or not it changed the widget.
                return true
            }
            else -> return action == MotionEvent.ACTION_CANCEL
        }
    }
}
