/*
 * Callbacks that the running home screen implements to hear about app, icon, item, shortcut and
 * notification changes and about its own lifecycle. LauncherStore.getHost returns the registered
 * implementation, or null if none is registered; NotificationCounter and AppsController each act
 * differently depending on which.
 */
package app.gl.launcher;

import app.dock.ItemInfo;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

public interface LauncherCallbacks {
    void setHidden(boolean hidden);

    void setAnimated(boolean animated);

    void setVisible(boolean visible);

    void setLocked(boolean locked);

    void onAppAdded(String packageName, String className, Drawable icon, String label, boolean notify);

    void onAppRemoved(String packageName, UserHandle user, String className);

    void onIconLoaded(int id, byte[] iconData, String name, boolean refresh);

    void onItemLoaded(ItemInfo item);

    void onShortcutsQueried(String[] packages, UserHandle user, boolean enabled, String action);

    void onNotificationsCleared(String[] packages);

    void onReload();

    void onIntent(Intent intent);

    void onRestore();

    void onCreateItems();

    void onClearAll();

    void onSearch();

    void onRefresh();

    void onSync();

    void onResume();

    void onPause();

    void onDestroy();

    void onFinish();
}
