package gesture;

import android.view.MotionEvent;

/**
 * Interface for handling app-related actions
 */
public interface AppActionCallback {

    /**
     * Called when a package is touched
     */
    void onPackageTouch(String packageName, MotionEvent motionEvent);

    /**
     * Called when a package is selected
     */
    void onPackageSelected(String packageName);

    /**
     * Returns whether app actions are enabled
     */
    boolean isTouchEnabled();

    /**
     * Called to perform an action on a package
     */
    void onPackageAction(String packageName);

    /**
     * Called when a package is swiped in a specific direction
     */
    void onPackageSwiped(String packageName, String direction);
}
