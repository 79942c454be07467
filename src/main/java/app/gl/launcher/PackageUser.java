/*
 * Immutable pairing of a package name with an optional user id, which getUserHandle resolves
 * through LauncherStore on each call.
 */
package app.gl.launcher;

import android.os.UserHandle;

import kotlin.jvm.internal.Intrinsics;

public final class PackageUser {
    private final String packageName;
    /**
     * May be null; the constructor rejects only a null package name.
     */
    private final Long user;

    public PackageUser(String packageName, Long user) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        this.packageName = packageName;
        this.user = user;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final Long getUser() {
        return this.user;
    }

    public final UserHandle getUserHandle() {
        return LauncherStore.INSTANCE.getUserHandle(this.user);
    }
}
