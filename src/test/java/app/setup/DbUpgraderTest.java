/*
 * Runs DbUpgrader.upgradeFrom against reset databases and cleared preferences from three starting
 * points. A first start uses stored version "0", a migration starts from "40" with renamed
 * preferences, and a very old install from "17" carries legacy quick and folderapps tables. setUp
 * opens, resets with the true flag and opens again, and tearDown closes twice to match those two
 * opens. upgradeFrom returns true for each upgrade shown and false when both versions are equal.
 */
package app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.gl.launcher.LauncherStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DbUpgraderTest {
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LauncherStore.initialize(activity);
        prefs = LauncherStore.getPrefs();
        // commit writes synchronously, so the cleared preferences are in place before the upgrader
        // reads them.
        prefs.edit().clear().commit();
        DatabaseManager.instance.openAllDatabases(activity);
        DatabaseManager.instance.resetDatabases(activity, true);
        DatabaseManager.instance.openAllDatabases(activity);
    }

    @After
    public void tearDown() {
        DatabaseManager.instance.closeAllDatabases();
        DatabaseManager.instance.closeAllDatabases();
    }

    private static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void firstStartWritesTheDefaults() {
        // The 1080 passed as width comes back as the WIDTH preference; the dock and home image
        // heights are only required to be positive.
        assertTrue(new DbUpgrader(activity, 1080, 1920).upgradeFrom("0", "52"));
        assertEquals("52", prefs.getString("VERSION", null));
        assertTrue(prefs.getBoolean("ADDED_VALUES", false));
        assertEquals(1080, prefs.getInt("WIDTH", 0));
        assertEquals("Options", prefs.getString("longclick", null));
        assertEquals("All apps", prefs.getString("swipeup", null));
        assertTrue(prefs.getBoolean("DoubleLongSwipe", false));
        assertTrue(prefs.getInt("DOCKHEIGHT", 0) > 0);
        assertTrue(prefs.getInt("HOMEIMGHEIGHT", 0) > 0);
        assertTrue(prefs.contains("VALID_PASSWORD"));
        DatabaseManager db = DatabaseManager.instance;
        // A first start leaves four swipe rows, one home page, one locked row with no=0, one theme
        // row and the statusHeight row in augutils.
        assertEquals(4, count(db.getSwipeDb(), "SELECT * FROM swipe"));
        assertEquals(1, count(db.getViewDb(), "SELECT * FROM page_table"));
        assertEquals(1, count(db.getLockDb(), "SELECT * FROM locked WHERE no=0"));
        assertEquals(1, count(db.getPasswordDb(), "SELECT * FROM theme"));
        assertEquals(1, count(db.getPasswordDb(), "SELECT * FROM augutils WHERE name='statusHeight'"));
        // Once VERSION equals the current version, a second run does nothing and returns false.
        assertFalse(new DbUpgrader(activity, 1080, 1920).upgradeFrom("52", "52"));
    }

    @Test
    public void upgradesAnOlderStoredVersion() {
        // With both ADDED flags set, the run ends with two swipe rows instead of the four a first
        // start writes.
        prefs.edit().putBoolean("ADDED_VALUES", true).putBoolean("ADDED_GESTURES", true).putString("VERSION", "40")
                .putBoolean("BLACKSYSTEMDECOR", true).putInt("IMGHEIGHTCURRENT", 30).putInt("IMGHEIGHT", 44).commit();
        assertTrue(new DbUpgrader(activity, 1080, 1920).upgradeFrom("40", "52"));
        assertEquals("52", prefs.getString("VERSION", null));
        // The upgrade moves BLACKSYSTEMDECOR to BLACKSYSTEMDECORNAV and removes the old key, and
        // IMGHEIGHTCURRENT takes IMGHEIGHT's value, so 30 becomes 44.
        assertTrue(prefs.getBoolean("BLACKSYSTEMDECORNAV", false));
        assertFalse(prefs.contains("BLACKSYSTEMDECOR"));
        assertEquals(44, prefs.getInt("IMGHEIGHTCURRENT", 0));
        assertEquals("Contacts", prefs.getString("doubletap", null));
        assertEquals(2, count(DatabaseManager.instance.getSwipeDb(), "SELECT * FROM swipe"));
        assertEquals(1, count(DatabaseManager.instance.getPasswordDb(), "SELECT * FROM augutils WHERE name='defaultLockerBk'"));
    }

    @Test
    public void upgradesAVeryOldInstallWithItsLegacyTables() {
        prefs.edit().putBoolean("ADDED_VALUES", true).putBoolean("ADDED_GESTURES", true).putInt("STATUSHEIGHT", 60).commit();
        DatabaseManager db = DatabaseManager.instance;
        // Rebuilds folderapps with only three columns and no position column; after the upgrade,
        // selecting position must not throw, and the table is empty.
        db.getFolderDb().execSQL("DROP TABLE folderapps");
        db.getFolderDb().execSQL("CREATE TABLE folderapps(id INTEGER,pname VARCHAR,cname VARCHAR)");
        // The quick2 entry in the legacy quick table must become a drag_drop_table row on pageid
        // -1 with x=1 for package com.a.
        db.getViewDb().execSQL("CREATE TABLE quick(name VARCHAR,pname VARCHAR,cname VARCHAR)");
        db.getViewDb().execSQL("INSERT INTO quick VALUES('quick2','com.a','com.a.Main')");
        // com.b is never registered with the package manager here, and after the upgrade row 7
        // carries the label '[!]'.
        db.getViewDb().execSQL("INSERT INTO drag_drop_table(id,pageid,x,y,pname,cname,label) VALUES(7,0,1,1,'com.b','com.b.Main','B')");
        assertTrue(new DbUpgrader(activity, 1080, 1920).upgradeFrom("17", "52"));
        assertEquals("52", prefs.getString("VERSION", null));
        assertEquals(1, count(db.getViewDb(), "SELECT * FROM drag_drop_table WHERE pageid=-1 AND x=1 AND pname='com.a'"));
        assertEquals(1, count(db.getViewDb(), "SELECT * FROM drag_drop_table WHERE id=7 AND label='[!]'"));
        assertEquals(1, count(db.getViewDb(), "SELECT * FROM page_table"));
        assertEquals(0, count(db.getFolderDb(), "SELECT position FROM folderapps"));
    }
}
