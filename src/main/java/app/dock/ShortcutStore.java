/*
 * Persists launcher pages, folders and grid items in SQLite tables reached through
 * DatabaseManager.instance.getViewDb(). page_table holds page ids, drag_drop_folder_table holds
 * folder ids, and drag_drop_table holds one row per item with its page, cell, span, names, icons,
 * intent and widget id. placeNewItem is the main path: pageOrder ranks pages outward from home,
 * findFreeSlot takes the first free cell, and saveItem assigns an id if needed and writes the row.
 * A new page is created when the cap allows. An item moves into a folder by taking the folder id
 * as its page id.
 */
package app.dock;

import app.setup.CursorUtils;
import app.setup.DatabaseManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.gl.launcher.AppItem;
import app.gl.launcher.ErrorLogger;
import app.gl.launcher.LauncherStore;

import java.util.ArrayList;

public final class ShortcutStore {
    /**
     * Both fields refer to the same single instance.
     */
    public static final ShortcutStore INSTANCE = new ShortcutStore();
    public static final ShortcutStore instance = INSTANCE;

    private ShortcutStore() {
    }

    public final void initialize(Context context) {
        // Every other method here works on DatabaseManager.instance.getViewDb(); this hands the
        // context to openViewDb.
        DatabaseManager.instance.openViewDb(context);
    }

