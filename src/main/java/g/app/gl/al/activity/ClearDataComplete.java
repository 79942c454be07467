/*
 * Runs once with no UI: onCreate checks the launching intent, sets the activity result and
 * finishes, all in the same call. Both the rejected path and the accepted path reply with result
 * code -1 (RESULT_OK), so the caller must read the "SUCCESS" extra to tell them apart. An accepted
 * request also stores ISPRO as true in the default shared preferences.
 */
package g.app.gl.al.activity;

import app.setup.MainHandlers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.Objects;

/**
 * Checks the unlock request sent by the pro package and reports the outcome
 * through the activity result.
 */
public final class ClearDataComplete extends AppCompatActivity {
    private final void setFailureResult() {
        Intent intent = new Intent();
        intent.putExtra("SUCCESS", "not success");
        this.setResult(-1, intent);
    }

    /**
     * Returns true only when the installer that MainHandlers reports for the pro package equals
     * com.android.vending; any exception gives false.
     */
    private final boolean isInstalledFromPlayStore() {
        try {
            MainHandlers handlers = MainHandlers.instance;
            PackageManager pm = this.getPackageManager();
            String installerPackage = handlers.getInstallerPackage(pm, "g.app.augl.auglpro");
            return Objects.equals("com.android.vending", installerPackage);
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        Bundle bun = this.getIntent().getExtras();

        // The checks run in a fixed order and the first failure decides the reply: a missing
        // extras bundle, then two string extras compared with fixed values, then the intent's
        // target package, the existence of the pro activity and the installer.
        try {
            if (bun == null) {
                this.setFailureResult();
            } else if (!Objects.equals(bun.getString("ISITTHECORRECTPROOWNER"), "YES i'm contributed.makeAUGLpro@devname r")) {
                this.setFailureResult();
            } else if (!Objects.equals(bun.getString("YESproPack"), "YES i'm contributed.itsPro,&makeAUGLpro@devname r")) {
                this.setFailureResult();
            } else {
                try {
                    // The intent must name this app's own package as its explicit target; an
                    // intent with no package set returns null here and is rejected.
                    if (Objects.equals(this.getIntent().getPackage(), this.getPackageName())) {
                        ComponentName component = new ComponentName("g.app.augl.auglpro", "g.app.augl.auglpro.YesItIsPro");
                        // throws NameNotFoundException when the pro package is not installed
                        this.getPackageManager().getActivityInfo(component, 0);
                        if (this.isInstalledFromPlayStore()) {
                            // Writing only while ISPRO is still false skips a redundant commit on
                            // repeat requests. commit writes synchronously, so ISPRO and the
                            // cleared BECOMEFREE are stored before finish runs.
                            if (!prefs.getBoolean("ISPRO", false)) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("ISPRO", true);
                                editor.putBoolean("BECOMEFREE", false);
                                editor.commit();
                            }

                            Intent intent = new Intent();
                            intent.putExtra("SUCCESS", "success");
                            this.setResult(-1, intent);
                        } else {
                            this.setFailureResult();
                        }
                    } else {
                        this.setFailureResult();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    this.setFailureResult();
                } catch (Exception ex) {
                    // ignored
                }
            }
        } catch (Exception ex) {
            this.setFailureResult();
        }

        // finish runs after the result is set on each path, so the caller receives the reply as
        // soon as this activity closes.
        this.finish();
    }
}
