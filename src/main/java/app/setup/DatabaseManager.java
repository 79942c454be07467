/*
 * Keeps six process-wide SQLite handles in static fields, one per app database file, and creates
 * their tables. openAllDatabases opens or keeps every handle and counts its calls in openCount,
 * and closeAllDatabases closes all six once matching closes bring that count to zero. openLockDb
 * and openPasswordDb keep separate counts that releaseLockDb and releasePasswordDb undo, closing
 * only while the swipe handle is not open. clearPasswordData and resetDatabases open what they
 * need and close only the handles they opened themselves. The getters throw while a field is null,
 * so closeAllDatabases and the single-table reset methods need the handles opened first.
 */
package app.setup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.gl.launcher.ErrorLogger;

import kotlin.UninitializedPropertyAccessException;

/**
 * Centralized database manager to handle opening, closing, and managing
 * all app SQLite databases in one place.
 */
public final class DatabaseManager {

    /**
     * Both names point to the same object; all the state it works on is static, so every caller
     * shares the same handles.
     */
    public static final DatabaseManager INSTANCE = new DatabaseManager();
    public static final DatabaseManager instance = INSTANCE;

    private DatabaseManager() { }

    /**
     * Null until opened or set; the getters throw rather than return null, but they do return a
     * handle that has been closed.
     */
    public static SQLiteDatabase swipeDb;
    public static SQLiteDatabase viewDb;
    public static SQLiteDatabase passwordDb;
    public static SQLiteDatabase hideDb;
    public static SQLiteDatabase lockDb;
    public static SQLiteDatabase folderDb;

    // Keep track of references to avoid closing too early
    private static int openCount = 0;
    /**
     * Count of openLockDb calls not yet matched by releaseLockDb, kept apart from openCount;
     * passwordRefCount plays the same part for openPasswordDb.
     */
    private static int lockRefCount = 0;
    private static int passwordRefCount = 0;

    public SQLiteDatabase getSwipeDb() {
        if (swipeDb == null) throw new UninitializedPropertyAccessException("lateinit property swipedb has not been initialized");
        return swipeDb;
    }

    public SQLiteDatabase getViewDb() {
        if (viewDb == null) throw new UninitializedPropertyAccessException("lateinit property viewdb has not been initialized");
        return viewDb;
    }

    public SQLiteDatabase getPasswordDb() {
        if (passwordDb == null) throw new UninitializedPropertyAccessException("lateinit property pdb has not been initialized");
        return passwordDb;
    }

    public SQLiteDatabase getHideDb() {
        if (hideDb == null) throw new UninitializedPropertyAccessException("lateinit property hdb has not been initialized");
        return hideDb;
    }

    public SQLiteDatabase getLockDb() {
        if (lockDb == null) throw new UninitializedPropertyAccessException("lateinit property ldb has not been initialized");
        return lockDb;
    }

    public SQLiteDatabase getFolderDb() {
        if (folderDb == null) throw new UninitializedPropertyAccessException("lateinit property folderdb has not been initialized");
        return folderDb;
    }

    // Public setters
    public void setSwipeDb(SQLiteDatabase db) { swipeDb = db; }
    /**
     * Setters replace the shared field without closing the handle it held before; the open methods
     * later keep a set handle only while it is open, and openHandles also checks its file path.
     */
    public void setViewDb(SQLiteDatabase db) { viewDb = db; }
    public void setPasswordDb(SQLiteDatabase db) { passwordDb = db; }
    public void setHideDb(SQLiteDatabase db) { hideDb = db; }
    public void setLockDb(SQLiteDatabase db) { lockDb = db; }
    public void setFolderDb(SQLiteDatabase db) { folderDb = db; }

    /**
     * Open all databases and create necessary tables
     */
    public void openAllDatabases(Context context) {
        // Each call opens the files whose handles are unset or closed and keeps the open ones.
        // CREATE TABLE IF NOT EXISTS keeps existing data on repeat calls.
        openCount++;

        // Must come before the table creation below, because each getter throws while its field is
        // still null.
        openHandles(context);

        // Table creation calls
        getHideDb().execSQL("CREATE TABLE IF NOT EXISTS hide(name VARCHAR,cla VARCHAR);");
        // Each helper touches only its own file's handle, so the order of these calls does not
        // matter.
        createSwipeTable();
        createFolderTables();
        createLockTables();
        createPasswordTables();
        createDragDropTables();
    }

    /** Keeps each handle that is open on its file and opens the others. */
    private static void openHandles(Context context) {
        swipeDb = open(context, swipeDb, "SwipeDB");
        viewDb = open(context, viewDb, "ViewDB");
        passwordDb = open(context, passwordDb, "PasswordDB");
        hideDb = open(context, hideDb, "HideDB");
        lockDb = open(context, lockDb, "LockDB");
        folderDb = open(context, folderDb, "FlDB");
    }

