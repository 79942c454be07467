/*
 * Hosts the home screen and turns gestures into listener calls under the home key from
 * SwipeDirections. Every event is fed to a GestureHandler, which reports back through the
 * GestureActions callbacks: a confirmed tap, a tap up, a long tap or a swipe direction each become
 * one AppActionCallback call. The listener can refuse a gesture at its down.
 */
package g.app.gl.al.views;

import gesture.AppActionCallback;
import gesture.GestureActions;
import gesture.GestureHandler;

import app.setup.SwipeDirections;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public final class MainHomeHolder extends RelativeLayout implements GestureActions {

    private GestureHandler gestureHelper;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev == null) {
            return false;
        }
        // Returning false on the down means neither this view nor its children take the gesture,
        // so none of its later events come here; setListener must have been called before the
        // first down.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!listener.isTouchEnabled()) {
                return false;
            }
        }
        // Fed before the children see the event, so gestures are tracked even when a child
        // consumes the touch.
        gestureHelper.handleTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void initGestureHelper() {
        gestureHelper = new GestureHandler(
                getContext(),
                this,
                0);

    }

    public MainHomeHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainHomeHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureHelper();
    }

    public final void updateGestureParams(int threshold,
                                          boolean statusBarVisible) {
        this.gestureHelper.setThreshold(threshold);
        this.gestureHelper.setStatusBarVisible(statusBarVisible);
    }

    private AppActionCallback listener;

    public final AppActionCallback getListener() {
        return listener;
    }

    public final void setListener(AppActionCallback value) {
        listener = value;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!listener.isTouchEnabled()) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
        listener.onPackageTouch(SwipeDirections.INSTANCE.getHome(), e);
    }

    @Override
    public void onTapUp() {
        listener.onPackageAction(SwipeDirections.INSTANCE.getHome());
    }

    @Override
    public void onLongTap() {
        listener.onPackageSelected(SwipeDirections.INSTANCE.getHome());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void performAction(String direction) {
        listener.onPackageSwiped(SwipeDirections.INSTANCE.getHome(), direction);
    }

    public final void setStatusBarVisible(boolean statusBarVisible) {
        gestureHelper.setStatusBarVisible(statusBarVisible);
    }
}
