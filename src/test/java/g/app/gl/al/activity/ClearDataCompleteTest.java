/*
 * Checks that ClearDataComplete refuses a caller when the pro package is absent. It starts the
 * activity with the two extras its check reads and expects it to finish during setup, return "not
 * success" under SUCCESS, and leave ISPRO unset in the default preferences.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClearDataCompleteTest {
    @Test
    public void refusesCallerWhenProPackageIsNotInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        // The extras the check reads, as written; the pro package is not installed here.
        Intent intent = new Intent(app, ClearDataComplete.class).setPackage(app.getPackageName())
                .putExtra("ISITTHECORRECTPROOWNER", "YES i'm contributed.makeAUGLpro@devname r")
                .putExtra("YESproPack", "YES i'm contributed.itsPro,&makeAUGLpro@devname r");
        // setup() runs create, start and resume, so the check has already run by the time get()
        // returns.
        ClearDataComplete check = Robolectric.buildActivity(ClearDataComplete.class, intent).setup().get();
        assertTrue(check.isFinishing());
        assertEquals("not success", shadowOf(check).getResultIntent().getStringExtra("SUCCESS"));
        // Reading with a default of false passes whether ISPRO is absent or false, so this only
        // proves it was not set to true.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ISPRO", false));
    }
}
