/*
 * Holds the mutable state of one launcher grid item: id, page, cell and span, pending and target
 * cells, package, class and label strings, icon bytes and a drawable, launch intent, widget id, an
 * optional parent item and its view. ShortcutStore.insertItem persists a subset of these as
 * drag_drop_table columns. The drawable, view, parent, activity info, Intent object and secondary
 * label are not part of that subset. setPackageName is the only setter with logic: it derives
 * displayName and userSerial from keys that begin with '#'.
 */
package app.dock;

import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.gl.launcher.LauncherStore;

import java.util.List;

public final class ItemInfo {
    private String className;
    private int cellX;
    private int cellY;
    /**
     * Saved as current_icon; icon below goes to the separate icon column.
     */
    private byte[] currentIcon;
    private Drawable drawable;
    /**
     * Set only by setPackageName; null means the key carried no serial.
     */
    private Long userSerial;
    private int targetCellY;
    private int pendingCellX;
    private int targetCellX;
    /**
     * Zero means not yet saved. ShortcutStore.saveItem assigns the next id in that case, and
     * updateItem and moveToFolder skip such items.
     */
    private int id;
    private String label;
    private LauncherActivityInfo activityInfo;
    private String displayName;
    private String packageName;
    private ItemInfo parent;
    private String secondaryLabel;
    private int pendingCellY;
    private View view;
    private byte[] icon;
    private Intent intent;
    /**
     * Either a page id or, after ShortcutStore.moveToFolder, the folder id passed to it.
     */
    private int pageId;
    /**
     * Cells covered by the item; ShortcutStore.findFreeSlot marks spanX by spanY cells as taken
     * for each stored item.
     */
    private int spanX = 1;
    private int spanY = 1;
    /**
     * Saved as the wiid column.
     */
    private int widgetId = -1;
    /**
     * Empty by default; this string, not the Intent object, is what ShortcutStore saves in the
     * intent column.
     */
    private String intentUri = "";

    /**
     * True only when the package key carried a user serial and LauncherStore reports the profile as
     * hidden.
     */
    public final boolean isInQuietProfile() {
        return hasUserSerial() && LauncherStore.INSTANCE.isProfileHidden();
    }

    public final String getClassName() {
        return this.className;
    }

    public final int getCellX() {
        return this.cellX;
    }

    public final int getCellY() {
        return this.cellY;
    }

    public final byte[] getCurrentIcon() {
        return this.currentIcon;
    }

    public final Drawable getDrawable() {
        return this.drawable;
    }

    public final Long getUserSerial() {
        return this.userSerial;
    }

    public final int getTargetCellY() {
        return this.targetCellY;
    }

    public final int getPendingCellX() {
        return this.pendingCellX;
    }

    public final int getTargetCellX() {
        return this.targetCellX;
    }

    public final int getId() {
        return this.id;
    }

    public final byte[] getIcon() {
        return this.icon;
    }

    public final Intent getIntent() {
        return this.intent;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final ItemInfo getParent() {
        return this.parent;
    }

    public final String getSecondaryLabel() {
        return this.secondaryLabel;
    }

    public final int getSpanX() {
        return this.spanX;
    }

    public final int getSpanY() {
        return this.spanY;
    }

    public final View getView() {
        return this.view;
    }

    public final int getWidgetId() {
        return this.widgetId;
    }

    public final LauncherActivityInfo getActivityInfo() {
        return this.activityInfo;
    }

    public final String getIntentUri() {
        return this.intentUri;
    }

    public final int getPageId() {
        return this.pageId;
    }

    public final int getPendingCellY() {
        return this.pendingCellY;
    }

    public final boolean hasUserSerial() {
        return this.userSerial != null;
    }

    public final boolean hasParent() {
        return this.parent != null;
    }

    public final void setClassName(String className) {
        this.className = className;
    }

    public final void setCellX(int cellX) {
        this.cellX = cellX;
    }

    public final void setCellY(int cellY) {
        this.cellY = cellY;
    }

    public final void setCurrentIcon(byte[] currentIcon) {
        this.currentIcon = currentIcon;
    }

    public final void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public final void setTargetCellY(int targetCellY) {
        this.targetCellY = targetCellY;
    }

    public final void setPendingCellX(int pendingCellX) {
        this.pendingCellX = pendingCellX;
    }

    public final void setTargetCellX(int targetCellX) {
        this.targetCellX = targetCellX;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public final void setActivityInfo(LauncherActivityInfo launcherActivityInfo) {
        this.activityInfo = launcherActivityInfo;
    }

    public final void setIntent(Intent intent) {
        this.intent = intent;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public final void setIntentUri(String intentUri) {
        this.intentUri = intentUri;
    }

    public final void setPackageName(String packageName) {
        // A null key is ignored and keeps the earlier package name, display name and serial.
        if (packageName == null) {
            return;
        }
        // displayName starts as the raw key and is replaced only for '#' keys.
        this.packageName = packageName;
        this.displayName = packageName;
        // Keys starting with '#' carry a user serial and a display name.
        if (packageName.charAt(0) != '#') {
            return;
        }
        // splitPackageKey must return at least two parts: the user serial first, then the display
        // name.
        List<String> splitPackageKey = LauncherStore.INSTANCE.splitPackageKey(packageName);
        this.displayName = splitPackageKey.get(1);
        String serialKey = splitPackageKey.get(0);
        // The first part must parse as a long. A key without '#' returns early and leaves any
        // earlier userSerial in place.
        this.userSerial = serialKey != null ? Long.valueOf(Long.parseLong(serialKey)) : null;
    }

    public final void setParent(ItemInfo itemInfo) {
        this.parent = itemInfo;
    }

    public final void setSecondaryLabel(String secondaryLabel) {
        this.secondaryLabel = secondaryLabel;
    }

    public final void setPendingCellY(int pendingCellY) {
        this.pendingCellY = pendingCellY;
    }

    public final void setSpanX(int spanX) {
        this.spanX = spanX;
    }

    public final void setSpanY(int spanY) {
        this.spanY = spanY;
    }

    public final void setView(View view) {
        this.view = view;
    }

    public final void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }
}