    /** Returns db while it is open on the context's named file, else a new connection to that file. */
    private static SQLiteDatabase open(Context context, SQLiteDatabase db, String name) {
        // A handle open on another file, for example one passed to a setter, fails the path test
        // and is replaced in the field.
        boolean held = db != null && db.isOpen() && db.getPath().equals(context.getDatabasePath(name).getPath());
        // MODE_PRIVATE keeps the file to this app, and the null factory gives default cursors.
        return held ? db : context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    // Helper methods for table creation
    private void createSwipeTable() {
        getSwipeDb().execSQL("CREATE TABLE IF NOT EXISTS swipe(type VARCHAR,pname VARCHAR,cname VARCHAR);");
    }

    private void createFolderTables() {
        getFolderDb().execSQL("CREATE TABLE IF NOT EXISTS folder(id INTEGER,name VARCHAR);");
        // position defaults to 0 for rows inserted without it.
        getFolderDb().execSQL("CREATE TABLE IF NOT EXISTS folderapps(id INTEGER,pname VARCHAR,cname VARCHAR,position INTEGER DEFAULT 0);");
    }

    private void createLockTables() {
        getLockDb().execSQL("CREATE TABLE IF NOT EXISTS lockedapps(name VARCHAR);");
        getLockDb().execSQL("CREATE TABLE IF NOT EXISTS locked(no NUMBER);");
        getLockDb().execSQL("CREATE TABLE IF NOT EXISTS owner(no NUMBER);");
        getLockDb().execSQL("CREATE TABLE IF NOT EXISTS forgot(id NUMBER,question VARCHAR);");
        getLockDb().execSQL("CREATE TABLE IF NOT EXISTS forgotans(answer VARCHAR);");
    }

    private void createPasswordTables() {
        getPasswordDb().execSQL("CREATE TABLE IF NOT EXISTS password(type NUMBER,no VARCHAR);");
        getPasswordDb().execSQL("CREATE TABLE IF NOT EXISTS passwordhide(type NUMBER,no VARCHAR);");
        getPasswordDb().execSQL("CREATE TABLE IF NOT EXISTS passwordpattern(hidep NUMBER,vibra NUMBER);");
        getPasswordDb().execSQL("CREATE TABLE IF NOT EXISTS augutils(name VARCHAR,value VARCHAR);");
        getPasswordDb().execSQL("CREATE TABLE IF NOT EXISTS theme(adaptive NUMBER,thme NUMBER,bottom NUMBER);");
    }

    private void createDragDropTables() {
        getViewDb().execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);");
        getViewDb().execSQL("CREATE TABLE IF NOT EXISTS drag_drop_folder_table(id NUMBER);");
        getViewDb().execSQL("CREATE TABLE IF NOT EXISTS page_table(pageid NUMBER);");
    }

    /**
     * Close all databases safely
     */
    public void closeAllDatabases() {
        // Example: two openAllDatabases calls raise the count to 2; the first close brings it to 1
        // and returns, the second reaches 0 and closes all six. An unmatched close drops it to -1,
        // is reset to 0 and still closes.
        if (--openCount > 0) return;
        openCount = 0;

        // If any handle was never set, its getter throws here, after the earlier handles in this
        // list have already been closed.
        closeDatabase(getSwipeDb());
        closeDatabase(getViewDb());
        closeDatabase(getPasswordDb());
        closeDatabase(getLockDb());
        closeDatabase(getHideDb());
        closeDatabase(getFolderDb());
    }

    public void openLockDb(Context context) {
        // The count rises even when the handle is already open, so each call needs one
        // releaseLockDb. Tables are created only when a new connection is made; unlike
        // openHandles, this does not check the file path.
        lockRefCount++;
        if (lockDb == null || !getLockDb().isOpen()) {
            lockDb = context.openOrCreateDatabase("LockDB", Context.MODE_PRIVATE, null);
            createLockTables();
        }
    }

