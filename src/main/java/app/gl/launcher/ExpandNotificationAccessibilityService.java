package app.gl.launcher;

import app.setup.MainHandlers;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public final class ExpandNotificationAccessibilityService extends AccessibilityService {
    /**
     * Maps action values from MainHandlers to global actions, first match wins. Other event types,
     * unmatched actions and null events do nothing, and exceptions are swallowed.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            if (event != null) {
                if (event.getEventType() == 64) {
                    int action = event.getAction();
                    MainHandlers handlers = MainHandlers.INSTANCE;
                    if (action == handlers.getNotificationsAction()) {
                        this.performGlobalAction(4);
                        return;
                    }

                    if (action == handlers.getQuickSettingsAction()) {
                        this.performGlobalAction(5);
                        return;
                    }

                    if (action == handlers.getRecentsAction()) {
                        this.performGlobalAction(3);
                        return;
                    }

                    // The lock screen action applies only on SDK 28 and later; on earlier versions
                    // it does nothing.
                    if (action == handlers.getLockScreenAction() && Build.VERSION.SDK_INT >= 28) {
                        this.performGlobalAction(8);
                        return;
                    }
                }

                return;
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
