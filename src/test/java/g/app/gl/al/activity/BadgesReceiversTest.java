/*
 * Starts HomeActivity with a Notes app registered as a launcher activity and placed on the first
 * home page. It then feeds the home outside events: notifications, badge-count broadcasts, package
 * added and removed callbacks, pin-shortcut requests and install-shortcut broadcasts. After each
 * event the main looper is idled, so the home's posted updates run before results are read.
 * Results come from the page's icon views, the drawer list, the view and folder databases and the
 * files directory. setUp unregisters the shared registry and closeHome destroys the home, so each
 * started home registers its own receivers. A last test picks a Gmail account through settings.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dock.HomeGridLayout;
import app.dock.ItemInfo;
import app.dock.ShortcutStore;
import app.gl.launcher.BadgeStore;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;
import app.gl.launcher.ReceiverRegistry;
import app.setup.DatabaseManager;
import g.app.gl.al.activity.shortcut.PinShortcutRequestReceiver;
import g.app.gl.al.notification.NotificationListener;

/** Badges from notifications, removed packages, pinned and installed shortcuts, Gmail accounts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BadgesReceiversTest {
    /**
     * The app placed on home in every test; its launcher activity is NOTES + ".Main".
     */
    private static final String NOTES = "com.example.notes";
    private Application app;
    /**
     * Kept so closeHome can pause, stop and destroy the home a test started; it stays null when a
     * test never starts one.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private NotificationListener listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The activity plus a MAIN/LAUNCHER filter make the package manager list Notes as a
        // launchable app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(NOTES, NOTES + ".Main"));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(NOTES, NOTES + ".Main"), launcher);
        // Created without binding; the tests call onNotificationPosted and onNotificationRemoved
        // on it directly.
        listener = Robolectric.buildService(NotificationListener.class).create().get();
        // Another test class's home may still hold the registry's flag; Robolectric dropped its receivers.
        ReceiverRegistry.instance.unregisterReceivers(app);
    }

    /**
     * placeNewItem stores Notes in a free home cell, onRefresh rebuilds the pages from the store,
     * and idling lets the icon views appear.
     */
    private HomeActivity startHomeWithNotes() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        ItemInfo notes = new ItemInfo();
        notes.setPackageName(NOTES);
        notes.setClassName(NOTES + ".Main");
        notes.setLabel("Notes");
        ShortcutStore.INSTANCE.placeNewItem(notes);
        home.onRefresh();
        idle();
        return home;
    }

    /** The home unregisters its receivers when it goes, ready for the next start. */
    @After
    public void closeHome() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home page's icons (cells tagged with their item), by label. */
    private List<View> icons() {
        List<View> views = new ArrayList<>();
        HomeGridLayout page = (HomeGridLayout) home.pager.getChildAt(0);
        // Children without an ItemInfo tag are skipped, so only placed items are returned.
        for (int i = 0; i < page.getChildCount(); i++) if (page.getChildAt(i).getTag() instanceof ItemInfo) views.add(page.getChildAt(i));
        return views;
    }

    private View icon(String label) {
        for (View v : icons()) if (label.equals(((TextView) v.findViewById(R.id.iconName)).getText().toString())) return v;
        return null;
    }

    /**
     * A hidden badge reads as the empty string, so tests compare "1" with "" instead of also
     * checking visibility.
     */
    private static String badge(View icon) {
        TextView badge = icon.findViewById(R.id.badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /**
     * number is 1, so each notification counts once; the package and id identify it to the
     * listener.
     */
    private static StatusBarNotification sbn(String pkg, int id) {
        Notification n = new Notification();
        n.number = 1;
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, 0L);
    }

    private static int rows(String sql, String... args) {
        Cursor c = DatabaseManager.INSTANCE.getViewDb().rawQuery(sql, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void notificationShowsBadgeOnHomeIconAndRemovalClearsIt() {
        startHomeWithNotes();
        StatusBarNotification posted = sbn(NOTES, 7);
        listener.onNotificationPosted(posted);
        idle();
        // One notification makes both the home badge and BadgeStore read 1.
        assertEquals("1", badge(icon("Notes")));
        assertEquals(1, BadgeStore.INSTANCE.getBadge(NOTES)); // what the drawer reads

        listener.onNotificationRemoved(posted);
        idle();
        assertEquals("", badge(icon("Notes")));

        // Once unread counts are disabled for Notes, a new notification from it shows no badge.
        BadgeStore.INSTANCE.disableUnreadFor(NOTES);
        listener.onNotificationPosted(sbn(NOTES, 8));
        idle();
        assertEquals("", badge(icon("Notes")));
    }

    @Test
    public void notificationCountShowsOnTheOpenDrawersEntry() {
        startHomeWithNotes();
        // swipeup opens the drawer, whose recycler view holds the entries checked below.
        home.performGesture("swipeup");
        idle();
        ViewGroup drawer = home.findViewById(R.id.recyclerView);
        // The label is looked up by the package/class key, so the check does not depend on how the
        // drawer names Notes.
        String label = LauncherStore.getAppsByKey().get(NOTES + "/" + NOTES + ".Main").getLabel();
        listener.onNotificationPosted(sbn(NOTES, 7));
        idle();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View entry = drawer.getChildAt(i);
            assertEquals(label.equals(((TextView) entry.findViewById(R.id.iconName)).getText().toString()) ? "1" : "", badge(entry));
        }
        // Exactly two drawer entries are expected, and only the Notes entry shows "1".
        assertEquals(2, drawer.getChildCount());
    }

    @Test
    public void uninstalledAppLeavesHomeFolderAndCache() throws Exception {
        startHomeWithNotes();
        // Folder 5 holds Notes at position 0, and removing the package must delete the folder row
        // too.
        DatabaseManager.INSTANCE.getFolderDb().execSQL("INSERT INTO folder VALUES(5,'Work')");
        DatabaseManager.INSTANCE.getFolderDb().execSQL("INSERT INTO folderapps VALUES(5,?,?,0)", new Object[]{NOTES, NOTES + ".Main"});
        // A cached label under apps/details/<package>/<class>; the whole package directory must be
        // gone after the removal.
        File cached = new File(app.getFilesDir(), "apps/details/" + NOTES + "/" + NOTES + ".Main/label");
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());

        // Goes through the LauncherApps callbacks the running home registered.
        shadowOf(app.getSystemService(LauncherApps.class)).notifyPackageRemoved(NOTES);
        idle();
        assertEquals(0, rows("SELECT * FROM drag_drop_table WHERE pname=?", NOTES));
        Cursor folder = DatabaseManager.INSTANCE.getFolderDb().rawQuery("SELECT * FROM folder", null);
        assertEquals(0, folder.getCount());
        folder.close();
        assertFalse(new File(app.getFilesDir(), "apps/details/" + NOTES).exists());
        // With its only item gone, page 0 holds no icons.
        assertTrue(icons().isEmpty());
    }

    @Test
    public void appInstalledWhileHomeRunsAppearsInTheDrawer() {
        startHomeWithNotes();
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        // Registered like Notes and then announced through the package-added callback while the
        // home runs.
        shadowOf(app.getSystemService(LauncherApps.class)).notifyPackageAdded(mail.getPackageName());
        idle();
        home.performGesture("swipeup");
        idle();
        ViewGroup drawer = home.findViewById(R.id.recyclerView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) labels.add(((TextView) drawer.getChildAt(i).findViewById(R.id.iconName)).getText().toString());
        // The new entry shows the activity's class name as its label.
        assertTrue(labels.contains(mail.getClassName()));
    }

    @Test
    public void homeFolderDrawsItsPreviewAnewWhenAnAppInItIsUninstalled() {
        startHomeWithNotes();
        ItemInfo folder = new ItemInfo();
        // createFolder returns the folder's id, which becomes the item's package name; the folder
        // package as class name marks the item as a folder.
        folder.setPackageName(ShortcutStore.INSTANCE.createFolder());
        folder.setClassName(LauncherStore.getFolderPackage());
        folder.setLabel("Tools");
        ShortcutStore.INSTANCE.placeNewItem(folder);
        for (String pkg : new String[]{"com.example.mail", NOTES}) {
            ItemInfo item = new ItemInfo();
            item.setPackageName(pkg);
            item.setClassName(pkg + ".Main");
            // Each app is saved first and then moved into the folder by its id.
            ShortcutStore.INSTANCE.saveItem(item);
            ShortcutStore.INSTANCE.moveToFolder(item, folder.getPackageName());
        }
        home.onRefresh();
        idle();
        // The preview is compared by identity, so a new drawable object shows the folder drew its
        // preview again.
        Drawable before = ((ImageView) icon("Tools").findViewById(R.id.icon)).getDrawable();
        shadowOf(app.getSystemService(LauncherApps.class)).notifyPackageRemoved("com.example.mail");
        idle();
        assertNotSame(before, ((ImageView) icon("Tools").findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void sameNotificationIdFromTwoAppsCountsForEach() {
        // Both apps use id 3, and Notes must still count 1, so notifications from different
        // packages are not merged by id.
        startHomeWithNotes();
        listener.onNotificationPosted(sbn("com.example.mail", 3));
        listener.onNotificationPosted(sbn(NOTES, 3));
        idle();
        assertEquals("1", badge(icon("Notes")));
    }

    @Test
    public void badgeCountUpdateSetsTheAppsCount() {
        startHomeWithNotes();
        // Sets Notes' count to 4 from the badge_count and badge_count_package_name extras.
        app.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count", 4).putExtra("badge_count_package_name", NOTES));
        idle();
        assertEquals("4", badge(icon("Notes")));
    }

    @Test
    public void widgetPinRequestClosesWithoutStoring() {
        // A widget request carries no ShortcutInfo; the receiver finishes and never calls accept.
        Request widget = new Request(null);
        assertTrue(openPin(widget, LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET).isFinishing());
        assertFalse(widget.accepted);
    }

    /** A pin request the tests answer themselves; accepted records the accept. */
    private static class Request implements IPinItemRequest {
        final ShortcutInfo info;
        boolean accepted;
        Request(ShortcutInfo info) { this.info = info; }
        public boolean isValid() { return true; }
        /**
         * Records the call and returns true, so the receiver sees the accept succeed.
         */
        public boolean accept(Bundle options) { return accepted = true; }
        public ShortcutInfo getShortcutInfo() { return info; }
        public android.appwidget.AppWidgetProviderInfo getAppWidgetProviderInfo() { return null; }
        public Bundle getExtras() { return null; }
        public android.os.IBinder asBinder() { return null; }
    }

    private PinShortcutRequestReceiver openPin(Request request, int type) {
        // Wraps the test's request in a real PinItemRequest and starts the receiver with the
        // confirm-pin action.
        Intent intent = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, new LauncherApps.PinItemRequest(request, type));
        return Robolectric.buildActivity(PinShortcutRequestReceiver.class, intent).setup().get();
    }

    private Request compose() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00FF00);
        // The shortcut id is "compose", and its stored row has cname "++compose", as asserted
        // below.
        return new Request(new ShortcutInfo.Builder(app, "compose").setShortLabel("Compose")
                .setIcon(Icon.createWithBitmap(bitmap)).setIntent(new Intent(Intent.ACTION_VIEW)).build());
    }

    @Test
    public void pinRequestIsShownPlacedAndAccepted_cancelCloses_legacyBroadcastAdds() {
        startHomeWithNotes();
        Request request = compose();
        PinShortcutRequestReceiver pin = openPin(request, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT);
        // The dialog shows the short label before anything is placed.
        assertEquals("Compose", ((TextView) pin.findViewById(R.id.name)).getText().toString());
        pin.findViewById(R.id.place).performClick();
        idle();
        assertTrue(request.accepted && pin.isFinishing());
        // Placing accepts the request, closes the receiver and stores exactly one row.
        assertEquals(1, rows("SELECT * FROM drag_drop_table WHERE cname=?", "++compose"));
        assertNotNull(((ImageView) icon("Compose").findViewById(R.id.icon)).getDrawable());

        Request other = compose();
        PinShortcutRequestReceiver cancelled = openPin(other, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT);
        cancelled.findViewById(R.id.cancel).performClick();
        // Cancelling finishes without accepting and adds no second row.
        assertTrue(cancelled.isFinishing() && !other.accepted);
        assertEquals(1, rows("SELECT * FROM drag_drop_table WHERE cname=?", "++compose"));

        // An app's legacy request with a bitmap icon.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        app.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent().setComponent(new ComponentName(NOTES, NOTES + ".Edit")))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "New note")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap));
        idle();
        // A broadcast shortcut is stored with the add prefix as cname and its target's package as
        // pname.
        assertEquals(1, rows("SELECT * FROM drag_drop_table WHERE pname=? AND cname=?", NOTES, LauncherStore.getAddPrefix()));
        assertTrue(icon("New note") != null);
        // One whose intent names no app: the app that answers it is the shortcut's.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        app.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Ann")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap));
        idle();
        // The package comes from resolving ACTION_DIAL on tel:123 to the dialer's filter.
        assertEquals(1, rows("SELECT * FROM drag_drop_table WHERE pname=? AND cname=?", "com.example.dialer", LauncherStore.getAddPrefix()));
        assertTrue(icon("Call Ann") != null);
    }

    @Test
    public void pinRequestOnAFullFirstPageLandsOnANewPage() {
        startHomeWithNotes();
        // Starting at 1 counts the Notes item already placed, so the loop fills page 0; a 5 by 4
        // grid, for example, gets 19 more items.
        for (int i = 1; i < LauncherStore.getRepository().getRowCount() * LauncherStore.getRepository().getColumnCount(); i++) {
            ItemInfo notes = new ItemInfo();
            notes.setPackageName(NOTES);
            notes.setClassName(NOTES + ".Main");
            ShortcutStore.INSTANCE.placeNewItem(notes);
        }
        openPin(compose(), LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT).findViewById(R.id.place).performClick();
        idle();
        // The pinned shortcut lands on page 1, and the pager grows to two pages.
        assertEquals(1, rows("SELECT * FROM drag_drop_table WHERE cname=? AND pageid=1", "++compose"));
        assertEquals(2, home.pager.getAdapter().getCount());
    }

    @Test
    public void accountPickerListsGoogleAccountsAndStoresTheChoice() {
        AccountManager manager = AccountManager.get(app);
        // Two Google accounts with the mail feature; the picker lists both plus an add-account
        // row, three entries in all.
        for (String name : new String[]{"ann@example.com", "bob@example.com"}) {
            Account account = new Account(name, "com.google");
            shadowOf(manager).addAccount(account);
            shadowOf(manager).setFeatures(account, new String[]{"service_mail"});
        }
        // The settings entry badge_gmail opens the picker.
        GLsettings settings = Robolectric.buildActivity(GLsettings.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("badge_gmail").performClick();
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView list = dialog.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("ann@example.com", list.getAdapter().getItem(0));
        assertEquals("Add another account", list.getAdapter().getItem(2));

        // Ticks the second account and confirms with OK; the choice is stored under GMAILACCOUNTS
        // as the account name.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        dialog.findViewById(R.id.ok).performClick();
        idle();
        assertEquals("bob@example.com", LauncherStore.getPrefs().getString("GMAILACCOUNTS", null));
    }
}
