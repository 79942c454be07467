/*
 * Hands itself to the Passwordservice locker with a true flag and then finishes in the same call,
 * so it shows no screen of its own.
 */
package g.app.gl.al.activity.locker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import g.app.gl.locker.Passwordservice;

public final class ForFinger extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Passwordservice.Companion.getLocker().attachActivity(this, true);
        this.finish();
    }
}
