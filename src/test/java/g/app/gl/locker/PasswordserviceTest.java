package g.app.gl.locker;

import static g.app.gl.al.activity.LockTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import app.gl.launcher.R;
import app.setup.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class PasswordserviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    @Test
    public void lockedAppInForegroundShowsLockRightPinLetsThroughScreenOffRelocks() {
        firstRunDatabases();
        DatabaseManager.lockDb.execSQL("UPDATE locked SET no=1");
        DatabaseManager.lockDb.execSQL("INSERT INTO lockedapps VALUES('com.example.mail')");
        DatabaseManager.passwordDb.execSQL("INSERT INTO password VALUES(0,'1111')");
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(Passwordservice.class).create().startCommand(0, 1);
        idle(300);
        assertEquals(0, windows().size());

        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.mail").setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        usage.addEvent("com.example.mail", now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        idle(300);
        assertEquals(1, windows().size());
        View lock = windows().get(0);

        type(lock, KEYPAD, "222");
        lock.findViewById(R.id.btn_2).performClick(); // wrong: it shakes in red, then clears
        TextView display = lock.findViewById(R.id.pin_display);
        assertEquals(Color.RED, display.getCurrentTextColor());
        idle(300);
        assertEquals("", display.getText().toString());
        assertEquals(1, windows().size());

        type(lock, KEYPAD, "1111");
        idle(600);
        assertEquals(0, windows().size());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals(1, windows().size());
    }
}
