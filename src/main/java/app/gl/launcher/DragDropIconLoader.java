/*
 * Resolves a composite icon for a drag-and-drop page keyed by folderId by trying three sources in
 * order: the shared home folder icon list in LauncherStore, a stored current_icon blob in
 * drag_drop_table, and finally a grid drawn from the page's own rows. Rows tagged with the drawer
 * tag are resolved by calling getDragDropEntry recursively, so a nested page's entry icon becomes
 * one cell of its parent's grid. Entries built from a blob or a drawn grid are appended to the
 * shared list, and later lookups return them until removeDragDropEntry drops one. Grid drawing
 * reads the folder background bitmap, which getDragDropEntry checks before anything else.
 */
package app.gl.launcher;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import g.app.gl.al.activity.HomeActivity;
import app.setup.CursorUtils;
import app.setup.DatabaseManager;
import app.setup.IconLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Loads and manages drag-and-drop icons.
 */
public final class DragDropIconLoader {
    /**
     * Fills omitted arguments by mask bit: 2 takes the repository context, 4 sets useCached false,
     * 8 sets forceReload false. folderId is always passed as given.
     */
    public static LauncherStore.CachedIcon getDragDropEntryWithDefaults(DragDropIconLoader dragDropIconLoader, String folderId, Context context, boolean useCached, boolean forceReload, int mask, Object unused) {
        if ((mask & 2) != 0) {
            context = LauncherStore.INSTANCE.getRepository().getContext();
        }
        if ((mask & 4) != 0) {
            useCached = false;
        }
        if ((mask & 8) != 0) {
            forceReload = false;
        }
        // With mask 6 the caller's context is replaced by the repository context and useCached
        // becomes false, while the passed forceReload is kept.
        return dragDropIconLoader.getDragDropEntry(folderId, context, useCached, forceReload);
    }

    /**
     * Removes the first home folder icon entry labelled folderId; labels that contain "." are
     * kept.
     */
    public final void removeDragDropEntry(String folderId) {
        LauncherStore.CachedIcon cachedIcon;
        if (kotlin.text.StringsKt.contains(folderId, ".", false)) {
            return;
        }
        // The scan stops at the first label match, so with two entries labelled "12" only the
        // earlier one is removed and a later lookup finds the second.
        Iterator<LauncherStore.CachedIcon> it = LauncherStore.INSTANCE.getHomeFolderIcons().iterator();
        while (true) {
            if (!it.hasNext()) {
                cachedIcon = null;
                break;
            }
            cachedIcon = it.next();
            if (Objects.equals(cachedIcon.getLabel(), folderId)) {
                break;
            }
        }
        if (cachedIcon != null) {
            LauncherStore.INSTANCE.getHomeFolderIcons().remove(cachedIcon);
        }
    }

