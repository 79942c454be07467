/*
 * Exercises HomeActivity's gestures end to end: each test writes a row into the swipe table and
 * replays touches on the MainHomeHolder. It then idles the main looper and checks what the gesture
 * caused through Robolectric shadows, such as started intents, permission requests, toasts, camera
 * torch state or accessibility events. The long-press test instead holds a touch on the dock and
 * walks the entries of the menu dialog that appears. Each shadow query consumes what it returns,
 * so every check sees only the effect of the last gesture.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import app.gl.launcher.AdminReceiver;
import app.gl.launcher.ExpandNotificationAccessibilityService;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;
import app.setup.DatabaseManager;
import g.app.gl.al.views.MainHomeHolder;

/** Home gestures set to an app, a quick action or a global action, as the user swipes right on home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GestureActionsTest {
    /**
     * Application whose shadow records started activities and granted permissions throughout each
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling after setup runs the work home posted while starting, so it is settled before any
     * touch is sent.
     */
    private HomeActivity start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Sets the swiperight row to pname/cname and swipes right on home. */
    private static void swipeRight(HomeActivity home, String pname, String cname) {
        // Fifty px right and 1 px down per step: six steps travel 300 px across and only 6 px
        // down, a clearly horizontal stroke.
        swipe(home, "swiperight", 50, 1, pname, cname);
    }

    /** Sets the row of the gesture type to pname/cname and swipes on home by (dx, dy) a step from (100, 100). */
    private static void swipe(HomeActivity home, String type, int dx, int dy, String pname, String cname) {
        // Deleting first leaves a single row for the type, so the gesture reads only the values
        // just written even if an earlier call used the same type.
        DatabaseManager.INSTANCE.getSwipeDb().execSQL("DELETE FROM swipe WHERE type=?", new Object[]{type});
        DatabaseManager.INSTANCE.getSwipeDb().execSQL("INSERT INTO swipe VALUES(?,?,?)", new Object[]{type, pname, cname});
        MainHomeHolder holder = home.findViewById(R.id.homeHolder);
        long t = SystemClock.uptimeMillis();
        // Seven events, i from 0 to 6: a down at (100, 100), five moves and an up at (100 + 6dx,
        // 100 + 6dy), each 10 ms after the last, so the stroke lasts 60 ms.
        for (int i = 0; i <= 6; i++) {
            MotionEvent ev = MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100 + dx * i, 100 + dy * i, 0);
            holder.dispatchTouchEvent(ev);
            // Each obtained event is handed back to the pool once dispatched.
            ev.recycle();
        }
        // Runs whatever the gesture posted, such as starting an activity or showing a toast,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressOpensMainMenuWhoseEntriesStartTheirScreens() {
        HomeActivity home = start();
        // Last, with Hidden's "Hide menu" option on, the hidden apps entry opens help instead.
        Class<?>[] screens = {SettingsActivity.class, GLsettings.class, LockActivity.class, Hidden.class, HelpHelper.class, HelpHelper.class};
        // A free spot of the dock (a free spot of a page opens the widget picker).
        View dock = home.findViewById(R.id.dock);
        // The touch point is 20 px inside the dock's right edge at its vertical middle, taken from
        // the dock's position on screen.
        int[] at = new int[2];
        dock.getLocationOnScreen(at);
        float x = at[0] + dock.getWidth() - 20, y = at[1] + dock.getHeight() / 2f;
        for (int i = 0; i < screens.length; i++) {
            // Entries 0 to 4 are clicked in turn; the sixth pass clicks entry 3 again with
            // HIDEDHIDEMENU now set, so that entry starts HelpHelper instead of Hidden.
            int entry = i == 5 ? 3 : i;
            if (i == 5) LauncherStore.getPrefs().edit().putBoolean("HIDEDHIDEMENU", true).commit();
            long t = SystemClock.uptimeMillis();
            home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Holding a full second of looper time before the up lets the long-press timeout fire,
            // and that shows the menu dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            // The newest dialog is read on every pass, since each long press shows a fresh menu of
            // five entries.
            ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.list);
            assertEquals(5, menu.getCount());
            // The row view comes from the adapter so that performItemClick has a view to hand to
            // the click listener.
            menu.performItemClick(menu.getAdapter().getView(entry, null, menu), entry, entry);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // screen its own click started.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // GLsettings is told through the which extra to open on its drawer section.
            if (i == 1) assertEquals("app_drawer", started.getStringExtra("which"));
        }
    }

    @Test
    public void gestureLaunchesAppTogglesTorchAfterPermissionAndOpensWifiSettings() {
        // Registering the component lets the launch intent resolve in the shadow package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.notes", "com.example.notes.Main"));
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // A camera with id 0 gives the torch something to switch; its torch mode is read back
        // later under the same id.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        HomeActivity home = start();

        swipeRight(home, "com.example.notes", "com.example.notes.Main");
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), shadowOf(app).getNextStartedActivity().getComponent());

        // No camera permission yet: it is asked for, and the torch goes on once it is granted.
        swipeRight(home, "torch", "toggle");
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric records the permission request but never answers it, so the test sends the
        // grant back itself with the request code the activity used.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        // SDK 35 can't switch Wi-Fi: its settings open.
        swipeRight(home, "wifi", "toggle");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void swipeDownStartsTheAppOfItsRow() {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        // The MAIN/LAUNCHER filter makes notes show up as a launcher activity in package manager
        // queries, not merely a known component.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, filter);
        HomeActivity home = start();
        // A dx of 0 and dy of 40 give 240 px straight down over six steps.
        swipe(home, "swipedown", 0, 40, notes.getPackageName(), notes.getClassName());
        assertEquals(notes, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void bluetoothGestureWithoutAdapterSaysSoAndDataGestureNamesTheAskedState() {
        // With Bluetooth unsupported there is no default adapter; granting BLUETOOTH_ADMIN ensures
        // a missing permission is not what stops the gesture.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        HomeActivity home = start();
        // The off and toggle states must both end in the same not-found toast.
        for (String state : new String[]{"off", "toggle"}) {
            swipeRight(home, "bluetooth", state);
            assertEquals(app.getString(R.string.bluetooth_not_found_msg), ShadowToast.getTextOfLatestToast());
        }
        // The toast names the state that was asked for, here off.
        swipeRight(home, "data", "off");
        assertEquals(app.getString(R.string.data_off_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void globalGesturesGoThroughAccessibilityServiceOnceTheUserEnablesIt() {
        HomeActivity home = start();
        swipeRight(home, "g.app.gl.al", "g.app.gl.al.NOTIFICATIONS");
        // No service is enabled yet, so the user is sent to accessibility settings to turn it on.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // An enabled-service entry naming ExpandNotificationAccessibilityService; its resolve info
        // is set by reflection because mResolveInfo has no public setter.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.name = ExpandNotificationAccessibilityService.class.getName();
        ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        AccessibilityManager manager = app.getSystemService(AccessibilityManager.class);
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setEnabledAccessibilityServiceList(List.of(info));
        // With the service listed as enabled, both swipes send accessibility events instead of
        // opening settings.
        swipeRight(home, "g.app.gl.al", "g.app.gl.al.NOTIFICATIONS");
        swipeRight(home, "g.app.gl.al", "g.app.gl.al.RECENTS");

        ExpandNotificationAccessibilityService service = Robolectric.buildService(ExpandNotificationAccessibilityService.class).create().get();
        // Nothing hands sent events to a service under Robolectric, so they are replayed into a
        // freshly created one, which must perform both global actions in the order the swipes sent
        // them.
        shadowOf(manager).getSentAccessibilityEvents().forEach(service::onAccessibilityEvent);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void lockGestureAsksForTheAdminWhichWarnsBeforeItIsTurnedOff() {
        HomeActivity home = start();
        swipeRight(home, "g.app.gl.al", "g.app.gl.al.LOCKSCREEN");
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        // The request must name AdminReceiver as the admin to enable.
        assertEquals(new ComponentName(app, AdminReceiver.class), ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Turning the admin off, the system shows the receiver's warning.
        assertEquals(app.getString(R.string.admin_disable_warning),
                new AdminReceiver().onDisableRequested(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)));
    }
}