    /**
     * Same rules as openLockDb, using passwordRefCount and the password handle.
     */
    public void openPasswordDb(Context context) {
        passwordRefCount++;
        if (passwordDb == null || !getPasswordDb().isOpen()) {
            passwordDb = context.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null);
            createPasswordTables();
        }
    }

    /**
     * Keeps no count and has no matching release; the view handle closes through
     * closeAllDatabases, or through resetDatabases when that call opened it.
     */
    public void openViewDb(Context context) {
        if (viewDb == null || !getViewDb().isOpen()) {
            viewDb = context.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null);
            createDragDropTables();
        }
    }

    public void releaseLockDb() {
        lockRefCount--;
        // Closes only when openAllDatabases holds no open swipeDb and no holders remain. The count
        // is reset to zero when it closes.
        if ((swipeDb == null || !swipeDb.isOpen()) && lockRefCount <= 0) {
            lockRefCount = 0;
            // Example: openLockDb twice with the swipe handle closed gives 2; one release leaves 1
            // and the handle open, the second reaches 0 and closes. While swipeDb is open the
            // count can go below zero, and getLockDb throws here if lockDb was never set.
            closeDatabase(getLockDb());
        }
    }

    public void releasePasswordDb() {
        passwordRefCount--;
        // Same rule as releaseLockDb, using passwordRefCount and the password handle.
        if ((swipeDb == null || !swipeDb.isOpen()) && passwordRefCount <= 0) {
            passwordRefCount = 0;
            closeDatabase(getPasswordDb());
        }
    }

    /**
     * Closes a single database safely
     */
    public void closeDatabase(SQLiteDatabase db) {
        try {
            // The isOpen check makes repeat closes harmless; a null db throws inside the try, so
            // that failure is logged like any other exception instead of reaching the caller.
            if (db.isOpen()) db.close();
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
        }
    }

    public void resetDragDropTables() {
        // Drop and recreate leaves the three view tables empty; viewDb must already be set or the
        // getter throws.
        getViewDb().execSQL("DROP TABLE IF EXISTS drag_drop_table");
        getViewDb().execSQL("DROP TABLE IF EXISTS drag_drop_folder_table");
        getViewDb().execSQL("DROP TABLE IF EXISTS page_table");
        createDragDropTables();
    }



    public void clearPasswordData(Context context) {
        // Each file is opened here only when its handle is unset or closed, and only then closed
        // again at the end.
        SQLiteDatabase heldPassword = passwordDb, heldLock = lockDb;
        // open returns the same reference when the held handle is still good, so the reference
        // tests at the end tell which handles were made here.
        passwordDb = open(context, passwordDb, "PasswordDB");
        lockDb = open(context, lockDb, "LockDB");

        // The tables must already exist, since DELETE on a missing table makes execSQL throw.
        getPasswordDb().execSQL("DELETE FROM password");
        getLockDb().execSQL("DELETE FROM lockedapps");
        getLockDb().execSQL("DELETE FROM locked");
        // After clearing, locked holds exactly one row, 0.
        getLockDb().execSQL("INSERT INTO locked VALUES(0);");

        // Close databases if they were opened here
        if (passwordDb != heldPassword) closeDatabase(getPasswordDb());
        if (lockDb != heldLock) closeDatabase(getLockDb());
    }



    /**
     * Reset all databases (optionally also the password tables)
     */
    public void resetDatabases(Context context, boolean clearPasswords) {
        // Snapshot of the handles before opening; the loop at the end compares by reference in
        // this same order to find the ones opened here.
        SQLiteDatabase[] held = {swipeDb, viewDb, passwordDb, hideDb, lockDb, folderDb};

        // Open DBs if they are not already open
        openHandles(context);

        // Drop tables
        getSwipeDb().execSQL("DROP TABLE IF EXISTS swipe");
        getHideDb().execSQL("DROP TABLE IF EXISTS hide");
        getFolderDb().execSQL("DROP TABLE IF EXISTS folder");
        getFolderDb().execSQL("DROP TABLE IF EXISTS folderapps");

        getViewDb().execSQL("DROP TABLE IF EXISTS drag_drop_table");
        getViewDb().execSQL("DROP TABLE IF EXISTS drag_drop_folder_table");
        getViewDb().execSQL("DROP TABLE IF EXISTS page_table");

        // Tables dropped here are not recreated; a later openAllDatabases recreates them with
        // CREATE TABLE IF NOT EXISTS.
        getPasswordDb().execSQL("DROP TABLE IF EXISTS passwordpattern");
        getPasswordDb().execSQL("DROP TABLE IF EXISTS augutils");
        getPasswordDb().execSQL("DROP TABLE IF EXISTS theme");
        getPasswordDb().execSQL("DROP TABLE IF EXISTS passwordhide");

        // locked and owner are dropped in every case; lockedapps, forgot, forgotans and password
        // survive unless clearPasswords is true.
        getLockDb().execSQL("DROP TABLE IF EXISTS locked");
        getLockDb().execSQL("DROP TABLE IF EXISTS owner");

        if (clearPasswords) {
            getPasswordDb().execSQL("DROP TABLE IF EXISTS password");
            getLockDb().execSQL("DROP TABLE IF EXISTS lockedapps");
            getLockDb().execSQL("DROP TABLE IF EXISTS forgot");
            getLockDb().execSQL("DROP TABLE IF EXISTS forgotans");
        }

        // Close DBs if they were opened in this function
        SQLiteDatabase[] opened = {swipeDb, viewDb, passwordDb, hideDb, lockDb, folderDb};
        // A handle that was held but closed counts as opened here, because open replaced it; the
        // field then keeps pointing at the connection this loop closes.
        for (int i = 0; i < opened.length; i++) if (opened[i] != held[i]) closeDatabase(opened[i]);
    }


    /**
     * Only lockedapps is dropped; the other CREATE statements in createLockTables leave existing
     * tables and rows as they are.
     */
    public void resetLockedApps() {
        getLockDb().execSQL("DROP TABLE IF EXISTS lockedapps");
        createLockTables();
    }

    /**
     * Both folder tables are emptied by drop and recreate; folderDb must already be set.
     */
    public void resetFolderTables() {
        getFolderDb().execSQL("DROP TABLE IF EXISTS folder");
        getFolderDb().execSQL("DROP TABLE IF EXISTS folderapps");
        createFolderTables();
    }

    /**
     * Same pattern for the swipe table; the getter throws if swipeDb was never set.
     */
    public void resetSwipeTable() {
        getSwipeDb().execSQL("DROP TABLE IF EXISTS swipe");
        createSwipeTable();
    }
}
