/*
 * Lists shortcut-creating activities and their packages. getAllShortcuts builds displayable
 * AppInfo entries: below API 26 it resolves the CREATE_SHORTCUT intent through PackageManager, and
 * from 26 on it asks LauncherApps for each profile in LauncherStore.getUserProfiles.
 * getShortcutPackages and getShortcutsForUser return key-only AppItems, deduplicated by
 * addIfAbsent. Keys for profiles come from LauncherStore.makeUserKey.
 */
package app.gl.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.UserHandle;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ShortcutCollector {
    /**
     * Single shared instance; the static methods use it to reach addIfAbsent.
     */
    public static final ShortcutCollector INSTANCE = new ShortcutCollector();

    private ShortcutCollector() {
    }

    /**
     * Adds appItem unless an entry with an equal key is present, so the first occurrence wins.
     * Each call scans the whole list.
     */
    private final void addIfAbsent(List list, AppItem appItem) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            if (Intrinsics.areEqual(((AppItem) it.next()).getKey(), appItem.getKey())) {
                return;
            }
        }
        list.add(appItem);
    }

    /**
     * Every entry is a shortcut (visible false) and spans 1x1. Below API 26 only activities
     * resolved for the calling user are listed, and from 26 on every entry of getUserProfiles is
     * walked.
     */
    public static final List<AppInfo> getAllShortcuts(PackageManager packageManager) {
        Intrinsics.checkNotNullParameter(packageManager, "manager");
        ArrayList<AppInfo> arrayList = new ArrayList<>();
        // Below API 26, the CREATE_SHORTCUT intent is resolved with no flags through
        // PackageManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(new Intent("android.intent.action.CREATE_SHORTCUT"), 0);
            Intrinsics.checkNotNullExpressionValue(queryIntentActivities, "queryIntentActivities(...)");
            for (ResolveInfo resolveInfo : queryIntentActivities) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                AppInfo appInfo = new AppInfo();
                appInfo.setLabel(activityInfo.loadLabel(packageManager).toString());
                appInfo.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                try {
                    // Loads the activity's own icon resource from its package. Any failure is
                    // ignored and left to the fallback below.
                    appInfo.setIcon(packageManager.getDrawable(activityInfo.packageName, activityInfo.getIconResource(), null));
                } catch (Exception e) {
                }
                if (appInfo.getIcon() == null) {
                    // loadIcon falls back to the application's icon, and then to the system
                    // default.
                    appInfo.setIcon(activityInfo.loadIcon(packageManager));
                }
                // Every entry in both branches gets visible false and a 1x1 span.
                appInfo.setVisible(false);
                appInfo.setSpanX(1);
                appInfo.setSpanY(1);
                arrayList.add(appInfo);
            }
        } else {
            // Each stored profile is queried; its Long key goes to makeUserKey and may be null.
            for (Map.Entry<Long, UserHandle> entry : LauncherStore.INSTANCE.getUserProfiles().entrySet()) {
                // A null package name asks for the configuration activities of every package in
                // that profile.
                Iterable shortcutConfigActivityList = LauncherStore.INSTANCE.getLauncherApps().getShortcutConfigActivityList(null, entry.getValue());
                Intrinsics.checkNotNull(shortcutConfigActivityList);
                Iterator it = shortcutConfigActivityList.iterator();
                while (it.hasNext()) {
                    LauncherActivityInfo info = (LauncherActivityInfo) it.next();
                    // Entries with a user key only take apps targeting API 26 or later
                    if (entry.getKey() == null || info.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                        AppInfo appInfo = new AppInfo();
                        appInfo.setLabel(info.getLabel().toString());
                        LauncherStore launcherStore = LauncherStore.INSTANCE;
                        String packageName = info.getComponentName().getPackageName();
                        Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
                        // The package half comes from makeUserKey with the profile key, not
                        // from the raw package name. The class name is kept as is.
                        appInfo.setComponent(new ComponentName(launcherStore.makeUserKey(packageName, entry.getKey()), info.getComponentName().getClassName()));
                        // The LauncherActivityInfo is stored only in this branch.
                        appInfo.setActivityInfo(info);
                        try {
                            // Density 0 requests the default density. Any failure is ignored and
                            // left to the fallback.
                            appInfo.setIcon(info.getBadgedIcon(0));
                        } catch (Exception e) {
                        }
                        if (appInfo.getIcon() == null) {
                            // The fallback is the system default activity icon with the profile's
                            // badge added.
                            appInfo.setIcon(packageManager.getUserBadgedIcon(packageManager.getDefaultActivityIcon(), entry.getValue()));
                        }
                        appInfo.setVisible(false);
                        appInfo.setSpanX(1);
                        appInfo.setSpanY(1);
                        arrayList.add(appInfo);
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Example: activities from packages p, q and p give items keyed p and q, in that order; only
     * the key is set.
     */
    public static final List<AppItem> getShortcutPackages(PackageManager packageManager) {
        Intrinsics.checkNotNullParameter(packageManager, "manager");
        ArrayList<AppItem> arrayList = new ArrayList<>();
        Iterable queryIntentActivities = packageManager.queryIntentActivities(new Intent("android.intent.action.CREATE_SHORTCUT"), 0);
        Intrinsics.checkNotNullExpressionValue(queryIntentActivities, "queryIntentActivities(...)");
        Iterator it = queryIntentActivities.iterator();
        while (it.hasNext()) {
            AppItem appItem = new AppItem();
            appItem.setKey(((ResolveInfo) it.next()).activityInfo.packageName);
            INSTANCE.addIfAbsent(arrayList, appItem);
        }
        return arrayList;
    }

    /**
     * Returns an empty list below API 26. userSerial is passed to makeUserKey and stored as each
     * item's user serial, and apps targeting below 26 are skipped.
     */
    public static final List<AppItem> getShortcutsForUser(UserHandle userHandle, long userSerial) {
        Intrinsics.checkNotNullParameter(userHandle, "user");
        ArrayList<AppItem> arrayList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Iterable shortcutConfigActivityList = LauncherStore.INSTANCE.getLauncherApps().getShortcutConfigActivityList(null, userHandle);
            Intrinsics.checkNotNull(shortcutConfigActivityList);
            Iterator it = shortcutConfigActivityList.iterator();
            while (it.hasNext()) {
                LauncherActivityInfo info = (LauncherActivityInfo) it.next();
                // Unlike getAllShortcuts, every entry here must target API 26 or later, whatever
                // the serial.
                if (info.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                    AppItem appItem = new AppItem();
                    LauncherStore launcherStore = LauncherStore.INSTANCE;
                    String packageName = info.getComponentName().getPackageName();
                    Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
                    appItem.setKey(launcherStore.makeUserKey(packageName, userSerial));
                    appItem.setUserSerial(userSerial);
                    // Deduplication uses the key from makeUserKey, so several configuration
                    // activities in one package give a single item.
                    INSTANCE.addIfAbsent(arrayList, appItem);
                }
            }
        }
        return arrayList;
    }
}
