/*
 * Checks LockActivity, the app-lock list screen, under Robolectric. Before each test the first-run
 * lock and password rows are created, a master PIN of 1234 and an app-lock password of 1111 are
 * stored, and one launchable Mail app is installed. One test grants usage access and overlay
 * permission, unlocks the screen's overlay window with the master PIN, then toggles Mail's lock
 * and the switch that starts and stops Passwordservice. The other checks which permission dialog
 * appears when usage access or overlay permission is refused. Views and strings are looked up by
 * raw integer ids.
 */
package g.app.gl.al.activity;

import static g.app.gl.al.activity.LockTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.gl.launcher.ConfirmDialog;
import app.gl.launcher.R;
import app.setup.DatabaseManager;
import g.app.gl.locker.Passwordservice;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        firstRunDatabases();
        // Row 0 of passwordhide holds the master PIN typed on the overlay; row 0 of password holds
        // the app-lock password.
        DatabaseManager.passwordDb.execSQL("INSERT INTO passwordhide VALUES(0,'1234')");
        DatabaseManager.passwordDb.execSQL("INSERT INTO password VALUES(0,'1111')");
        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.example.mail";
        info.name = "com.example.mail.Main";
        info.nonLocalizedLabel = "Mail";
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = info;
        // The resolve info answers the MAIN/LAUNCHER query that fills the list; installing the
        // package as well makes lookups by package name succeed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.mail";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /**
     * Sets the usage-stats app-op for this app; with MODE_IGNORED the screen shows a permission
     * dialog instead of working normally.
     */
    private void usageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The lock window LockActivity put over its list. */
    private static View overlay(LockActivity a) {
        // Searches every view the activity added through the window manager and returns the one
        // containing that id, or null if none does.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(WindowManager.class))).getViews())
            if (v.findViewById(2131362409) != null) return v;
        return null;
    }

    @Test
    public void masterPasswordThenTapLocksAppAndSwitchRunsService() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        LockActivity a = Robolectric.buildActivity(LockActivity.class).setup().get();
        View overlay = overlay(a);
        // The overlay is attached while locked; typing the master PIN on KEYPAD detaches it.
        assertTrue(overlay.getParent() != null);
        type(overlay, KEYPAD, "1234");
        assertEquals(null, overlay.getParent());

        ListView list = a.findViewById(2131362247);
        // Only Mail is listed. The first tap stores its package in lockedapps, and a second tap
        // removes it again.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("com.example.mail", rows(DatabaseManager.lockDb, "lockedapps"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("", rows(DatabaseManager.lockDb, "lockedapps"));

        // Checking the switch writes 1 to the locked table and starts Passwordservice; unchecking
        // writes 0 and stops it.
        Switch master = a.findViewById(2131362248);
        master.setChecked(true);
        assertEquals("1", rows(DatabaseManager.lockDb, "locked"));
        assertEquals(Passwordservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        master.setChecked(false);
        assertEquals("0", rows(DatabaseManager.lockDb, "locked"));
        assertEquals(Passwordservice.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void missingPermissionBringsItsDialog() {
        // With usage access ignored, one message shows. A second activity, with usage allowed but
        // overlays refused, shows a different message.
        usageAccess(AppOpsManager.MODE_IGNORED);
        LockActivity a = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertTrue(dialog().isShowing());
        assertEquals(a.getString(2131951670), ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        usageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(false);
        a = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertEquals(a.getString(2131951668), ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }
}
