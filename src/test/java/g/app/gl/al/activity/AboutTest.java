/*
 * Drives the About screen. The version text must equal the app_version string, and the open-source
 * button opens a dialog with four licences whose items start activities without history. The
 * privacy button starts a VIEW intent whose flags are compared as a whole.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.gl.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void showsVersionLicencesAndPrivacyPolicy() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(about.getString(R.string.app_version), ((TextView) about.findViewById(R.id.launcher_version)).getText().toString());

        about.findViewById(R.id.about_open_source).performClick();
        Dialog licences = ShadowDialog.getLatestDialog();
        ListView list = licences.findViewById(R.id.licenses);
        assertEquals(4, list.getCount());
        shadowOf(list).performItemClick(1);
        Intent link = shadowOf(about).getNextStartedActivity();
        // Masking to this one flag lets the licence link carry other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, link.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);

        about.findViewById(R.id.about_privacy).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The flags are compared exactly, so any added or missing flag on the privacy link fails
        // the test.
        assertEquals(1208483840, web.getFlags());
    }
}
