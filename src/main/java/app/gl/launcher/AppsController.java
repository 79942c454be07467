/*
 * Cleans up everything the launcher stores about an app that has been fully removed. Two entry
 * points lead into the same handlePackageRemoved path. onReceive handles the system broadcast only
 * while LauncherStore has no host, opening databases and preferences first and closing the
 * databases afterwards on a background task. removePackage is called by the running home screen
 * with the databases already open. The cleanup resets the icon pack and badge preferences, deletes
 * the package's gestures, hidden and locked rows, swipe bindings, shortcuts, home-screen entries
 * and folder memberships, then deletes folders left empty and checks the folders that contained
 * them.
 */
package app.gl.launcher;

import app.setup.DatabaseManager;
import app.shortcut.ShortcutCache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class AppsController extends BroadcastReceiver {
    /**
     * Set by onReceive or removePackage before any cleanup runs; every reader throws an
     * uninitialized-property exception while it is null.
     */
    private Context context;

    /**
     * Opens all databases and loads the default shared preferences into LauncherStore, since the
     * removal steps read both; used only on the broadcast path, which closes the databases again
     * in closeDatabases.
     */
    private void initSettings() {
        DatabaseManager databases = DatabaseManager.INSTANCE;
        Context openContext = this.context;
        Context prefsContext = null;
        if (openContext == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            openContext = null;
        }

        databases.openAllDatabases(openContext);
        LauncherStore appPrefs = LauncherStore.INSTANCE;
        Context current = this.context;
        if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
        } else {
            prefsContext = current;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(prefsContext);
        Intrinsics.checkNotNullExpressionValue(prefs, "getDefaultSharedPreferences(...)");
        appPrefs.setPrefs(prefs);
    }

    private void handlePackageRemoved(Intent intent) {
        Uri data = intent.getData();
        Intrinsics.checkNotNull(data);
        String packageName = data.getSchemeSpecificPart();
        // A URI with no scheme-specific part has nothing to clean up.
        if (packageName == null) {
            return;
        }
        Context current = this.context;
        if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            current = null;
        }

        // The launcher's own package is ignored, and only the full-removal action does anything;
        // removePackage always builds that action.
        if (!Intrinsics.areEqual(packageName, current.getPackageName()) && Intrinsics.areEqual(intent.getAction(), "android.intent.action.PACKAGE_FULLY_REMOVED")) {
            LauncherStore appPrefs = LauncherStore.INSTANCE;
            // If the removed app is the stored icon pack, the pack is switched off and reset to
            // LauncherStore's package name with the label "Default".
            if (Intrinsics.areEqual(packageName, appPrefs.getPrefs().getString("ICONPACKPACKAGE", appPrefs.getPackageName()))) {
                appPrefs.getPrefs().edit().putBoolean("ICONPACK", false).putString("ICONPACKPACKAGE", appPrefs.getPackageName()).putString("ICONPACKPACKAGELABEL", "Default").apply();
            }

            BadgeStore.INSTANCE.clearPreferences(packageName);

            // A database failure is logged here, so the icon pack and badge resets above stay
            // applied.
            try {
                this.removePackageData(packageName);
            } catch (Exception e) {
                ErrorLogger.INSTANCE.logError(e);
            }

        }
    }

    /**
     * The same cleanup for the running home screen (its LauncherApps callback), which keeps the
     * databases open; packageName is the item key ("#serial#package" for another profile).
     */
    public final void removePackage(Context ctx, String packageName) {
        this.context = ctx;
        this.handlePackageRemoved(new Intent("android.intent.action.PACKAGE_FULLY_REMOVED", Uri.fromParts("package", packageName, null)));
    }

    private void removePackageData(String packageName) {
        // Gesture removal runs on its own thread and may finish after the rows below are gone.
        this.removeGestures(packageName);
        DatabaseManager databases = DatabaseManager.INSTANCE;
        String[] selectionArgs = new String[]{packageName};
        SQLiteDatabase db = databases.getHideDb();
        // The same one-element argument array binds the package name in every statement below.
        db.execSQL("DELETE FROM hide WHERE name=?", selectionArgs);
        db = databases.getLockDb();
        db.execSQL("DELETE FROM lockedapps WHERE name=?", selectionArgs);
        this.removeSwipeData(packageName);
        ShortcutCache.INSTANCE.removePackage(packageName);
        databases = DatabaseManager.INSTANCE;
        SQLiteDatabase viewDb = databases.getViewDb();
        // A home folder that held the package draws its preview anew.
        Cursor held = viewDb.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname=?", selectionArgs);
        while (held.moveToNext()) new DragDropIconLoader().removeDragDropEntry(held.getString(0));
        held.close();
        // The rows are read for their page ids above before they are deleted here.
        viewDb.execSQL("DELETE FROM drag_drop_table WHERE pname=?", selectionArgs);
        db = databases.getFolderDb();
        // Folder ids from column 0 are collected before the membership rows are deleted, because
        // removeFolderEntry decides from the remaining rows whether a folder is now empty.
        Cursor cursor = db.rawQuery("SELECT * FROM folderapps WHERE pname=?", selectionArgs);
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        ArrayList<String> folderIds = new ArrayList<>();

        while(cursor.moveToNext()) {
            folderIds.add(cursor.getString(0));
        }

        cursor.close();
        DatabaseManager folderDatabases = DatabaseManager.INSTANCE;
        SQLiteDatabase folderDb = folderDatabases.getFolderDb();
        folderDb.execSQL("DELETE FROM folderapps WHERE pname=?", selectionArgs);
        Iterator<String> iterator = folderIds.iterator();

        // A folder that held the package in several rows appears once per row; the later calls
        // find it empty again and repeat deletions that match nothing.
        while(iterator.hasNext()) {
            String folderId = iterator.next();
            Intrinsics.checkNotNull(folderId);
            this.removeFolderEntry(folderId);
        }

    }

    /**
     * Serves both packages and folder ids, since swipe rows are keyed by pname either way.
     */
    private void removeSwipeData(String pName) {
        DatabaseManager databases = DatabaseManager.INSTANCE;
        String[] selectionArgs = new String[]{pName};
        Cursor cursor = databases.getSwipeDb().rawQuery("SELECT * FROM swipe WHERE pname=?", selectionArgs);
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        // With no matching rows there is nothing to reset.
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {
            SQLiteDatabase swipeDb = databases.getSwipeDb();
            swipeDb.execSQL("DELETE FROM swipe WHERE pname=?", selectionArgs);

            // Column 0 of each row is a preference key whose bindings removeSwipeEntry resets.
            while(cursor.moveToNext()) {
                String key = cursor.getString(0);
                Intrinsics.checkNotNullExpressionValue(key, "getString(...)");
                this.removeSwipeEntry(key);
            }

            cursor.close();
        }
    }

    private void removeSwipeEntry(String id) {
        // Resets two keys, the id and the id plus "cna"; for id "k1", both "k1" and "k1cna" become
        // "None".
        LauncherStore.INSTANCE.getPrefs().edit().putString(id, "None").putString(id + "cna", "None").apply();
    }

    /**
     * Deletes folder id only when no folderapps row still lists it, and returns true in that case;
     * it returns false when the folder still has members or a step throws.
     */
    private boolean removeFolderEntry(String id) {
        try {
            DatabaseManager databases = DatabaseManager.INSTANCE;
            String[] selectionArgs = new String[]{id};
            Cursor cursor = databases.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE id=?", selectionArgs);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            // An empty folder is removed together with its gestures, badge flag, swipe bindings
            // and home-screen rows.
            if (cursor.getCount() < 1) {
                cursor.close();
                this.removeGestures(id);
                // Rows whose pname is this folder id place it inside other folders. Those parent
                // ids are collected first and each is then checked, so a chain emptied by this
                // removal is deleted from the inside out. For example, if app A is the only item
                // in folder F and F is the only item in folder G, removing A empties F, removing
                // F's row empties G, and both folders go.
                Cursor nested = databases.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE pname=?", selectionArgs);
                Intrinsics.checkNotNullExpressionValue(nested, "rawQuery(...)");
                ArrayList<String> folderIds = new ArrayList<>();

                while(nested.moveToNext()) {
                    folderIds.add(nested.getString(0));
                }

                nested.close();
                DatabaseManager folderDatabases = DatabaseManager.INSTANCE;
                SQLiteDatabase folderDb = folderDatabases.getFolderDb();
                folderDb.execSQL("DELETE FROM folderapps WHERE pname=?", selectionArgs);
                folderDatabases.getFolderDb().execSQL("DELETE FROM folder WHERE id=?", selectionArgs);
                BadgeStore.INSTANCE.disableUnreadFor(id);
                this.removeSwipeData(id);
                folderDatabases.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE pname=?", selectionArgs);
                Iterator<String> iterator = folderIds.iterator();

                while(iterator.hasNext()) {
                    String folderId = iterator.next();
                    Intrinsics.checkNotNull(folderId);
                    this.removeFolderEntry(folderId);
                }

                return true;
            }

            cursor.close();
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
        }

        return false;
    }

    /**
     * Touches only the gesture file, on its own thread, so it may finish after the broadcast work
     * ends. The threads take turns, so each loads what the one before saved.
     */
    private void removeGestures(String pName) {
        (new Thread(() -> removeGesturesInLibrary(pName, this))).start();
    }

    /**
     * Loads the gesture file geshome from the files directory and rewrites only keys that name
     * pName between "[!na]" or a path separator and "[!cln]".
     */
    private static synchronized void removeGesturesInLibrary(String pName, AppsController controller) {
        try {
            // For pName "com.foo", the markers are "[!na]com.foo[!cln]" and "/com.foo[!cln]",
            // since the separator on Android is '/'.
            String na = "[!na]" + pName + "[!cln]";
            String cl = File.separatorChar + pName + "[!cln]";
            StringBuilder path = new StringBuilder();
            Context filesContext = controller.context;
            if (filesContext == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                filesContext = null;
            }
            GestureLibrary library = GestureLibraries.fromFile(path.append(filesContext.getFilesDir().toString()).append("/geshome").toString());
            // If the file cannot be loaded, nothing is changed or saved.
            if (library.load()) {
                // Iterates over a copy, because entries are removed and added inside the loop.
                Iterator<String> entries = (new ArrayList<>(library.getGestureEntries())).iterator();

                while(entries.hasNext()) {
                    String key = entries.next();
                    Intrinsics.checkNotNull(key);
                    if (StringsKt.contains(key, pName, false) && (StringsKt.contains(key, na, false) || StringsKt.contains(key, cl, false))) {
                        // Keys marked "/OnApp?!/" or "/OnShortcut?!" are dropped outright; other
                        // keys keep their gestures under the text before the first " / ".
                        if (!StringsKt.contains(key, "/OnApp?!/", false) && !StringsKt.contains(key, "/OnShortcut?!", false)) {
                            ArrayList<Gesture> gestures = library.getGestures(key);
                            int count = gestures.size();

                            for(int i = 0; i < count; ++i) {
                                Gesture g = gestures.get(i);
                                library.removeEntry(key);
                                // For key "Swipe / [!na]com.foo[!cln]", the new key is "Swipe". A
                                // key with no " / " makes indexOf return -1, so substring throws
                                // and the pass ends without saving.
                                String newKey = key.substring(0, StringsKt.indexOf(key, " / ", 0, false));
                                Intrinsics.checkNotNullExpressionValue(newKey, "substring(...)");
                                library.addGesture(newKey, g);
                            }
                        } else {
                            library.removeEntry(key);
                        }
                    }
                }

                // Saved once, after every matching key has been rewritten.
                library.save();
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
        }

    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            // Acts only on full removal and only when LauncherStore has no host; the running home
            // screen uses removePackage instead.
            if (intent != null && ctx != null && Intrinsics.areEqual(intent.getAction(), "android.intent.action.PACKAGE_FULLY_REMOVED") && LauncherStore.INSTANCE.getHost() == null) {
                this.context = ctx;
                // goAsync lets the broadcast outlive onReceive; the task calls finish once cleanup
                // and closing are done.
                PendingResult pendingResult = this.goAsync();
                (new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... strings) {
                        Intrinsics.checkNotNullParameter(strings, "strings");
                        // Order matters: databases and preferences must be open before the cleanup
                        // reads them, and are closed only after it.
                        AppsController.this.initSettings();
                        AppsController.this.handlePackageRemoved(intent);
                        AppsController.this.closeDatabases();
                        pendingResult.finish();
                        return "Completed";
                    }
                }).execute(new String[0]);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Closes the databases that initSettings opened on the broadcast path.
     */
    private void closeDatabases() {
        DatabaseManager.INSTANCE.closeAllDatabases();
    }
}
