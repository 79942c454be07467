package app.gl.launcher;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.shortcut.AppFileCache;
import g.app.gl.al.activity.HomeActivity;
import app.setup.CursorUtils;
import app.setup.DatabaseManager;
import app.setup.IconLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Loads and manages folder icons.
 */
public final class FolderIconLoader {

    /**
     * Removes the first cached entry whose label equals folderId from the drawer folder icon cache; later entries with
     * the same label stay. Nothing happens when the list is null.
     */
    public final void removeFolder(String folderId) {
        LauncherStore.CachedIcon cachedIcon;
        // Labels that contain "." are left in the cache untouched.
        if (kotlin.text.StringsKt.contains(folderId, ".", false)) {
            return;
        }
        LauncherStore store = LauncherStore.INSTANCE;
        if (store.getDrawerFolderIcons() == null) {
            return;
        }
        List<LauncherStore.CachedIcon> folderIcons = store.getDrawerFolderIcons();
        Iterator<LauncherStore.CachedIcon> it = folderIcons.iterator();
        while (true) {
            if (!it.hasNext()) {
                // Running off the end without a match leaves cachedIcon null, so nothing is
                // removed.
                cachedIcon = null;
                break;
            }
            cachedIcon = it.next();
            if (Objects.equals(cachedIcon.getLabel(), folderId)) {
                break;
            }
        }
        if (cachedIcon != null) {
            LauncherStore.INSTANCE.getDrawerFolderIcons().remove(cachedIcon);
        }
    }

    /**
     * Returns the entry for folderId from the drawer folder icon cache, else from the drawer icon file
     * cache, else by drawing the folder's member icons. A null folderId yields null.
     */
    public final LauncherStore.CachedIcon getFolderEntry(String folderId, Context context) {
        if (folderId == null) {
            return null;
        }
        // createIconGrid reads the folder background bitmap, so it must be initialised before any grid is
        // drawn.
        if (LauncherStore.INSTANCE.getFolderBackground() == null) {
            new IconCacheInitializer(context);
        }
        List<LauncherStore.CachedIcon> folderIcons = LauncherStore.INSTANCE.getDrawerFolderIcons();
        for (LauncherStore.CachedIcon cachedIcon : folderIcons) {
            if (Objects.equals(cachedIcon.getLabel(), folderId)) {
                return cachedIcon;
            }
        }
        try {
            Drawable drawable = AppFileCache.instance.loadDrawerIcon(folderId, LauncherStore.INSTANCE.getDrawerTag());
            if (drawable != null) {
                LauncherStore.CachedIcon storedEntry = new LauncherStore.CachedIcon();
                storedEntry.setLabel(folderId);
                // Entries restored from the file cache are never marked enabled.
                storedEntry.setEnabled(false);
                storedEntry.setIcon(drawable);
                // Cached so the next call returns before reaching the file cache.
                LauncherStore.INSTANCE.getDrawerFolderIcons().add(storedEntry);
                return storedEntry;
            }
        }
        catch (Exception e) {
            // A file cache failure falls through to rebuilding from the database.
            ErrorLogger.INSTANCE.logError(e);
        }
        return loadFolderEntry(folderId, context);
    }

