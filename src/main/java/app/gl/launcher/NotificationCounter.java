/*
 * Keeps per-package badge counts in BadgeStore from notification broadcasts, acting only while
 * LauncherStore has a host. The count and count-removed intents add or subtract one for the named
 * package, never going below zero. The badge update intent sets the count directly. The WhatsApp
 * package is not counted; instead the host is told through onNotificationsCleared with "whatsapp".
 */
package app.gl.launcher;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationCounter {
    private void incrementNotificationCount(String packageName) {
        Intrinsics.checkNotNull(packageName);
        // For a package at 3, the badge becomes 4.
        if (!this.handleWhatsapp(packageName)) {
            BadgeStore badges = BadgeStore.INSTANCE;
            badges.setCount(packageName, badges.getCount(packageName) + 1);
        }
    }

    private boolean handleWhatsapp(String packageName) {
        if (Intrinsics.areEqual(packageName, BadgeStore.INSTANCE.getWhatsappPackage())) {
            LauncherCallbacks host = LauncherStore.INSTANCE.getHost();
            // onNotificationIntent checks for a host before any path reaches here.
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
            // Counts never drop below zero: 2 becomes 1, while 0 stays 0.
            if (count >= 1) {
                --count;
                badges.setCount(packageName, count);
            }
        }
    }

    public final void onNotificationIntent(Intent intent) {
        if (intent != null && LauncherStore.INSTANCE.getHost() != null) {
            String action = intent.getAction();
            // The count action increments and the removed action decrements. BADGE_COUNT_UPDATE
            // carries an app's own count under its own extras; any other action is ignored.
            if ("g.app.gl.al.NOTIFICATION_COUNT".equals(action)) {
                // A missing "package" extra makes checkNotNull throw in the counting methods.
                this.incrementNotificationCount(intent.getStringExtra("package"));
            } else if ("g.app.gl.al.NOTIFICATION_COUNT_REMOVED".equals(action)) {
                this.decrementNotificationCount(intent.getStringExtra("package"));
            } else if ("android.intent.action.BADGE_COUNT_UPDATE".equals(action) && intent.getStringExtra("badge_count_package_name") != null) {
                // A missing "badge_count" extra sets the count to 0.
                BadgeStore.INSTANCE.setCount(intent.getStringExtra("badge_count_package_name"), intent.getIntExtra("badge_count", 0));
            }
        }

    }
}