    /**
     * Returns the entry for folderId from the home folder icon cache, else from a stored current_icon blob,
     * else by drawing the page's icons. A null folderId gets the uncached placeholder.
     */
    public final LauncherStore.CachedIcon getDragDropEntry(String folderId, Context context, boolean useCached, boolean forceReload) {
        // The placeholder has a null label, enabled false, and is not added to the shared list.
        if (folderId == null) {
            return createFallbackEntry(folderId, false, context);
        }
        // IconCacheInitializer is constructed only for its side effects; createIconGrid later
        // reads getFolderBackground() without checking it for null.
        if (LauncherStore.INSTANCE.getFolderBackground() == null) {
            new IconCacheInitializer(context);
        }
        // forceReload skips the cache lookup and drops the first matching entry, so the result is
        // rebuilt and appended again; the flag is also passed on to nested pages through
        // loadDragDropEntry.
        if (forceReload) {
            removeDragDropEntry(folderId);
        }
        else {
            Iterator<LauncherStore.CachedIcon> it = LauncherStore.INSTANCE.getHomeFolderIcons().iterator();
            while (it.hasNext()) {
                LauncherStore.CachedIcon cachedIcon = it.next();
                if (Objects.equals(cachedIcon.getLabel(), folderId)) {
                    return cachedIcon;
                }
            }
        }
        try {
            SQLiteDatabase viewDb = DatabaseManager.instance.getViewDb();
            // Here folderId is matched against pname as quoted text, while loadDragDropEntry
            // matches it against pageid unquoted.
            Cursor rawQuery = viewDb.rawQuery("SELECT current_icon FROM drag_drop_table WHERE pname='" + folderId + '\'', null);
            if (CursorUtils.isNotEmpty(rawQuery)) {
                // Only the first matching row is read; a null, empty or undecodable blob falls
                // through to drawing the grid.
                if (rawQuery.moveToNext()) {
                    byte[] blob = rawQuery.getBlob(0);
                    if (blob != null && blob.length != 0) {
                        LauncherStore.CachedIcon storedEntry = new LauncherStore.CachedIcon();
                        storedEntry.setLabel(folderId);
                        // An entry restored from a blob is always disabled, since no app selection
                        // state is looked at on this path.
                        storedEntry.setEnabled(false);
                        storedEntry.setIcon(decodeIcon(blob, context));
                        if (storedEntry.getIcon() != null) {
                            rawQuery.close();
                            LauncherStore.INSTANCE.getHomeFolderIcons().add(storedEntry);
                            return storedEntry;
                        }
                    }
                }
            }
            rawQuery.close();
        }
        catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
        }
        // Reached when there is no usable blob or when the lookup threw, in which case the error
        // was logged first.
        return loadDragDropEntry(folderId, context, useCached, forceReload);
    }

    /**
     * Builds from drag_drop_table rows where pageid is folderId, ordered by x, up to
     * getDefaultColumns() icons. Column indexes follow the SELECT list: 0 id, 1 pname, 2 cname, 3
     * current_icon, 4 icon.
     */
    private final LauncherStore.CachedIcon loadDragDropEntry(String folderId, Context context, boolean useCached, boolean forceReload) {
        LauncherStore.CachedIcon cachedIcon = null;
        // arrayList gathers drawables in x order; enabled turns true when any resolved app
        // isSelected or any nested entry is enabled.
        ArrayList arrayList = new ArrayList();
        boolean enabled = false;
        Cursor rawQuery = null;
        try {
            DatabaseManager databaseManager = DatabaseManager.instance;
            rawQuery = databaseManager.getViewDb().rawQuery("SELECT id,pname,cname,current_icon,icon,label FROM drag_drop_table WHERE pageid=" + folderId + " ORDER BY x ASC", null);
            // A page with no rows at all is removed as a member of other pages and as a folder
            // record, its unread badge is turned off, and a disabled entry with a null icon is
            // returned uncached.
            if (CursorUtils.isEmpty(rawQuery)) {
                rawQuery.close();
                databaseManager.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE pname='" + folderId + '\'');
                databaseManager.getViewDb().execSQL("DELETE FROM drag_drop_folder_table WHERE id=" + folderId);
                BadgeStore.INSTANCE.disableUnreadFor(folderId);
                LauncherStore.CachedIcon emptyEntry = new LauncherStore.CachedIcon();
                emptyEntry.setIcon(null);
                emptyEntry.setLabel(folderId);
                emptyEntry.setEnabled(false);
                return emptyEntry;
            }
            // Reading stops once getDefaultColumns() drawables are gathered: with 4 columns and 7
            // rows, the first four rows by x that yield a drawable are used, and rows that were
            // deleted do not count.
            while (rawQuery.moveToNext() && arrayList.size() != LauncherStore.INSTANCE.getDefaultColumns()) {
                AppItem appDetail = new AppItem();
                // The id column is kept as the rank so a single row can be deleted when its stored
                // icon cannot be decoded.
                appDetail.setRank(rawQuery.getInt(0));
                appDetail.setKey(rawQuery.getString(1));
                appDetail.setSummary(rawQuery.getString(2));
                if (Objects.equals(appDetail.getSummary(), LauncherStore.INSTANCE.getDrawerTag())) {
                    if (!Objects.equals(appDetail.getKey(), folderId)) {
                        // getDragDropEntry never returns null, so only the icon is checked. A key
                        // equal to folderId is skipped to avoid recursing into itself.
                        LauncherStore.CachedIcon entry = getDragDropEntry(appDetail.getKey(), context, useCached, forceReload);
                        if (entry.getIcon() != null) {
                            arrayList.add(entry.getIcon());
                            if (entry.isEnabled()) {
                                enabled = true;
                            }
                        }
                    }
                }
                else {
                    // For rows whose summary starts with getAddPrefix(),
                    // current_icon is used, or icon when current_icon is null or empty.
                    final boolean isAddEntry = kotlin.text.StringsKt.startsWith(appDetail.getSummary(), LauncherStore.INSTANCE.getAddPrefix(), false);
                    if (isAddEntry) {
                        appDetail.setIconBytes(rawQuery.getBlob(3));
                        // current_icon is used when non-empty, otherwise the icon column; when
                        // both are null or empty, decodeIcon yields null and the row is deleted.
                        appDetail.setIconBytes((appDetail.getIconBytes() != null && appDetail.getIconBytes().length != 0) ? (appDetail.getIconBytes()) : (rawQuery.getBlob(4)));
                        final Drawable decoded = decodeIcon(appDetail.getIconBytes(), context);
                        if (decoded != null) {
                            arrayList.add(decoded);
                        }
                        else {
                            DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE id=" + appDetail.getRank());
                        }
                    }
                    else {
                        // Other rows prefer a non-empty current_icon; the continue skips the app
                        // lookup once that blob is decoded or its row deleted.
                        appDetail.setIconBytes(rawQuery.getBlob(3));
                        if (appDetail.getIconBytes() != null && appDetail.getIconBytes().length != 0) {
                            final Drawable decoded = decodeIcon(appDetail.getIconBytes(), context);
                            if (decoded != null) {
                                arrayList.add(decoded);
                            }
                            else {
                                DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE id=" + appDetail.getRank());
                            }
                            continue;
                        }
                        AppItem app;
                        // useCached picks findAppDetailCached over findAppDetail; a null result
                        // adds the default icon instead and leaves the row in place.
                        if (useCached) {
                            app = HomeActivity.companion.findAppDetailCached(appDetail.getKey(), appDetail.getSummary());
                        }
                        else {
                            app = HomeActivity.companion.findAppDetail(appDetail.getKey(), appDetail.getSummary());
                        }
                        if (app != null) {
                            if (app.isSelected()) {
                                enabled = true;
                            }
                            // toMutableDrawable gives a separate copy where one can be made, so
                            // the bounds set in createIconGrid do not touch the app's own icon.
                            arrayList.add(DrawableUtilsKt.toMutableDrawable(app.getIcon()));
                        }
                        else {
                            arrayList.add(DrawableUtilsKt.toMutableDrawable(new IconLoader(context).getIcon(R.drawable.ic_defaulticon)));
                        }
                    }
                }
            }
            rawQuery.close();
        }
        catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
            if (rawQuery != null) rawQuery.close();
            // A read error is no empty page: its rows stay, and with no icon yet the entry is the
            // uncached placeholder.
            if (arrayList.isEmpty()) return createFallbackEntry(folderId, enabled, context);
        }
        // No icons: the page rows, rows with pname folderId and the folder record are deleted; this
        // entry is always disabled and not cached.
        if (arrayList.isEmpty()) {
            DatabaseManager databaseManager = DatabaseManager.instance;
            databaseManager.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE pageid=" + folderId);
            databaseManager.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE pname='" + folderId + '\'');
            databaseManager.getViewDb().execSQL("DELETE FROM drag_drop_folder_table WHERE id=" + folderId);
            BadgeStore.INSTANCE.disableUnreadFor(folderId);
            LauncherStore.CachedIcon emptyEntry = new LauncherStore.CachedIcon();
            emptyEntry.setIcon(null);
            emptyEntry.setLabel(folderId);
            emptyEntry.setEnabled(false);
            return emptyEntry;
        }
        try {
            LauncherStore.CachedIcon gridEntry = new LauncherStore.CachedIcon();
            // The entry is cached only when drawing succeeds; an exception, such as a null
            // background, gives the uncached placeholder with the gathered enabled flag.
            gridEntry.setIcon(new BitmapDrawable(context.getResources(), createIconGrid(arrayList)));
            gridEntry.setLabel(folderId);
            gridEntry.setEnabled(enabled);
            LauncherStore.INSTANCE.getHomeFolderIcons().add(gridEntry);
            cachedIcon = gridEntry;
        }
        catch (Exception unused) {
            cachedIcon = createFallbackEntry(folderId, enabled, context);
        }
        return cachedIcon;
    }

    /**
     * Same layout as the folder grid: two columns on a scaled folder background copy, each cell stretched
     * to half the background size.
     */
    private final Bitmap createIconGrid(List<? extends Drawable> list) {
        // Example: a 200x300 background gives width 100 and height 150, so the grid bitmap is
        // 100*2+50+5 = 255 by 150*2+75+5 = 380.
        int width = LauncherStore.INSTANCE.getFolderBackground().getWidth() / 2;
        int height = LauncherStore.INSTANCE.getFolderBackground().getHeight() / 2;
        Bitmap grid;
        try {
            grid = Bitmap.createScaledBitmap(LauncherStore.INSTANCE.getFolderBackground(), width * 2 + (width / 2) + 5, height * 2 + (height / 2) + 5, false);
        }
        catch (OutOfMemoryError unused) {
            // On out of memory the background bitmap itself is returned with nothing drawn.
            return LauncherStore.INSTANCE.getFolderBackground();
        }
        Canvas canvas = new Canvas(grid);
        int size = list.size();
        // rows is size/2 rounded up: 3 icons give 2 rows, and the inner loop's index guard leaves
        // the second cell of the last row empty.
        int rows = size / 2;
        if (size % 2 != 0) {
            rows++;
        }
        int index = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 2 && size - 1 >= index; col++) {
                Drawable icon = list.get(index).mutate();
                int intrinsicHeight = icon.getIntrinsicHeight();
                int intrinsicWidth = icon.getIntrinsicWidth();
                float dx;
                float dy;
                if (col == 0) {
                    if (row != 0) {
                        // Offsets use integer division before widening to float; with width 100,
                        // height 150 and 4 columns, cell row 1 col 1 is at dx 100+25+5 = 130 and
                        // dy 150+37+5 = 192.
                        dx = width / LauncherStore.INSTANCE.getDefaultColumns();
                        dy = (height * row) + (height / LauncherStore.INSTANCE.getDefaultColumns()) + (row * 5);
                    }
                    else {
                        dx = width / LauncherStore.INSTANCE.getDefaultColumns();
                        dy = height / LauncherStore.INSTANCE.getDefaultColumns();
                    }
                }
                else if (row == 0) {
                    dx = (width * col) + (width / LauncherStore.INSTANCE.getDefaultColumns()) + (col * 5);
                    dy = height / LauncherStore.INSTANCE.getDefaultColumns();
                }
                else {
                    dx = (width * col) + (width / LauncherStore.INSTANCE.getDefaultColumns()) + (col * 5);
                    dy = (height * row) + (height / LauncherStore.INSTANCE.getDefaultColumns()) + (row * 5);
                }
                canvas.translate(dx, dy);
                // Each icon is stretched to width by height, then its intrinsic bounds are
                // restored, and the translate is undone so the next cell starts from the origin.
                icon.setBounds(0, 0, width, height);
                icon.draw(canvas);
                icon.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                canvas.translate(-dx, -dy);
                index++;
            }
        }
        canvas.save();
        return grid;
    }

    /**
     * BitmapFactory.decodeByteArray returns null for data it cannot decode; callers treat a null
     * result as failure and delete the row or fall through.
     */
    private final Drawable decodeIcon(byte[] bytes, Context context) {
        if (bytes == null) {
            return null;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return bitmap == null ? null : (new BitmapDrawable(context.getResources(), bitmap));
        }
        catch (Exception unused) {
            return null;
        }
    }

    /**
     * Placeholder entry that is not added to any cache. FolderIconLoader uses it too.
     */
    static LauncherStore.CachedIcon createFallbackEntry(String folderId, boolean enabled, Context context) {
        // Used when no grid can be drawn; the label is kept as given, even when it is null.
        LauncherStore.CachedIcon cachedIcon = new LauncherStore.CachedIcon();
        cachedIcon.setIcon(IconLoader.Companion.getMutableDrawable(context, R.drawable.ic_iconpack_placeholder));
        cachedIcon.setLabel(folderId);
        cachedIcon.setEnabled(enabled);
        return cachedIcon;
    }
}