    /**
     * Builds a folder entry from folderapps rows ordered by position. A folder with no rows is
     * deleted from both tables and gets an icon-less entry that is not cached.
     */
    private final LauncherStore.CachedIcon loadFolderEntry(String folderId, Context context) {
        LauncherStore.CachedIcon cachedIcon = null;
        ArrayList arrayList = new ArrayList();
        boolean enabled = false;
        Cursor rawQuery = null;
        try {
            DatabaseManager databaseManager = DatabaseManager.instance;
            // folderId is placed unquoted after id=, so it has to be a numeric id.
            rawQuery = databaseManager.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE id=" + folderId + " ORDER BY position ASC", null);
            if (CursorUtils.isEmpty(rawQuery)) {
                rawQuery.close();
                databaseManager.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname='" + folderId + '\'');
                databaseManager.getFolderDb().execSQL("DELETE FROM folder WHERE id=" + folderId);
                BadgeStore.INSTANCE.disableUnreadFor(folderId);
                LauncherStore.CachedIcon emptyEntry = new LauncherStore.CachedIcon();
                emptyEntry.setIcon(null);
                emptyEntry.setLabel(folderId);
                emptyEntry.setEnabled(false);
                return emptyEntry;
            }
            // At most getDefaultColumns() icons are gathered; with 4, the fifth and later members
            // are not drawn.
            while (rawQuery.moveToNext() && arrayList.size() != LauncherStore.INSTANCE.getDefaultColumns()) {
                AppItem appDetail = new AppItem();
                appDetail.setKey(rawQuery.getString(1));
                appDetail.setSummary(rawQuery.getString(2));
                // Members carrying the drawer tag are resolved through getFolderEntry recursively;
                // a member whose key equals folderId is skipped so a folder never recurses into itself.
                if (Objects.equals(appDetail.getSummary(), LauncherStore.INSTANCE.getDrawerTag())) {
                    if (!Objects.equals(appDetail.getKey(), folderId)) {
                        LauncherStore.CachedIcon subfolderEntry = getFolderEntry(appDetail.getKey(), context);
                        if ((subfolderEntry == null ? null : subfolderEntry.getIcon()) != null) {
                            arrayList.add(subfolderEntry.getIcon());
                            // One enabled member marks the whole folder enabled.
                            if (subfolderEntry.isEnabled()) {
                                enabled = true;
                            }
                        }
                    }
                }
                else {
                    try {
                        AppItem app = HomeActivity.companion.findAppDetail(appDetail.getKey(), appDetail.getSummary());
                        if (app != null) {
                            if (app.isSelected()) {
                                enabled = true;
                            }
                            arrayList.add(DrawableUtilsKt.toMutableDrawable(app.getPreviewIcon()));
                        }
                        else {
                            // Members not found still take a slot, drawn with the default icon.
                            arrayList.add(DrawableUtilsKt.toMutableDrawable(new IconLoader(context).getIcon(R.drawable.ic_defaulticon)));
                        }
                    }
                    catch (Exception e) {
                        // A failed lookup deletes every row with that member's key as pname, and
                        // the member is left out.
                        ErrorLogger.INSTANCE.logError(e);
                        DatabaseManager.instance.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname='" + appDetail.getKey() + '\'');
                    }
                }
            }
            rawQuery.close();
        }
        catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
            if (rawQuery != null) rawQuery.close();
            // A read error is no empty folder: its rows stay, and with no icon yet the entry is the
            // uncached placeholder.
            if (arrayList.isEmpty()) return DragDropIconLoader.createFallbackEntry(folderId, enabled, context);
        }
        // No icons gathered: the folder's rows are deleted both as container and as member. The
        // returned entry keeps the enabled flag and is not cached.
        if (arrayList.isEmpty()) {
            DatabaseManager databaseManager = DatabaseManager.instance;
            databaseManager.getFolderDb().execSQL("DELETE FROM folderapps WHERE id=" + folderId);
            databaseManager.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname='" + folderId + '\'');
            databaseManager.getFolderDb().execSQL("DELETE FROM folder WHERE id=" + folderId);
            BadgeStore.INSTANCE.disableUnreadFor(folderId);
            LauncherStore.CachedIcon emptyEntry = new LauncherStore.CachedIcon();
            emptyEntry.setIcon(null);
            emptyEntry.setLabel(folderId);
            emptyEntry.setEnabled(enabled);
            return emptyEntry;
        }
        try {
            LauncherStore.CachedIcon gridEntry = new LauncherStore.CachedIcon();
            gridEntry.setIcon(new BitmapDrawable(context.getResources(), createIconGrid(arrayList)));
            gridEntry.setLabel(folderId);
            gridEntry.setEnabled(enabled);
            // Only entries with a drawn grid are cached.
            LauncherStore.INSTANCE.getDrawerFolderIcons().add(gridEntry);
            cachedIcon = gridEntry;
        }
        catch (Exception unused) {
            // If drawing fails, the placeholder is returned uncached, so the next call tries
            // again.
            LauncherStore.CachedIcon placeholder = new LauncherStore.CachedIcon();
            placeholder.setIcon(IconLoader.Companion.getMutableDrawable(context, R.drawable.ic_iconpack_placeholder));
            placeholder.setLabel(folderId);
            placeholder.setEnabled(enabled);
            cachedIcon = placeholder;
        }
        return cachedIcon;
    }

    /**
     * Draws the icons two per row onto a scaled folder background copy. With a 1080x1920 background,
     * width=540 and height=960, and the bitmap is 540*2+270+5 = 1355 by 960*2+480+5 = 2405.
     */
    private final Bitmap createIconGrid(List<? extends Drawable> list) {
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
        // Rows round up: 3 icons give 2 rows, the second holding one icon.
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
                        // Cell offset is width*col or height*row, plus width or height divided by
                        // getDefaultColumns() (integer division), plus 5 px per step. With 540x960
                        // and 4 columns, cell (1,1) lands at 540+135+5 = 680, 960+240+5 = 1205.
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
                // The translation is reversed after drawing, so each cell is offset from the
                // canvas origin.
                canvas.translate(dx, dy);
                // The icon is stretched to width x height for drawing, then given back its
                // intrinsic bounds.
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
}
