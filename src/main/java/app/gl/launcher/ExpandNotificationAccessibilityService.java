/*
 * Accessibility service that turns notification-state-change events into system global actions. An
 * event whose action code equals one of MainHandlers' codes opens the notification shade, quick
 * settings or recents, or locks the screen. All other events, and any thrown exception, are
 * ignored; the remaining callbacks defer to AccessibilityService or do nothing.
 */
package app.gl.launcher;

import app.setup.MainHandlers;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public final class ExpandNotificationAccessibilityService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            if (event != null) {
                if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
                    int action = event.getAction();
                    MainHandlers handlers = MainHandlers.INSTANCE;
                    // Codes are compared in this order and the first match acts, so if two handler
                    // codes were equal only the earlier action would run.
                    if (action == handlers.getNotificationsAction()) {
                        this.performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                        return;
                    }

                    if (action == handlers.getQuickSettingsAction()) {
                        this.performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                        return;
                    }

                    if (action == handlers.getRecentsAction()) {
                        this.performGlobalAction(GLOBAL_ACTION_RECENTS);
                        return;
                    }

                    // The lock-screen global action exists only from Android 9 (API 28); on older
                    // devices a matching event does nothing.
                    if (action == handlers.getLockScreenAction() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        this.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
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
