/*
 * Turns raw touch events into launcher actions: handleTouch tracks whether two fingers are down
 * and feeds a GestureDetector, whose callbacks here map double taps, flings, long presses and
 * confirmed single taps onto a GestureActions callback. Flings become direction keys from
 * SwipeDirections, with variants for two fingers, for swipes up that start in the status bar strip
 * and for pulls that start below the threshold. A double tap fires only if its second press is
 * released within the tap timeout; a delayed runnable on the shared main handler clears a pending
 * flag when that time passes.
 */
package gesture;

import app.gl.launcher.LauncherStore;
import app.setup.MainHandlers;
import app.setup.SwipeDirections;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

    private final GestureActions callback;
    /**
     * Stays 0 until setStatusBarVisible reads it from prefs, so until then no swipe up is ignored
     * for starting at the top.
     */
    private int statusHeight;
    private final GestureDetector detector;
    /**
     * Screen y beyond which a swipe down only pulls the status bar.
     */
    private int threshold;
    private boolean statusBarVisible;
    /**
     * Set while a move carries exactly two pointers; cleared on each new press, on three or more
     * pointers and after each fling.
     */
    private boolean multiTouch;
    /**
     * True while the second press of a double tap is still within the tap timeout.
     */
    private boolean tapPending;
    private final Handler handler;
    private final Function0<Unit> tapAction;
    private final Runnable tapTimeout;

    public GestureHandler(Context context, GestureActions gestureActions, int threshold)
    {
        this.callback = gestureActions;
        this.threshold = threshold;
        this.tapPending = true;
        this.handler = MainHandlers.INSTANCE.getHandler();
        this.tapAction = new Function0<Unit>() {
            public final void runTap() {
                tapPending = false;
            }

            @Override
            public Unit invoke() {
                runTap();
                return Unit.INSTANCE;
            }
        };
        // Kept as one Runnable so removeCallbacks can cancel the exact instance that was posted.
        this.tapTimeout = () -> postTapAction(tapAction);
        this.detector = new GestureDetector(context,this);
        this.statusHeight = 0;
    }
    private static final void postTapAction(Function0<Unit> action) {
        action.invoke();
    }

    private static final void cancelTapAction(Function0<Unit> action) {
        action.invoke();
    }

    private int getStatusHeight() {
        // Default 10 when the pref is unset.
        return LauncherStore.INSTANCE.getPrefs().getInt("STATUSHEIGHT", 10);
    }

    public final void handleTouch(MotionEvent event) {
        // A new gesture starts single-finger.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // With three or more pointers the move is not passed to the detector at all and the
            // two-finger flag is dropped, so such a gesture then flings as single-finger.
            if (event.getPointerCount() > 2) {
                multiTouch = false;
                return;
            }
            else {
                if (event.getPointerCount() == 2) {
                    multiTouch = true;
                }
            }
        }
        // Every other event, including ACTION_UP, reaches the detector, which calls back into the
        // methods below.
        this.detector.onTouchEvent(event);
    }

    public final void setStatusBarVisible(boolean visible) {
        this.statusBarVisible = visible;
        // statusHeight is refreshed from prefs only here.
        this.statusHeight = this.getStatusHeight();
    }

    public final void setThreshold(int t) {
        this.threshold = t;
    }

    // ===== Custom double-tap behavior =====

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN)
        {
            tapPending = true;
            // Example: if the tap timeout is 100 ms, a second press held 150 ms lets tapTimeout
            // clear tapPending first, and the release fires nothing.
            handler.postDelayed(tapTimeout, ViewConfiguration.getTapTimeout());
        }
        else if(e.getAction() == MotionEvent.ACTION_UP)
        {
            handler.removeCallbacks(tapTimeout);
            if (this.tapPending) {
                callback.onTapUp();
                callback.performAction(SwipeDirections.INSTANCE.getTap());
            }
            // The release is consumed whether or not the action fired; down and move events return
            // false.
            return true;
        }
        return false;
    }

    // ===== Fling gesture logic =====
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        // Without the start event there is no start point, so the fling is consumed with no
        // action.
        if(e1==null) return true;
        String direction = SwipeDirections.INSTANCE.getDirection(e1,e2,vX,vY);
        if (Intrinsics.areEqual(direction, SwipeDirections.INSTANCE.getSwipeUp())) {
            // Example: with statusHeight 10, a swipe up starting at raw y 5 does nothing.
            if (this.statusHeight > e1.getRawY()) {
                // started within the status bar height: ignored

            }
            else if (this.multiTouch) {
                // swipe up multi touch
                this.callback.performAction(SwipeDirections.INSTANCE.getSwipeUpMulti());
            }
            else {
                // swipe up
                this.callback.performAction(SwipeDirections.INSTANCE.getSwipeUp());
            }
        }
        else if (Intrinsics.areEqual(direction, SwipeDirections.INSTANCE.getSwipeDown())) {
            // Larger y is lower on screen: with threshold 300, a swipe down from y 500 is a
            // status-bar pull when the bar is visible and one finger is used, else nothing; from y
            // 200 it is a normal or two-finger swipe down.
            if (e1.getRawY() > threshold ) {
                if (statusBarVisible && !multiTouch) {
                    // swipe down status bar
                    this.callback.performAction(SwipeDirections.INSTANCE.getSwipeDownStatusBar());

                }
            }
            else if (this.multiTouch) {
                // swipe down multi touch
                callback.performAction(SwipeDirections.INSTANCE.getSwipeDownMulti());
            }
            else {
                // swipe down
                this.callback.performAction(SwipeDirections.INSTANCE.getSwipeDown());
            }
        }
        else if (Intrinsics.areEqual(direction, SwipeDirections.INSTANCE.getSwipeLeft())) {
            if (multiTouch) {
                // swipe left multi
                this.callback.performAction(SwipeDirections.INSTANCE.getSwipeLeftMulti());

            } else {
                // swipe left
                this.callback.performAction(SwipeDirections.INSTANCE.getSwipeLeft());
            }

        }
        else if (Intrinsics.areEqual(direction, SwipeDirections.INSTANCE.getSwipeRight())) {
            if (this.multiTouch) {
                // swipe right multi
                this.callback.performAction(SwipeDirections.INSTANCE.getSwipeRightMulti());
            } else {
                // swipe right
                this.callback.performAction(SwipeDirections.INSTANCE.getSwipeRight());
            }
        }else{
            // Any other direction value from getDirection is reported as the no-swipe action.
            this.callback.performAction(SwipeDirections.INSTANCE.getNoSwipe());
        }
        // Cleared after every fling, so the next gesture starts single-finger unless a two-pointer
        // move sets it again.
        this.multiTouch = false;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        // Called after super, which does nothing in SimpleOnGestureListener.
        callback.onLongTap();

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        callback.onSingleTapConfirmed(e);
        // Returns the base result, which is false in SimpleOnGestureListener.
        return super.onSingleTapConfirmed(e);
    }
}
