/*
 * Queries the package manager for calendar launcher activities that declare a date icon array in
 * their meta-data, for a package's last update time, and for whether a package has a launcher
 * activity for the user encoded in a key. getLastUpdateTimeOf takes the package manager from the
 * repository context and defers to getLastUpdateTime. Failures are logged and turned into a
 * skipped entry or 0, except in hasLauncherActivity, which catches nothing.
 */
package app.setup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.UserHandle;

import app.gl.launcher.ErrorLogger;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.PackageUser;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PackageQueries {

    public static final PackageQueries INSTANCE = new PackageQueries();
    public static final PackageQueries instance = INSTANCE;

    private PackageQueries() { }

    /**
     * Returns calendar apps with date icons
     */
    @NotNull
    public final Map<String, CalendarIcon> getCalendarApps(@NotNull PackageManager manager,
                                                           @Nullable String pName,
                                                           @NotNull UserHandle user) {
        // Insertion order follows the query results; a package with several matching activities
        // keeps its first position but the last activity's values.
        Map<String, CalendarIcon> map = new LinkedHashMap<>();

        Intent calendarIntent = new Intent(Intent.ACTION_MAIN);
        calendarIntent.addCategory(Intent.CATEGORY_APP_CALENDAR);
        calendarIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        calendarIntent.putExtra(Intent.EXTRA_USER, user);
        // A null pName clears the package filter, so calendar apps from every package are
        // returned.
        calendarIntent.setPackage(pName);
        List<ResolveInfo> packages = manager.queryIntentActivities(calendarIntent, 0);
        // A null or empty result gives an empty map.
        if (packages != null && !packages.isEmpty())
            for (ResolveInfo info : packages) {
                try {
                    ActivityInfo activityInfo = manager.getActivityInfo(new ComponentName(info.activityInfo.packageName, info.activityInfo.name), PackageManager.GET_META_DATA);
                    if (activityInfo.metaData == null) continue;
                    // Bundle.getInt returns 0 for a missing key, so a value below 1 falls through
                    // to the second key.
                    int iconArrayId = activityInfo.metaData.getInt("com.google.android.calendar.dynamic_icons");
                    if (iconArrayId < 1)
                        iconArrayId = activityInfo.metaData.getInt("com.teslacoilsw.launcher.calendarIconArray");
                    // Only a positive array id is recorded; activities with neither key are left
                    // out.
                    if (iconArrayId > 0)
                        map.put(info.activityInfo.packageName, new CalendarIcon(info.activityInfo.name, iconArrayId));
                } catch (Exception e) {
                    // Logged per entry, so one failing activity does not stop the rest.
                    ErrorLogger.INSTANCE.logError(e);
                }
            }

        return map;
    }


    public long getLastUpdateTime(PackageManager packageManager, String pName) {
        PackageInfo pInfo;
        try {
            // Both flags serve the same purpose; MATCH_UNINSTALLED_PACKAGES takes over from
            // GET_UNINSTALLED_PACKAGES from Android N on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pInfo = packageManager.getPackageInfo(pName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                return pInfo != null ? pInfo.lastUpdateTime : 0L;
            }
            pInfo = packageManager.getPackageInfo(pName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return pInfo != null ? pInfo.lastUpdateTime : 0L;
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
            // A missing package or any other error yields 0, the same value as a null PackageInfo.
            return 0L;
        }
    }

    public long getLastUpdateTimeOf(String packageName) {
        PackageManager packageManager = LauncherStore.INSTANCE.getRepository().getContext().getPackageManager();
        return  getLastUpdateTime(packageManager, packageName);
    }

    public boolean hasLauncherActivity(Context context, String formattedPackageName) {
        List list;

        // The key supplies both the package to filter on and the user handle passed as an extra.
        PackageUser app = LauncherStore.INSTANCE.parseUserKey(formattedPackageName);
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.putExtra(Intent.EXTRA_USER, app.getUserHandle());
        mainIntent.setPackage(app.getPackageName());




        // Disabled activities are included, so a disabled launcher entry still counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            list = context.getPackageManager().queryIntentActivities(mainIntent, PackageManager.MATCH_DISABLED_COMPONENTS);
        } else {
            list = context.getPackageManager().queryIntentActivities(mainIntent, PackageManager.GET_DISABLED_COMPONENTS);
        }


        for (Iterator it = list.iterator(); it.hasNext(); ) {
            ResolveInfo info = (ResolveInfo) it.next();
            String pName = info.activityInfo.packageName;
            // areEqual compares null-safely; the first entry from the same package returns true.
            if (Intrinsics.areEqual(app.getPackageName(), pName)) {

                return true;
            }
        }
        return false;
    }

        /**
     * Data class to store calendar icon info
     */
    public static final class CalendarIcon {
        /**
         * Activity class name of the calendar app's launcher entry.
         */
        private final String className;
        /**
         * Resource id of its icon array, above 0 whenever built by getCalendarApps.
         */
        private final int iconResId;

        public CalendarIcon(@NotNull String className, int iconResId) {
            this.className = className;
            this.iconResId = iconResId;
        }

        @NotNull
        public final String getClassName() { return className; }

        public final int getIconResId() { return iconResId; }
    }
}
