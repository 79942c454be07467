/*
 * Runs the home activity under Robolectric with a prepared set of pages and one item. It opens the
 * page overview with a synthetic two-finger pinch, then checks the overview grid and the
 * database's page table after taps, removals, drags and back. The grid is the RecyclerView under
 * dock_shortcuts: one thumbnail cell per page, followed by an add placeholder. Pages are known by
 * the ids in the page table, while MAINHOMEPAGE holds a position, so the tests check both after a
 * reorder. The main looper is idled after interactions so posted work and animations complete.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import app.dock.HomeGridLayout;
import app.dock.ItemInfo;
import app.dock.ShortcutStore;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;
import app.setup.DatabaseManager;
import g.app.gl.al.activity.HomeActivity;

/** The page overview, opened from home with a pinch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageOverviewTest {
    private static final String NOTES = "com.example.notes";

    /** Home with this many pages, the app "notes" on page itemPage and the main page main. */
    private static HomeActivity start(int pages, int itemPage, int main) {
        // Registers the notes activity with the package manager for the item placed below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName(NOTES, NOTES + ".Main"));
        // A first home is built and finished before the store is used, and it leaves one page, so
        // the loop adds pages minus one.
        Robolectric.buildActivity(HomeActivity.class).setup().get().finish();
        for (int i = 1; i < pages; i++) ShortcutStore.INSTANCE.createPage();
        ItemInfo item = new ItemInfo();
        item.setPackageName(NOTES);
        item.setClassName(NOTES + ".Main");
        item.setLabel("Notes");
        // Placement starts on the main page, so MAINHOMEPAGE is set to itemPage while placing and
        // to main afterwards.
        LauncherStore.getPrefs().edit().putInt("MAINHOMEPAGE", itemPage).commit();
        ShortcutStore.INSTANCE.placeNewItem(item);
        LauncherStore.getPrefs().edit().putInt("MAINHOMEPAGE", main).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    private static void idle() {
        // Advances the main looper clock by one second, running everything posted within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * xy holds one x,y pair per pointer, and pointer ids count up from 0. Callers pass one down
     * time to every event of a gesture.
     */
    private static MotionEvent event(int action, long down, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers drawn together on home. */
    private static RecyclerView pinch(HomeActivity home) {
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, t, 30, 110));
        // (1 << 8) puts pointer index 1 in the action's pointer-index bits.
        home.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), t, 30, 110, 290, 370));
        // The fingers stay symmetric about (160, 240) and close from a 130 to a 10 px offset in
        // steps of 10, so their spacing on each axis shrinks from 260 to 20.
        for (int s = 130; s >= 10; s -= 10) home.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, t, 160 - s, 240 - s, 160 + s, 240 + s));
        home.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << 8), t, 150, 230, 170, 250));
        home.dispatchTouchEvent(event(MotionEvent.ACTION_UP, t, 150, 230));
        idle();
        return home.findViewById(R.id.dock_shortcuts);
    }

    private static View cell(RecyclerView grid, int position, int id) {
        // findViewHolderForAdapterPosition is null for positions not laid out, so only on-screen
        // cells can be asked for.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String pageTable() {
        StringBuilder ids = new StringBuilder();
        Cursor c = ShortcutStore.INSTANCE.queryPageTable();
        while (c.moveToNext()) ids.append(c.getInt(0));
        c.close();
        return ids.toString();
    }

    /** The index of the home page that shows the app "notes". */
    private static int pageOfItem(HomeActivity home) {
        for (int i = 0; i < home.pager.getAdapter().getCount(); i++) {
            HomeGridLayout page = (HomeGridLayout) home.pager.getAdapter().instantiateItem(home.pager, i);
            for (int j = 0; j < page.getChildCount(); j++) {
                Object tag = page.getChildAt(j).getTag();
                if (tag instanceof ItemInfo && NOTES.equals(((ItemInfo) tag).getPackageName())) return i;
            }
        }
        // The result is -1 when no page shows the item, as after its page is deleted.
        return -1;
    }

    @Test
    public void pinchShowsOneThumbnailPerPageAndAnAddPlaceholder() {
        HomeActivity home = start(3, 0, 0);
        RecyclerView grid = pinch(home);
        // Three pages give four cells: one thumbnail each plus the add placeholder.
        assertEquals(4, grid.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) cell(grid, i, R.id.thumbImage)).getDrawable());
            assertEquals(View.GONE, cell(grid, i, R.id.remove_icon).getVisibility());
        }
        // The placeholder has no thumbnail, shows remove_icon, which the page cells hide, and has
        // no remove_checkbox.
        assertNull(((ImageView) cell(grid, 3, R.id.thumbImage)).getDrawable());
        assertEquals(View.VISIBLE, cell(grid, 3, R.id.remove_icon).getVisibility());
        assertEquals(View.GONE, cell(grid, 3, R.id.remove_checkbox).getVisibility());
        // Home's page holder stays hidden while the overview is open.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.homeHolder).getVisibility());
    }

    @Test
    public void placeholderAddsAPageAndRemoveDeletesAPageWithItsItems() {
        HomeActivity home = start(2, 0, 1);
        RecyclerView grid = pinch(home);
        // Tapping the placeholder at index 2 appends page 2 and moves the placeholder to index 3.
        cell(grid, 2, R.id.thumbImage).performClick();
        idle();
        assertEquals("012", pageTable());
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(grid, 3, R.id.remove_icon).getVisibility());
        // The main page has no remove icon; page 0 has one, and the main page moves up with it.
        assertEquals(View.GONE, cell(grid, 1, R.id.remove_checkbox).getVisibility());
        cell(grid, 0, R.id.remove_checkbox).performClick();
        idle();
        // Removing page 0 deletes its page-table row and every item whose pageid was 0.
        assertEquals("12", pageTable());
        Cursor items = DatabaseManager.INSTANCE.getViewDb().rawQuery("SELECT * FROM drag_drop_table WHERE pageid=0", null);
        assertEquals(0, items.getCount());
        items.close();
        home.onBackPressed();
        idle();
        assertEquals(2, home.pager.getAdapter().getCount());
        assertEquals(-1, pageOfItem(home));
        // The main page was at index 1; after page 0's removal it is at index 0, and home opens on
        // it.
        assertEquals(0, home.pager.getCurrentItem());
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeHolder).getVisibility());
        // Back removes the overview grid and shows home's pages again.
        assertNull(home.findViewById(R.id.dock_shortcuts));
    }

    @Test
    public void backAfterPagesChangedShowsThemAndAChosenMainPageAlone() {
        HomeActivity home = start(1, 0, 0);
        RecyclerView grid = pinch(home);
        cell(grid, 1, R.id.thumbImage).performClick();
        idle();
        // The placeholder moves one cell right after each add, so taps at 1 and then 2 create
        // pages 1 and 2; removing index 1 then leaves "02".
        cell(grid, 2, R.id.thumbImage).performClick();
        idle();
        cell(grid, 1, R.id.remove_checkbox).performClick();
        idle();
        home.onBackPressed();
        idle();
        assertEquals("02", pageTable());
        assertEquals(2, home.pager.getAdapter().getCount());

        // Only the main page changes this time.
        cell(pinch(home), 1, R.id.thumbImage).performClick();
        home.onBackPressed();
        idle();
        assertEquals(1, home.pager.getCurrentItem());
    }

    private static void touch(HomeActivity home, int action, long down, int[] at, float dx) {
        // Touches land 20 px inside the thumbnail's window position, shifted right by dx. The
        // one-second idle after DOWN supplies the hold before moving.
        home.dispatchTouchEvent(event(action, down, at[0] + 20 + dx, at[1] + 20));
        idle();
    }

    @Test
    public void tapSetsTheMainPageAndDragReordersPagesShownOnHomeAfterBack() {
        HomeActivity home = start(3, 0, 0);
        RecyclerView grid = pinch(home);
        cell(grid, 1, R.id.thumbImage).performClick();
        idle();
        // The tap stores the tapped position as the main page.
        assertEquals(1, LauncherStore.getPrefs().getInt("MAINHOMEPAGE", 0));

        // Long press on page 0, then drag it right past page 1.
        int[] page0 = new int[2];
        cell(grid, 0, R.id.thumbImage).getLocationInWindow(page0);
        // This is the distance between the first two cells' left edges, so the last move ends 20
        // px past one column.
        int columnWidth = grid.getChildAt(1).getLeft() - grid.getChildAt(0).getLeft();
        long t = SystemClock.uptimeMillis();
        touch(home, MotionEvent.ACTION_DOWN, t, page0, 0);
        touch(home, MotionEvent.ACTION_MOVE, t, page0, 10);
        touch(home, MotionEvent.ACTION_MOVE, t, page0, columnWidth + 20);
        touch(home, MotionEvent.ACTION_UP, t, page0, columnWidth + 20);
        // Page 0 now sits after page 1, and MAINHOMEPAGE follows the main page, id 1, to its new
        // position 0.
        assertEquals("102", pageTable());
        assertEquals(0, LauncherStore.getPrefs().getInt("MAINHOMEPAGE", 0));

        home.onBackPressed();
        idle();
        assertEquals(0, home.pager.getCurrentItem());
        // The item on page id 0 is now shown at index 1.
        assertEquals(1, pageOfItem(home));
    }

    @Test
    public void tapOnAPageWhileTheMainPageIsOffScreenMovesTheMainPage() {
        HomeActivity home = start(6, 0, 5);
        RecyclerView grid = pinch(home);
        // With six pages, position 5 is not laid out yet, so its holder is null.
        assertNull(grid.findViewHolderForAdapterPosition(5));
        cell(grid, 0, R.id.thumbImage).performClick();
        // This is read right after the click with no idle, so the value is stored by the time the
        // click returns, even though the old main page's cell is off screen.
        assertEquals(0, LauncherStore.getPrefs().getInt("MAINHOMEPAGE", 5));
        grid.scrollToPosition(5);
        idle();
        // Once scrolled into view, page 5 shows a remove checkbox because it is no longer the main
        // page.
        assertEquals(View.VISIBLE, cell(grid, 5, R.id.remove_checkbox).getVisibility());
    }
}
