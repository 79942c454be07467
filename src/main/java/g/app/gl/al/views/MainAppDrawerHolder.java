/*
 * Holds the app drawer and decides, per gesture, whether a downward drag goes to a
 * GestureController or stays with the grid and other children. dispatchTouchEvent resets the
 * per-gesture state on each down, works out from settings and scroll position whether a swipe may
 * start, stores the down and passes it to the controller. onInterceptTouchEvent runs each later
 * event through onTouchEvent, which classifies moves against that down and, once a drag counts as
 * downward, claims the gesture and forwards the rest.
 */
package g.app.gl.al.views;

import swipe.GestureController;

import absolutelayout.DrawerHolder;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;
import g.app.gl.al.drawer.DrawerGrid;

public final class MainAppDrawerHolder extends RelativeLayout implements DrawerHolder {

    /**
     * True means the rest of this gesture stays with the children: interception returns false and
     * onTouchEvent consumes events without acting on them.
     */
    private boolean interceptBlocked;
    private boolean forwarding = true;
    private MotionEvent lastDownEvent;
    private boolean verticalSwipe = true;
    private boolean horizontalSwipe = true;
    private final float horizontalThreshold;
    private final float verticalThreshold;
    private DrawerGrid drawerGrid;
    private View footerView;
    private View headerView;
    private boolean swipeDownToClose = true;
    /**
     * True when VIEWSTYLE is 0.
     */
    private boolean listStyle = true;

    private GestureController swipeAction;

    public final GestureController getSwipeActionForDrawer() {
        return swipeAction;
    }

    public final void setSwipeActionForDrawer(GestureController value) {
        // bindViews looks the children up by id, so this must be called once they exist and before
        // loadSettings or any touch.
        swipeAction = value;
        bindViews();
    }

    @Override
    public void cancelSwipe() {
        blockTouches();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev == null) {
            return false;
        }

        // The reset happens here, ahead of interception, so the block decision is ready when
        // onInterceptTouchEvent sees the down; nothing is reset while the controller is disabled.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (swipeAction.isEnabled()) {
                forwarding = false;
                interceptBlocked = false;
                horizontalSwipe = false;
                verticalSwipe = false;
                updateInterceptBlocked();
                if (lastDownEvent != null) lastDownEvent.recycle();
                lastDownEvent = MotionEvent.obtain(ev);
                swipeAction.handleTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public final void bindViews() {
        this.drawerGrid = this.findViewById(R.id.recyclerView);
        this.footerView = this.findViewById(R.id.footerView);
        this.headerView = this.findViewById(R.id.headerView);
    }

    /**
     * New values take effect at the next down; the grid takes its columns and card at once.
     */
    public final void loadSettings() {
        LauncherStore store = LauncherStore.INSTANCE;
        this.swipeDownToClose = store.getPrefs().getBoolean("SWIPEDOWNTOCLOSEDRWER", true);
        this.listStyle = store.getPrefs().getInt("VIEWSTYLE", 0) == 0;
        drawerGrid.loadSettings();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // With the controller disabled, claiming the down keeps the whole gesture from the
            // children; the framework sends it and what follows to onTouchEvent.
            if (!swipeAction.isEnabled()) {
                return true;
            }
        }

        if (interceptBlocked) {
            return false;
        }

        onTouchEvent(event);
        if (forwarding) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        if (interceptBlocked) {
            return true;
        }
        int action = event.getAction();
        if (forwarding) {
            swipeAction.handleTouchEvent(event);
            return true;
        }

        // Up and cancel still reach swipeAction before any classification, so it can end the
        // gesture it saw start on down.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swipeAction.handleTouchEvent(event);
        } else if (action != MotionEvent.ACTION_MOVE) {
        } else {
            // yDiff keeps its sign, so only a drag downward can exceed the threshold. At density
            // 3.0 (15px across, 6px down): dy +9, dx 4 starts forwarding; dy -20, dx 4 keeps
            // waiting; dy +9 or -20 with dx 20 blocks the gesture.
            float yDiff = event.getRawY() - lastDownEvent.getRawY();
            float xDiff = Math.abs(event.getRawX() - lastDownEvent.getRawX());
            verticalSwipe = (yDiff > verticalThreshold);
            horizontalSwipe = (xDiff > horizontalThreshold);

            if (verticalSwipe) {
                if (!horizontalSwipe) {
                    forwarding = true;
                    return true;
                }
                interceptBlocked = true;
                forwarding = false;
            } else if (horizontalSwipe) {
                interceptBlocked = true;
                forwarding = false;
            }
        }
        return true;
    }

    // The drawer only takes a downward swipe when closing by swipe is on and its content is at the top.
    private void updateInterceptBlocked() {
        // && binds tighter than ||, so footer visibility and whether the grid can scroll up are
        // checked only when listStyle is false, while the setting or a visible header blocks in
        // either style.
        interceptBlocked = !swipeDownToClose
                || (headerView.getVisibility() == View.VISIBLE)
                || (!listStyle) && (
                footerView.getVisibility() == View.VISIBLE
                        || drawerGrid.canScrollVertically(-1));
    }

    private void blockTouches() {
        // Tells the controller to drop its gesture and leaves what remains of it to the children
        // until the next down.
        interceptBlocked = true;
        forwarding = false;
        horizontalSwipe = false;
        verticalSwipe = false;
        swipeAction.cancelGesture();
    }

    public MainAppDrawerHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainAppDrawerHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        horizontalThreshold = dpToPx(5);
        verticalThreshold = dpToPx(2);
    }
}
