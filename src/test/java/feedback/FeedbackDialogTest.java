/*
 * Checks the About screen's report flow. After ErrorLogger records one error, pressing the report
 * button and then the dialog's neutral button starts an intent whose EXTRA_INTENT is a SENDTO mail
 * intent. That intent carries the log as a content URI with read permission granted, and the same
 * URI is in its ClipData. Querying that URI must give the log file's name and a non-zero size.
 * Once no activity resolves, the same steps show the no-email toast instead.
 */
package feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;

import app.gl.launcher.ErrorLogger;
import app.gl.launcher.R;
import g.app.gl.al.activity.About;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {
    private static void sendReport(About about) {
        about.findViewById(R.id.about_send_report).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the posted main-looper work, so the started activity or the toast exists before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mailsErrorLogAsReadableContentUriOrSaysThereIsNoMailApp() {
        Application app = RuntimeEnvironment.getApplication();
        ErrorLogger.INSTANCE.logError(new IllegalStateException("logged fault"));
        About about = Robolectric.buildActivity(About.class).setup().get();

        sendReport(about);
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The grant flag together with the ClipData entry is what lets the receiving mail app open
        // the content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        assertEquals(log, mail.getClipData().getItemAt(0).getUri());
        try (Cursor c = app.getContentResolver().query(log, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(ErrorLogger.INSTANCE.getLogFileName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertTrue(c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }

        // checkActivities(true) makes startActivity fail when nothing resolves the intent, which
        // leads to the no-email toast.
        shadowOf(app).checkActivities(true);
        sendReport(about);
        assertEquals(app.getString(R.string.error_no_email_app), ShadowToast.getTextOfLatestToast());
    }
}
