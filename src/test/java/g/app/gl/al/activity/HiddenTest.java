/*
 * Tests the hidden-apps feature across HomeActivity's drawer and the Hidden screen, using four
 * fake launcher apps registered before each test. startHome runs home once, applies SQL aimed at a
 * database by a five-character prefix, then starts home again and opens the drawer. The tests hide
 * apps and a folder from the drawer, unlock Hidden to unhide, inspect or uninstall, follow the
 * forgot-answer path to password setup, and check which home rows survive hiding. Helpers read
 * drawer labels, table rows, a viewDb column and the packages placed on home pages.
 */
package g.app.gl.al.activity;

import static g.app.gl.al.activity.LockTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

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
public class HiddenTest {
    private Application app;
    /**
     * The controller is kept so a test can pause, stop, restart and resume the same home, and so
     * drawer() reads the live activity.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void installApps() {
        app = RuntimeEnvironment.getApplication();
        // Each label gives package com.example.<label in lower case> with a Main class, matching
        // MAIN/LAUNCHER so it appears in the drawer.
        for (String label : new String[]{"Alpha", "Beta", "Gamma", "Zeta"}) {
            ActivityInfo info = new ActivityInfo();
            info.packageName = "com.example." + label.toLowerCase();
            info.name = info.packageName + ".Main";
            info.nonLocalizedLabel = label;
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(info.packageName, info.name), filter);
        }
    }

    private static void idle() {
        // Advances the main looper 600 ms so delayed work posted by the screens runs before
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** First start writes the defaults; [sql] then runs on the databases named by its prefix, and home starts again. */
    private HomeActivity startHome(String... sql) {
        Robolectric.buildActivity(HomeActivity.class).setup().get().finish();
        // The five-character prefix picks the database and is cut off: hide:, view:, pass: and
        // lock: map to their databases, and anything else, such as fold:, goes to folderDb, so
        // "fold:INSERT INTO folder VALUES(7,'Tools')" runs its INSERT on folderDb.
        for (String s : sql) (s.startsWith("hide:") ? DatabaseManager.hideDb : s.startsWith("view:") ? DatabaseManager.viewDb
                : s.startsWith("pass:") ? DatabaseManager.passwordDb : s.startsWith("lock:") ? DatabaseManager.lockDb : DatabaseManager.folderDb)
                .execSQL(s.substring(5));
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The swipeup gesture opens the drawer whose grid drawer() reads.
        home.get().performGesture("swipeup");
        idle();
        return home.get();
    }

    private static List<String> labels(ViewGroup grid, int textId) {
        List<String> labels = new ArrayList<>();
        // Only the grid's attached children are read, in child order, so an item without a bound
        // view is not listed.
        for (int i = 0; i < grid.getChildCount(); i++)
            labels.add(((TextView) grid.getChildAt(i).findViewById(textId)).getText().toString());
        return labels;
    }

    private List<String> drawer() {
        idle();
        return labels(home.get().findViewById(R.id.recyclerView), R.id.iconName);
    }

    private static String rows(String table) {
        // Same prefix rule as startHome; as the assertions show, columns come back joined by
        // commas and rows by semicolons, and an empty table gives an empty string.
        return LockTestSupport.rows(table.startsWith("hide:") ? DatabaseManager.hideDb : table.startsWith("view:") ? DatabaseManager.viewDb
                : DatabaseManager.folderDb, table.substring(5));
    }

    /** Long-presses [label] in the drawer, picks Hide (after Edit) and runs the Hidden screen that starts. */
    private ActivityController<Hidden> hideFromDrawer(String label) {
        ViewGroup grid = home.get().findViewById(R.id.recyclerView);
        // The label must be showing in the drawer, since its index in the read labels picks the
        // child that is long-pressed.
        grid.getChildAt(labels(grid, R.id.iconName).indexOf(label)).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // The started Hidden screen must carry TOHIDE, which makes it hide the app and finish
        // without showing the lock.
        assertTrue(intent.getBooleanExtra("TOHIDE", false));
        return Robolectric.buildActivity(Hidden.class, intent).setup();
    }

