/*
 * Tests HomeActivity's app drawer, drawer and home folders, and drag gestures end to end under
 * Robolectric with native graphics. Before each test, installApps registers four launchable apps
 * in the shadow package manager. Helpers seed folder rows straight into DatabaseManager.folderDb,
 * send synthetic MotionEvents to the activity or to one view, and read back grid labels and stored
 * rows. After each gesture, idle() lets the main looper and other threads settle before anything
 * is asserted. Most tests check both the visible grids and the folder tables, where member order
 * is read through the position column.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dock.ItemInfo;
import app.dock.ShortcutStore;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;
import app.setup.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest {
    /**
     * The application under test, set before each test and used for installs, string resources and
     * the record of started activities.
     */
    private Application app;

    @Before
    public void installApps() throws Exception {
        // The labels mix cases ("alpha" against "Beta", "Gamma", "Zeta"), so the drawer tests can
        // show that sorting ignores case.
        app = RuntimeEnvironment.getApplication();
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "alpha");
        install("com.example.beta", "Beta");
        install("com.example.gamma", "Gamma");
    }

    /**
     * Registers an activity named pkg + ".Main" with a MAIN/LAUNCHER filter, so queries for
     * launchable activities return it; nonLocalizedLabel supplies the label without resources.
     */
    private void install(String pkg, String label) throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Main";
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, info.name), filter);
    }

    /** Runs the main looper 600 ms on; the folder panel hands the grid its bounds from a thread first. */
    private static void idle() {
        // Each round advances the looper clock 200 ms and then sleeps 50 ms of real time, so
        // another thread can post its result for the next round to run.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** First start writes the defaults; the second start sees drawer folder 7 ("Tools") holding [members]. */
    private HomeActivity startWithFolder(String... members) {
        Robolectric.buildActivity(HomeActivity.class).setup().get().finish();
        // The fixed id 7 is what later queries filter on (WHERE id=7), and the drawer shows this
        // row as "Tools".
        DatabaseManager.folderDb.execSQL("INSERT INTO folder VALUES(7,'Tools')");
        for (int i = 0; i < members.length; i++)
            DatabaseManager.folderDb.execSQL("INSERT INTO folderapps VALUES(7,?,?,?)", new Object[]{members[i], members[i] + ".Main", i});
        // This second start has to come after the inserts, so that it loads folder 7 as the drawer
        // is built.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** Moves a finger from (x, y0) to (x1, y1) in six steps over [target]. */
    static void drag(View target, float x0, float y0, float x1, float y1) {
        // Seven events 10 ms apart share one down time: i=0 is DOWN, i=6 is UP and the rest are
        // MOVEs. The points are interpolated linearly, so (200,400)→(200,100) steps y by 50: 400,
        // 350, …, 100.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            MotionEvent ev = MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 6, y0 + (y1 - y0) * i / 6, 0);
            // Sent to the target view, not the activity, so only that view's subtree sees the
            // gesture.
            target.dispatchTouchEvent(ev);
            ev.recycle();
        }
        idle();
    }

    /**
     * A single event whose down time equals its event time, sent through the activity so the whole
     * window sees it. Coordinates are window coordinates, which is why callers use
     * getLocationInWindow.
     */
    private static void touch(HomeActivity home, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
        home.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /**
     * Returns the labels in child order, which is display order; every child must have an
     * R.id.iconName TextView.
     */
    private static List<String> labels(ViewGroup grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.iconName)).getText().toString());
        return labels;
    }

    /**
     * Returns the first child whose label matches; on a miss, the error lists the labels that were
     * present.
     */
    private static View withLabel(ViewGroup grid, String label) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((TextView) grid.getChildAt(i).findViewById(R.id.iconName)).getText().toString().equals(label)) return grid.getChildAt(i);
        throw new AssertionError("no " + label + " in " + labels(grid));
    }

    /**
     * Every value in column 0 is read as a string, so numeric positions compare as "1", "2". The
     * cursor is closed by try-with-resources.
     */
    private static List<String> stored(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DatabaseManager.folderDb.rawQuery(sql, null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        return rows;
    }

    /** The folder panel's grid: the ScrollView's content. */
    private static ViewGroup folderGrid(HomeActivity home) {
        return (ViewGroup) ((ViewGroup) home.findViewById(R.id.gridView1)).getChildAt(0);
    }

    private HomeActivity openToolsFolder(String... members) {
        HomeActivity home = startWithFolder(members);
        // The swipe-up gesture opens the drawer, where the folder's "Tools" entry can then be
        // tapped.
        home.performGesture("swipeup");
        idle();
        withLabel(home.findViewById(R.id.recyclerView), "Tools").performClick();
        idle();
        return home;
    }

    @Test
    public void swipeUpOpensDrawerOfAllAppsByLabelTapStartsSwipeDownCloses() {
        HomeActivity home = startWithFolder("com.example.beta");
        View drawer = home.findViewById(R.id.drawerHolder);
        assertEquals(View.INVISIBLE, drawer.getVisibility());

        // A 300 px upward drag on the home holder opens the drawer; Beta is absent from the list
        // below because it sits in the folder.
        drag(home.findViewById(R.id.homeHolder), 200, 400, 200, 100);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // The folder first, then the apps outside folders (the launcher too) by label, any case.
        ViewGroup grid = home.findViewById(R.id.recyclerView);
        assertEquals(List.of("Tools", "alpha", "Gamma", "Launcher", "Zeta"), labels(grid));

        withLabel(grid, "Zeta").performClick();
        // getNextStartedActivity pops the intent that the click recorded; its component shows that
        // the app's ".Main" activity was launched.
        assertEquals(new ComponentName("com.example.zeta", "com.example.zeta.Main"), shadowOf(app).getNextStartedActivity().getComponent());

        // A downward drag of 320 px inside the drawer closes it again.
        drag(drawer, 200, 100, 200, 420);
        assertEquals(View.INVISIBLE, drawer.getVisibility());
    }

    @Test
    public void folderShowsItsAppsTakesOneInReordersByDragAndLetsOneOut() {
        HomeActivity home = openToolsFolder("com.example.beta", "com.example.zeta");
        ViewGroup grid = folderGrid(home);
        assertEquals(List.of("Beta", "Zeta"), labels(grid));

        // The add button lists the drawer's apps; Gamma joins at the end.
        home.findViewById(R.id.addicon).performClick();
        // The picker's entries are read by toString; if Gamma were missing, indexOf would give -1
        // and the click would fail.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < picker.getListView().getCount(); i++) offered.add(picker.getListView().getItemAtPosition(i).toString());
        shadowOf(picker).clickOnItem(offered.indexOf("Gamma"));
        idle();
        assertEquals(List.of("Beta", "Zeta", "Gamma"), labels(folderGrid(home)));
        // The stored order shows Gamma taking the position after Zeta, not just appearing in the
        // view.
        assertEquals(List.of("com.example.beta", "com.example.zeta", "com.example.gamma"), stored("SELECT pname FROM folderapps WHERE id=7 ORDER BY position"));

        // A long press lifts Gamma; held over the first cell it lands there, the order is stored and
        // the folder's drawer icon (its first items) is drawn anew.
        Drawable folderIcon = ((ImageView) withLabel(home.findViewById(R.id.recyclerView), "Tools").findViewById(R.id.icon)).getDrawable();
        grid = folderGrid(home);
        View gamma = withLabel(grid, "Gamma");
        int[] at = new int[2];
        gamma.getLocationInWindow(at);
        View first = grid.getChildAt(0);
        int[] to = new int[2];
        first.getLocationInWindow(to);
        // The finger goes down 50,20 px inside Gamma so the activity tracks it; the long click
        // then lifts Gamma, and the move puts the finger at the same offset inside the first cell.
        touch(home, MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 20);
        gamma.performLongClick();
        touch(home, MotionEvent.ACTION_MOVE, to[0] + 50, to[1] + 20);
        // The finger rests over the first cell for 300 ms of looper time before the UP; that is
        // the hold the comment above describes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(home, MotionEvent.ACTION_UP, to[0] + 50, to[1] + 20);
        idle();
        assertEquals(List.of("Gamma", "Beta", "Zeta"), labels(folderGrid(home)));
        assertEquals(List.of("com.example.gamma", "com.example.beta", "com.example.zeta"), stored("SELECT pname FROM folderapps WHERE id=7 ORDER BY position"));
        // assertNotSame compares identity, so a new Drawable object shows the icon was rebuilt,
        // not that its pixels differ.
        assertNotSame(folderIcon, ((ImageView) withLabel(home.findViewById(R.id.recyclerView), "Tools").findViewById(R.id.icon)).getDrawable());

        // Dragged out of the panel and held there, Zeta leaves the folder for the drawer.
        View zeta = withLabel(folderGrid(home), "Zeta");
        zeta.getLocationInWindow(at);
        touch(home, MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 20);
        zeta.performLongClick();
        // y=2 is near the window top, outside the panel; no UP is sent, so Zeta leaves while the
        // finger is still held, once idle() has run.
        touch(home, MotionEvent.ACTION_MOVE, at[0] + 50, 2);
        idle();
        // Zeta's row is gone, and Gamma and Beta keep their relative order.
        assertEquals(List.of("com.example.gamma", "com.example.beta"), stored("SELECT pname FROM folderapps WHERE id=7 ORDER BY position"));
        assertTrue(labels(home.findViewById(R.id.recyclerView)).contains("Zeta"));
    }

    @Test
    public void renameTakesNameEmptyGivesDefaultBracketsRefused() {
        HomeActivity home = openToolsFolder("com.example.beta");
        TextView title = home.findViewById(R.id.folderTitle);
        assertEquals("Tools", title.getText().toString());

        title.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.input_dialog_edit_text);
        input.setText("My [apps]!");
        dialog.findViewById(R.id.input_dialog_done).performClick();
        // The dialog stays open and the field shows the invalid_characters error, so the name with
        // brackets was refused and nothing was saved.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.invalid_characters), input.getError().toString());

        input.setText("Kid's games");
        dialog.findViewById(R.id.input_dialog_done).performClick();
        idle();
        // The apostrophe survives into the folder table intact, and the rename reaches the title
        // and the drawer entry.
        assertEquals(List.of("Kid's games"), stored("SELECT name FROM folder WHERE id=7"));
        assertEquals("Kid's games", title.getText().toString());
        assertTrue(labels(home.findViewById(R.id.recyclerView)).contains("Kid's games"));

        title.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_dialog_edit_text)).setText("");
        dialog.findViewById(R.id.input_dialog_done).performClick();
        // This is asserted without idle(), so an empty name must be replaced and stored within the
        // click itself.
        assertEquals(List.of(app.getString(R.string.unnamed_folder)), stored("SELECT name FROM folder WHERE id=7"));
    }

    @Test
    public void homeFolderOpensItsPanelWithItsItems() {
        // No members are given, but folder 7 is still created; the test works on a separate home
        // folder.
        HomeActivity home = startWithFolder();
        String folderId = ShortcutStore.INSTANCE.createFolder();
        ItemInfo item = new ItemInfo();
        item.setPackageName("com.example.alpha");
        item.setClassName("com.example.alpha.Main");
        // The new item is placed on home and then moved into the folder whose id createFolder
        // returned.
        ShortcutStore.INSTANCE.moveToFolder(ShortcutStore.INSTANCE.placeNewItem(item), folderId);
        ItemInfo folder = new ItemInfo();
        folder.setPackageName(folderId);
        // The folder item carries the folder id as its package name and
        // LauncherStore.getFolderPackage() as its class name.
        folder.setClassName(LauncherStore.getFolderPackage());
        folder.setLabel("Home box");
        ShortcutStore.INSTANCE.placeNewItem(folder);
        // onRefresh rebuilds the pager from the store, so page 0 (pager child 0) shows "Home box".
        home.onRefresh();
        idle();

        withLabel((ViewGroup) home.pager.getChildAt(0), "Home box").performClick();
        idle();
        assertEquals("Home box", ((TextView) home.findViewById(R.id.folderTitle)).getText().toString());
        assertEquals(List.of("alpha"), labels(folderGrid(home)));
    }

    @Test
    public void appSharingAClassNameWithAFolderMemberStaysInTheDrawer() throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.example.zeta";
        // An activity of the zeta package whose class name equals beta's folder member,
        // com.example.beta.Main.
        info.name = "com.example.beta.Main";
        info.nonLocalizedLabel = "Zeta 2";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(info.packageName, info.name), filter);
        HomeActivity home = startWithFolder("com.example.beta", "com.example.zeta");
        home.performGesture("swipeup");
        idle();
        // Folder members are matched on package and class together: "Zeta 2" stays in the drawer,
        // while the real Beta and Zeta stay hidden in the folder.
        assertEquals(List.of("Tools", "alpha", "Gamma", "Launcher", "Zeta 2"), labels(home.findViewById(R.id.recyclerView)));
    }

    /**
     * A plain start with no seeded folder, for tests that need only the defaults.
     */
    private static HomeActivity start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** Long-presses [item] on home and lets it go over [target]. */
    private static void dropOn(HomeActivity home, View item, View target) {
        // The item is lifted before the DOWN. The finger then moves by the offset between the
        // item's and the target's left and top: an item at left 0 and a target at left 200 gives a
        // move to (210, 10). This works only if both views share a parent.
        item.performLongClick();
        touch(home, MotionEvent.ACTION_DOWN, 10, 10);
        touch(home, MotionEvent.ACTION_MOVE, 10 + target.getLeft() - item.getLeft(), 10 + target.getTop() - item.getTop());
        touch(home, MotionEvent.ACTION_UP, 10 + target.getLeft() - item.getLeft(), 10 + target.getTop() - item.getTop());
        idle();
    }

    @Test
    public void homeAppDroppedOnAnotherMakesAFolderOfBothAThirdJoinsAndARenameShows() {
        HomeActivity home = start();
        for (String pkg : new String[]{"com.example.alpha", "com.example.beta", "com.example.gamma"}) {
            ItemInfo item = new ItemInfo();
            item.setPackageName(pkg);
            item.setClassName(pkg + ".Main");
            ShortcutStore.INSTANCE.placeNewItem(item);
        }
        home.onRefresh();
        idle();
        ViewGroup page = (ViewGroup) home.pager.getChildAt(0);
        dropOn(home, withLabel(page, "alpha"), withLabel(page, "Beta"));
        // The folder takes Beta's cell.
        assertEquals(List.of("Gamma", "Folder"), labels(page));
        // Cell x 1 is Beta's cell, per the comment above.
        assertEquals(1, ((ItemInfo) withLabel(page, "Folder").getTag()).getCellX());
        withLabel(page, "Folder").performClick();
        idle();
        // The drop target comes first in the new folder and the dropped app follows.
        assertEquals(List.of("Beta", "alpha"), labels(folderGrid(home)));

        // A tap near the window top falls outside the panel and closes it, so the page is free for
        // the next drop.
        touch(home, MotionEvent.ACTION_DOWN, 100, 5);
        touch(home, MotionEvent.ACTION_UP, 100, 5);
        idle();
        dropOn(home, withLabel(page, "Gamma"), withLabel(page, "Folder"));
        assertEquals(List.of("Folder"), labels(page));
        withLabel(page, "Folder").performClick();
        idle();
        assertEquals(List.of("Beta", "alpha", "Gamma"), labels(folderGrid(home)));

        // A rename shows on the page at once.
        home.findViewById(R.id.folderTitle).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_dialog_edit_text)).setText("Games");
        dialog.findViewById(R.id.input_dialog_done).performClick();
        idle();
        // The page shows the new name without an onRefresh call.
        assertEquals(List.of("Games"), labels(page));
    }

    @Test
    public void drawerNewFolderShowsFirstHoldingTheAppItsAddButtonAddsAfterTheHighestPosition() {
        HomeActivity home = start();
        home.performGesture("swipeup");
        idle();
        ViewGroup drawer = home.findViewById(R.id.recyclerView);
        withLabel(drawer, "Zeta").performLongClick();
        // Menu item 2 of the drawer long-press menu is chosen; the checks below show that it
        // creates a folder holding Zeta, listed first and opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(List.of("Folder", "alpha", "Beta", "Gamma", "Launcher"), labels(drawer));
        assertEquals("Folder", ((TextView) home.findViewById(R.id.folderTitle)).getText().toString());
        assertEquals(List.of("Zeta"), labels(folderGrid(home)));
        addToOpenFolder(home, "Beta");
        assertEquals(List.of("Zeta", "Beta"), labels(folderGrid(home)));

        // Zeta (position 0) dragged out; Gamma then goes after Beta, not onto Beta's position.
        View zeta = withLabel(folderGrid(home), "Zeta");
        int[] at = new int[2];
        zeta.getLocationInWindow(at);
        touch(home, MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 20);
        zeta.performLongClick();
        touch(home, MotionEvent.ACTION_MOVE, at[0] + 50, 2);
        idle();
        withLabel(drawer, "Folder").performClick();
        idle();
        addToOpenFolder(home, "Gamma");
        // Beta keeps position 1 after Zeta's 0 is gone. Gamma takes the highest position plus one
        // (2), not the member count (1), which would collide with Beta. The query has no id
        // filter, so it covers every folder.
        assertEquals(List.of("1", "2"), stored("SELECT position FROM folderapps ORDER BY position"));
    }

    /**
     * Clicks every entry that matches the label; if none matches, nothing is added.
     */
    private static void addToOpenFolder(HomeActivity home, String label) {
        home.findViewById(R.id.addicon).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < picker.getListView().getCount(); i++)
            if (picker.getListView().getItemAtPosition(i).toString().equals(label)) shadowOf(picker).clickOnItem(i);
        idle();
    }

    @Test
    public void drawerAddToHomeShowsTheAppOnPageZeroThatStartsAndStaysAfterARestart() {
        HomeActivity home = start();
        home.performGesture("swipeup");
        idle();
        withLabel(home.findViewById(R.id.recyclerView), "Gamma").performLongClick();
        // Menu item 3 is chosen; the checks show it puts Gamma on home page 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        withLabel((ViewGroup) home.pager.getChildAt(0), "Gamma").performClick();
        assertEquals(new ComponentName("com.example.gamma", "com.example.gamma.Main"), shadowOf(app).getNextStartedActivity().getComponent());
        home.finish();
        // A fresh activity reads page 0 from storage, so Gamma being there proves it was saved.
        assertEquals(List.of("Gamma"), labels((ViewGroup) start().pager.getChildAt(0)));
    }

    @Test
    public void folderPanelTakesTheFolderSettingsEachTimeItOpensAndATapBesideItClosesIt() {
        HomeActivity home = openToolsFolder("com.example.beta");
        TextView label = folderGrid(home).getChildAt(0).findViewById(R.id.iconName);
        // Labels start black on the first open.
        assertEquals(Color.BLACK, label.getCurrentTextColor());
        // Laid out across its cell on the first open, not ellipsized to nothing.
        assertEquals(0, label.getLayout().getEllipsisCount(0));
        View title = home.findViewById(R.id.folderTitle);
        int[] at = new int[2];
        title.getLocationInWindow(at);
        // The panel sits at the bottom (FOLDERPOS 3); the tap goes above it.
        touch(home, MotionEvent.ACTION_DOWN, 100, at[1] / 2f);
        touch(home, MotionEvent.ACTION_UP, 100, at[1] / 2f);
        idle();
        // An empty folderHost means the tap beside the panel removed it.
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.folderHost)).getChildCount());

        // Opens SizeSettings with TYPE "folder" and picks a text colour, which is expected to read
        // back as Color.GREEN.
        ActivityController<SizeSettings> size = SettingsScreensTest.start(SizeSettings.class, "TYPE", "folder");
        size.get().findViewById(R.id.textColorRow).performClick();
        SettingsScreensTest.pickColour(120, 255);
        // The settings activity's lifecycle ends before the folder is reopened.
        size.pause().stop().destroy();
        withLabel(home.findViewById(R.id.recyclerView), "Tools").performClick();
        idle();
        // The colour is applied on this reopen, so the panel reads the folder settings each time
        // it opens.
        assertEquals(Color.GREEN, ((TextView) folderGrid(home).getChildAt(0).findViewById(R.id.iconName)).getCurrentTextColor());
    }

    @Test
    public void dockDragOpensDrawerPastHalfWayOnly() {
        HomeActivity home = startWithFolder();
        View dock = home.findViewById(R.id.dock);
        View drawer = home.findViewById(R.id.drawerHolder);
        int[] at = new int[2];
        dock.getLocationInWindow(at);
        // The drag starts 5 px inside the dock's top edge.
        float y = at[1] + 5;
        // A quarter of the drawer height is short of half-way, so the drawer stays hidden; three
        // quarters passes half-way, and it opens fully, with translation 0.
        slowDrag(home, y, y - drawer.getHeight() / 4f);
        assertEquals(View.INVISIBLE, drawer.getVisibility());
        slowDrag(home, y, y - drawer.getHeight() * 3 / 4f);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertEquals(0f, drawer.getTranslationY(), 0f);
    }

    /** A drag too slow for a fling, from the dock up to [toY]. */
    private static void slowDrag(HomeActivity home, float fromY, float toY) {
        // Eleven events 300 ms apart, with x fixed at 100. Since y divides by 9, it reaches toY at
        // i=9, and the UP at i=10 lands on the same point. The finger therefore rests 300 ms
        // before lifting; from 1000 to 700, each step is about 33 px.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            MotionEvent ev = MotionEvent.obtain(t, t + 300 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    100, i == 10 ? toY : fromY + (toY - fromY) * i / 9, 0);
            home.dispatchTouchEvent(ev);
            ev.recycle();
        }
        idle();
    }
}
