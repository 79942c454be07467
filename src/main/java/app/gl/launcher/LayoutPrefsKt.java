/*
 * Reads three layout sizes in pixels from preferences. -5000 marks an unset value and is replaced
 * by a dp default converted to pixels, so a stored -5000 also yields that default.
 */
package app.gl.launcher;

import g.app.gl.al.activity.HomeActivity;

public abstract class LayoutPrefsKt {
    public static final int getDockHeight() {
        int value = LauncherStore.INSTANCE.getPrefs().getInt("DOCKHEIGHT", -5000);
        return value == -5000 ? HomeActivity.companion.dpToPx(80) : value;
    }

    public static final int getHomeGestureWidth() {
        int value = LauncherStore.INSTANCE.getPrefs().getInt("HOMEGESWIDTH", -5000);
        return value == -5000 ? HomeActivity.companion.dpToPx(5) : value;
    }

    public static final int getLockBottomOffset() {
        int value = LauncherStore.INSTANCE.getPrefs().getInt("LOCKBOTTOM", -5000);
        return value == -5000 ? HomeActivity.companion.dpToPx(80) : value;
    }
}
