/*
 * Drives PasswordActivity's forgot-password dialog against rows written straight into the password
 * and lock databases. Started with the forgotted extra, the activity shows the pet question at
 * once. A wrong answer is refused in place, and the stored answer, even padded with spaces, brings
 * up the password setup view.
 */
package g.app.gl.al.activity;

import static g.app.gl.al.activity.LockTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.gl.launcher.R;
import app.setup.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    @Test
    public void rightAnswerOpensSetupWrongOneIsRefused() {
        firstRunDatabases();
        DatabaseManager.passwordDb.execSQL("INSERT INTO passwordhide VALUES(0,'1234')");
        DatabaseManager.lockDb.execSQL("INSERT INTO forgot VALUES(1,'')");
        // The answer the dialog is checked against; the padded " rex " typed below must still
        // pass.
        DatabaseManager.lockDb.execSQL("INSERT INTO forgotans VALUES('rex')");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasswordActivity.class).putExtra("forgotted", "fromService");
        PasswordActivity a = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        Dialog d = dialog();
        View v = d.getWindow().getDecorView();
        assertEquals(a.getString(R.string.what_is_your_pet), ((TextView) v.findViewById(R.id.pl_forgotTv)).getText().toString());

        EditText answer = v.findViewById(R.id.pl_profileNameET);
        answer.setText("cat");
        click(v, R.id.pl_done_btn);
        // A refusal changes only the answer field's hint: the screen stays on customParentLayout,
        // and no view with the id password exists yet.
        assertEquals(a.getString(R.string.wrng_ans), answer.getHint().toString());
        assertNull(a.findViewById(R.id.password));
        assertNotNull(a.findViewById(R.id.customParentLayout));

        // The surrounding spaces are expected to be ignored, so this counts as the stored answer
        // and the setup view appears.
        answer.setText(" rex ");
        click(v, R.id.pl_done_btn);
        assertNotNull(a.findViewById(R.id.password));
    }
}
