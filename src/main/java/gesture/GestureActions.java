package gesture;

import android.view.MotionEvent;

/**
 * Interface for handling gesture actions
 */
public interface GestureActions {

    /**
     * Called when a tap action is triggered
     */
    void onTapUp();

    /**
     * Called when a long tap action is triggered
     */
    void onLongTap();

    /**
     * Called to perform a specific action based on gesture direction or type
     */
    void performAction(String action);

    /**
     * Called when a single tap is confirmed
     */
    void onSingleTapConfirmed(MotionEvent motionEvent);
}
