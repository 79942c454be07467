/*
 * Robolectric tests for Passwordservice, the service that puts a PIN or fingerprint lock over
 * locked apps. Each test seeds the lock and password databases through the LockTestSupport
 * helpers, starts the service and fakes a foreground app with usage events. The views added to the
 * shadow WindowManager are then read as the lock overlay. Time moves only through idle, so each
 * wait decides which delayed steps have run.
 */
package g.app.gl.locker;

import static g.app.gl.al.activity.LockTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.UserManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import app.gl.launcher.R;
import app.setup.DatabaseManager;
import g.app.gl.al.activity.PasswordActivity;
import g.app.gl.al.activity.locker.FakeLock;

@RunWith(RobolectricTestRunner.class)
public class PasswordserviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<View> windows() {
        // The views added to the window manager and not yet removed; the lock overlay appears here
        // as one entry.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** The package differs per test: the service keeps the last one it saw in a static field. */
    private void lockedAppInForeground(String pkg, String finger) {
        firstRunDatabases();
        // Marks locking as on, then adds the package as locked and sets PIN 1111 with the
        // fingerprint flag for this test.
        DatabaseManager.lockDb.execSQL("UPDATE locked SET no=1");
        DatabaseManager.lockDb.execSQL("INSERT INTO lockedapps VALUES(?)", new Object[]{pkg});
        DatabaseManager.passwordDb.execSQL("INSERT INTO password VALUES(0,'1111')");
        DatabaseManager.passwordDb.execSQL("UPDATE augutils SET value=? WHERE name='finger'", new Object[]{finger});
        // Overlay permission is granted before the service starts; startCommand passes flags 0 and
        // start id 1.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(Passwordservice.class).create().startCommand(0, 1);
        toForeground(pkg);
        idle(300);
    }

    private long lastMove;

    private void toForeground(String pkg) {
        // Each move gets a later time than the one before: the service keys usage by time, and two
        // moves in one test may fall in the same millisecond.
        long now = lastMove = Math.max(System.currentTimeMillis(), lastMove + 1);
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // Usage stats covering the second before the move, plus a MOVE_TO_FOREGROUND event at the
        // same moment.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        usage.addEvent(pkg, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void serviceDeclaresTheForegroundTypeAndPermissionAndroid14Needs() throws Exception {
        // Android 14 refuses startForeground from a service without them; Robolectric does not check.
        PackageManager pm = app.getPackageManager();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, pm.getServiceInfo(new ComponentName(app, Passwordservice.class), 0).getForegroundServiceType());
        assertTrue(List.of(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE));
    }

    @Test
    public void ownerOnlySetForAnotherUserStopsTheService() {
        firstRunDatabases();
        DatabaseManager.lockDb.execSQL("UPDATE locked SET no=1");
        DatabaseManager.passwordDb.execSQL("INSERT INTO password VALUES(0,'1111')");
        // The current user is not the system user, so owner-only locking applies to someone else.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setIsSystemUser(false);
        PasswordActivity a = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        click(a.getWindow().getDecorView(), R.id.for_owner);
        // A service created after "for owner" was chosen stops itself.
        assertTrue(shadowOf(Robolectric.buildService(Passwordservice.class).create().get()).isStoppedBySelf());
    }

    @Test
    public void withFingerprintFakeLockShowsAndTheFingerDismissesBoth() {
        lockedAppInForeground("com.example.chat", "true");
        assertEquals(1, windows().size());
        View overlay = windows().get(0);
        // Besides the overlay, the fingerprint case starts FakeLock as an activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FakeLock.class.getName(), started.getComponent().getClassName());
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        FakeLock fake = Robolectric.buildActivity(FakeLock.class, started).setup().get();
        sensor.authenticationSucceeds();
        idle(600);
        assertTrue(fake.isFinishing());
        // After the 600 ms wait, FakeLock is finishing and the overlay has been removed from its
        // window.
        assertEquals(null, overlay.getParent());
    }

    @Test
    public void lockedAppInForegroundShowsLockRightPinLetsThroughScreenOffRelocks() {
        lockedAppInForeground("com.example.mail", "false");
        assertEquals(1, windows().size());
        View lock = windows().get(0);

        // Entering 222 and then a fourth 2 makes a full wrong PIN, 2222.
        type(lock, KEYPAD, "222");
        lock.findViewById(R.id.btn_2).performClick(); // wrong: it shakes in red, then clears
        TextView display = lock.findViewById(R.id.pin_display);
        assertEquals(Color.RED, display.getCurrentTextColor());
        idle(300);
        // After 300 ms the display is empty and the same lock is still shown.
        assertEquals("", display.getText().toString());
        assertEquals(1, windows().size());

        type(lock, KEYPAD, "1111");
        idle(600);
        // The right PIN removes the overlay within 600 ms.
        assertEquals(0, windows().size());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off puts the lock back without any delay.
        idle(0);
        assertEquals(1, windows().size());
    }

    @Test
    public void lockedAppReopenedWhileTheOldLockFadesKeepsItsNewLock() {
        lockedAppInForeground("com.example.bank", "false");
        toForeground("com.example.web"); // not locked: the lock fades out and goes 500 ms later
        idle(250);
        toForeground("com.example.bank");
        // 250 + 650 ms outlasts the 500 ms fade, so an overlay still shown at full alpha must be
        // the new lock.
        idle(650);
        assertEquals(1, windows().size());
        assertEquals(1f, windows().get(0).getAlpha(), 0f);
    }
}
