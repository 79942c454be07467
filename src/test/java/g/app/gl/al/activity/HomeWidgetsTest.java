/*
 * Robolectric tests add widgets and shortcuts the way a user does. A long press on free page space
 * opens the picker; an app is chosen and then one of its entries is long-clicked. Widget providers
 * are registered on the shadow of AUGApplication.appWidgetManager. HomeActivity's
 * startActivityForResult requests for binding, configuring and creating shortcuts are answered
 * through ShadowActivity.receiveResult. Each test checks the resulting WidgetHost or icon view on
 * page 0 and its drag_drop_table row, where a widget's class name carries a "[!hid]" prefix and
 * its id sits in wiid. One test drives the resize and remove menu on a widget that is placed
 * directly.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextClock;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import app.dock.HomeGridLayout;
import app.dock.ItemInfo;
import app.dock.ShortcutStore;
import app.gl.launcher.AUGApplication;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;
import app.setup.DatabaseManager;
import g.app.gl.al.drag.WidgetHost;

/** Widgets and shortcuts added from the picker, and the widget menu, as a user does them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeWidgetsTest {
    /**
     * Package names used both as provider packages and as the labels the picker lists apps by.
     */
    private static final String WEATHER = "com.example.weather", CLOCK = "com.example.clock";
    private Application app;

    @Before
    public void installApps() {
        app = RuntimeEnvironment.getApplication();
        // The same store activity HomeActivityTest installs as the dock's first-start default.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"));
    }

    /**
     * Registers a Main activity so the package is known, then a provider with a fixed minHeight of
     * 60. The provider's label comes from the ActivityInfo in providerInfo, and configure may be
     * null for a provider with no setup screen.
     */
    private AppWidgetProviderInfo provider(String pkg, String label, int minWidth, ComponentName configure) {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + ".Provider");
        info.configure = configure;
        info.minWidth = minWidth;
        info.minHeight = 60;
        info.providerInfo = activityInfo(info.provider, label);
        shadowOf(AUGApplication.appWidgetManager).addInstalledProvider(info);
        return info;
    }

    private static ActivityInfo activityInfo(ComponentName cn, String label) {
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = cn.getPackageName();
        ai.name = cn.getClassName();
        ai.nonLocalizedLabel = label;
        ai.applicationInfo = new ApplicationInfo();
        ai.applicationInfo.packageName = cn.getPackageName();
        ai.applicationInfo.targetSdkVersion = 35;
        return ai;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HomeActivity start(ActivityController<HomeActivity> controller) {
        controller.setup();
        idle();
        return controller.get();
    }

    private static HomeGridLayout page(HomeActivity home) {
        return (HomeGridLayout) home.pager.getChildAt(0);
    }

    /**
     * Coordinates are in the activity's window. Waiting one second lets the long-press timer fire
     * before UP, and the final idle lets the picker or menu appear.
     */
    static void longPress(HomeActivity home, float x, float y) {
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void longPressView(HomeActivity home, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        longPress(home, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** The grid of the picker layer on top. */
    static GridView pickerGrid(HomeActivity home) {
        ViewGroup holder = home.findViewById(R.id.homeHolder);
        // The picker layer is assumed to be the last child added to homeHolder; its grid is found
        // inside that layer.
        return holder.getChildAt(holder.getChildCount() - 1).findViewById(R.id.appsArea);
    }

    private static int position(GridView grid, String label) {
        // Builds each cell's view afresh with a null convertView and compares its name text.
        // Returns -1 when no entry matches.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.app_icon_name);
            if (label.contentEquals(name.getText())) return i;
        }
        return -1;
    }

    /** Opens the picker on a free spot of the page, then chooses an app and one of its entries. */
    private static void pick(HomeActivity home, String appLabel, String entry) {
        longPress(home, 100, 100);
        GridView apps = pickerGrid(home);
        // Clicking an app replaces the grid's content with that app's entries, so the grid is
        // looked up again before searching.
        apps.performItemClick(null, position(apps, appLabel), 0);
        GridView entries = pickerGrid(home);
        int at = position(entries, entry);
        // The long-click listener is called directly with a freshly built view, since the grid's
        // own item views are not laid out.
        entries.getOnItemLongClickListener().onItemLongClick(entries, entries.getAdapter().getView(at, null, entries), at, at);
        idle();
    }

    private static Cursor row(String where, String arg) {
        // Column indexes are 0 cname, 1 spanx, 2 spany, 3 wiid, 4 label. The cursor is left open
        // for the caller to close.
        Cursor c = DatabaseManager.INSTANCE.getViewDb().rawQuery("SELECT cname,spanx,spany,wiid,label FROM drag_drop_table WHERE " + where, new String[]{arg});
        c.moveToFirst();
        return c;
    }

    private static View itemView(HomeActivity home, Class<?> type) {
        // Returns the first child of page 0 that is an instance of the class, or null when there
        // is none.
        for (int i = 0; i < page(home).getChildCount(); i++) if (type.isInstance(page(home).getChildAt(i))) return page(home).getChildAt(i);
        return null;
    }

    @Test
    public void longPressOnFreeAreaAddsBoundAndConfiguredWidgetThatComesBackAfterRestart() {
        ComponentName configure = new ComponentName(WEATHER, WEATHER + ".Setup");
        provider(WEATHER, "Weather", 60, configure);
        provider(CLOCK, "Clock", 200, null);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        HomeActivity home = start(controller);
        longPress(home, 100, 100);
        GridView apps = pickerGrid(home);
        // Both provider packages are listed at indexes above 0.
        assertTrue(position(apps, WEATHER) > 0 && position(apps, CLOCK) > 0);
        // Closes the picker, so pick() opens it again from a clean page.
        home.onBackPressed();

        pick(home, WEATHER, "Weather");
        ShadowActivity shadow = shadowOf(home);
        // Binding has not been allowed, so the first request is the bind activity, which carries
        // the newly allocated widget id.
        ShadowActivity.IntentForResult bind = shadow.getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        int id = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        shadow.receiveResult(bind.intent, Activity.RESULT_OK, null);
        // Once binding is granted, the provider's configure activity is requested with the same
        // id. The widget appears only after that result.
        ShadowActivity.IntentForResult setup = shadow.getNextStartedActivityForResult();
        assertEquals(configure, setup.intent.getComponent());
        assertEquals(id, setup.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        shadow.receiveResult(setup.intent, Activity.RESULT_OK, null);
        assertEquals(id, ((ItemInfo) itemView(home, WidgetHost.class).getTag()).getWidgetId());
        Cursor c = row("wiid=?", String.valueOf(id));
        assertEquals("[!hid]" + WEATHER + ".Provider", c.getString(0));
        c.close();

        // Full teardown and a fresh activity prove that the widget is rebuilt from the stored row.
        controller.pause().stop().destroy();
        HomeActivity again = start(Robolectric.buildActivity(HomeActivity.class));
        assertEquals(id, ((ItemInfo) itemView(again, WidgetHost.class).getTag()).getWidgetId());
    }

    @Test
    public void shortcutActivityFromPickerPlacesItsShortcutWhichStartsItsIntent() {
        ComponentName maker = new ComponentName("com.example.contacts", "com.example.contacts.MakeShortcut");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        // LauncherActivityInfo has no public constructor, so the test builds one by reflection
        // around the shortcut maker's ActivityInfo and the current user.
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class, ClassParameter.from(Context.class, app),
            ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(activityInfo(maker, "Direct call"), new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle())));
        // Registers the maker as a shortcut config activity for the current user.
        shadowOf(LauncherStore.getLauncherApps()).addShortcutConfigActivity(Process.myUserHandle(), info);
        HomeActivity home = start(Robolectric.buildActivity(HomeActivity.class));

        pick(home, "com.example.contacts", "Direct call");
        ShadowActivity.IntentForResult create = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, create.intent.getAction());
        assertEquals(maker, create.intent.getComponent());
        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123"));
        // The result supplies the shortcut's intent, name and an 8 x 8 bitmap icon.
        shadowOf(home).receiveResult(create.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, call)
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Ann").putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        View icon = itemView(home, ViewGroup.class);
        assertEquals("Call Ann", ((TextView) icon.findViewById(R.id.iconName)).getText().toString());
        // Clears earlier starts, so the next started activity is the one the click launches.
        shadowOf(app).clearNextStartedActivities();
        icon.performClick();
        // filterEquals compares action, data, type, class, package and categories, not extras.
        assertTrue(call.filterEquals(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void clockFromPickersWidgetsEntryIsPlacedAndShowsTimeAndDate() {
        // A phone wide enough for four columns; the system lists the launcher's own widget receivers as providers.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), 0)) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(app, receiver.activityInfo.name);
            shadowOf(AUGApplication.appWidgetManager).addInstalledProvider(info);
        }
        // With binding allowed, the picker places the widget without a bind request.
        shadowOf(AUGApplication.appWidgetManager).setAllowedToBindAppWidgets(true);
        HomeActivity home = start(Robolectric.buildActivity(HomeActivity.class));
        pick(home, app.getString(R.string.wid_picker_label), app.getString(R.string.clockHeading));
        Cursor c = row("cname=?", "[!hid]g.app.gl.widgets.SideClockWidget");
        // On this screen size the side clock takes 4 columns and 2 rows.
        assertEquals("4x2", c.getInt(1) + "x" + c.getInt(2));
        int id = c.getInt(3);
        c.close();
        ViewGroup host = (ViewGroup) itemView(home, WidgetHost.class);
        assertEquals(id, ((ItemInfo) host.getTag()).getWidgetId());

        // Asked for its views, the provider sends the time and the date, which the widget's host view shows.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, "g.app.gl.widgets.SideClockWidget"))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        idle();
        // The shadow manager builds the widget's view from the RemoteViews the provider sent for
        // this id.
        ViewGroup clock = (ViewGroup) shadowOf(AUGApplication.appWidgetManager).getViewFor(id);
        ((ViewGroup) host.getChildAt(0)).addView(clock);
        String shown = ((TextClock) clock.getChildAt(0)).getText() + "|" + ((TextClock) clock.getChildAt(1)).getText();
        // The first TextClock shows hour:minutes, and the second shows a three-letter day, the day
        // number and a three-letter month.
        assertTrue(shown, shown.matches("\\d{1,2}:\\d\\d\\|\\w{3}, \\d{1,2} \\w{3}"));
    }

    @Test
    public void longPressOnWidgetShowsMenuThatResizesAndRemovesIt() {
        AppWidgetProviderInfo provider = provider(WEATHER, "Weather", 60, null);
        HomeActivity home = start(Robolectric.buildActivity(HomeActivity.class));
        View widget = placeWidget(home, provider);
        int id = ((ItemInfo) widget.getTag()).getWidgetId();
        // The widget is one cell wide, so its width is one cell.
        int cell = widget.getWidth();

        longPressView(home, widget);
        home.findViewById(R.id.resizeBtn).performClick();
        // The handle for the right edge is found by its tag, anywhere under homeHolder.
        View right = ((ViewGroup) home.findViewById(R.id.homeHolder)).findViewWithTag("right");
        idle();
        // The right edge's handle sits halfway down the widget.
        int[] w = new int[2], r = new int[2];
        widget.getLocationOnScreen(w);
        right.getLocationOnScreen(r);
        // Allows a 1 px difference between the vertical centres.
        assertEquals(w[1] + widget.getHeight() / 2, r[1] + right.getHeight() / 2, 1);
        long t = SystemClock.uptimeMillis();
        // The handle is held for 300 ms and then moved from x = cell to x = 2 * cell, a drag of
        // one cell that raises spanx from 1 to 2.
        right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cell, 30, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        right.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 2 * cell, 30, 0));
        right.dispatchTouchEvent(MotionEvent.obtain(t, t + 350, MotionEvent.ACTION_UP, 2 * cell, 30, 0));
        Cursor c = row("wiid=?", String.valueOf(id));
        assertEquals(2, c.getInt(1));
        c.close();
        assertEquals(2 * cell, widget.getLayoutParams().width);
        // The handle's grandparent is the resize frame. A click on the frame removes it from the
        // view tree.
        View frame = (View) right.getParent().getParent();
        frame.performClick();
        assertNull(frame.getParent());

        longPressView(home, widget);
        // Removing the widget deletes its row and detaches its view.
        home.findViewById(R.id.removeBtn).performClick();
        idle();
        Cursor gone = row("wiid=?", String.valueOf(id));
        assertEquals(0, gone.getCount());
        gone.close();
        assertNull(widget.getParent());
    }

    /** A widget already on page 0 at cell (0, 0). */
    private static View placeWidget(HomeActivity home, AppWidgetProviderInfo provider) {
        // The id comes from the application's widget host and is bound straight on the shadow
        // manager, skipping the bind activity.
        int id = AUGApplication.appWidgetHost.allocateAppWidgetId();
        shadowOf(AUGApplication.appWidgetManager).bindAppWidgetId(id, provider.provider);
        ItemInfo item = new ItemInfo();
        // Page 0's tag holds its page id, so the item is stored on that page. No cell is set, so
        // the row uses the ItemInfo default for its cell.
        item.setPageId((Integer) page(home).getTag());
        item.setPackageName(provider.provider.getPackageName());
        item.setClassName("[!hid]" + provider.provider.getClassName());
        item.setWidgetId(id);
        ShortcutStore.INSTANCE.saveItem(item);
        home.onRefresh();
        idle();
        return itemView(home, WidgetHost.class);
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void widgetSpanUsesFractionalDensityWhenBindIsAllowed() {
        provider(CLOCK, "Clock", 100, null);
        shadowOf(AUGApplication.appWidgetManager).setAllowedToBindAppWidgets(true);
        HomeActivity home = start(Robolectric.buildActivity(HomeActivity.class));
        pick(home, CLOCK, "Clock");
        // No bind or configure request is made, because binding is allowed and the provider has no
        // configure activity.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        // 100 px at density 0.75 is 133 dp: two columns.
        Cursor c = row("cname=?", "[!hid]" + CLOCK + ".Provider");
        assertEquals(2, c.getInt(1));
        c.close();
    }

    @Test
    public void refusedBindPlacesNothing() {
        provider(WEATHER, "Weather", 60, null);
        HomeActivity home = start(Robolectric.buildActivity(HomeActivity.class));
        pick(home, WEATHER, "Weather");
        ShadowActivity.IntentForResult bind = shadowOf(home).getNextStartedActivityForResult();
        // Cancelling the bind must leave no view and no row with a widget id.
        shadowOf(home).receiveResult(bind.intent, Activity.RESULT_CANCELED, null);
        assertNull(itemView(home, WidgetHost.class));
        assertEquals(0, row("wiid>=?", "0").getCount());
    }

    @Test
    public void reconfigurableAmongOtherFeaturesOffersConfigure() {
        ComponentName configure = new ComponentName(WEATHER, WEATHER + ".Setup");
        AppWidgetProviderInfo provider = provider(WEATHER, "Weather", 60, configure);
        // Reconfigurable is set together with optional configuration, so the menu must still offer
        // configure when other feature flags are present.
        provider.widgetFeatures = AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE | AppWidgetProviderInfo.WIDGET_FEATURE_CONFIGURATION_OPTIONAL;
        HomeActivity home = start(Robolectric.buildActivity(HomeActivity.class));
        View widget = placeWidget(home, provider);
        longPressView(home, widget);
        // The pin button is the one the menu shows as configure for this widget.
        View configureButton = home.findViewById(R.id.pinBtn);
        assertEquals(View.VISIBLE, configureButton.getVisibility());
        shadowOf(app).clearNextStartedActivities();
        configureButton.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(configure, started.getComponent());
        // The configure activity receives the placed widget's id.
        assertEquals(((ItemInfo) widget.getTag()).getWidgetId(), started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
