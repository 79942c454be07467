/*
 * Loads folder entries from the folder database and rebuilds LauncherStore's app lists around
 * them, all inside the constructor. loadFolders turns each folder row into an AppItem with an
 * icon, label and badge, and deletes folders whose icon can't be loaded, together with their
 * children. loadFolderMembers reads every package and class pair kept in folderapps.
 * rebuildAppLists then puts the label-sorted folders ahead of the label-sorted apps in getAllApps,
 * and fills visibleApps and folderCount from the entries not held in any folder. State is shared
 * through LauncherStore, BadgeStore and DatabaseManager's folder database.
 */
package app.gl.launcher;

import app.setup.CursorUtils;
import app.setup.DatabaseManager;

import android.content.Context;
import android.database.Cursor;

import kotlin.jvm.functions.Function2;

import g.app.gl.al.activity.HomeActivity;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FolderLoader {
    /**
     * Folder AppItems with a loaded icon, sorted by label; null outside the constructor's run.
     */
    private List folders;
    /**
     * Class names from folderapps column 2, parallel to folderAppPackages by index.
     */
    private List folderAppClasses;
    /**
     * Package names from folderapps column 1, parallel to folderAppClasses by index.
     */
    private List folderAppPackages;

    public FolderLoader(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Order matters. rebuildAppLists reads the folders and member lists these two calls fill,
        // and clearCaches then drops all three, so the instance holds no data after construction.
        loadFolders(context);
        loadFolderMembers();
        rebuildAppLists();
        clearCaches();
    }

    /**
     * After this, isFolderMember and rebuildAppLists would fail their checkNotNull calls.
     */
    private final void clearCaches() {
        this.folderAppPackages = null;
        this.folderAppClasses = null;
        this.folders = null;
    }

    // Puts the folders first and collects the apps that are not inside a folder
    private final void rebuildAppLists() {
        // Folder entries (class is the folder marker) of an earlier load are collected here and
        // removed from getAllApps below; the folders are put back at the front further down.
        ArrayList arrayList = new ArrayList();
        LauncherStore launcherStore = LauncherStore.INSTANCE;
        List allApps = launcherStore.getAllApps();
        Intrinsics.checkNotNull(allApps);
        Iterator it = allApps.iterator();
        while (it.hasNext()) {
            AppItem appItem = (AppItem) it.next();
            // An entry whose summary equals getFolderPackage is a folder entry, because
            // loadFolders sets folder summaries to that value.
            if (Intrinsics.areEqual(appItem.getSummary(), launcherStore.getFolderPackage())) {
                arrayList.add(appItem);
            }
        }
        allApps.removeAll(arrayList);
        List hiddenAppList = launcherStore.getHiddenAppList();
        Intrinsics.checkNotNull(hiddenAppList);
        // Hidden apps are removed first and re-added only when shown, so the list holds no copy of
        // them otherwise.
        allApps.removeAll(hiddenAppList);
        if (launcherStore.isShowHiddenApps()) {
            allApps.addAll(hiddenAppList);
        }
        // Both sorts compare labels case-insensitively, and a null label throws.
        kotlin.collections.CollectionsKt.sortWith(allApps, (Comparator<AppItem>) (first, second) -> compareByLabel(first, second));
        kotlin.collections.CollectionsKt.sortWith(hiddenAppList, (Comparator<AppItem>) (first, second) -> compareByLabel(first, second));
        List list = this.folders;
        Intrinsics.checkNotNull(list);
        // The folders, already sorted in loadFolders, go in at index 0 so they stay ahead of the
        // sorted apps. this.folders must still be set here, so this runs before clearCaches.
        allApps.addAll(0, list);
        // folderCount counts only folder entries outside folders, while visibleApps receives every
        // entry outside folders.
        launcherStore.setFolderCount(0);
        launcherStore.setVisibleApps(null);
        launcherStore.setVisibleApps(new ArrayList());
        Iterator appIterator = allApps.iterator();
        while (appIterator.hasNext()) {
            AppItem appItem = (AppItem) appIterator.next();
            // isFolderMember receives the key as the package and the summary as the class. An app
            // is kept off the top level when a folderapps row pairs them, and folder entries go
            // through the same test with their id and marker.
            if (!isFolderMember(appItem.getKey(), appItem.getSummary())) {
                // Example: entries A (folder), B (folder listed in folderapps), x and y (listed in
                // folderapps) give visibleApps [A, x] and folderCount 1.
                if (Intrinsics.areEqual(appItem.getSummary(), launcherStore.getFolderPackage())) {
                    launcherStore.setFolderCount(launcherStore.getFolderCount() + 1);
                }
                List visibleApps = launcherStore.getVisibleApps();
                if (visibleApps != null) {
                    visibleApps.add(appItem);
                }
            }
        }
    }

    /**
     * Same ordering as LabelComparator: labels compared ignoring case, and a null label throws.
     */
    private static final int compareByLabel(AppItem first, AppItem second) {
        String firstLabel = first.getLabel();
        Intrinsics.checkNotNull(firstLabel);
        String secondLabel = second.getLabel();
        Intrinsics.checkNotNull(secondLabel);
        return StringsKt.compareTo(firstLabel, secondLabel, true);
    }

    /**
     * Deletes a folder only when no folderapps row has it as id. Its child ids (rows whose pname
     * is folderId) are read before that pname delete removes them, then each child is deleted
     * recursively. Returns false when the folder still has id rows or on any exception.
     */
    private final boolean deleteFolderTree(Context context, String folderId) {
        boolean removed;
        try {
            DatabaseManager databaseManager = DatabaseManager.instance;
            Cursor cursor = databaseManager.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE id=" + folderId, null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            if (cursor.getCount() < 1) {
                // The folder's home-screen shortcut is removed before any database row is touched.
                HomeActivity.companion.removeFolderShortcut(context, folderId);
                ArrayList arrayList = new ArrayList();
                try {
                    // Column 0 of each row whose pname is folderId is taken as a child id.
                    Cursor childCursor = databaseManager.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE pname=?", new String[]{folderId});
                    Intrinsics.checkNotNullExpressionValue(childCursor, "rawQuery(...)");
                    if (CursorUtils.isNotEmpty(childCursor)) {
                        while (childCursor.moveToNext()) {
                            arrayList.add(childCursor.getString(0));
                        }
                    }
                    childCursor.close();
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.logError(e);
                }
                databaseManager.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{folderId});
                databaseManager.getFolderDb().execSQL("DELETE FROM folderapps WHERE id=" + folderId);
                // The order is child link rows, then the folder's own id rows, then the folder
                // row, and finally BadgeStore drops its badge data.
                databaseManager.getFolderDb().execSQL("DELETE FROM folder WHERE id=" + folderId);
                BadgeStore.INSTANCE.removeFolder(folderId);
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    String childId = (String) it.next();
                    Intrinsics.checkNotNull(childId);
                    // The recursion result is ignored. A child that still has id rows stays, and
                    // each level of nesting adds one recursive call.
                    deleteFolderTree(context, childId);
                }
                removed = true;
            } else {
                removed = false;
            }
            cursor.close();
            return removed;
        } catch (Exception e) {
            // Any exception returns false without logging, and deletes that already ran stay
            // applied.
            return false;
        }
    }

    /**
     * True when one folderapps row has packageName as column 1 and className as column 2 (the lists are
     * parallel).
     */
    private final boolean isFolderMember(String packageName, String className) {
        List packages = this.folderAppPackages;
        Intrinsics.checkNotNull(packages);
        List classes = this.folderAppClasses;
        Intrinsics.checkNotNull(classes);
        // Linear scan on each call, so rebuildAppLists costs the number of apps times the number
        // of folderapps rows.
        for (int i = 0; i < packages.size(); i++) {
            if (Intrinsics.areEqual(packages.get(i), packageName) && Intrinsics.areEqual(classes.get(i), className)) {
                return true;
            }
        }
        return false;
    }

    private final void loadFolderMembers() {
        this.folderAppPackages = null;
        this.folderAppClasses = null;
        // Fresh lists each time, so pairs from an earlier load are dropped.
        this.folderAppPackages = new ArrayList();
        this.folderAppClasses = new ArrayList();
        try {
            Cursor cursor = DatabaseManager.instance.getFolderDb().rawQuery("SELECT * FROM folderapps", null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            while (cursor.moveToNext()) {
                List packages = this.folderAppPackages;
                Intrinsics.checkNotNull(packages);
                String packageName = cursor.getString(1);
                // A null column value throws here. The catch below logs it and keeps the pairs
                // read before that row.
                Intrinsics.checkNotNullExpressionValue(packageName, "getString(...)");
                packages.add(packageName);
                List classes = this.folderAppClasses;
                Intrinsics.checkNotNull(classes);
                String className = cursor.getString(2);
                Intrinsics.checkNotNullExpressionValue(className, "getString(...)");
                classes.add(className);
            }
            cursor.close();
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
        }
    }

    /**
     * Each folder row's integer id becomes the item's key as a decimal string, and the folder
     * marker its class.
     */
    private final void loadFolders(Context context) {
        this.folders = null;
        this.folders = new ArrayList();
        LauncherStore launcherStore = LauncherStore.INSTANCE;
        launcherStore.setFolderItems(null);
        // LauncherStore's folderItems is replaced with a new list, dropping entries from any
        // earlier load.
        launcherStore.setFolderItems(new ArrayList());
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.instance.getFolderDb().rawQuery("SELECT * FROM folder", null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            // An empty folder table returns early, leaving folders empty and skipping the
            // filtering and sort at the end.
            if (CursorUtils.isEmpty(cursor)) {
                cursor.close();
                return;
            }
            FolderIconLoader folderIconLoader = new FolderIconLoader();
            while (cursor.moveToNext()) {
                AppItem appItem = new AppItem();
                // Column 0 is the integer id, so an id of 12 gives the key "12".
                appItem.setKey(String.valueOf(cursor.getInt(0)));
                appItem.setSummary(launcherStore.getFolderPackage());
                // The loader's entry must be non-null. It goes into folderItems before its icon is
                // checked, and icon-less entries are filtered out after the loop.
                LauncherStore.CachedIcon folderIcon = folderIconLoader.getFolderEntry(appItem.getKey(), context);
                Intrinsics.checkNotNull(folderIcon);
                launcherStore.getFolderItems().add(folderIcon);
                appItem.setIcon(folderIcon.getIcon());
                if (appItem.getIcon() == null) {
                    // The folder can't be shown: remove it together with its contents
                    DatabaseManager databaseManager = DatabaseManager.instance;
                    String folderId = appItem.getKey();
                    Intrinsics.checkNotNull(folderId);
                    // Unlike deleteFolderTree, this path deletes without checking for id rows, and
                    // removes the folder's own rows before reading its children.
                    databaseManager.getFolderDb().execSQL("DELETE FROM folderapps WHERE id=" + folderId);
                    databaseManager.getFolderDb().execSQL("DELETE FROM folder WHERE id=" + folderId);
                    HomeActivity.companion.removeFolderShortcut(context, appItem.getKey());
                    BadgeStore.INSTANCE.removeFolder(folderId);
                    // Children are column 0 of rows whose pname is this id. Each is passed to
                    // deleteFolderTree, which keeps any child that still has id rows.
                    Cursor childCursor = databaseManager.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE pname=?", new String[]{appItem.getKey()});
                    Intrinsics.checkNotNullExpressionValue(childCursor, "rawQuery(...)");
                    ArrayList arrayList = new ArrayList();
                    if (CursorUtils.isNotEmpty(childCursor)) {
                        while (childCursor.moveToNext()) {
                            arrayList.add(childCursor.getString(0));
                        }
                    }
                    childCursor.close();
                    DatabaseManager.instance.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{appItem.getKey()});
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        String childId = (String) it.next();
                        Intrinsics.checkNotNull(childId);
                        deleteFolderTree(context, childId);
                    }
                } else {
                    // The preview uses the same drawable as the icon.
                    appItem.setPreviewIcon(appItem.getIcon());
                    // The label comes from column 1 and is copied into the app label. A null label
                    // throws, which ends the loop through the catch below.
                    appItem.setLabel(cursor.getString(1));
                    String label = appItem.getLabel();
                    Intrinsics.checkNotNull(label);
                    appItem.setAppLabel(label);
                    String folderId = appItem.getKey();
                    Intrinsics.checkNotNull(folderId);
                    // The folder's badge count is read from BadgeStore by its id.
                    appItem.setCount(BadgeStore.INSTANCE.getFolderBadge(folderId));
                    // Map key is the id and class joined by "/", for example "12/[!fldr]".
                    String mapKey = appItem.getKey() + "/" + appItem.getSummary();
                    Map itemMap = launcherStore.getAppsByKey();
                    Intrinsics.checkNotNull(itemMap);
                    itemMap.put(mapKey, appItem);
                    List list = this.folders;
                    Intrinsics.checkNotNull(list);
                    // Only folders with an icon reach this list.
                    list.add(appItem);
                }
            }
            cursor.close();
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
            if (cursor != null) cursor.close();
        }
        ArrayList arrayList = new ArrayList();
        List folderItems = LauncherStore.INSTANCE.getFolderItems();
        Intrinsics.checkNotNull(folderItems);
        Iterator it = folderItems.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            LauncherStore.CachedIcon launcherItem = (LauncherStore.CachedIcon) next;
            if (launcherItem.getIcon() == null) {
                arrayList.add(next);
            }
        }
        // Afterwards folderItems holds only entries that have an icon.
        folderItems.removeAll(arrayList);
        List list = this.folders;
        Intrinsics.checkNotNull(list);
        LabelComparator labelComparator = LabelComparator.INSTANCE;
        // LabelComparator orders the folders by label ignoring case.
        kotlin.collections.CollectionsKt.sortWith(list, (first, second) -> invokeComparator(labelComparator, first, second));
    }

    /**
     * Adapts a two-argument Kotlin function that returns a Number into the int a Comparator must
     * return.
     */
    private static final int invokeComparator(Function2 function, Object first, Object second) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        return ((Number) function.invoke(first, second)).intValue();
    }
}
