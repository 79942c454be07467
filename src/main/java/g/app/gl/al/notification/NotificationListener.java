/*
 * Watches the system notification stream and sends broadcasts when notifications that carry a
 * count appear or go away. Posted and removed callbacks, from both the plain and the ranking-map
 * overloads, go to two handlers. These skip null input and this app's own notifications, then drop
 * three fixed packages and any notification whose number is below 1. activeNotifications mirrors
 * what is showing, matched by key. It is reloaded on connect, and a post is broadcast only when
 * its key is new.
 */
package g.app.gl.al.notification;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * Broadcasts notification count changes for other packages.
 */
public final class NotificationListener extends NotificationListenerService {
    private final String gmailPackage = "com.google.android.gm";
    private final String facebookPackage = "com.facebook.katana";
    private final String playStorePackage = "com.android.vending";
    /**
     * A raw list of StatusBarNotification objects; every lookup scans it by key, so each event
     * costs time in proportion to the number of notifications showing.
     */
    private final ArrayList activeNotifications = new ArrayList();

    private final void broadcastCountAdded(String packageName, StatusBarNotification sbn) {
        if (!this.isExcludedPackage(packageName)) {
            Notification notification = sbn.getNotification();
            // number is the count set by the posting app, and its default of 0 means no count, so
            // most notifications are never tracked or broadcast.
            if (notification != null && notification.number >= 1) {
                // A false return suppresses the broadcast. An app that reposts under the same key,
                // with number 3 and then 4, sends only one broadcast, for the first post.
                if (this.addNotification(sbn)) {
                    Intent intent = new Intent("g.app.gl.al.NOTIFICATION_COUNT");
                    intent.putExtra("package", packageName);
                    this.sendBroadcast(intent);
                }
            }
        }
    }

    // Returns false when a notification with the same key (package, id, tag, user) is already tracked.
    private final boolean addNotification(StatusBarNotification sbn) {
        Iterator iterator = this.activeNotifications.iterator();

        while (iterator.hasNext()) {
            StatusBarNotification other = (StatusBarNotification) iterator.next();
            if (other.getKey().equals(sbn.getKey())) {
                return false;
            }
        }

        this.activeNotifications.add(sbn);
        return true;
    }

    private final boolean isExcludedPackage(String packageName) {
        return Objects.equals(packageName, this.gmailPackage) || Objects.equals(packageName, this.facebookPackage) || Objects.equals(packageName, this.playStorePackage);
    }

    private final void handleNotificationRemoved(StatusBarNotification sbn) {
        if (sbn != null) {
            String packageName = sbn.getPackageName();
            // Notifications posted by this app itself are ignored both when posted and when
            // removed.
            if (!Objects.equals(packageName, this.getPackageName())) {
                Objects.requireNonNull(packageName);
                this.broadcastCountRemoved(packageName, sbn);
            }
        }
    }

    private final void handleNotificationPosted(StatusBarNotification sbn) {
        if (sbn != null) {
            String packageName = sbn.getPackageName();
            if (!Objects.equals(packageName, this.getPackageName())) {
                Objects.requireNonNull(packageName);
                this.broadcastCountAdded(packageName, sbn);
            }
        }
    }

    private final void removeNotification(StatusBarNotification sbn) {
        StatusBarNotification existing = null;
        Iterator iterator = this.activeNotifications.iterator();
        while (iterator.hasNext()) {
            StatusBarNotification other = (StatusBarNotification) iterator.next();
            if (other.getKey().equals(sbn.getKey())) {
                existing = other;
                break;
            }
        }

        // The sbn from the removal callback need not be the tracked instance, so the entry found
        // by key is the one removed.
        if (existing != null) {
            this.activeNotifications.remove(existing);
        }

    }

    private final void broadcastCountRemoved(String packageName, StatusBarNotification sbn) {
        if (!this.isExcludedPackage(packageName)) {
            Notification notification = sbn.getNotification();
            // The removal broadcast goes out whether or not a tracked entry was found, so
            // receivers can see a removal with no matching add.
            if (notification != null && notification.number >= 1) {
                this.removeNotification(sbn);
                Intent intent = new Intent("g.app.gl.al.NOTIFICATION_COUNT_REMOVED");
                intent.putExtra("package", packageName);
                this.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Clearing first stops a reconnect from duplicating entries. The snapshot holds every
        // notification showing, including excluded, own and count-less ones, and a later repost of
        // any of them under the same key sends no broadcast.
        this.activeNotifications.clear();
        StatusBarNotification[] notifications = this.getActiveNotifications();
        Objects.requireNonNull(notifications);
        this.activeNotifications.addAll(Arrays.asList(notifications));
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        this.handleNotificationPosted(sbn);
    }

    /**
     * The system calls the ranking-map overload, whose default forwards to the one-argument form.
     * Because this override does not call super, each post is handled only once.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn, NotificationListenerService.RankingMap rankingMap) {
        this.handleNotificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        this.handleNotificationRemoved(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, NotificationListenerService.RankingMap rankingMap, int reason) {
        this.handleNotificationRemoved(sbn);
    }
}
