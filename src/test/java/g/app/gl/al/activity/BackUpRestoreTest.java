/*
 * Drives BackUpRestore end to end. setUp clears the preferences, resets the drag-and-drop tables,
 * starts the screen and registers Documents under the documents authority, so picker results
 * resolve to a real temporary file. Each test presses a button and answers the section chooser and
 * the document picker in the order the screen asks for them. It then polls until the result
 * dialog's message appears. Backups are checked by decoding the Base64 file, and restores by
 * reading preferences and tables back, including a widget rebound to a newly allocated id.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.BackupManager;
import app.dock.ShortcutStore;
import app.gl.launcher.AUGApplication;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;
import app.setup.DatabaseManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The backup and restore jobs, driven from the screen's buttons with the pickers answered. */
@RunWith(RobolectricTestRunner.class)
public class BackUpRestoreTest {
    /**
     * Package of the home row and the widget providers in the restore test.
     */
    private static final String PKG = "com.example.clock";
    /**
     * Section markers in the form "[NAME]->"; the list is passed to BackupManager.backup, and a
     * full backup must contain each one.
     */
    private static final String[] TAGS = {"[HOME]->", "[DOCK-BK]->", "[HOME-GES-UI]->", "[APP-DRAWER]->",
            "[HOME-GESTURE]->", "[SWIPE]->", "[LOOK-FEEL]->", "[FOLDER]->", "[SECURITY]->", "[LOCKER]->"};
    /**
     * Set afresh in setUp before each test; views is the view database handle that query() reads.
     */
    private Context app;
    private SharedPreferences prefs;
    private SQLiteDatabase views;
    private BackUpRestore screen;

    @Before
    public void setUp() {
        // What the home screen has done before its settings open.
        app = RuntimeEnvironment.getApplication();
        LauncherStore.initialize(app);
        prefs = LauncherStore.getPrefs();
        prefs.edit().clear().commit();
        DatabaseManager.instance.openAllDatabases(app);
        // Resets the drag-and-drop tables, so restored rows and counts are not mixed with earlier
        // ones.
        DatabaseManager.instance.resetDragDropTables();
        views = DatabaseManager.instance.getViewDb();
        screen = Robolectric.buildActivity(BackUpRestore.class).setup().get();
        Robolectric.setupContentProvider(Documents.class, "documents");
    }

    @After
    public void tearDown() {
        DatabaseManager.instance.closeAllDatabases();
    }

