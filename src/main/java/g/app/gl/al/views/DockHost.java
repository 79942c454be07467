/*
 * Lets a dock row hand mostly vertical drags to a GestureController while its children keep taps
 * and sideways drags. onInterceptTouchEvent stores each down, resets the per-gesture flags and
 * gives the down to the controller. Later events go through onTouchEvent, which measures each move
 * against the stored down. Once a move counts as vertical, the view intercepts and the rest of
 * that gesture goes to the controller, while a sideways move drops the gesture until the next
 * down.
 */
package g.app.gl.al.views;

import swipe.GestureController;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public final class DockHost extends LinearLayout {

    /**
     * True once the current gesture is claimed: onTouchEvent then hands every event to swipeAction
     * and interception returns true.
     */
    private boolean forwarding = true;
    /**
     * False means the rest of the current gesture is ignored here and left to the children; only a
     * down sets it back.
     */
    private boolean tracking = true;

    private MotionEvent lastDownEvent;
    private boolean verticalSwipe = true;
    private boolean horizontalSwipe = true;
    /**
     * Pixel thresholds made from 5dp across and 2dp along the drag; a distance must exceed them,
     * not just reach them.
     */
    private final float horizontalThreshold;
    private final float verticalThreshold;

    private GestureController swipeAction;

    public final void setSwipeActionForDrawer(GestureController swipeActionForDrawer, boolean enable) {
        this.swipeAction = swipeActionForDrawer;
        dragToOpenDrawer = enable;
    }

    public final GestureController getSwipeActionForDrawer() {
        return swipeAction;
    }

    private boolean dragToOpenDrawer = true;

    public DockHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        horizontalThreshold = this.dpToPx(5);
        verticalThreshold = this.dpToPx(2);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev == null) return false;

        if (!this.dragToOpenDrawer) {
            return false;
        }

        // A down event starts a new gesture. It resets the state and keeps a copy as the
        // origin for distance checks. setSwipeActionForDrawer must have been called first, since
        // the down is always passed to swipeAction.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.lastDownEvent != null) this.lastDownEvent.recycle();
            this.lastDownEvent = MotionEvent.obtain(ev);
            this.forwarding = false;
            this.tracking = true;
            this.horizontalSwipe = false;
            this.verticalSwipe = false;
            this.swipeAction.handleTouchEvent(ev);
        } else {
            if (!this.tracking) {
                return false;
            }

            // When this call sets forwarding, returning true makes the framework cancel the
            // children's gesture and deliver later events straight to onTouchEvent.
            this.onTouchEvent(ev);
            if (this.forwarding) {
                return true;
            }

            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev == null) return false;

        if (!this.dragToOpenDrawer) {
            return false;
        } else if (!this.tracking) {
            return false;
        } else {
            if (this.forwarding) {
                this.swipeAction.handleTouchEvent(ev);

                return true;
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // Reached only after a down stored lastDownEvent, since every other place that
                // clears forwarding also clears tracking. Both distances are absolute. At density
                // 2.0 (10px across, 4px along): dy 6, dx 3 starts forwarding; dy 6, dx 12 or dy 3,
                // dx 12 drops the gesture; dy 3, dx 3 keeps waiting.
                float yDiff = Math.abs(ev.getRawY() - this.lastDownEvent.getRawY());
                float xDiff = Math.abs(ev.getRawX() - this.lastDownEvent.getRawX());
                this.verticalSwipe = (yDiff > verticalThreshold);
                this.horizontalSwipe = (xDiff > horizontalThreshold);
                if (verticalSwipe) {
                    if (!horizontalSwipe) {
                        this.tracking = true;
                        this.forwarding = true;
                    } else {
                        this.tracking = false;
                        this.forwarding = false;
                    }
                } else if (horizontalSwipe) {
                    this.tracking = false;
                    this.forwarding = false;
                }

                return true;
            }

            return true;
        }
    }

    private float dpToPx(int dp) {
        // For example, 5dp at density 2.0 gives 10px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    public final void closeDrawer() {
        // Clearing both flags makes both touch methods ignore what is left of the current gesture;
        // the next down starts tracking again.
        this.tracking = false;
        this.forwarding = false;
        this.swipeAction.close();
    }

    public final void setDragToOpenDrawer(boolean dragToOpenDrawer) {
        this.dragToOpenDrawer = dragToOpenDrawer;
    }
}
