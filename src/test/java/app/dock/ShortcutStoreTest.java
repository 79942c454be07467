/*
 * Exercises ShortcutStore against a real database under Robolectric: placing, moving, foldering
 * and deleting items; creating, swapping and deleting pages; and placement once pages fill. Each
 * test starts from cleared preferences and reset drag-drop tables. So page numbers restart at 0,
 * item ids at 1, and grid size and main page use defaults unless a test sets them. Stored rows are
 * read back directly as pageid,x,y strings.
 */
package app.dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;

import app.gl.launcher.LauncherStore;
import app.setup.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutStoreTest {
    private final ShortcutStore store = ShortcutStore.instance;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        LauncherStore.initialize(app);
        LauncherStore.getPrefs().edit().clear().commit();
        DatabaseManager.instance.openAllDatabases(app);
        DatabaseManager.instance.resetDragDropTables();
    }

    @After
    public void tearDown() {
        DatabaseManager.instance.closeAllDatabases();
    }

    private static ItemInfo app(String pkg) {
        ItemInfo info = new ItemInfo();
        info.setPackageName(pkg);
        info.setClassName(pkg + ".Main");
        info.setLabel(LauncherStore.getBracketBang());
        return info;
    }

    private static String row(int id) {
        Cursor c = DatabaseManager.instance.getViewDb().rawQuery("SELECT pageid,x,y FROM drag_drop_table WHERE id=" + id, null);
        // The result is null when no row has this id, which is how deletions are checked.
        String s = c.moveToNext() ? c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) : null;
        c.close();
        return s;
    }

    private static String pages() {
        // Page ids come in the cursor's order, space separated, so a reorder reads like "2 1 0".
        Cursor c = ShortcutStore.instance.queryPageTable();
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getInt(0)).append(' ');
        c.close();
        return sb.toString().trim();
    }

    @Test
    public void placesMovesAndDeletesAnItem() {
        assertEquals(0, store.createPage());
        ItemInfo wide = app("com.a");
        wide.setSpanX(2);
        ItemInfo a = store.placeNewItem(wide);
        assertEquals(1, a.getId());
        assertEquals("0,0,0", row(1));
        ItemInfo b = store.placeNewItem(app("com.b"));
        // The two-column item covers x 0 and 1 on row 0, so the next free cell is x 2.
        assertEquals("0,2,0", row(b.getId()));

        a.setCellX(2);
        a.setCellY(3);
        store.updateItem(a);
        assertEquals("0,2,3", row(1));
        String folder = store.createFolder();
        assertEquals("-100", folder);
        store.moveToFolder(a, folder);
        // Moving into a folder stores the folder id as the page and resets x to 0, while y keeps
        // its value 3.
        assertEquals("-100,0,3", row(1));

        store.deleteItem(a);
        assertNull(row(1));
        store.deleteItemsByPackage("com.b");
        assertNull(row(b.getId()));
    }

    @Test
    public void createsSwapsAndDeletesPages() {
        store.createPage();
        store.createPage();
        assertEquals(2, store.createPage());
        store.placeNewItem(app("com.a"));
        // Swapping reorders the page table but leaves the item's pageid at 0, and deleting page 0
        // deletes the item with it.
        store.swapPages(0, 2);
        assertEquals("2 1 0", pages());
        assertEquals("0,0,0", row(1));
        store.deletePage(0);
        assertEquals("2 1", pages());
        assertNull(row(1));
    }

    @Test
    public void fullPageGivesTheNextPageAndTenFullPagesGiveNull() {
        // A 1 by 1 grid holds one item per page. Placement starts on main page 1, takes page 2,
        // wraps to page 0, then creates pages 3 to 9. At ten full pages it returns null and
        // creates no eleventh page.
        LauncherStore.getPrefs().edit().putInt("HOMECOLUMNNO", 1).putInt("HOMEROWNO", 1).putInt("MAINHOMEPAGE", 1).commit();
        store.createPage();
        store.createPage();
        store.createPage();
        assertEquals(1, store.placeNewItem(app("com.a")).getPageId());
        assertEquals(2, store.placeNewItem(app("com.b")).getPageId());
        assertEquals(0, store.placeNewItem(app("com.c")).getPageId());
        for (int i = 3; i < 10; i++) {
            assertEquals(i, store.placeNewItem(app("com.p" + i)).getPageId());
        }
        assertEquals(10, store.getPageCount());
        assertNull(store.placeNewItem(app("com.full")));
        assertEquals(10, store.getPageCount());
    }
}
