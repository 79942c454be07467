/*
 * Drives the launcher's icon-editing screens end to end under Robolectric. Before each test a fake
 * Notes launcher activity is installed. A home or drawer icon is then long-pressed to open
 * IconEdit, and the label and icon changes are checked in drag_drop_table, in the drawer icon
 * cache and on the redrawn home views. Helpers chain screens the way the system would, by building
 * the last started intent, and pump the main looper until background work settles. Other tests
 * cover icons from an icon pack (one with cut-off XML), cropping a picked image into an icon,
 * wallpaper or owner image, and the editor's failure paths.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.dock.ItemInfo;
import app.dock.ShortcutStore;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;
import app.setup.DatabaseManager;
import app.shortcut.AppFileCache;
import g.app.gl.al.ThemeHelper;

/**
 * Native graphics mode makes Bitmap pixels, PNG encoding and Canvas drawing produce real colours,
 * which centre and the crop tests read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconEditTest {
    /**
     * Package and activity of the fake app that every test edits; its launcher label is Notes,
     * which is the text withLabel searches for.
     */
    private static final String NOTES = "com.example.notes", MAIN = NOTES + ".Main";
    private Application app;

    /**
     * Runs before every test so the home screen and drawer always list Notes, and reports external
     * storage as mounted.
     */
    @Before
    public void installNotes() {
        app = RuntimeEnvironment.getApplication();
        ActivityInfo info = new ActivityInfo();
        info.packageName = NOTES;
        info.name = MAIN;
        info.nonLocalizedLabel = "Notes";
        // The activity info alone does not answer a launcher query; the MAIN filter with the
        // launcher category, added by register, is what makes it resolvable.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        register(new ComponentName(NOTES, MAIN), Intent.CATEGORY_LAUNCHER);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Attaches a MAIN filter with the given category to the component, so intent queries for that
     * action and category resolve to it; used both for the launcher entry and for icon-pack
     * discovery.
     */
    private void register(ComponentName component, String category) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Runs the main looper (and waits for worker threads) until [done], at most 5 s. */
    private static void idleUntil(BooleanSupplier done) {
        // Each pass advances the main looper by 100 ms, running every task that falls due, then
        // checks the condition; the 50 ms real sleep gives worker threads time to post their
        // results. With idleUntil(() -> true) it is a single 100 ms idle, which the tests use to
        // flush pending posts.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }

    /** Starts the activity that [from] started last, as the system would. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next launch; the class check fails early if a different screen was opened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible; the single idle
        // afterwards lets work posted from those callbacks run.
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        idleUntil(() -> true);
        return started;
    }

    /**
     * Checks direct children only, comparing each iconName text exactly; serves both the home page
     * grid and the drawer RecyclerView, since both are ViewGroups.
     */
    private static View withLabel(ViewGroup grid, String label) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((TextView) grid.getChildAt(i).findViewById(R.id.iconName)).getText().toString().equals(label)) return grid.getChildAt(i);
        throw new AssertionError("no " + label);
    }

    /**
     * Draws the drawable into a 48x48 ARGB bitmap and returns the middle pixel, so a solid-colour
     * icon reads back as that colour; the tests tell icons apart by this value alone.
     */
    private static int centre(Drawable d) {
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 48, 48);
        d.draw(new Canvas(b));
        return b.getPixel(24, 24);
    }

    /**
     * The column name is spliced into the SQL, so it must be a real column. Blobs come back as
     * byte[], anything else through getString, so a NULL column takes the string branch and yields
     * null.
     */
    private static Object stored(int id, String column) {
        try (Cursor c = DatabaseManager.viewDb.rawQuery("SELECT " + column + " FROM drag_drop_table WHERE id=?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getType(0) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(0) : c.getString(0);
        }
    }

    /** Home with Notes on the first page (with a red custom icon); its menu's Edit opens IconEdit. */
    private ActivityController<IconEdit> editFromHome(HomeActivity[] home, int[] id) {
        // home and id are one-element arrays used as out-parameters, because the return value is
        // already the editor's controller.
        home[0] = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ItemInfo notes = new ItemInfo();
        notes.setPackageName(NOTES);
        notes.setClassName(MAIN);
        ShortcutStore.INSTANCE.placeNewItem(notes);
        // A 1x1 red PNG stored as current_icon makes the custom icon recognisable through centre,
        // so the reset test can see it disappear.
        byte[] red = ThemeHelper.INSTANCE.bitmapToPngBytes(Bitmap.createBitmap(new int[]{Color.RED}, 1, 1, Bitmap.Config.ARGB_8888));
        DatabaseManager.viewDb.execSQL("UPDATE drag_drop_table SET current_icon=? WHERE pname=?", new Object[]{red, NOTES});
        // onRefresh reloads the pager from the database so the new row and its icon appear; the
        // idle lets that load finish before the first page is searched.
        home[0].onRefresh();
        idleUntil(() -> true);
        View icon = withLabel((ViewGroup) home[0].pager.getChildAt(0), "Notes");
        // The row id comes from the ItemInfo tag on the icon view, and it is the key stored
        // queries by.
        id[0] = ((ItemInfo) icon.getTag()).getId();
        // The long click opens the item menu; the text check confirms the resizeBtn view is
        // showing Edit before it is clicked.
        icon.performLongClick();
        TextView edit = home[0].findViewById(R.id.resizeBtn);
        assertEquals("Edit", edit.getText().toString());
        edit.performClick();
        return next(home[0], IconEdit.class);
    }

    /**
     * Types into the input dialog and presses its done button; whether the dialog closes depends
     * on the editor accepting the text.
     */
    private static void submit(Dialog d, String text) {
        ((EditText) d.findViewById(R.id.input_dialog_edit_text)).setText(text);
        d.findViewById(R.id.input_dialog_done).performClick();
    }

    @Test
    public void homeItemIsRenamedAndItsLabelAndIconReset() {
        HomeActivity[] home = new HomeActivity[1];
        int[] id = new int[1];
        ActivityController<IconEdit> editor = editFromHome(home, id);
        IconEdit edit = editor.get();
        edit.findViewById(R.id.screen_edit_current_label).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Edit label", ((TextView) d.findViewById(R.id.input_dialog_title)).getText().toString());
        // The bracketed text is refused and the dialog stays open; the plain Memo is accepted,
        // closes the dialog and is written to the label column.
        submit(d, "My [notes]!");
        assertTrue(d.isShowing());
        submit(d, "Memo");
        assertFalse(d.isShowing());
        assertEquals("Memo", stored(id[0], "label"));
        // Resetting the icon sets current_icon back to NULL in the row.
        edit.findViewById(R.id.screen_edit_reset_icon).performClick();
        assertNull(stored(id[0], "current_icon"));
        // After the editor finishes, the home page is expected to show the item as Memo with a
        // centre pixel that is no longer red.
        edit.finish();
        editor.pause().stop();
        View icon = withLabel((ViewGroup) home[0].pager.getChildAt(0), "Memo");
        assertTrue(centre(((ImageView) icon.findViewById(R.id.icon)).getDrawable()) != Color.RED);

        // A second editor is built from the same intent, so it edits the same row; resetting the
        // label stores [!] in the column while the home icon shows Notes again.
        editor = Robolectric.buildActivity(IconEdit.class, edit.getIntent()).setup();
        editor.get().findViewById(R.id.screen_edit_reset_label).performClick();
        assertEquals("[!]", stored(id[0], "label"));
        editor.get().finish();
        editor.pause().stop();
        withLabel((ViewGroup) home[0].pager.getChildAt(0), "Notes");
    }

    @Test
    public void drawerAppTakesAnIconFromAnInstalledPackAndKeepsItAfterARestart() {
        // This app's own package stands as the pack: an activity in a pack category, and its res/xml/drawable.
        ComponentName pack = new ComponentName(app.getPackageName(), "Pack");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(pack);
        register(pack, "org.adw.launcher.THEMES");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The swipe-up gesture opens the drawer; the idle lets its list bind before Notes is
        // searched in the RecyclerView.
        home.performGesture("swipeup");
        idleUntil(() -> true);
        withLabel(home.findViewById(R.id.recyclerView), "Notes").performLongClick();
        // Item 0 of the long-press dialog leads to IconEdit, which next asserts and builds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IconEdit edit = next(home, IconEdit.class).get();
        ListView sources = edit.findViewById(R.id.screen_edit_app_list);
        // Position 1 of the sources list is the installed pack; position 0 leads to WallpaperSet
        // instead, as the crop test shows.
        sources.performItemClick(null, 1, 1);
        IconSelectorFromPack selector = next(edit, IconSelectorFromPack.class).get();
        // Pack icons load in the background; the loading view turning GONE marks the end, and
        // idleUntil polls for it.
        idleUntil(() -> selector.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        ViewGroup icons = selector.findViewById(R.id.recycler_view);
        // Child 0 is a TextView reading Launcher, so the first icon in the grid is child 1.
        assertEquals("Launcher", ((TextView) icons.getChildAt(0)).getText().toString());
        // Picking an icon finishes the selector and writes it to the drawer cache, which
        // loadDrawerIcon reads back.
        icons.getChildAt(1).performClick();
        assertTrue(selector.isFinishing());
        int slate = 0xFF607D8B; // ic_defaulticon
        assertEquals(slate, centre(AppFileCache.instance.loadDrawerIcon(NOTES, MAIN)));
        // The idle lets the drawer rebind, after which its Notes view shows the same colour.
        idleUntil(() -> true);
        assertEquals(slate, centre(((ImageView) withLabel(home.findViewById(R.id.recyclerView), "Notes").findViewById(R.id.icon)).getDrawable()));

        // The launcher started anew still shows it.
        home.finish();
        // A fresh HomeActivity rebuilds the drawer from stored state, so the colour can only come
        // from what was persisted, not from the old activity's views.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.performGesture("swipeup");
        idleUntil(() -> true);
        assertEquals(slate, centre(((ImageView) withLabel(home.findViewById(R.id.recyclerView), "Notes").findViewById(R.id.icon)).getDrawable()));
    }

    /** Drawer long press on [label], then its Edit. */
    private IconEdit editFromDrawer(HomeActivity home, String label) {
        home.performGesture("swipeup");
        idleUntil(() -> true);
        withLabel(home.findViewById(R.id.recyclerView), label).performLongClick();
        // Item 0 of the long-press dialog is the edit entry; next asserts that IconEdit was
        // started and builds it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return next(home, IconEdit.class).get();
    }

    @Test
    public void drawerAppRenamedBeforeARestartResetsToItsOwnLabel() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        IconEdit edit = editFromDrawer(home, "Notes");
        edit.findViewById(R.id.screen_edit_current_label).performClick();
        // The rename is saved through the input dialog, then both activities finish so the next
        // home starts from stored data only.
        submit(ShadowDialog.getLatestDialog(), "Memo");
        edit.finish();
        home.finish();

        // The new home lists the app as Memo, which shows the rename persisted; its reset button
        // must be enabled and must restore the app's own label, Notes.
        edit = editFromDrawer(Robolectric.buildActivity(HomeActivity.class).setup().get(), "Memo");
        View reset = edit.findViewById(R.id.screen_edit_reset_label);
        assertTrue(reset.isEnabled());
        reset.performClick();
        assertEquals("Notes", ((TextView) edit.findViewById(R.id.screen_edit_current_label)).getText().toString());
    }

    @Test
    public void packWithACutOffIconListStopsLoadingAndItsCutOffAppFilterLeavesHomeRunning() {
        // A pack whose res/xml files end in the middle of a tag.
        String broken = "com.example.broken";
        ComponentName pack = new ComponentName(broken, broken + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(pack);
        register(pack, "org.adw.launcher.THEMES");
        Resources own = app.getResources();
        // Robolectric looks up this package's resources in ShadowPackageManager.resources. This
        // Resources shares the app's assets, resolves every name against the app's own package,
        // and returns a parser over a truncated document from getXml.
        ShadowPackageManager.resources.put(broken, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override public int getIdentifier(String name, String type, String pkg) {
                return own.getIdentifier(name, type, app.getPackageName());
            }
            @Override public XmlResourceParser getXml(int id) {
                try {
                    XmlPullParser cut = XmlPullParserFactory.newInstance().newPullParser();
                    // The first item maps Notes to ic_defaulticon; the second stops inside an
                    // attribute name, so parsing past the first item throws
                    // XmlPullParserException.
                    cut.setInput(new StringReader("<resources><item component=\"ComponentInfo{" + NOTES + "/" + MAIN + "}\" drawable=\"ic_defaulticon\"/><item comp"));
                    // XmlResourceParser extends XmlPullParser, so the dynamic proxy forwards each
                    // call to the XmlPullParser method with the same name and parameters on the
                    // cut parser; only methods XmlPullParser declares can be forwarded.
                    return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(), new Class<?>[]{XmlResourceParser.class}, (p, m, args) -> {
                        try {
                            return XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(cut, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
                } catch (XmlPullParserException e) {
                    // A parser that cannot be created or given its input fails the test outright.
                    throw new AssertionError(e);
                }
            }
        });
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        IconEdit edit = editFromDrawer(home, "Notes");
        ((ListView) edit.findViewById(R.id.screen_edit_app_list)).performItemClick(null, 1, 1);
        IconSelectorFromPack selector = next(edit, IconSelectorFromPack.class).get();
        idleUntil(() -> selector.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        // Loading ends despite the parse error: the loading view is hidden and a no_icon toast is
        // shown.
        assertEquals(app.getString(R.string.no_icon), ShadowToast.getTextOfLatestToast());

        // The pack chosen for all apps: home starts anew and shows the drawer.
        LauncherStore.getPrefs().edit().putBoolean("ICONPACK", true).putString("ICONPACKPACKAGE", broken).commit();
        home.finish();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.performGesture("swipeup");
        idleUntil(() -> true);
        withLabel(home.findViewById(R.id.recyclerView), "Notes");
    }

    /** Picks a 400x100 image (left half red, right half blue), drags it [panX] px and crops it. */
    private void cropPicked(WallpaperSet screen, float panX) throws Exception {
        int[] pixels = new int[400 * 100];
        // The column, i % 400, picks the colour: x from 0 to 199 is red, x from 200 to 399 is
        // blue.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 400 < 200 ? Color.RED : Color.BLUE;
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The screen asked for an image through startActivityForResult; the answer below carries
        // the file's Uri, as a picker would return it.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        View view = screen.findViewById(R.id.image);
        long t = SystemClock.uptimeMillis();
        // DOWN at (100,100), then MOVE and UP at x = 100 + panX, one millisecond apart, form one
        // drag. With panX -5000 the image moves far left, and the icon test expects the crop's
        // left edge to be blue.
        for (int i = 0; i <= 2; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100 + (i > 0 ? panX : 0), 100, 0));
        // crop_image starts the crop; idleUntil then waits until the screen is finishing, which is
        // taken as the result being stored.
        screen.findViewById(R.id.crop_image).performClick();
        idleUntil(screen::isFinishing);
    }

    @Test
    public void customIconIsCroppedFromAPannedImage() throws Exception {
        HomeActivity[] home = new HomeActivity[1];
        int[] id = new int[1];
        IconEdit edit = editFromHome(home, id).get();
        ((ListView) edit.findViewById(R.id.screen_edit_app_list)).performItemClick(null, 0, 0);
        cropPicked(next(edit, WallpaperSet.class).get(), -5000);
        // The cropped icon is stored as PNG bytes in current_icon; pixel (0,0) shows which half of
        // the image survived the pan.
        byte[] icon = (byte[]) stored(id[0], "current_icon");
        assertEquals(Color.BLUE, BitmapFactory.decodeByteArray(icon, 0, icon.length).getPixel(0, 0));
    }

    /** Robolectric's own WallpaperManager shadow needs a class SDK 35 lacks: this one keeps the bitmap set. */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * ARGB_8888 copy of the last bitmap passed to setBitmap, read by the wallpaper test;
         * static, so it outlives the activity that set it.
         */
        static Bitmap wallpaper;
        @Implementation protected void setBitmap(Bitmap bitmap) { wallpaper = bitmap.copy(Bitmap.Config.ARGB_8888, false); }
        /**
         * Accepts the size hint and does nothing with it.
         */
        @Implementation protected void suggestDesiredDimensions(int width, int height) {}
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void wallpaperAndOwnerImageAreCroppedAndStored() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Settings' "System wallpaper" sends SET_WALLPAPER; the system starts what answers it.
        Intent set = new Intent(Intent.ACTION_SET_WALLPAPER);
        ActivityInfo answers = app.getPackageManager().resolveActivity(set, 0).activityInfo;
        assertEquals(WallpaperSet.class.getName(), answers.name);
        // With no pan, the wallpaper set through the shadow keeps the image's red left edge at
        // pixel (0,0).
        cropPicked(Robolectric.buildActivity(WallpaperSet.class, set.setClassName(answers.packageName, answers.name)).setup().get(), 0);
        assertEquals(Color.RED, WallpaperShadow.wallpaper.getPixel(0, 0));
        // The which extra OWNER sends the crop to the owner image instead: the OWNERIMG preference
        // becomes true and a non-empty ownerimg file appears in the files directory.
        cropPicked(Robolectric.buildActivity(WallpaperSet.class, new Intent(app, WallpaperSet.class).putExtra("which", "OWNER")).setup().get(), 0);
        assertTrue(LauncherStore.getPrefs().getBoolean("OWNERIMG", false));
        assertTrue(new File(app.getFilesDir(), "ownerimg").length() > 0);
    }

    @Test
    public void editorWithoutAnItemCloses() {
        // Built with no intent extras and only created, IconEdit is already finishing.
        assertTrue(Robolectric.buildActivity(IconEdit.class).create().get().isFinishing());
    }

    @Test
    public void failedCropClosesTheProgressAndSaysSo() {
        // The which extra DIYicon selects the icon crop, but no image has been picked before crop
        // is pressed.
        WallpaperSet screen = Robolectric.buildActivity(WallpaperSet.class, new Intent(app, WallpaperSet.class).putExtra("which", "DIYicon")).setup().get();
        screen.findViewById(R.id.crop_image).performClick();
        // The progress dialog is the latest dialog at first; waiting until a different dialog
        // becomes latest waits out the background failure.
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        // The new alert carries the alert title and crop_image_wrong message, and the screen
        // itself stays open.
        Dialog said = ShadowDialog.getLatestDialog();
        assertTrue(said.isShowing());
        assertEquals(app.getString(R.string.alert), ((TextView) said.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.crop_image_wrong), ((TextView) said.findViewById(android.R.id.message)).getText().toString());
        assertFalse(screen.isFinishing());
    }
}
