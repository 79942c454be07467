/*
 * Checks the two loaders that build cached folder entries. DragDropIconLoader reads
 * drag_drop_table rows whose pageid is a folder id, and FolderIconLoader reads the folder and
 * folderapps tables. A folder with items should get a drawn icon. A folder without items should
 * get an entry with no icon and lose its folder row. setUp resets the tables and clears both
 * static icon collections, so no entry carries over between tests.
 */
package app.gl.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import app.setup.DatabaseManager;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconLoadersTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LauncherStore.initialize(app);
        DatabaseManager.instance.openAllDatabases(app);
        DatabaseManager.instance.resetDragDropTables();
        DatabaseManager.instance.resetFolderTables();
        LauncherStore.getHomeFolderIcons().clear();
        LauncherStore.getDrawerFolderIcons().clear();
    }

    @After
    public void tearDown() {
        DatabaseManager.instance.closeAllDatabases();
    }

    private static int rows(String sql) {
        Cursor c = DatabaseManager.instance.getViewDb().rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void dragDropLoaderDrawsAPageEntryAndDropsAnEmptyOne() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 PNG stored as current_icon gives the loader real image bytes to draw from.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues v = new ContentValues();
        v.put("id", 1);
        // pageid -100 puts the item inside folder -100, while folder -101 gets no items.
        v.put("pageid", -100);
        v.put("x", 0);
        v.put("pname", "com.a");
        v.put("cname", "com.a.Main");
        v.put("current_icon", png.toByteArray());
        DatabaseManager.instance.getViewDb().insert("drag_drop_table", null, v);
        DatabaseManager.instance.getViewDb().execSQL("INSERT INTO drag_drop_folder_table VALUES(-100)");
        DatabaseManager.instance.getViewDb().execSQL("INSERT INTO drag_drop_folder_table VALUES(-101)");

        DragDropIconLoader loader = new DragDropIconLoader();
        LauncherStore.CachedIcon entry = loader.getDragDropEntry("-100", app, false, false);
        assertEquals("-100", entry.getLabel());
        assertNotNull(entry.getIcon());
        // A second request for the same id returns the same object, so entries are cached.
        assertSame(entry, loader.getDragDropEntry("-100", app, false, false));

        LauncherStore.CachedIcon empty = loader.getDragDropEntry("-101", app, false, false);
        assertNull(empty.getIcon());
        assertFalse(empty.isEnabled());
        // The empty folder's row is deleted, leaving only -100.
        assertEquals(1, rows("SELECT * FROM drag_drop_folder_table"));
    }

    @Test
    public void folderLoaderDrawsAFolderEntryAndDropsAnEmptyOne() {
        DatabaseManager.instance.getFolderDb().execSQL("INSERT INTO folder VALUES(5,'Tools')");
        DatabaseManager.instance.getFolderDb().execSQL("INSERT INTO folder VALUES(6,'Empty')");
        // Only folder 5 gets an app, so folder 6 stays empty.
        DatabaseManager.instance.getFolderDb().execSQL("INSERT INTO folderapps VALUES(5,'com.x','com.x.Main',0)");

        FolderIconLoader loader = new FolderIconLoader();
        LauncherStore.CachedIcon entry = loader.getFolderEntry("5", app);
        // The label is the folder id, not its stored name "Tools".
        assertEquals("5", entry.getLabel());
        assertNotNull(entry.getIcon());
        // The entry is also added to the drawer folder icon collection.
        assertTrue(LauncherStore.getDrawerFolderIcons().contains(entry));

        assertNull(loader.getFolderEntry("6", app).getIcon());
        Cursor c = DatabaseManager.instance.getFolderDb().rawQuery("SELECT id FROM folder", null);
        // Folder 6's row is removed, leaving one.
        assertEquals(1, c.getCount());
        c.close();
    }
}