    public final int getPageCount() {
        Cursor cursor = queryPageTable();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public final Cursor queryPageTable() {
        // The caller owns the returned cursor and must close it, as getPageCount and pageOrder do.
        return DatabaseManager.instance.getViewDb().rawQuery("SELECT * FROM page_table", null);
    }

    public final int createPage() {
        Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT pageid FROM page_table ORDER BY pageid DESC LIMIT 1", null);
        // Highest page id plus one. An empty table gives -1 + 1 = 0, so pages count up 0, 1, 2,
        // and an id freed by deletePage below the top is not reused.
        int lastPageId = (CursorUtils.isNotEmpty(cursor) && cursor.moveToNext()) ? cursor.getInt(0) : -1;
        cursor.close();
        int pageId = lastPageId + 1;
        DatabaseManager.instance.getViewDb().execSQL("INSERT INTO page_table VALUES(" + pageId + ");");
        return pageId;
    }

    public final String createFolder() {
        Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT id FROM drag_drop_folder_table ORDER BY id ASC LIMIT 1", null);
        // Lowest folder id minus one. An empty table gives -100, then -101, -102, so folder ids
        // stay below zero while createPage counts up from 0, and both can share drag_drop_table's
        // pageid column.
        int lowestId = (CursorUtils.isNotEmpty(cursor) && cursor.moveToNext()) ? cursor.getInt(0) : -99;
        cursor.close();
        int folderId = lowestId - 1;
        DatabaseManager.instance.getViewDb().execSQL("INSERT INTO drag_drop_folder_table VALUES(" + folderId + ");");
        return String.valueOf(folderId);
    }

    public final void swapPages(int pageIdA, int pageIdB) {
        // Three updates swap through the parking value -10, which must not be an existing page id.
        // A direct swap would make both rows equal after the first update. Only page_table
        // changes; items in drag_drop_table keep their pageid.
        DatabaseManager.instance.getViewDb().execSQL("UPDATE page_table SET pageid=-10 WHERE pageid=" + pageIdA);
        DatabaseManager.instance.getViewDb().execSQL("UPDATE page_table SET pageid=" + pageIdA + " WHERE pageid=" + pageIdB);
        DatabaseManager.instance.getViewDb().execSQL("UPDATE page_table SET pageid=" + pageIdB + " WHERE pageid=-10");
    }

    public final ItemInfo placeNewItem(ItemInfo itemInfo) {
        try {
            int[] pageOrder = INSTANCE.pageOrder();
            // Tries every existing page, home first, and takes the first free cell found.
            ItemInfo placed = INSTANCE.findFreeSlot(itemInfo, pageOrder);
            if (placed != null) {
                INSTANCE.saveItem(placed);
                return placed;
            }
            // LauncherStore's page cap (ten); no page is created past it.
            if (pageOrder.length >= LauncherStore.INSTANCE.getMaxPages()) {
                return null;
            }
            // A freshly created page has no items, so column 0, row 0 is free whenever the grid
            // has at least one row and one column.
            ItemInfo placedOnNewPage = INSTANCE.findFreeSlot(itemInfo, new int[]{INSTANCE.createPage()});
            if (placedOnNewPage != null) {
                INSTANCE.saveItem(placedOnNewPage);
                return placedOnNewPage;
            }
            return null;
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
            return null;
        }
    }

    // Page ids starting at the home page, then alternating to either side of it.
    private final int[] pageOrder() {
        int offset = 0;
        Cursor cursor = INSTANCE.queryPageTable();
        int count = cursor.getCount();
        int[] pageIds = new int[count];
        if (CursorUtils.isNotEmpty(cursor)) {
            int index = 0;
            while (cursor.moveToNext()) {
                pageIds[index] = cursor.getInt(0);
                index++;
            }
        }
        cursor.close();
        // MAINHOMEPAGE is a position in the page_table query result, not a page id. An empty
        // table, or a position past the end, makes the indexing below throw.
        int homePage = LauncherStore.INSTANCE.getPrefs().getInt("MAINHOMEPAGE", 0);
        int[] ordered = new int[count];
        ordered[0] = pageIds[homePage];
        // With five pages and home position 2, offsets 1, -1, 2, -2 give positions 2, 3, 1, 4, 0.
        // With home at 0, the negative side is skipped and the order is 0, 1, 2, and so on.
        for (int i = 1; i < count; i++) {
            offset = INSTANCE.wrapIndex(offset, count, homePage);
            ordered[i] = pageIds[homePage + offset];
        }
        return ordered;
    }

    /**
     * Returns the next offset from home in the sequence +1, -1, +2, -2: a positive offset flips to
     * its negative, and a non-positive one to its negative plus one. An offset landing outside
     * 0..count-1 is skipped by recursing, and NoSpaceException is thrown once the magnitude
     * reaches count. For example, with count 5 and home 4, the step +1 hits position 5, so it
     * recurses to -1, giving position 3.
     */
    private final int wrapIndex(int offset, int count, int homePage) {
        int next;
        if (offset > 0) {
            next = offset * (-1);
            if (next <= (-count)) {
                throw new NoSpaceException();
            }
            return homePage + next < 0 ? wrapIndex(next, count, homePage) : next;
        }
        next = (offset * (-1)) + 1;
        if (count <= homePage + next) {
            if (next >= count) {
                throw new NoSpaceException();
            }
            return wrapIndex(next, count, homePage);
        }
        return next;
    }

    private final ItemInfo findFreeSlot(ItemInfo itemInfo, int[] pageIds) {
        // Grid size comes from preferences, 4 columns by 5 rows by default.
        int columns = LauncherStore.INSTANCE.getPrefs().getInt("HOMECOLUMNNO", 4);
        int rows = LauncherStore.INSTANCE.getPrefs().getInt("HOMEROWNO", 5);
        for (int pageId : pageIds) {
            // Occupied cells, keyed as "column*row".
            ArrayList<String> occupiedCells = new ArrayList<>();
            Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT x,y,spanx,spany FROM drag_drop_table WHERE pageid=?1", new String[]{String.valueOf(pageId)});
            if (CursorUtils.isNotEmpty(cursor)) {
                while (cursor.moveToNext()) {
                    int x = cursor.getInt(0);
                    int y = cursor.getInt(1);
                    int spanX = cursor.getInt(2);
                    int spanY = cursor.getInt(3);
                    // Each stored item marks every cell of its span: x=0, y=0 with spans 2 and 1
                    // marks 0*0 and 1*0, so in a 4-column grid the first free cell is column 2,
                    // row 0.
                    int row = y;
                    while (row < y + spanY) {
                        int column = x;
                        while (column < x + spanX) {
                            occupiedCells.add(column + "*" + row);
                            column++;
                        }
                        row++;
                    }
                }
            }
            cursor.close();
            // Row-major scan; the first free cell is written into itemInfo, which is then
            // returned.
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    if (!occupiedCells.contains(column + "*" + row)) {
                        itemInfo.setPageId(pageId);
                        itemInfo.setCellX(column);
                        itemInfo.setCellY(row);
                        cursor.close();
                        return itemInfo;
                    }
                }
            }
        }
        // No page had a free cell; itemInfo is left unchanged.
        return null;
    }

    private final int nextItemId() {
        Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT id FROM drag_drop_table ORDER BY id DESC LIMIT 1", null);
        // Highest item id plus one; an empty table gives 1.
        int lastId = (CursorUtils.isNotEmpty(cursor) && cursor.moveToNext()) ? cursor.getInt(0) : 0;
        cursor.close();
        return lastId + 1;
    }

    private final int nextColumn(String folderId) {
        // Next column inside a folder: the highest x among rows whose pageid is the folder id,
        // plus one; an empty folder gives 0.
        Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT x FROM drag_drop_table WHERE pageid=" + folderId + " ORDER BY x DESC LIMIT 1", null);
        int lastX = CursorUtils.isNotEmpty(cursor) && cursor.moveToNext() ? cursor.getInt(0) : -1;
        cursor.close();
        return lastX + 1;
    }

    public final void updateX(AppItem appDetail) {
        ContentValues contentValues = new ContentValues();
        // Writes the anchor id as the x of the row whose id equals the item's rank.
        contentValues.put("x", Integer.valueOf(appDetail.getAnchorId()));
        DatabaseManager.instance.getViewDb().update("drag_drop_table", contentValues, "id=?", new String[]{String.valueOf(appDetail.getRank())});
    }

    public final int insertItem(ItemInfo itemInfo) {
        // A null item writes nothing and returns 0; otherwise all thirteen columns go into one new
        // row and the item's id is returned.
        if (itemInfo == null) {
            return 0;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", Integer.valueOf(itemInfo.getId()));
        contentValues.put("pageid", Integer.valueOf(itemInfo.getPageId()));
        contentValues.put("x", Integer.valueOf(itemInfo.getCellX()));
        contentValues.put("y", Integer.valueOf(itemInfo.getCellY()));
        contentValues.put("spanx", Integer.valueOf(itemInfo.getSpanX()));
        contentValues.put("spany", Integer.valueOf(itemInfo.getSpanY()));
        contentValues.put("pname", itemInfo.getPackageName());
        contentValues.put("cname", itemInfo.getClassName());
        contentValues.put("label", itemInfo.getLabel());
        contentValues.put("current_icon", itemInfo.getCurrentIcon());
        contentValues.put("icon", itemInfo.getIcon());
        contentValues.put("intent", itemInfo.getIntentUri());
        contentValues.put("wiid", Integer.valueOf(itemInfo.getWidgetId()));
        DatabaseManager.instance.getViewDb().insert("drag_drop_table", null, contentValues);
        return itemInfo.getId();
    }

    public final void updateItem(ItemInfo itemInfo) {
        // Id 0 marks an unsaved item, so there is no row to update.
        if (itemInfo == null || itemInfo.getId() == 0) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", Integer.valueOf(itemInfo.getId()));
        contentValues.put("pageid", Integer.valueOf(itemInfo.getPageId()));
        contentValues.put("x", Integer.valueOf(itemInfo.getCellX()));
        contentValues.put("y", Integer.valueOf(itemInfo.getCellY()));
        contentValues.put("spanx", Integer.valueOf(itemInfo.getSpanX()));
        contentValues.put("spany", Integer.valueOf(itemInfo.getSpanY()));
        contentValues.put("pname", itemInfo.getPackageName());
        contentValues.put("cname", itemInfo.getClassName());
        contentValues.put("label", itemInfo.getLabel());
        contentValues.put("current_icon", itemInfo.getCurrentIcon());
        contentValues.put("icon", itemInfo.getIcon());
        contentValues.put("intent", itemInfo.getIntentUri());
        contentValues.put("wiid", Integer.valueOf(itemInfo.getWidgetId()));
        DatabaseManager.instance.getViewDb().update("drag_drop_table", contentValues, "id=?", new String[]{String.valueOf(itemInfo.getId())});
    }

    public final void deleteItem(ItemInfo itemInfo) {
        deleteItemById(itemInfo.getId());
    }

    public final void deleteItemById(int id) {
        DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE id=" + id);
    }

    public final void deleteItemsByPackage(String packageName) {
        // Matches pname exactly, so a '#'-prefixed key matches only that same key.
        DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{packageName});
    }

    public final void deletePage(int pageId) {
        // Items go first, then the page row; the remaining pages keep their ids.
        DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE pageid=" + pageId);
        DatabaseManager.instance.getViewDb().execSQL("DELETE FROM page_table WHERE pageid=" + pageId);
    }

    public final int saveItem(ItemInfo itemInfo) {
        if (itemInfo == null) {
            return 0;
        }
        // New items get the next id. Existing ones have their row deleted and re-inserted, so a
        // save rewrites every column.
        if (itemInfo.getId() == 0) {
            itemInfo.setId(INSTANCE.nextItemId());
        } else {
            DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE id=" + itemInfo.getId());
        }
        return INSTANCE.insertItem(itemInfo);
    }

    public final void moveToFolder(ItemInfo itemInfo, String folderId) {
        if (itemInfo == null || itemInfo.getId() == 0) {
            return;
        }
        // Integer.parseInt throws NumberFormatException on a non-numeric id. The row y stays as it
        // was; only the page and column change.
        itemInfo.setPageId(Integer.parseInt(folderId));
        itemInfo.setCellX(INSTANCE.nextColumn(folderId));
        INSTANCE.updateItem(itemInfo);
    }
}
