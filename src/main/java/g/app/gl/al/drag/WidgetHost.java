/*
 * Wraps a widget so the launcher can react to gestures on it while the widget still receives
 * ordinary touches. Each event passes through onInterceptTouchEvent, which feeds it to
 * onTouchEvent and the GestureDetector. Once a fling or long press sets interceptTouch, the rest
 * of that gesture is taken away from the children, and each new ACTION_DOWN clears the flag.
 * onLayout recomputes whether any descendant scrolls vertically, and that decides whether a touch
 * down also asks HomeActivity to apply wallpaper scroll.
 */
package g.app.gl.al.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import g.app.gl.al.activity.HomeActivity;

/**
 * Hosts a widget and takes over the touch stream once a fling or long press is detected.
 */
public final class WidgetHost extends RelativeLayout {
    private boolean hasScrollableChild;
    private GestureDetector gestureDetector;
    private boolean interceptTouch;
    private View.OnLongClickListener longClickListener;

    public WidgetHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupGestureDetector(context);
    }

    // Sets hasScrollableChild when any descendant can scroll vertically.
    private final void checkScrollable(ViewGroup group) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = group.getChildAt(i);
            boolean scrollable;
            // A child counts as scrollable if it can move in either direction right now. A list
            // resting at its top still counts, but a list too short to scroll does not.
            if (!child.canScrollVertically(1) && !child.canScrollVertically(-1)) {
                scrollable = false;
            } else {
                scrollable = true;
            }

            if (scrollable) {
                this.hasScrollableChild = true;
                break;
            }

            if (child instanceof ViewGroup) {
                this.checkScrollable((ViewGroup) child);
            }
        }

    }

    private final void setupGestureDetector(Context context) {
        // Blocking descendant focus keeps the widget's own views from taking focus inside the
        // launcher.
        this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Without a listener, a long press is not intercepted and the widget keeps the
                // gesture.
                if (WidgetHost.this.longClickListener != null) {
                    WidgetHost.this.interceptTouch = true;
                    WidgetHost.this.longClickListener.onLongClick(WidgetHost.this);
                }

            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                WidgetHost.this.callOnClick();
                // The return value has no effect, because onTouchEvent ignores what the detector
                // returns.
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                WidgetHost.this.interceptTouch = true;
                return true;
            }
        });
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev == null) return false;
        // Calling onTouchEvent here keeps the detector fed while children still get the events.
        // Once this returns true, the framework sends ACTION_CANCEL to the child and routes the
        // rest of the gesture to onTouchEvent.
        this.onTouchEvent(ev);
        return this.interceptTouch;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reset before the search, because checkScrollable only ever sets the flag to true.
        this.hasScrollableChild = false;
        this.checkScrollable(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev == null) return false;
        this.gestureDetector.onTouchEvent(ev);
        // The flag is cleared after the detector has seen the down event, so each new gesture
        // starts out unintercepted.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.interceptTouch = false;
            HomeActivity.Companion.applyStatusVisibility(true);
            HomeActivity.Companion.applyNavVisibility(true);
            if (this.hasScrollableChild) {
                HomeActivity.Companion.applyWallpaperScroll();
            }
        }

        // Always returns true so this view keeps receiving the later events of any gesture it
        // starts handling.
        return true;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        // The listener is stored here and not handed to View, so a long press reaches it only
        // through the gesture detector and not through the view's own long-click handling.
        this.longClickListener = l;
    }
}
