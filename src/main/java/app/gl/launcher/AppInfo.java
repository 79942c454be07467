/*
 * Mutable record for one launchable activity: its LauncherActivityInfo, component, icon, label,
 * grid span, and visibility and selection flags, all set by callers through plain setters that
 * check nothing.
 */
package app.gl.launcher;

import android.content.ComponentName;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;

public final class AppInfo {
    /**
     * Activity info, component, icon and label stay null until a caller sets them.
     */
    private LauncherActivityInfo activityInfo;
    private ComponentName component;
    private Drawable icon;
    /**
     * A new item takes one cell in each direction; the setters accept any int, so zero or negative
     * spans are not refused here.
     */
    private int spanX = 1;
    private int spanY = 1;
    private String label;
    /**
     * Items start visible and unselected.
     */
    private boolean visible = true;
    private boolean selected;

    public final LauncherActivityInfo getActivityInfo() {
        return this.activityInfo;
    }

    public final void setActivityInfo(LauncherActivityInfo activityInfo) {
        this.activityInfo = activityInfo;
    }

    public final int getSpanX() {
        return this.spanX;
    }

    public final void setSpanX(int spanX) {
        this.spanX = spanX;
    }

    public final int getSpanY() {
        return this.spanY;
    }

    public final void setSpanY(int spanY) {
        this.spanY = spanY;
    }

    public final Drawable getIcon() {
        return this.icon;
    }

    public final void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final ComponentName getComponent() {
        return this.component;
    }

    public final void setComponent(ComponentName component) {
        this.component = component;
    }

    public final boolean getVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
}
