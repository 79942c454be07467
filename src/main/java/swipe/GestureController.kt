/*
 * Moves a drawer view through translationY, where 0 is fully open and the drawer's height is fully
 * closed. On down, a drag records the finger and the drawer's starting offset. On move, the drawer
 * follows the finger, clamped to that range. On release, settle snaps it to one end, sets its
 * visibility and reports the new state, even when the state is unchanged.
 */
package swipe

import android.view.MotionEvent
import android.view.View

/**
 * The vertical drag that opens the app drawer from home and closes it: the drawer view follows the
 * finger and, on release, settles open when it is more than half way in, else closed.
 */
class GestureController(private val drawer: View, private val onOpenChanged: (Boolean) -> Unit) {
    var isEnabled = true
    private var downY = 0f
    private var startY = 0f
    private var tracking = false

    /**
     * The value is at least 1, so an unmeasured drawer of height 0 still has a positive half-way
     * mark.
     */
    private val closedY get() = drawer.height.toFloat().coerceAtLeast(1f)

    fun handleTouchEvent(ev: MotionEvent) {
        if (!isEnabled) return
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.rawY
                // An invisible drawer counts as fully closed, whatever offset it last held.
                startY = if (drawer.visibility == View.VISIBLE) drawer.translationY else closedY
                tracking = true
            }
            MotionEvent.ACTION_MOVE -> if (tracking) {
                drawer.visibility = View.VISIBLE
                // With height 1000 and start 1000, a finger moved up 600 px gives 400, which is
                // below the 500 mark, so release opens the drawer.
                drawer.translationY = (startY + ev.rawY - downY).coerceIn(0f, closedY)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (tracking) {
                tracking = false
                settle(drawer.visibility == View.VISIBLE && drawer.translationY < closedY / 2)
            }
        }
    }

    /** Ends the current drag where it started. */
    fun cancelGesture() {
        if (!tracking) return
        tracking = false
        settle(startY < closedY / 2)
    }

    fun open() = settle(true)

    fun close() = settle(false)

    private fun settle(open: Boolean) {
        drawer.translationY = if (open) 0f else closedY
        drawer.visibility = if (open) View.VISIBLE else View.INVISIBLE
        onOpenChanged(open)
    }
}
