/*
 * Robolectric tests that drive the launcher's settings screens as a user would: clicking
 * preference rows, dragging seek bars, using the grid and colour dialogs, and picking icon packs.
 * They then check the values stored in LauncherStore's shared preferences and, when a HomeActivity
 * is running, what its drawer, dock and home page show. The helpers at the top build activities,
 * walk preference and view trees, and sample a drawable's centre pixel, and every test combines
 * them. Most steps are followed by idling the main looper, so that posted work has run before an
 * assertion reads its result.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dock.ItemInfo;
import app.dock.ShortcutStore;
import app.gl.launcher.AppItem;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

    /**
     * Extras come as alternating key and value pairs, so start(X, "which", "folder") adds the
     * single extra which=folder; an odd count throws on extras[i + 1]. setup() takes the activity
     * through create, start and resume before the looper is idled.
     */
    static <T extends Activity> ActivityController<T> start(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        // Advances the paused main looper's clock by 50 ms and runs every task due within that
        // time; anything posted with a longer delay stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    private static SharedPreferences prefs() {
        return LauncherStore.getPrefs();
    }

    /** Drags a seek bar to progress and lets go. */
    private static void drag(SeekBar bar, int progress) {
        // setProgress alone never calls onStopTrackingTouch, so the listener is called directly;
        // code that reacts only when the thumb is released sees the change this way.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Touches the seek bar through its window where progress lies and lets go: it must be on screen. */
    private static void touch(SeekBar bar, int progress) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // Maps progress onto the track between the paddings, for example window x 0, width 200,
        // paddings 10 and 10, max 10, progress 6 gives 10 + 180 * 6 / 10 = 118; the float division
        // keeps the fraction.
        float x = at[0] + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        float y = at[1] + bar.getHeight() / 2f;
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // Dispatched from the root view, so the touch reaches whichever view lies at that
            // point, just as a real tap would; a seek bar that is not laid out has width 0 and
            // would be missed.
            bar.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    /** In the open colour picker: the hue, full saturation and value, the alpha; then OK. */
    static void pickColour(int hue, int alpha) {
        idle();
        // The dialog most recently shown is taken to be the picker opened by the caller's last
        // click; any other dialog type fails the cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.hueBar)).setProgress(hue);
        ((SeekBar) dialog.findViewById(R.id.alphaBar)).setProgress(alpha);
        View square = dialog.findViewById(R.id.colourSquare);
        // Action 0 is ACTION_DOWN, placed at the square's top-right corner (x equal to its width,
        // y 0); the OK click below then commits the colour.
        square.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, square.getWidth(), 0, 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first and pre-order: a group is added before its children, so the list keeps the order
     * in which the screen shows its entries.
     */
    private static void allPreferences(PreferenceGroup group, List<Preference> out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            out.add(p);
            if (p instanceof PreferenceGroup) allPreferences((PreferenceGroup) p, out);
        }
    }

    private static PreferenceFragmentCompat fragment(GLsettings settings) {
        // Relies on the preference fragment being the only fragment, or at least the first one, in
        // the activity's fragment manager.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Searches the root itself first and then each child subtree in order, returning the first
     * view with the id or null; the cast to T is unchecked.
     */
    private static <T extends View> T find(View root, int id) {
        if (root.getId() == id) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return (T) v;
            }
        }
        return null;
    }

    @Test
    public void settingsEntriesOpenTheirScreensAndGLsettingsShowsThePartNamed() {
        SettingsActivity settings = start(SettingsActivity.class).get();
        List<Preference> all = new ArrayList<>();
        allPreferences(fragment(settings).getPreferenceScreen(), all);
        List<String> opened = new ArrayList<>();
        for (Preference p : all) {
            // Only entries that carry an intent are clicked; categories and plain value
            // preferences are skipped.
            if (p.getIntent() == null) continue;
            p.performClick();
            // getNextStartedActivity removes the intent from the queue, so each click's intent is
            // read exactly once and cannot be counted again for a later entry.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // SizeSettings and WallpaperSet take "TYPE" and GLsettings parts take "which"; either
            // one becomes a suffix of the recorded entry.
            String extra = started.getStringExtra("TYPE") != null ? started.getStringExtra("TYPE") : started.getStringExtra("which");
            // Explicit intents are recorded by short class name; an implicit one, such as the
            // system wallpaper chooser, is recorded by its action.
            opened.add((started.getComponent() != null ? started.getComponent().getShortClassName() : started.getAction())
                    + (extra != null ? " " + extra : ""));
        }
        // The expected order is the depth-first order from allPreferences, so moving an entry on
        // the settings screen changes this list.
        assertEquals(Arrays.asList("g.app.gl.al.activity.SizeSettings home", "g.app.gl.al.activity.SizeSettings dock",
                "g.app.gl.al.activity.DockBackground", "g.app.gl.al.activity.SizeSettings viewges",
                "g.app.gl.al.activity.GestureRegion", "g.app.gl.al.activity.SizeSettings view", "g.app.gl.al.activity.Hidden",
                "g.app.gl.al.activity.SizeSettings folder", "g.app.gl.al.activity.IconPack",
                "g.app.gl.al.activity.WallpaperSet OWNER", "g.app.gl.al.activity.WallpaperSet GUEST",
                Intent.ACTION_SET_WALLPAPER, "g.app.gl.al.activity.LockActivity", "g.app.gl.al.activity.BackUpRestore",
                "g.app.gl.al.activity.HelpHelper", "g.app.gl.al.activity.About"), opened);

        // A part of the list opens GLsettings with "which", as the main menu and FolderPanel start it.
        fragment(settings).findPreference("app_drawer").performClick();
        // The app_drawer entry's intent was not consumed by the loop above, so it is the next one
        // started.
        Intent part = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("app_drawer", part.getStringExtra("which"));
        GLsettings folder = start(GLsettings.class, "which", "folder").get();
        assertEquals("folder", fragment(folder).getPreferenceScreen().getKey());
        // Opened with which=folder, the screen's root is the folder group itself and holds just
        // one preference.
        assertEquals(1, fragment(folder).getPreferenceScreen().getPreferenceCount());
    }

    /** An app with a launcher entry, as installed. */
    private static void install(String pkg) {
        // Registers an activity together with a MAIN/LAUNCHER filter, so that launcher-activity
        // queries to the package manager return it.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static HomeActivity startHome() {
        // Installed before HomeActivity starts, so the first load of the app list already contains
        // notes.
        install("com.example.notes");
        return start(HomeActivity.class).get();
    }

    /** The drawer's entries, opened by a swipe up. */
    private static ViewGroup drawer(HomeActivity home) {
        home.performGesture("swipeup");
        idle();
        // The drawer's entries are the RecyclerView with this id, shown after the swipe-up gesture
        // and the idle that follows it.
        return home.findViewById(R.id.recyclerView);
    }

    private static int centre(Drawable d) {
        // With NATIVE graphics mode the canvas really draws, so the 48×48 bitmap's pixel at (24,
        // 24) is the drawable's actual colour at its centre.
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 48, 48);
        d.draw(new Canvas(b));
        return b.getPixel(24, 24);
    }

    /** On a wider screen, where 5 columns still leave room for a larger icon than the first run's. */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void drawerSizeColumnsAndLabelColourShowInTheDrawerWhenSizeSettingsReturns() {
        HomeActivity home = startHome();
        // The icon height stored on the first run, kept so the test can later show that the slider
        // moved it upward.
        int firstRunIcon = prefs().getInt("IMGHEIGHT", 0);
        ActivityController<SizeSettings> controller = start(SizeSettings.class, "TYPE", "view");
        SizeSettings size = controller.get();
        size.findViewById(R.id.gridButton).performClick();
        Dialog grid = ShadowDialog.getLatestDialog();
        ((NumberPicker) grid.findViewById(R.id.colPicker)).setValue(5);
        // The dialog is cancelled, not confirmed, so the span-count assertion below depends on the
        // picker's value being kept on cancel.
        grid.cancel();
        SeekBar image = size.findViewById(R.id.imageSeek);
        drag(image, image.getMax());
        size.findViewById(R.id.textColorRow).performClick();
        // Hue 120 at full saturation, value and alpha is pure green, which the label colour check
        // below expects as Color.GREEN.
        pickColour(120, 255);
        controller.pause().stop().destroy();
        idle();

        ViewGroup drawer = drawer(home);
        // The drawer's GridLayoutManager span count must equal the 5 columns chosen in the grid
        // dialog.
        assertEquals(5, ((androidx.recyclerview.widget.GridLayoutManager) ((androidx.recyclerview.widget.RecyclerView) drawer).getLayoutManager()).getSpanCount());
        View cell = drawer.getChildAt(0);
        assertTrue(firstRunIcon < prefs().getInt("IMGHEIGHT", 0));
        // The drawer cell's card is sized to the stored height, not to the height from the first
        // run.
        assertEquals(prefs().getInt("IMGHEIGHT", 0), cell.findViewById(R.id.cardView).getLayoutParams().height);
        assertEquals(Color.GREEN, ((TextView) cell.findViewById(R.id.iconName)).getCurrentTextColor());
    }

    @Test
    public void sizeSettingsStoresEachTypesSizesColoursAndGridAndHomeShowsTheNewSize() {
        HomeActivity home = startHome();
        // Puts notes on the home page so that, after the home settings change, there is an icon
        // whose size can be checked.
        ItemInfo notes = new ItemInfo();
        notes.setPackageName("com.example.notes");
        notes.setClassName("com.example.notes.Main");
        ShortcutStore.INSTANCE.placeNewItem(notes);
        int firstRunIcon = prefs().getInt("HOMEIMGHEIGHT", 0);
        // Each row gives the TYPE extra, the prefix of that type's preference keys and its column
        // key; the drawer's prefix is empty, so its keys are plain "IMGHEIGHT" and "TXTSIZE".
        String[][] types = {{"home", "HOME", "HOMECOLUMNNO"}, {"view", "", "COLUMNNO"}, {"viewges", "GES", "GESCOLUMNNO"},
                {"dock", "DOCK", "DOCKITEMSNO"}, {"folder", "FOLDER", "FOLDERCLNNO"}};
        for (String[] t : types) {
            ActivityController<SizeSettings> controller = start(SizeSettings.class, "TYPE", t[0]);
            SizeSettings size = controller.get();
            SeekBar image = size.findViewById(R.id.imageSeek), text = size.findViewById(R.id.textSeek);
            drag(image, image.getMax() / 2);
            drag(text, 3);
            // The stored size is the progress plus the bar's max; for example a max of 100 dragged
            // to 50 stores 150.
            int imageSize = image.getMax() / 2 + image.getMax();
            idle();
            assertEquals(t[0], imageSize, prefs().getInt(t[1] + "IMGHEIGHT", 0));
            assertEquals(t[0], 3 + text.getMax(), prefs().getInt(t[1] + "TXTSIZE", 0));
            GridView grid = size.findViewById(R.id.sizeGrid);
            // The first cell of the size screen's preview grid has to follow the new image size
            // straight away.
            ImageView shown = grid.getChildAt(0).findViewById(R.id.icon);
            assertEquals(t[0], imageSize, shown.getLayoutParams().height);

            // Labels hidden: stored, and the preview's labels take no size.
            ((android.widget.Switch) size.findViewById(R.id.textSwitch)).setChecked(false);
            idle();
            assertFalse(prefs().getBoolean(t[1] + "TXTVISIBLE", true));
            // A hidden label in the preview has a text size of 0.
            assertEquals(0f, ((TextView) grid.getChildAt(0).findViewById(R.id.label)).getTextSize(), 0f);

            // Columns (and rows for home and the drawer) through the grid dialog.
            int columns = prefs().getInt(t[2], 0) == 0 ? 4 : prefs().getInt(t[2], 0);
            size.findViewById(R.id.gridButton).performClick();
            Dialog grid2 = ShadowDialog.getLatestDialog();
            ((NumberPicker) grid2.findViewById(R.id.colPicker)).setValue(columns + 1);
            ((NumberPicker) grid2.findViewById(R.id.rowPicker)).setValue(7);
            grid2.cancel();
            idle();
            assertEquals(t[0], columns + 1, prefs().getInt(t[2], 0));
            assertEquals(t[0], columns + 1, grid.getNumColumns());
            if (t[0].equals("home")) {
                assertEquals(7, prefs().getInt("HOMEROWNO", 0));
                // With 4 columns stored beforehand this reads "7 rows, 5 columns".
                assertEquals(String.format("7 rows, %d columns", columns + 1), ((TextView) size.findViewById(R.id.sizeInfo)).getText().toString());
                size.findViewById(R.id.textColorRow).performClick();
                pickColour(120, 255);
                assertEquals(Color.GREEN, prefs().getInt("HOMETXTCLR", 0));
            }
            if (t[0].equals("folder")) {
                // A folder background keeps an alpha of at least 100.
                size.findViewById(R.id.backColorRow).performClick();
                pickColour(0, 40);
                // Hue 0 with alpha 40 is picked, but the folder background is stored with the
                // alpha raised to 100.
                assertEquals(Color.argb(100, 255, 0, 0), prefs().getInt("FOLDERBACKCLR", 0));
            }
            controller.pause().stop().destroy();
            idle();
            if (t[0].equals("home")) {
                // The home screen shows the new grid and icon size.
                app.dock.HomeGridLayout page = (app.dock.HomeGridLayout) home.pager.getChildAt(0);
                View homeIcon = null;
                for (int i = 0; i < page.getChildCount(); i++) {
                    // The last tagged child wins; its card view is searched for inside it, because
                    // the card sits deeper than the page's direct children.
                    if (page.getChildAt(i).getTag() instanceof ItemInfo) homeIcon = find(page.getChildAt(i), R.id.cardView);
                }
                assertEquals(prefs().getInt("HOMEIMGHEIGHT", 0), homeIcon.getLayoutParams().height);
                assertTrue(firstRunIcon != homeIcon.getLayoutParams().height);
            }
        }
    }

    @Test
    public void dockBackgroundIsStoredWithoutTheLauncherAndDrawnOnTheDock() {
        // In the first pass no launcher is running, which shows that DockBackground saves on its
        // own; in the second pass the home's dock is also checked.
        for (boolean withHome : new boolean[]{false, true}) {
            HomeActivity home = withHome ? startHome() : null;
            ActivityController<DockBackground> controller = start(DockBackground.class);
            DockBackground dock = controller.get();
            // Touched through the window rather than set directly, so the seek bar's real touch
            // path is exercised.
            touch(dock.findViewById(R.id.rightTopSeek), 6);
            drag(dock.findViewById(R.id.strokeSeek), 2);
            // Read before the row is clicked, so the assertions below expect the opposite value.
            boolean top = prefs().getBoolean("DOCKBKmtop", false);
            ((View) dock.findViewById(R.id.topSwitch).getParent()).performClick();
            dock.findViewById(R.id.bkClr).performClick();
            pickColour(240, 255);
            // Paused and stopped but not destroyed; the stored values are asserted after these
            // calls.
            controller.pause().stop();
            assertEquals(6, prefs().getInt("DOCKBKrighttop", 0));
            assertEquals(2, prefs().getInt("DOCKBKstrokesize", 0));
            assertEquals(!top, prefs().getBoolean("DOCKBKmtop", top));
            assertEquals(Color.BLUE, prefs().getInt("DOCKBKbkclr", 0));
            if (home == null) continue;
            View grid = ((ViewGroup) home.findViewById(R.id.dock)).getChildAt(0);
            GradientDrawable background = (GradientDrawable) grid.getBackground();
            // Corner radii come as x/y pairs in the order top-left, top-right, bottom-right,
            // bottom-left, so index 2 is the top-right x radius set to 6.
            assertEquals(6f, background.getCornerRadii()[2], 0f);
            assertEquals(Color.BLUE, background.getColor().getDefaultColor());
            // top is the value before the toggle: when it was true the switch is now off and the
            // margin is 0, otherwise it is 5 dp.
            assertEquals(top ? 0 : HomeActivity.dpToPx(5), ((ViewGroup.MarginLayoutParams) grid.getLayoutParams()).topMargin);
        }
    }

    @Test
    public void gestureRegionStoresPositionAndSizeWithoutTheLauncher() {
        ActivityController<GestureRegion> controller = start(GestureRegion.class);
        GestureRegion region = controller.get();
        // The option views in the grid are found by their tags, which are also the values stored.
        View options = region.findViewById(R.id.grid), main = region.findViewById(R.id.main);
        options.findViewWithTag("top").performClick();
        options.findViewWithTag("noneHorizontal").performClick();
        ((View) region.findViewById(R.id.home_only).getParent()).performClick();
        // Top keeps the upper half of the region, with no side inset.
        assertEquals(0, main.getPaddingTop());
        // Position "top" leaves the region's upper half, so the bottom padding is half of the main
        // view's height.
        assertEquals(main.getHeight() / 2, main.getPaddingBottom());
        assertEquals(0, main.getPaddingLeft());
        controller.pause().stop();
        assertEquals("top", prefs().getString("HOMEGESPOSITION", null));
        assertEquals("noneHorizontal", prefs().getString("HOMEGESHORIZONTALSIZE", null));
        assertTrue(prefs().getBoolean("HOMEGESONMAINHONLY", false));

        // Fill does not keep a zero side inset; vertical sizes apply again.
        controller = start(GestureRegion.class);
        options = controller.get().findViewById(R.id.grid);
        options.findViewWithTag("fill").performClick();
        options.findViewWithTag("largeVertical").performClick();
        controller.pause().stop();
        assertEquals("smallHorizontal", prefs().getString("HOMEGESHORIZONTALSIZE", null));
        assertEquals("largeVertical", prefs().getString("HOMEGESVERTICALSIZE", null));
    }

    /** Taps a row of a ChoiceDialog and waits for the screen's background save. */
    private static void choose(int row, View loading) throws InterruptedException {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The row's view is made from the adapter, since a ListView in a dialog may not have laid
        // out its children yet.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Polls up to 100 times: the sleep gives real time to work running off the main thread,
        // and idle runs what it posts back. The loop ends quietly when the tries run out, and the
        // caller's assertions then fail.
        for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The icon of the cell labelled [label] in [grid]: its colour at the centre. */
    private static int iconOf(ViewGroup grid, String label) {
        // Drawer cells name their label iconName, while preview and home cells use label; the
        // first cell whose text matches is sampled, and no match throws.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView text = find(cell, R.id.iconName);
            if (text == null) text = find(cell, R.id.label);
            if (text != null && label.equals(text.getText().toString())) return centre(((ImageView) find(cell, R.id.icon)).getDrawable());
        }
        throw new AssertionError("no " + label);
    }

    @Test
    public void iconPackListsInstalledPacksItsIconsShowUntilDefaultAndStoresDynamicIconsAndClarity() throws Exception {
        // A fake icon pack: an activity whose MAIN filter carries the THEMES category, which is
        // what the icon pack list looks for.
        ComponentName pack = new ComponentName("com.example.pack", "com.example.pack.Main");
        ActivityInfo info = new ActivityInfo();
        info.packageName = pack.getPackageName();
        info.name = pack.getClassName();
        info.nonLocalizedLabel = "Pack A";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory("org.adw.launcher.THEMES");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(pack, filter);
        // The pack's resources are this app's: its res/xml/appfilter gives notes and mail their icons.
        Resources own = RuntimeEnvironment.getApplication().getResources();
        // ShadowPackageManager.resources supplies the Resources returned for that package;
        // getIdentifier is redirected to this app's package, so the pack's lookups find the app's
        // own resources.
        ShadowPackageManager.resources.put(pack.getPackageName(), new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override public int getIdentifier(String name, String type, String pkg) {
                return own.getIdentifier(name, type, RuntimeEnvironment.getApplication().getPackageName());
            }
        });
        install("com.example.mail");
        HomeActivity home = startHome();
        ItemInfo notes = new ItemInfo();
        notes.setPackageName("com.example.notes");
        notes.setClassName("com.example.notes.Main");
        ShortcutStore.INSTANCE.placeNewItem(notes);
        home.onRefresh();
        idle();
        String notesLabel = LauncherStore.INSTANCE.getAppsByKey().get("com.example.notes/com.example.notes.Main").getLabel();
        String mailLabel = LauncherStore.INSTANCE.getAppsByKey().get("com.example.mail/com.example.mail.Main").getLabel();
        int slate = 0xFF607D8B, grey = 0xFF9E9E9E; // ic_defaulticon, ic_iconpack_placeholder

        IconPack screen = start(IconPack.class).get();
        View loading = screen.findViewById(R.id.loadingLayout);
        ((View) screen.findViewById(R.id.selectedIconPack).getParent()).performClick();
        // Two rows: the default entry at row 0 and Pack A at row 1.
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter().getCount());
        choose(1, loading);
        assertEquals("com.example.pack", prefs().getString("ICONPACKPACKAGE", null));
        assertEquals("Pack A", prefs().getString("ICONPACKPACKAGELABEL", null));
        assertTrue(prefs().getBoolean("ICONPACK", false));
        assertEquals("Pack A", ((TextView) screen.findViewById(R.id.selectedIconPack)).getText().toString());
        // The preview row, the drawer and the home item take the pack's icons.
        GridView row = screen.findViewById(R.id.gridView);
        // Mail and notes get different pack icons, told apart by their centre colours.
        assertEquals(grey, iconOf(row, mailLabel));
        assertEquals(slate, iconOf(row, notesLabel));
        assertEquals(grey, iconOf(drawer(home), mailLabel));
        // The home page's notes item changes too, not only the drawer.
        assertEquals(slate, iconOf((ViewGroup) home.pager.getChildAt(0), notesLabel));

        // Back to the default: ICONPACK is off again, the system icons are back.
        ((View) screen.findViewById(R.id.selectedIconPack).getParent()).performClick();
        choose(0, loading);
        assertFalse(prefs().getBoolean("ICONPACK", true));
        idle();
        // After the return to the default, the notes centre is no longer the pack's colour, in the
        // drawer and on the home page.
        assertTrue(slate != iconOf(drawer(home), notesLabel));
        assertTrue(slate != iconOf((ViewGroup) home.pager.getChildAt(0), notesLabel));

        ((View) screen.findViewById(R.id.isDynamic).getParent()).performClick();
        assertTrue(prefs().getBoolean("SHOULDSHOWDYNAMICICON", false));
        ((View) screen.findViewById(R.id.factorLabel).getParent()).performClick();
        // Row 2 of the clarity dialog stores factor 2, shown as "High".
        choose(2, loading);
        assertEquals(2, prefs().getInt("ICONPACKICONFACTOR", 0));
        assertEquals("High", ((TextView) screen.findViewById(R.id.factorLabel)).getText().toString());
    }

    @Test
    public void iconPackWithAStyledLabelIsListed() {
        ComponentName pack = new ComponentName("com.example.styled", "com.example.styled.Main");
        ActivityInfo info = new ActivityInfo();
        info.packageName = pack.getPackageName();
        info.name = pack.getClassName();
        // Its label is a string resource with a bold part, as the pack's resources give it.
        info.labelRes = R.string.app_name;
        Resources own = RuntimeEnvironment.getApplication().getResources();
        ShadowPackageManager.resources.put(pack.getPackageName(), new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override public CharSequence getText(int id) {
                SpannableString label = new SpannableString("Bold pack");
                // Only "Bold" is bold; flags 0 are passed to setSpan.
                label.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
                return label;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory("org.adw.launcher.THEMES");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(pack, filter);

        IconPack screen = start(IconPack.class).get();
        ((View) screen.findViewById(R.id.selectedIconPack).getParent()).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The listed label must equal the plain text of the spanned label, with the span ignored.
        assertEquals("Bold pack", ((AppItem) list.getAdapter().getItem(1)).getLabel());
    }

    /** Binds the row of the preference with this key and returns its view. */
    private static View row(GLsettings settings, String key) {
        // The rows in the RecyclerView may not be bound, so a view holder is created and bound by
        // hand for the key's position.
        androidx.recyclerview.widget.RecyclerView list = fragment(settings).getListView();
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        // The preference adapter implements PreferencePositionCallback, which maps a key to its
        // adapter position.
        int position = ((PreferenceGroup.PreferencePositionCallback) adapter).getPreferenceAdapterPosition(key);
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void preferencesStoreColoursSeekBarAndGestureSize() {
        GLsettings home = start(GLsettings.class, "which", "home").get();
        drag(row(home, "HOMEGESWIDTH").findViewById(R.id.sample_sb), 7);
        assertEquals(7, prefs().getInt("HOMEGESWIDTH", 0));
        drag(row(home, "GESTXTSIZESPECIAL").findViewById(R.id.text_size_sb), 4);
        assertEquals(4, prefs().getInt("GESTXTSIZESPECIAL", 0));
        TextView shown = row(home, "GESTXTSIZESPECIAL").findViewById(R.id.text);
        // Progress 4 is shown as "40%", ten percent for each step.
        assertEquals("40%", shown.getText().toString());
        assertEquals(View.VISIBLE, shown.getVisibility());

        GLsettings drawer = start(GLsettings.class, "which", "app_drawer").get();
        // The card colour keeps an alpha of at least 80; the other colour is stored as picked.
        fragment(drawer).findPreference("CARDBKGRNDCLR").performClick();
        pickColour(0, 20);
        // The card colour's alpha of 20 is raised to 80, while the icon colour below keeps its 20.
        assertEquals(Color.argb(80, 255, 0, 0), prefs().getInt("CARDBKGRNDCLR", 0));
        fragment(drawer).findPreference("ICONCOLR").performClick();
        pickColour(120, 20);
        assertEquals(Color.argb(20, 0, 255, 0), prefs().getInt("ICONCOLR", 0));
    }

    @Test
    public void drawerCardSwitchedOnShowsThePickedColourAndSwitchedOffNone() {
        install("com.example.notes");
        ActivityController<HomeActivity> home = start(HomeActivity.class);
        for (boolean on : new boolean[]{true, false}) {
            // The home is paused and stopped while GLsettings is in front, then restarted and
            // resumed, like a return to the launcher.
            home.pause().stop();
            ActivityController<GLsettings> settings = start(GLsettings.class, "which", "app_drawer");
            // Each click toggles CARDBKGRND: the first pass switches it on, the second switches it
            // back off.
            row(settings.get(), "CARDBKGRND").performClick();
            if (on) {
                fragment(settings.get()).findPreference("CARDBKGRNDCLR").performClick();
                pickColour(0, 255);
            }
            settings.pause().stop().destroy();
            home.restart().resume();
            idle();
            Drawable card = drawer(home.get()).getBackground();
            // Switched on, the drawer's background is drawn in the picked red; switched off, it
            // has no background at all.
            if (on) assertEquals(Color.RED, centre(card));
            else assertEquals(null, card);
        }
    }
}
