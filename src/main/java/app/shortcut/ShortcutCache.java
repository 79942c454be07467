/*
 * Stores launcher app entries in a file cache and rebuilds AppItem objects from it. saveCache
 * gathers the apps, clears the apps folder and writes each entry through updateShortcut. It then
 * writes a key/summary list file and records the current language, which isLanguageCacheValid
 * later compares against. parseShortcut reads cached labels, icons and the extra flag string that
 * serialize produces. rebuildAsync runs saveCache on a new thread after a load-latch wait.
 */
package app.shortcut;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.LocaleList;

import app.loader.LoadLatchRegistry;

import app.gl.launcher.AppItem;
import app.gl.launcher.LauncherStore;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public final class ShortcutCache {
    public static final ShortcutCache INSTANCE = new ShortcutCache();

    private ShortcutCache() {
    }

    private final String currentLanguage() {
        // On API 24 and above this takes the first entry of the default locale list; older
        // releases fall back to the single default Locale.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? LocaleList.getDefault().get(0).getLanguage() : Locale.getDefault().getLanguage();
    }

    private static final void rebuildCache() {
        // The save reads the app lists only after this wait returns.
        LoadLatchRegistry.INSTANCE.awaitFinish();
        INSTANCE.saveCache();
    }

    public final void removePackage(String pName) {
        Intrinsics.checkNotNullParameter(pName, "pName");
        AppFileCache.deleteAppFilesDefault(AppFileCache.instance, pName, false, 1, null);
    }

    public final void removeShortcutById(long id) {
        AppFileCache.instance.deleteAppInfoFiles(LauncherStore.INSTANCE.userKeyPrefix(id));
    }

    public final AppItem parseShortcut(String packageName, String className) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(className, "className");
        AppItem appItem = new AppItem();
        appItem.setKey(packageName);
        appItem.setSummary(className);
        String appLabel = AppFileCache.instance.getAppLabel(appItem);
        // When the cache yields no label, no AppItem is built and the remaining lookups are
        // skipped.
        if (appLabel == null) {
            return null;
        }
        appItem.setAppLabel(appLabel);
        String drawerLabel = AppFileCache.instance.getDrawerLabel(appItem);
        // Each visible field falls back to a base value: the label to the app label, and the icon
        // to the badge icon.
        appItem.setLabel(drawerLabel == null ? appItem.getAppLabel() : drawerLabel);
        Drawable icon = AppFileCache.instance.getIcon(appItem);
        appItem.setBadgeIcon(icon);
        Drawable customIcon = AppFileCache.instance.getCustomIcon(appItem);
        appItem.setIcon(customIcon == null ? appItem.getBadgeIcon() : customIcon);
        Drawable drawerIcon = AppFileCache.instance.getDrawerIcon(appItem);
        appItem.setPreviewIcon(drawerIcon);
        // The item is marked dirty only when a separate drawer icon was found; otherwise the
        // preview reuses the icon.
        if (appItem.getPreviewIcon() == null) {
            appItem.setPreviewIcon(appItem.getIcon());
        } else {
            appItem.setDirty(true);
        }
        String extra = AppFileCache.instance.getExtra(appItem);
        if (extra == null) {
            extra = "";
        }
        // Extra data is a "::"-separated list of key=value flags.
        for (String s : StringsKt.split(extra, new String[]{"::"}, false, 0)) {
            if (StringsKt.startsWith(s, "is-d-calendar=", false)) {
                String value = s.substring(14);
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                appItem.setSelected(Boolean.parseBoolean(value));
            } else if (StringsKt.startsWith(s, "is-d-ic-calendar=", false)) {
                String value = s.substring(17);
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                appItem.setPinned(Boolean.parseBoolean(value));
            } else if (StringsKt.startsWith(s, "dynamic-res-id=", false)) {
                String value = s.substring(15);
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                appItem.setSortOrder(Integer.parseInt(value));
            } else if (StringsKt.startsWith(s, "is-widget=", false)) {
                String value = s.substring(10);
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                appItem.setChecked(Boolean.parseBoolean(value));
            } else if (StringsKt.startsWith(s, "is-shortcut=", false)) {
                String value = s.substring(12);
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                appItem.setVisible(Boolean.parseBoolean(value));
            }
        }
        return appItem;
    }

    public final void clearShortcuts() {
        AppFileCache.instance.initPaths();
    }

    public final String serialize(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        // The keys and "::" separators here must match the prefixes parseShortcut checks, or the
        // fields would not round-trip.
        return "is-d-calendar=" + appItem.isSelected() + "::is-d-ic-calendar=" + appItem.isPinned() + "::dynamic-res-id=" + appItem.getSortOrder() + "::is-widget=" + appItem.isChecked() + "::is-shortcut=" + appItem.isVisible();
    }

    public final void rebuildAsync() {
        new Thread(() -> rebuildCache()).start();
    }

    /**
     * Because the method is synchronized, two saves on this instance cannot interleave the folder
     * delete with the file writes.
     */
    public final synchronized void saveCache() {
        LauncherStore launcherStore = LauncherStore.INSTANCE;
        List<AppItem> allApps = launcherStore.getAllApps();
        Intrinsics.checkNotNull(allApps);
        ArrayList<AppItem> items = new ArrayList<>(allApps);
        // Hidden apps are included only while the drawer list does not hold them.
        if (!launcherStore.getHiddenAppsListed()) {
            List<AppItem> hiddenApps = launcherStore.getHiddenAppList();
            Intrinsics.checkNotNull(hiddenApps);
            items.addAll(hiddenApps);
        }
        // The folder is cleared before rewriting, so entries for apps no longer listed do not
        // survive.
        AppFileCache.instance.deleteAppsFolder();
        StringBuilder sb = new StringBuilder();
        for (AppItem item : items) {
            // Items whose summary equals the folder package are kept out of the list file but
            // still go through updateShortcut.
            if (!Intrinsics.areEqual(item.getSummary(), LauncherStore.INSTANCE.getFolderPackage())) {
                sb.append(item.getKey() + "/" + item.getSummary() + "\n");
            }
            INSTANCE.updateShortcut(item);
        }
        File appsListFile = AppFileCache.instance.ensureAppsListFile();
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        // Trimming drops the trailing newline left by the last appended line.
        FilesKt.writeText(appsListFile, StringsKt.trim(string).toString(), kotlin.text.Charsets.UTF_8);
        // The stored language lets isLanguageCacheValid detect a locale change since the last
        // save.
        LauncherStore.INSTANCE.getPrefs().edit().putString("LOCALLANGCACHE", currentLanguage()).apply();
    }

    public final void updateShortcut(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        // Folder-package items are only touched, while every other item has all of its files
        // saved.
        if (Intrinsics.areEqual(appItem.getSummary(), LauncherStore.INSTANCE.getFolderPackage())) {
            AppFileCache.instance.touchApp(appItem);
        } else {
            AppFileCache.instance.saveAll(appItem);
        }
    }

    public final boolean isLanguageCacheValid() {
        return Intrinsics.areEqual(LauncherStore.INSTANCE.getPrefs().getString("LOCALLANGCACHE", ""), currentLanguage());
    }
}
