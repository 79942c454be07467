/*
 * Robolectric tests drive HomeActivity through its lifecycle and through real touch event
 * sequences. Each test then checks two things: the view tree, where dock and page grids hold
 * children tagged with ItemInfo, and the x, y and pageid that drag_drop_table stores for each
 * item. Tests often start the activity once and finish it, so the first-start setup fills the
 * database. They then change stored data through ShortcutStore and either start again or call
 * onRefresh to rebuild the pages. After any step that posts work, the main looper is idled so that
 * the assertions see its outcome.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.dock.HomeGridLayout;
import app.dock.ItemInfo;
import app.dock.ShortcutStore;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;
import app.setup.DatabaseManager;
import g.app.gl.al.ThemeHelper;
import app.transform.CubeTransformer;
import g.app.gl.al.views.MainHomeHolder;
import gesture.AppActionCallback;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {
    /**
     * Package that the tests look up in the dock and delete from it by name, so it must match the
     * package installed in installApps.
     */
    private static final String VENDING = "com.android.vending";
    private Application app;

    @Before
    public void installApps() {
        // Runs before every test, so both apps are known to the package manager before
        // HomeActivity's first start reads them.
        app = RuntimeEnvironment.getApplication();
        // The dock's first-start default (the store app) and one more app.
        install(VENDING, "com.android.vending.AssetBrowserActivity");
        install("com.example.notes", "com.example.notes.Main");
    }

    /**
     * The component alone makes the activity exist. The MAIN/LAUNCHER filter is what lets a query
     * for launchable activities return it.
     */
    private void install(String pkg, String cls) {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, cls));
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
    }

    /**
     * Searches only the grid that is the dock's first child. Returns null when no item carries
     * that id, so callers that use the result directly throw instead of failing an assertion.
     */
    private static View dockItem(HomeActivity home, int id) {
        // The cast is safe only because items() keeps just children whose tag is an ItemInfo.
        for (View v : items((ViewGroup) ((ViewGroup) home.findViewById(R.id.dock)).getChildAt(0))) if (((ItemInfo) v.getTag()).getId() == id) return v;
        return null;
    }

    /**
     * Looks only at pager child 0, so an item placed on any other page is never found here.
     */
    private static View pageItem(HomeActivity home, int id) {
        for (View v : items(page(home, 0))) if (((ItemInfo) v.getTag()).getId() == id) return v;
        return null;
    }

    /**
     * setup() carries the activity through create, start and resume. The idle then runs whatever
     * those steps posted to the main looper, so pages and dock are filled when this returns.
     */
    private HomeActivity start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Children without an ItemInfo tag are skipped, so counts and indexes refer to placed items
     * only, in child order.
     */
    private static List<View> items(ViewGroup grid) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) if (grid.getChildAt(i).getTag() instanceof ItemInfo) views.add(grid.getChildAt(i));
        return views;
    }

    private static HomeGridLayout page(HomeActivity home, int index) {
        // Uses the pager's child index, not an adapter position; the cast requires every page view
        // to be a HomeGridLayout.
        return (HomeGridLayout) home.pager.getChildAt(index);
    }

    /**
     * Returns {x, y, pageid} for the row. Dock rows have pageid -1. The moveToFirst result is not
     * checked, so an unknown id makes getInt throw.
     */
    private static int[] storedCell(int id) {
        Cursor c = DatabaseManager.INSTANCE.getViewDb().rawQuery("SELECT x,y,pageid FROM drag_drop_table WHERE id=?", new String[]{String.valueOf(id)});
        c.moveToFirst();
        int[] cell = {c.getInt(0), c.getInt(1), c.getInt(2)};
        c.close();
        return cell;
    }

    /**
     * Sends the event straight to the target view, not through the activity. The event can be
     * recycled at once because dispatch completes synchronously.
     */
    private static void touch(View target, int action, float x, float y, long down, long at) {
        MotionEvent ev = MotionEvent.obtain(down, at, action, x, y, 0);
        target.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void firstStartShowsDefaultsInDockAndStoredItemsOnPages() {
        HomeActivity home = start();
        // The first start writes the version preference and seeds the swipe table, whose swipeleft
        // row names the page-left action.
        assertEquals("52", LauncherStore.getPrefs().getString("VERSION", null));
        Cursor swipe = DatabaseManager.INSTANCE.getSwipeDb().rawQuery("SELECT cname FROM swipe WHERE type='swipeleft'", null);
        assertTrue(swipe.moveToFirst());
        assertEquals("g.app.gl.al.SWIPEPAGETOLEFT", swipe.getString(0));
        swipe.close();
        ViewGroup dock = home.findViewById(R.id.dock);
        List<View> dockItems = items((ViewGroup) dock.getChildAt(0));
        assertEquals(1, dockItems.size());
        assertEquals(VENDING, ((ItemInfo) dockItems.get(0).getTag()).getPackageName());

        // Three kinds of page item are placed in order: a plain app, a shortcut that has the add
        // prefix as class name plus an intent URI and PNG icon bytes, and a folder keyed by the
        // name createFolder returns. The folder receives one app moved into it.
        ItemInfo notes = new ItemInfo();
        notes.setPackageName("com.example.notes");
        notes.setClassName("com.example.notes.Main");
        notes.setLabel("Notes");
        ShortcutStore.INSTANCE.placeNewItem(notes);
        ItemInfo call = new ItemInfo();
        call.setPackageName("com.example.dialer");
        call.setClassName(LauncherStore.getAddPrefix());
        call.setLabel("Call");
        call.setIntentUri(new Intent(Intent.ACTION_DIAL).toUri(0));
        call.setIcon(ThemeHelper.INSTANCE.drawableToPngBytes(app.getDrawable(R.drawable.ic_defaulticon)));
        ShortcutStore.INSTANCE.placeNewItem(call);
        ItemInfo folder = new ItemInfo();
        folder.setPackageName(ShortcutStore.INSTANCE.createFolder());
        folder.setClassName(LauncherStore.getFolderPackage());
        folder.setLabel("Tools");
        ShortcutStore.INSTANCE.placeNewItem(folder);
        ItemInfo inFolder = new ItemInfo();
        inFolder.setPackageName("com.example.notes");
        inFolder.setClassName("com.example.notes.Main");
        ShortcutStore.INSTANCE.saveItem(inFolder);
        ShortcutStore.INSTANCE.moveToFolder(inFolder, folder.getPackageName());
        // onRefresh rebuilds the pages from the store; the idle lets the rebuild finish before
        // labels are read.
        home.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> labels = new ArrayList<>();
        for (View v : items(page(home, 0))) labels.add(((TextView) v.findViewById(R.id.iconName)).getText().toString());
        // Labels follow placement order, and the app moved into the folder does not appear as a
        // page item of its own.
        assertEquals(List.of("Notes", "Call", "Tools"), labels);
        View icon = items(page(home, 0)).get(0);

        // A tap starts the app's launcher activity.
        icon.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), started.getComponent());
    }

    @Test
    public void startsOnMainPageAndSwipesWithPageAnimation() throws Exception {
        // This first run only creates the default data. The two createPage calls then add pages,
        // and the preferences are written before the second start reads them.
        start().finish();
        ShortcutStore.INSTANCE.createPage();
        ShortcutStore.INSTANCE.createPage();
        LauncherStore.getPrefs().edit().putInt("MAINHOMEPAGE", 1).putInt("PAGEANIM", 3).commit();
        HomeActivity home = start();
        assertEquals(1, home.pager.getCurrentItem());
        // ViewPager has no public getter for its transformer, so the private field is read by
        // reflection.
        Field transformer = ViewPager.class.getDeclaredField("mPageTransformer");
        transformer.setAccessible(true);
        assertTrue(transformer.get(home.pager) instanceof CubeTransformer);

        // A fling to the left runs the swipeleft row: the next page.
        MainHomeHolder holder = home.findViewById(R.id.homeHolder);
        long t = SystemClock.uptimeMillis();
        // i=0 is DOWN at x=400, i=1..5 are MOVEs to x=350..150, and i=6 is UP at x=100, each 10 ms
        // apart. That is 300 px to the left in 60 ms while y drifts only from 300 to 306. Page 1
        // becomes page 2.
        for (int i = 0; i <= 6; i++) touch(holder, i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 400 - 50 * i, 300 + i, t, t + 10 * i);
        assertEquals(2, home.pager.getCurrentItem());
    }

    @Test
    public void longPressReportsOnlyTheLongPressAndDoubleTapItsKey() {
        HomeActivity home = start();
        MainHomeHolder holder = home.findViewById(R.id.homeHolder);
        List<String> calls = new ArrayList<>();
        // Records each callback as a string, so the assertions check both which callbacks fired
        // and their order.
        holder.setListener(new AppActionCallback() {
            public void onPackageTouch(String p, MotionEvent e) {}
            public void onPackageSelected(String p) { calls.add("selected " + p); }
            public boolean isTouchEnabled() { return true; }
            public void onPackageAction(String p) { calls.add("action " + p); }
            public void onPackageSwiped(String p, String d) { calls.add("swiped " + d); }
        });
        long t = SystemClock.uptimeMillis();
        touch(holder, MotionEvent.ACTION_DOWN, 200, 300, t, t);
        // Holding the finger down for one second lets the long-press timer fire before UP. The
        // list then shows that lifting adds neither an action nor a swipe.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        touch(holder, MotionEvent.ACTION_UP, 200, 300, t, t + 1000);
        assertEquals(List.of("selected home"), calls);

        calls.clear();
        t = SystemClock.uptimeMillis();
        // Two taps of 30 ms and 20 ms, with the second DOWN 80 ms after the first, fall inside the
        // platform's double-tap timeout. They yield the action call and then the doubletap key.
        touch(holder, MotionEvent.ACTION_DOWN, 200, 300, t, t);
        touch(holder, MotionEvent.ACTION_UP, 200, 300, t, t + 30);
        touch(holder, MotionEvent.ACTION_DOWN, 200, 300, t + 80, t + 80);
        touch(holder, MotionEvent.ACTION_UP, 200, 300, t + 80, t + 100);
        assertEquals(List.of("action home", "swiped doubletap"), calls);
    }

    @Test
    public void dragMovesItemToFreeCellAndStoresIt() {
        ItemInfo notes = new ItemInfo();
        notes.setPackageName("com.example.notes");
        notes.setClassName("com.example.notes.Main");
        LauncherStore.initialize(app);
        HomeActivity home = start();
        ShortcutStore.INSTANCE.placeNewItem(notes);
        home.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        View icon = items(page(home, 0)).get(0);
        ItemInfo info = (ItemInfo) icon.getTag();
        // A single new item on an empty page lands at x 0.
        assertEquals(0, storedCell(info.getId())[0]);

        // The long click picks the icon up. The following events go through the activity, which
        // moves it by 2 cell widths and 1 cell height from (10, 10), so the drop lands on cell (2,
        // 1).
        icon.performLongClick();
        long t = SystemClock.uptimeMillis();
        int cellWidth = icon.getWidth(), cellHeight = icon.getHeight();
        assertTrue(cellWidth > 0);
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + 2 * cellWidth, 10 + cellHeight, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 10 + 2 * cellWidth, 10 + cellHeight, 0));
        assertEquals(2, storedCell(info.getId())[0]);
        assertEquals(1, storedCell(info.getId())[1]);
        // The drop must neither end the activity nor detach the dragged view from the grid.
        assertFalse(home.isFinishing());
        assertNotNull(icon.getParent());
    }

    @Test
    public void dockDragShiftsTheOtherItemAside() {
        start().finish();
        int[] ids = new int[2];
        for (int x = 0; x < 2; x++) {
            ItemInfo item = new ItemInfo();
            // Page -1 puts the item in the dock, at slot 0 on the first pass and slot 1 on the
            // second.
            item.setPageId(-1);
            item.setCellX(x);
            item.setPackageName("com.example.notes");
            item.setClassName("com.example.notes.Main");
            ids[x] = ShortcutStore.INSTANCE.saveItem(item);
        }
        // Removes the default store app from the dock, so the two saved items are its only
        // occupants.
        DatabaseManager.INSTANCE.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE pageid=-1 AND pname=?", new Object[]{VENDING});
        HomeActivity home = start();
        ViewGroup dock = (ViewGroup) ((ViewGroup) home.findViewById(R.id.dock)).getChildAt(0);
        View first = null;
        for (View v : items(dock)) if (((ItemInfo) v.getTag()).getId() == ids[0]) first = v;
        first.performLongClick();
        long t = SystemClock.uptimeMillis();
        int w = first.getWidth();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // One cell width to the right drops item 0 onto slot 1, which item 1 already holds.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + w, 10, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 10 + w, 10, 0));
        // Item 1 is pushed on to slot 2 instead of swapping into slot 0.
        assertEquals(1, storedCell(ids[0])[0]);
        assertEquals(2, storedCell(ids[1])[0]);
    }

    @Test
    public void dockShowsItsOwnSlotsKeepsAnItemDraggedThereAndTakesItsSizeSettings() {
        start().finish();
        ItemInfo notes = new ItemInfo();
        notes.setPageId(-1);
        // DOCKITEMSNO - 1 is the dock's last slot.
        notes.setCellX(LauncherStore.getPrefs().getInt("DOCKITEMSNO", 0) - 1);
        notes.setPackageName("com.example.notes");
        notes.setClassName("com.example.notes.Main");
        int id = ShortcutStore.INSTANCE.saveItem(notes);
        HomeActivity home = start();
        View last = dockItem(home, id), store = items((ViewGroup) ((ViewGroup) home.findViewById(R.id.dock)).getChildAt(0)).get(0);
        int w = last.getWidth();
        // A left edge of 4 * w puts the item at index 4, and its centre must still fall inside the
        // dock's width.
        assertEquals(4 * w, last.getLeft());
        assertTrue(last.getLeft() + w / 2 < ((View) last.getParent()).getWidth());

        // The store app (slot 3) dragged to slot 4 stays there after a restart.
        int storeId = ((ItemInfo) store.getTag()).getId();
        store.performLongClick();
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + w, 10, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 10 + w, 10, 0));
        // The activity is started again without finishing the old one, so the position must come
        // back from the stored row.
        home = start();
        assertEquals(3 * w, dockItem(home, storeId).getLeft());

        // A new icon size from SizeSettings' dock screen shows on the dock.
        ActivityController<SizeSettings> size = Robolectric.buildActivity(SizeSettings.class, new Intent(app, SizeSettings.class).putExtra("TYPE", "dock")).setup();
        SeekBar image = size.get().findViewById(R.id.imageSeek);
        image.setProgress(image.getMax() / 2);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly to
        // commit the value as a finished drag would.
        shadowOf(image).getOnSeekBarChangeListener().onStopTrackingTouch(image);
        size.pause().stop().destroy();
        // The running home activity is not restarted, so the new height must reach the existing
        // dock item from the stored preference.
        assertEquals(LauncherStore.getPrefs().getInt("DOCKIMGHEIGHT", 0), dockItem(home, id).findViewById(R.id.cardView).getLayoutParams().height);
    }

    @Test
    public void backOnHomeLeavesItOpen() {
        HomeActivity home = start();
        home.onBackPressed();
        assertFalse(home.isFinishing());
    }

    /** A real long press on the view's centre; the finger then moves by (dx, dy) and lifts. */
    private static void pressAndDrag(HomeActivity home, View v, float dx, float dy) {
        // Window coordinates are used because the events go to the activity's dispatchTouchEvent.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting past the platform long-press timeout lets the press be recognised from the real
        // DOWN, not from performLongClick.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (float f : new float[]{0.5f, 1f}) {
            // With a zero offset no MOVE is sent, so the finger lifts exactly where it went down.
            if (dx != 0 || dy != 0) home.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * f, y + dy * f, 0));
        }
        home.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Places the item through the store, rebuilds the pages, and returns the first page-0 view
     * whose package matches, or null.
     */
    private static View placeOnPage(HomeActivity home, String pkg, String cls) {
        ItemInfo item = new ItemInfo();
        item.setPackageName(pkg);
        item.setClassName(cls);
        ShortcutStore.INSTANCE.placeNewItem(item);
        home.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        for (View v : items(page(home, 0))) if (((ItemInfo) v.getTag()).getPackageName().equals(pkg)) return v;
        return null;
    }

    @Test
    public void longPressLiftedInPlaceAfterThePagesWereRebuiltKeepsTheIconAndMakesNoFolder() {
        HomeActivity home = start();
        View notes = placeOnPage(home, "com.example.notes", "com.example.notes.Main");
        int id = ((ItemInfo) notes.getTag()).getId();
        // The cell is recorded before the second refresh, which replaces the views, so the icon
        // has to be looked up again by id.
        int[] cell = storedCell(id);
        home.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        notes = pageItem(home, id);

        pressAndDrag(home, notes, 0, 0);
        // The remove button exists only while the item's menu is shown after a press without
        // movement.
        assertNotNull(home.findViewById(R.id.removeBtn));
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Lifting the icon onto its own cell keeps its stored cell and creates no folder row.
        assertArrayEquals(cell, storedCell(id));
        Cursor folders = DatabaseManager.INSTANCE.getViewDb().rawQuery("SELECT id FROM drag_drop_table WHERE cname=?", new String[]{LauncherStore.getFolderPackage()});
        assertEquals(0, folders.getCount());
        folders.close();
    }

    @Test
    public void iconsDraggedToAFreeCellAndIntoTheDockStayWhereDroppedAndTheMenuGoes() {
        HomeActivity home = start();
        View notes = placeOnPage(home, "com.example.notes", "com.example.notes.Main");
        int id = ((ItemInfo) notes.getTag()).getId();
        pressAndDrag(home, notes, 2 * notes.getWidth(), notes.getHeight());
        // Dragging by 2 widths and 1 height lands on cell (2, 1), and the page id stays whatever
        // it was.
        assertArrayEquals(new int[]{2, 1, storedCell(id)[2]}, storedCell(id));
        assertEquals(null, home.findViewById(R.id.removeBtn));

        // Into the dock's last slot, which the first start leaves free.
        HomeGridLayout dock = (HomeGridLayout) ((ViewGroup) home.findViewById(R.id.dock)).getChildAt(0);
        int slot = dock.getColumnCount() - 1;
        notes = pageItem(home, id);
        int[] from = new int[2], to = new int[2];
        notes.getLocationInWindow(from);
        dock.getLocationInWindow(to);
        // The drag starts at the icon's centre. The x offset moves it to the dock's left edge plus
        // slot cell widths, and the y offset moves its centre to the dock's vertical centre.
        pressAndDrag(home, notes, to[0] + dock.getCellWidth() * slot - from[0], to[1] + dock.getHeight() / 2f - from[1] - notes.getHeight() / 2f);
        // A dock drop stores the slot as x, 0 as y and -1 as the page id.
        assertArrayEquals(new int[]{slot, 0, -1}, storedCell(id));
        assertNotNull(dockItem(home, id));
        assertEquals(null, home.findViewById(R.id.removeBtn));
    }
}