    /**
     * Polls up to 500 times, each time idling the main looper and then sleeping 10 ms, so the work
     * has about five seconds; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Gives the empty string when there is no dialog or no android.R.id.message view, so waitFor
     * conditions never see null.
     */
    private static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Ticks every row of the section chooser and presses OK. */
    private static void chooseAll() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView list = chooser.findViewById(R.id.list);
        // Clicks each row through the ListView, so the list's own item-click handling ticks it.
        for (int i = 0; i < list.getCount(); i++) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        chooser.findViewById(R.id.ok).performClick();
    }

    /** The document the picker hands back, by name, as a documents provider serves it. */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; pick sets it before delivering
         * the result, and query and openFile serve it for any URI.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row with the file's name and length and ignores the URI, projection,
         * selection and order.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            row.addRow(new Object[]{file.getName(), file.length()});
            return row;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the real file in the mode requested, so a backup written through the provider
            // lands in the temp file the test later reads.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Answers the document picker the screen started with the document of [file]. */
    private void pick(String action, File file) {
        // Takes the next activity started for a result and asserts its action; the result goes
        // back with that same request intent, so the screen's request code matches.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        Documents.file = file;
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents/" + file.getName())));
    }

    @Test
    public void backUpWritesEachChosenSectionToThePickedFile() throws Exception {
        // These three keys lie in different sections, and in the decoded text they appear as
        // strokeSize, rowNo and advancedPrivacy.
        prefs.edit().putInt("DOCKBKstrokesize", 7).putInt("ROWNO", 6).putBoolean("FOR_OWNER_ONLY", true).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = File.createTempFile("backup", ".aug");

        // Backup asks for the sections first and then for the create-document picker, the opposite
        // order from restore below.
        screen.findViewById(R.id.backUp).performClick();
        chooseAll();
        pick(Intent.ACTION_CREATE_DOCUMENT, file);
        waitFor(() -> ("Backup saved as " + file.getName()).equals(latestDialogText()));

        // The file is Base64 without padding over UTF-8 text; the decoded text starts with the
        // version header and holds every section marker.
        String text = new String(Base64.decode(Files.readString(file.toPath()), Base64.NO_PADDING), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("VERSION=52,height="));
        for (String tag : TAGS) assertTrue(tag, text.contains(tag));
        assertTrue(text.contains("strokeSize=7") && text.contains("rowNo=6") && text.contains("advancedPrivacy=true"));
    }

    @Test
    public void restoreBringsBackPrefsAndTablesRebindsWidgetsAndEndsInRestart() throws Exception {
        // An installed app with a widget provider.
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PKG;
        activity.name = PKG + ".Main";
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = PKG;
        // LauncherActivityInfo is built by reflection from a LauncherActivityInfoInternal and
        // added to the shadow LauncherApps for the current user.
        shadowOf(app.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(),
                ReflectionHelpers.callConstructor(LauncherActivityInfo.class, ClassParameter.from(Context.class, app),
                        ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(activity, null, Process.myUserHandle()))));
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName(PKG, PKG + ".Clock");
        AppWidgetManager widgets = AUGApplication.companion.getAppWidgetManager();
        // Only the Clock provider is installed, so the .Gone row has none; allowing binding lets
        // the restore bind widget ids without being refused.
        shadowOf(widgets).addInstalledProvider(provider);
        shadowOf(widgets).setAllowedToBindAppWidgets(true);

        // The values differ from each other and from the defaults, so a swapped key in the restore
        // would show; ROWNO is later set to 3 and must come back as 7.
        prefs.edit().putInt("DOCKBKstrokesize", 7).putInt("HOMEROWNO", 6).putInt("ROWNO", 7)
                .putInt("GESTXTSIZECURRENT", 9).putInt("GESTXTSIZESPECIAL", 8).commit();
        // Pages 0 and 1 and folder -100 are expected back as the string "0,1|-100".
        views.execSQL("INSERT INTO page_table VALUES(0),(1)");
        views.execSQL("INSERT INTO drag_drop_folder_table VALUES(-100)");
        // The placeholders fill, in order, id, pageid, x, y, spanx, another number, pname, cname,
        // label, a null, the icon blob and an empty text; the thirteenth column is fixed at 0.
        String row = "INSERT INTO drag_drop_table VALUES(?,?,?,?,?,?,?,?,?,?,?,?,0)";
        views.execSQL(row, new Object[]{1, 1, 2, 3, 1, 1, PKG, PKG + ".Main", "Clock, Alarm & Timer", null, new byte[]{1, 2, 3}, ""});
        // A widget whose provider is gone by the restore: it is skipped, the next one is still bound.
        views.execSQL(row, new Object[]{3, 0, 0, 2, 4, 2, PKG, LauncherStore.getWidgetPrefix() + PKG + ".Gone", "Gone", null, null, ""});
        // A widget row stores the widget prefix plus the provider class in cname; id 2 is the row
        // whose new wiid is checked at the end.
        views.execSQL(row, new Object[]{2, 0, 0, 0, 4, 2, PKG, LauncherStore.getWidgetPrefix() + PKG + ".Clock", "Clock", null, null, ""});
        BackupManager backUp = new BackupManager(screen);
        // Builds a backup of all ten sections in memory; getOutput is the Base64 text written to
        // the file.
        backUp.backup(Arrays.asList(TAGS));
        File file = File.createTempFile("backup", ".aug");
        Files.writeString(file.toPath(), backUp.getOutput());

        // Clearing, setting ROWNO to 3 and emptying the tables means every value asserted
        // afterwards must have come from the file.
        prefs.edit().clear().putInt("ROWNO", 3).commit();
        DatabaseManager.instance.resetDragDropTables();
        screen.findViewById(R.id.restore).performClick();
        // Restore asks for the file before it asks for the sections.
        pick(Intent.ACTION_OPEN_DOCUMENT, file);
        chooseAll();
        waitFor(() -> app.getString(R.string.restore_done).equals(latestDialogText()));

        assertEquals(Arrays.asList(7, 6, 7, 9, 8), Arrays.asList(prefs.getInt("DOCKBKstrokesize", 0), prefs.getInt("HOMEROWNO", 0),
                prefs.getInt("ROWNO", 0), prefs.getInt("GESTXTSIZECURRENT", 0), prefs.getInt("GESTXTSIZESPECIAL", 0)));
        assertEquals("0,1|-100", query("SELECT group_concat(pageid) FROM page_table") + "|" + query("SELECT group_concat(id) FROM drag_drop_folder_table"));
        try (Cursor home = views.rawQuery("SELECT pageid,x,y,label,icon FROM drag_drop_table WHERE id=1", null)) {
            assertTrue(home.moveToFirst());
            // The label holds a comma and an ampersand and must be read back whole, so separators
            // inside text survive the round trip.
            assertEquals("1,2,3,Clock, Alarm & Timer", home.getInt(0) + "," + home.getInt(1) + "," + home.getInt(2) + "," + home.getString(3));
            assertArrayEquals(new byte[]{1, 2, 3}, home.getBlob(4));
        }
        // wiid holds the id allocated during the restore, and the widget manager must report it
        // bound to the Clock provider.
        int widgetId = Integer.parseInt(query("SELECT wiid FROM drag_drop_table WHERE id=2 AND spanx=4"));
        assertEquals(provider.provider, widgets.getAppWidgetInfo(widgetId).provider);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void restoredDefaultGesturesStillOpenPickerTurnPagesAndOpenDrawer() throws Exception {
        // The first start writes the default gestures; a second page to turn to.
        Robolectric.buildActivity(HomeActivity.class).setup().get().finish();
        // createPage adds page 1, which the right-to-left drag later turns to.
        ShortcutStore.INSTANCE.createPage();
        BackupManager backUp = new BackupManager(screen);
        backUp.backup(Arrays.asList(TAGS));
        File file = File.createTempFile("backup", ".aug");
        Files.writeString(file.toPath(), backUp.getOutput());
        screen.findViewById(R.id.restore).performClick();
        pick(Intent.ACTION_OPEN_DOCUMENT, file);
        chooseAll();
        waitFor(() -> app.getString(R.string.restore_done).equals(latestDialogText()));

        // Home starts anew in place of the restart (which would end the test's VM).
        ShadowDialog.getLatestDialog().dismiss();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup holder = home.findViewById(R.id.homeHolder);
        // A long press on empty home space shows the widget picker grid, and back closes it before
        // the drags.
        HomeWidgetsTest.longPress(home, 100, 100);
        assertNotNull(HomeWidgetsTest.pickerGrid(home));
        home.onBackPressed();
        // A leftward drag goes to page 1, a rightward one back to page 0, and an upward one shows
        // the drawer.
        DrawerTest.drag(holder, 400, 300, 100, 300);
        assertEquals(1, home.pager.getCurrentItem());
        DrawerTest.drag(holder, 100, 300, 400, 300);
        assertEquals(0, home.pager.getCurrentItem());
        DrawerTest.drag(holder, 200, 400, 200, 100);
        assertEquals(View.VISIBLE, home.findViewById(R.id.drawerHolder).getVisibility());
    }

    /**
     * Returns the first column of the first row as text, or null when there are no rows, and
     * closes the cursor either way.
     */
    private String query(String sql) {
        try (Cursor c = views.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void fileThatIsNotABackupIsRefused() throws Exception {
        // Plain text is refused as soon as the file is picked, without the section chooser being
        // answered.
        File file = File.createTempFile("notes", ".aug");
        Files.writeString(file.toPath(), "Shopping list");
        screen.findViewById(R.id.restore).performClick();
        pick(Intent.ACTION_OPEN_DOCUMENT, file);
        waitFor(() -> latestDialogText().startsWith(app.getString(R.string.restore_not_backup)));
    }

    @Test
    public void damagedSectionEndsWithoutRestart() throws Exception {
        BackupManager backUp = new BackupManager(screen);
        // An empty section list still yields the header, which is decoded and reused so the file
        // reaches the chooser.
        backUp.backup(Arrays.asList());
        String header = new String(Base64.decode(backUp.getOutput(), Base64.NO_PADDING), StandardCharsets.UTF_8);
        File file = File.createTempFile("backup", ".aug");
        // Only the DOCK-BK section follows the header, with the single entry bkClr=red.
        Files.writeString(file.toPath(), Base64.encodeToString((header + "[DOCK-BK]->bkClr=red <-[END]->").getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING));
        screen.findViewById(R.id.restore).performClick();
        pick(Intent.ACTION_OPEN_DOCUMENT, file);
        chooseAll();
        // The progress dialog closes and no restart dialog follows it.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
