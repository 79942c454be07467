package app.backup;

import app.gl.launcher.LauncherStore;
import app.gl.launcher.PackageUser;

public interface DeviceInfo {
    int getWidth();
    int getHeight();
    boolean sizeMatches();
    boolean isPackageInstalled(String pkgName);
    boolean isLegacySdk();

    abstract class Helper {
        /**
         * Returns false for any exception, including a key that parseUserKey rejects, so callers
         * see an error as "not installed".
         */
        public static boolean checkPackageInstalled(DeviceInfo deviceInfo, String formattedPackageName) {
            try {
                LauncherStore launcherStore = LauncherStore.INSTANCE;
                PackageUser packageUser = launcherStore.parseUserKey(formattedPackageName);
                return launcherStore.isPackageInstalled(packageUser.getPackageName(), packageUser.getUserHandle());
            } catch (Exception e) {
                return false;
            }
        }
    }
}
