/*
 * Checks that DatabaseManager counts its opens: repeated opens reuse the same handles, and only as
 * many closes as opens shut the files. It also checks that each database comes up with its
 * expected user tables and keeps its rows across a reopen. The second test zeroes the private
 * static counters and nulls the static handles so that reset and clear start cold. It then checks
 * that neither of them takes away a lock connection held through openLockDb.
 */
package app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.gl.launcher.LauncherStore;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    /**
     * Counts the rows and closes the cursor, so no table count in the assertions leaves a cursor
     * open.
     */
    private static int tables(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void opensAllDatabasesWithTablesAndClosesAfterAsManyCloses() {
        Application app = RuntimeEnvironment.getApplication();
        LauncherStore.initialize(app);
        DatabaseManager db = DatabaseManager.instance;
        db.openAllDatabases(app);
        SQLiteDatabase swipe = db.getSwipeDb();
        db.openAllDatabases(app);
        assertSame(swipe, db.getSwipeDb());
        // The NOT LIKE filters drop android_metadata and SQLite's internal tables, so each count
        // is the number of the app's own tables.
        String q = "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'";
        assertEquals(3, tables(db.getViewDb().rawQuery(q, null)));
        assertEquals(5, tables(db.getLockDb().rawQuery(q, null)));
        assertEquals(5, tables(db.getPasswordDb().rawQuery(q, null)));
        assertEquals(2, tables(db.getFolderDb().rawQuery(q, null)));
        assertEquals(1, tables(db.getSwipeDb().rawQuery(q, null)));
        assertEquals(1, tables(db.getHideDb().rawQuery(q, null)));
        db.getSwipeDb().execSQL("INSERT INTO swipe VALUES('a','b','c')");

        // Two opens were made above, so this first close only lowers the count and the swipe
        // handle stays open.
        db.closeAllDatabases();
        assertTrue(db.getSwipeDb().isOpen());
        db.closeAllDatabases();
        assertFalse(db.getSwipeDb().isOpen());
        assertFalse(db.getViewDb().isOpen());
        assertFalse(db.getFolderDb().isOpen());

        db.openAllDatabases(app);
        // The row inserted before the closes is read back, so closing and reopening keeps the file
        // and does not recreate it.
        assertEquals(1, tables(db.getSwipeDb().rawQuery("SELECT * FROM swipe", null)));
        db.closeAllDatabases();
    }

    @Test
    public void resetAndClearRunAgainAfterClosingAndLeaveAHeldLockConnectionToItsHolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LauncherStore.initialize(app);
        // setInt on null works because the counters are static, so counts left by another test
        // would otherwise decide when the closes below really shut anything.
        for (String count : new String[]{"openCount", "lockRefCount", "passwordRefCount"}) {
            Field f = DatabaseManager.class.getDeclaredField(count);
            f.setAccessible(true);
            f.setInt(null, 0);
        }
        DatabaseManager.swipeDb = DatabaseManager.viewDb = DatabaseManager.passwordDb = DatabaseManager.hideDb = DatabaseManager.lockDb = DatabaseManager.folderDb = null;
        DatabaseManager db = DatabaseManager.instance;
        db.resetDatabases(app, false);
        db.resetDatabases(app, false);
        db.openAllDatabases(app);
        db.closeAllDatabases();
        db.clearPasswordData(app);
        db.clearPasswordData(app);

        // Without a password handle, the following clear starts with none, while the lock database
        // stays held by openLockDb.
        DatabaseManager.passwordDb = null;
        db.openLockDb(app);
        SQLiteDatabase lock = db.getLockDb();
        db.clearPasswordData(app);
        db.resetDatabases(app, false);
        // Clearing and resetting keep the held lock connection as the same open object; it closes
        // only once releaseLockDb is called.
        assertSame(lock, db.getLockDb());
        assertTrue(lock.isOpen());
        db.releaseLockDb();
        assertFalse(lock.isOpen());
    }
}
