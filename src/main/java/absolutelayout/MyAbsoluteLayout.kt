/*
 * Places each child at a fixed pixel offset inside the padding, taken from the leftMargin and
 * topMargin of this class's LayoutParams. onMeasure measures all children and sizes the group to
 * the farthest right and bottom child edges plus padding. onLayout then puts each child that is
 * not GONE at padding plus offset, using the size measured in that earlier pass. Both passes cast
 * child params to LayoutParams, so every child must carry this class's params.
 */
package absolutelayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import app.gl.launcher.ErrorLogger

open class MyAbsoluteLayout(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ViewGroup(context, attrs, defStyle) {

    override fun generateDefaultLayoutParams(): LayoutParams {
        // A child added without params wraps its content and sits at offset (0,0), the top-left
        // corner inside the padding.
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0)
    }

    /** Params of a child declared in XML, with its margins as its offsets. */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        // Converted params keep their width and height, but their offsets are reset to 0 by the
        // matching constructor.
        return LayoutParams(p)
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        // When this returns false, ViewGroup passes the params through generateLayoutParams(p) as
        // the child is added, so the casts in onMeasure and onLayout get this class's type.
        return p is LayoutParams
    }

    class LayoutParams : ViewGroup.MarginLayoutParams {

        /**
         * Offsets are set to 0 explicitly, so the child sits at the top-left corner inside the
         * padding.
         */
        constructor(width: Int, height: Int) : super(width, height) {
            leftMargin = 0
            topMargin = 0
        }

        constructor(width: Int, height: Int, leftMargin: Int, topMargin: Int) : super(width,
            height
        ) {
            this.leftMargin = leftMargin
            this.topMargin = topMargin
        }

        /**
         * The XML constructor reads the layout_margin attributes, so margins written in XML become
         * the child's position.
         */
        constructor(c: Context, attrs: AttributeSet) : super(c, attrs)

        /**
         * Even when source is already a MarginLayoutParams, its margins are dropped here and the
         * offsets start at 0.
         */
        constructor(source: ViewGroup.LayoutParams) : super(source) {
            leftMargin = 0
            topMargin = 0
        }
    }

    override fun shouldDelayChildPressedState(): Boolean {
        // This group does not scroll, so a child shows its pressed state at once instead of after
        // a tap delay.
        return false
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) {
                val lp = child.layoutParams as LayoutParams
                // Margins only move the child and do not shrink it. For example, paddingLeft 8 and
                // leftMargin 120 give left 128 and right 128 + measuredWidth.
                val childLeft = paddingLeft + lp.leftMargin
                val childTop = paddingTop + lp.topMargin
                child.layout(
                    childLeft, childTop, childLeft + child.measuredWidth,
                    childTop + child.measuredHeight
                )
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            val count = childCount
            var maxHeight = 0
            var maxWidth = 0
            // measureChildren skips GONE children and subtracts only the padding from the specs,
            // not each child's offset.
            measureChildren(widthMeasureSpec, heightMeasureSpec)
            for (i in 0 until count) {
                val child = getChildAt(i)
                if (child.visibility != View.GONE) {
                    val lp = child.layoutParams as LayoutParams
                    // The content extent is the farthest right and bottom edge. Children at
                    // leftMargin 100 with width 50 and at 0 with width 200 give maxWidth 200.
                    val childRight = lp.leftMargin + child.measuredWidth
                    val childBottom = lp.topMargin + child.measuredHeight
                    maxWidth = Math.max(maxWidth, childRight)
                    maxHeight = Math.max(maxHeight, childBottom)
                }
            }
            // Padding is added once, after the maximum is found, and before the minimum sizes are
            // applied.
            maxWidth += paddingLeft + paddingRight
            maxHeight += paddingTop + paddingBottom
            maxHeight = Math.max(maxHeight, suggestedMinimumHeight)
            maxWidth = Math.max(maxWidth, suggestedMinimumWidth)
            // With an EXACTLY spec the given size wins. AT_MOST caps the computed size and flags
            // it as too small. UNSPECIFIED keeps the computed size.
            setMeasuredDimension(
                View.resolveSizeAndState(
                    maxWidth, widthMeasureSpec,
                    0
                ), View.resolveSizeAndState(maxHeight, heightMeasureSpec, 0)
            )
        } catch (e: Exception) {
            // An exception thrown while measuring is passed to ErrorLogger instead of propagating
            // out of the measure pass.
            ErrorLogger.logError(e)
        }
    }
}
