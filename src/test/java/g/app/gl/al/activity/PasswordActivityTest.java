/*
 * Walks PasswordActivity through its settings from a first-run database. It answers the security
 * question, sets a master PIN, and sets an app-lock pattern along with its refusal cases. It then
 * switches the three options, deletes the app-lock password after confirmation, and copies the
 * master PIN with same password. Each step acts through the LockTestSupport helpers and checks the
 * resulting table rows or preferences.
 */
package g.app.gl.al.activity;

import static g.app.gl.al.activity.LockTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;
import app.setup.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {
    @Before
    public void setUp() {
        firstRunDatabases();
    }

    @Test
    public void setsQuestionPinPatternAndOptionsAndAsksBeforeDeleting() {
        PasswordActivity a = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        // First visit: the security question comes first.
        Dialog question = dialog();
        ((EditText) question.findViewById(R.id.forgot_edit_text)).setText("blue sky");
        click(question.getWindow().getDecorView(), R.id.apply_forget);
        // Applying the question writes row 0 with an empty second column to forgot, and the answer
        // to forgotans.
        assertEquals("0,", rows(DatabaseManager.lockDb, "forgot"));
        assertEquals("blue sky", rows(DatabaseManager.lockDb, "forgotans"));

        // Master password: a PIN, entered twice.
        click(a.getWindow().getDecorView(), R.id.hided_new);
        // Choice 1 is the PIN; the eight digits are the PIN and its confirmation, stored as row 0
        // of passwordhide.
        choose(1);
        type(dialog().getWindow().getDecorView(), DIALOG_KEYPAD, "12341234");
        assertEquals("0,1234", rows(DatabaseManager.passwordDb, "passwordhide"));

        // App lock password: a pattern; too short and a mismatch are refused.
        click(a.getWindow().getDecorView(), R.id.dpassbtn);
        choose(0);
        Dialog d = dialog();
        TextView message = d.findViewById(R.id.pin_code_dialog_message);
        // Three cells are too few. Then 1235 followed by 1236 is a mismatch that leaves password
        // empty; the first 1235 still stands, so drawing it once more confirms it and stores
        // 1,1235.
        draw(d.findViewById(R.id.pattern_lock_view), "123");
        assertEquals(a.getString(R.string.no_enough_points), message.getText().toString());
        draw(d.findViewById(R.id.pattern_lock_view), "1235");
        draw(d.findViewById(R.id.pattern_lock_view), "1236");
        assertEquals(a.getString(R.string.pattern_confirm_error), message.getText().toString());
        assertEquals("", rows(DatabaseManager.passwordDb, "password"));
        draw(d.findViewById(R.id.pattern_lock_view), "1235");
        assertEquals("1,1235", rows(DatabaseManager.passwordDb, "password"));

        // Options.
        click(a.getWindow().getDecorView(), R.id.hide_pattern, R.id.vibrate, R.id.for_owner);
        assertTrue(LauncherStore.getPrefs().getBoolean("HIDEPATTERN", false));
        assertTrue(LauncherStore.getPrefs().getBoolean("VIBRATEPATTERN", false));
        assertTrue(LauncherStore.getPrefs().getBoolean("FOR_OWNER_ONLY", false));
        assertEquals("1,1", rows(DatabaseManager.passwordDb, "passwordpattern"));
        assertEquals("0", rows(DatabaseManager.lockDb, "owner"));

        // Deleting asks first.
        click(a.getWindow().getDecorView(), R.id.npassbtn);
        assertEquals("1,1235", rows(DatabaseManager.passwordDb, "password"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("", rows(DatabaseManager.passwordDb, "password"));

        // Same password: the app lock takes the master PIN.
        click(a.getWindow().getDecorView(), R.id.same_password);
        assertEquals("0,1234", rows(DatabaseManager.passwordDb, "password"));
    }
}
