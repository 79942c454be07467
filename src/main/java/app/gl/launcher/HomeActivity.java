/*
 * Activity that finishes itself as soon as it is created, so it shows nothing.
 */
package app.gl.launcher;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class HomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.finish();
    }
}
