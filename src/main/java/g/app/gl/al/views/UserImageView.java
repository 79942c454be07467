/*
 * Makes the user image react only to long taps and swipes, reporting each under the user key from
 * SwipeDirections. Every event goes to a GestureHandler, which calls back through GestureActions;
 * taps are ignored, and the listener must be set before a long tap or swipe arrives.
 */
package g.app.gl.al.views;

import gesture.AppActionCallback;
import gesture.GestureActions;
import gesture.GestureHandler;

import app.setup.SwipeDirections;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public final class UserImageView extends ImageView implements GestureActions {

    public final AppActionCallback getListener() {
        return this.listener;
    }

    public final void setListener(AppActionCallback value) {
        this.listener = value;
    }

    private AppActionCallback listener;
    private GestureHandler gestureHelper;

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
    }

    @Override
    public void onTapUp() {
    }

    @Override
    public void onLongTap() {
        this.listener.onPackageSelected(SwipeDirections.INSTANCE.getUserKey());
    }

    @Override
    public void performAction(String direction) {
        // Any of the four directions gives the same call with the default action, so the direction
        // itself is not passed on; any other direction string does nothing.
        if (direction.equals(SwipeDirections.INSTANCE.getUp())
                || direction.equals(SwipeDirections.INSTANCE.getDown())
                || direction.equals(SwipeDirections.INSTANCE.getLeft())
                || direction.equals(SwipeDirections.INSTANCE.getRight())) {
            this.listener.onPackageSwiped(SwipeDirections.INSTANCE.getUserKey(),
                    SwipeDirections.INSTANCE.getDefaultAction());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }

        gestureHelper.handleTouch(event);

        return true;
    }

    private void initGestureHelper() {
        this.gestureHelper = new GestureHandler(getContext(), this,
                0);
    }


    public final void setSwipeThreshold(int threshold) {
        gestureHelper.setThreshold(threshold);
    }

    public UserImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initGestureHelper();
    }
}