    private static List<String> homePackages(HomeActivity a) {
        List<String> names = new ArrayList<>();
        // Children whose tag is not an ItemInfo are skipped, so only placed items count.
        for (int p = 0; p < a.pager.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) a.pager.getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++)
                if (page.getChildAt(i).getTag() instanceof ItemInfo) names.add(((ItemInfo) page.getChildAt(i).getTag()).getPackageName());
        }
        return names;
    }

    private static void placeOnHome(String pkg, String cls) {
        ItemInfo item = new ItemInfo();
        item.setPackageName(pkg);
        item.setClassName(cls);
        // The label is just the package name, enough for an item the tests find only by package.
        item.setLabel(pkg);
        ShortcutStore.INSTANCE.placeNewItem(item);
    }

    @Test
    public void hideFromDrawerLeavesDrawerAndHomeAndAHiddenFolderGoesWithItsRows() {
        startHome("fold:INSERT INTO folder VALUES(7,'Tools')", "fold:INSERT INTO folderapps VALUES(7,'com.example.beta','com.example.beta.Main',0)");
        placeOnHome("com.example.gamma", "com.example.gamma.Main");
        home.get().onRefresh();
        idle();
        // Beta sits inside Tools and is not listed by itself; Tools comes first, then the apps by
        // label, with Launcher not among the four installed here.
        assertEquals(List.of("Tools", "Alpha", "Gamma", "Launcher", "Zeta"), drawer());

        ActivityController<Hidden> hidden = hideFromDrawer("Gamma");
        assertTrue(hidden.get().isFinishing());
        // Home is stopped while Hidden runs and restarted once it is destroyed, so the resume
        // reloads the drawer and pages without Gamma.
        home.pause().stop();
        hidden.destroy();
        home.restart().resume();
        assertEquals("com.example.gamma,com.example.gamma.Main", rows("hide:hide"));
        assertEquals(List.of("Tools", "Alpha", "Launcher", "Zeta"), drawer());
        assertTrue(homePackages(home.get()).toString(), !homePackages(home.get()).contains("com.example.gamma"));

        // Hiding the folder hides the app it holds, Beta, and deletes the folder's own rows and
        // those of its content.
        hidden = hideFromDrawer("Tools");
        hidden.destroy();
        assertEquals(List.of("Alpha", "Launcher", "Zeta"), drawer());
        assertEquals("com.example.gamma,com.example.gamma.Main;com.example.beta,com.example.beta.Main", rows("hide:hide"));
        assertEquals("", rows("fold:folder") + rows("fold:folderapps"));
    }

    private static View lock(Hidden h) {
        return h.findViewById(R.id.lock_view);
    }

    @Test
    public void masterPinShowsHiddenAppsToUnhideSeveralOrAllUninstallAndInfo() {
        String hide = "hide:INSERT INTO hide VALUES('com.example.%1$s','com.example.%1$s.Main')";
        startHome("pass:INSERT INTO passwordhide VALUES(0,'1234')", String.format(hide, "alpha"), String.format(hide, "beta"),
                String.format(hide, "gamma"), String.format(hide, "zeta"));
        assertEquals(List.of("Launcher"), drawer());
        // Without TOHIDE the screen opens behind its lock view.
        ActivityController<Hidden> c = Robolectric.buildActivity(Hidden.class).setup();
        Hidden h = c.get();
        // 1111 does not match the stored 1234, so the lock view stays; the right PIN removes it
        // and the hidden grid shows.
        type(lock(h), KEYPAD, "1111");
        assertNotNull(lock(h));
        type(lock(h), KEYPAD, "1234");
        assertNull(lock(h));
        GridView grid = h.findViewById(R.id.hidden_grid);
        idle();
        assertEquals(List.of("Alpha", "Beta", "Gamma", "Zeta"), labels(grid, R.id.label));

        // A long press starts a selection, taps add to it; unhide brings them back to the drawer.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals("2", ((TextView) h.findViewById(R.id.countSelected)).getText().toString());
        h.findViewById(R.id.unhide).performClick();
        idle();
        assertEquals(List.of("Alpha", "Zeta"), labels(grid, R.id.label));
        assertEquals("com.example.alpha,com.example.alpha.Main;com.example.zeta,com.example.zeta.Main", rows("hide:hide"));

        // After the unhide, position 1 is Zeta; a selection is started again before both info and
        // uninstall.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        h.findViewById(R.id.ic_info).performClick();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.zeta", info.getDataString());
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        h.findViewById(R.id.ic_uninstall).performClick();
        Intent uninstall = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("com.example.zeta", uninstall.getData().getSchemeSpecificPart());
        // The system removes it: it leaves the hidden list.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.example.zeta", "com.example.zeta.Main"));
        // Hidden's grid updates through home's onAppRemoved once the package manager no longer has
        // Zeta.
        home.get().onAppRemoved("com.example.zeta", android.os.Process.myUserHandle(), "");
        idle();
        assertEquals(List.of("Alpha"), labels(grid, R.id.label));

        h.findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the unhideall item, and the confirmation's
        // positive button then clears the hide table.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.unhideall));
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", rows("hide:hide"));
        c.destroy();
        // Once Hidden is gone, the drawer shows the unhidden apps again; Zeta stays out because it
        // was removed.
        assertEquals(List.of("Alpha", "Beta", "Gamma", "Launcher"), drawer());
    }

    @Test
    public void wrongPatternIsRefusedForgotOpensPasswordSetupAfterTheAnswer() {
        firstRunDatabases();
        DatabaseManager.passwordDb.execSQL("INSERT INTO passwordhide VALUES(1,'1235')");
        DatabaseManager.lockDb.execSQL("INSERT INTO forgot VALUES(1,'')");
        DatabaseManager.lockDb.execSQL("INSERT INTO forgotans VALUES('rex')");
        Hidden h = Robolectric.buildActivity(Hidden.class).setup().get();
        // The drawn 1236 differs from the stored 1235, so the lock view stays up.
        draw(lock(h).findViewById(R.id.pattern_view), "1236");
        idle();
        assertNotNull(lock(h));
        // Cancel on the lock opens the forgot dialog; the right answer finishes Hidden and starts
        // password setup with forgotted set to opened.
        lock(h).findViewById(R.id.cancel_button).performClick();
        View v = dialog().getWindow().getDecorView();
        ((EditText) v.findViewById(R.id.pl_profileNameET)).setText("rex");
        click(v, R.id.pl_done_btn);
        assertTrue(h.isFinishing());
        Intent next = shadowOf(h).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("opened", next.getStringExtra("forgotted"));
    }

    private static String column(String sql, String... args) {
        // Joins the first column of every row with semicolons; try-with-resources closes the
        // cursor.
        StringBuilder sb = new StringBuilder();
        try (Cursor c = DatabaseManager.viewDb.rawQuery(sql, args)) {
            while (c.moveToNext()) sb.append(sb.length() > 0 ? ";" : "").append(c.getString(0));
        }
        return sb.toString();
    }

    @Test
    public void hidingKeepsTheAppsWidgetsAndDeletesTheHomeFolderItEmptied() {
        startHome();
        // A widget for Gamma: its class name carries the widget prefix.
        placeOnHome("com.example.gamma", LauncherStore.getWidgetPrefix() + "com.example.gamma.Clock");
        String folderId = ShortcutStore.INSTANCE.createFolder();
        ItemInfo zeta = new ItemInfo();
        zeta.setPackageName("com.example.zeta");
        zeta.setClassName("com.example.zeta.Main");
        // Zeta is placed, then moved into the new folder, which is itself placed on home under its
        // id with the folder package as its class.
        ShortcutStore.INSTANCE.moveToFolder(ShortcutStore.INSTANCE.placeNewItem(zeta), folderId);
        placeOnHome(folderId, LauncherStore.getFolderPackage());
        // Apps are looked up by a package/class key.
        LauncherStore.setAppsToHide(new ArrayList<>(List.of(LauncherStore.getAppsByKey().get("com.example.gamma/com.example.gamma.Main"),
                LauncherStore.getAppsByKey().get("com.example.zeta/com.example.zeta.Main"))));
        Hidden h = Robolectric.buildActivity(Hidden.class, new Intent(app, Hidden.class).putExtra("TOHIDE", true)).setup().get();
        // With TOHIDE the screen hides both apps and finishes at once, showing no toast.
        assertTrue(h.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        assertEquals("com.example.gamma,com.example.gamma.Main;com.example.zeta,com.example.zeta.Main", rows("hide:hide"));
        // Only Gamma's widget row survives: Zeta's item and the folder's home item are gone.
        assertEquals("com.example.gamma", column("SELECT pname FROM drag_drop_table WHERE pname IN ('com.example.gamma','com.example.zeta',?)", folderId));
        // The folder that hiding Zeta left empty is deleted.
        assertEquals("", column("SELECT id FROM drag_drop_folder_table WHERE id=?", folderId));
    }
}
