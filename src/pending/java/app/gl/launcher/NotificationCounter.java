package app.gl.launcher;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Counts notifications per package in BadgeStore, driven by intents, and only while a launcher
 * host is registered.
 */
public final class NotificationCounter {
    private void incrementNotificationCount(String packageName) {
        Intrinsics.checkNotNull(packageName);
        if (!this.handleWhatsapp(packageName)) {
            BadgeStore badges = BadgeStore.INSTANCE;
            badges.setCount(packageName, badges.getCount(packageName) + 1);
        }
    }

    /**
     * Whatsapp is not counted; the host is told to clear its badge instead. The host is non-null
     * here because onNotificationIntent checks it first.
     */
    private boolean handleWhatsapp(String packageName) {
        if (Intrinsics.areEqual(packageName, BadgeStore.INSTANCE.getWhatsappPackage())) {
            LauncherCallbacks host = AppPrefs.INSTANCE.getHost();
            Intrinsics.checkNotNull(host);
            host.onNotificationsCleared(new String[]{"whatsapp"});
            return true;
        } else {
            return false;
        }
    }

    private void decrementNotificationCount(String packageName) {
        Intrinsics.checkNotNull(packageName);
        if (!this.handleWhatsapp(packageName)) {
            BadgeStore badges = BadgeStore.INSTANCE;
            int count = badges.getCount(packageName);
            // The count never drops below zero.
            if (count >= 1) {
                --count;
                badges.setCount(packageName, count);
            }
        }
    }

    public final void onNotificationIntent(Intent intent) {
        if (intent != null && AppPrefs.INSTANCE.getHost() != null) {
            String action = intent.getAction();
            // Only the count action increments. Any other action, or none, decrements.
            if (action != null && action.hashCode() == 717140553 && action.equals("g.app.gl.al.NOTIFICATION_COUNT")) {
                this.incrementNotificationCount(intent.getStringExtra("package"));
            } else {
                this.decrementNotificationCount(intent.getStringExtra("package"));
            }
        }

    }
}
