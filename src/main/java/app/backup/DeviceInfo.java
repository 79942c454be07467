/*
 * Describes the device to settings serializers: its screen size, whether that size matches a
 * restored backup, its SDK age, and whether a package is installed. The default methods forward to
 * those five abstract methods, and Helper answers the package check through LauncherStore.
 */
package app.backup;

import app.gl.launcher.LauncherStore;
import app.gl.launcher.PackageUser;

public interface DeviceInfo {
    int getWidth();
    int getHeight();
    boolean sizeMatches();
    boolean isPackageInstalled(String pkgName);
    boolean isLegacySdk();

    default boolean isAppAvailable(String pkgName) {
        return isPackageInstalled(pkgName);
    }

    // Shortcut entries ("++" class names) are left out where the system has no pinned shortcuts.
    default boolean excludeShortcuts() {
        return isLegacySdk();
    }

    default int getDesiredWidth() {
        return getWidth();
    }

    default int getDesiredHeight() {
        return getHeight();
    }

    abstract class Helper {
        /**
         * LauncherStore splits formattedPackageName into a package and a user. Any exception,
         * including one from a malformed name, gives false instead of propagating.
         */
        public static boolean checkPackageInstalled(DeviceInfo deviceInfo, String formattedPackageName) {
            try {
                PackageUser packageUser = LauncherStore.INSTANCE.parseUserKey(formattedPackageName);
                return LauncherStore.INSTANCE.isPackageInstalled(packageUser.getPackageName(), packageUser.getUserHandle());
            } catch (Exception e) {
                return false;
            }
        }
    }
}
