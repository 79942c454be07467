/*
 * Shows a themed screen whose buttons lead to three actions: a dialog from AboutDialog, a dialog
 * from FeedbackDialog, and a fixed web address opened in an outside app. onCreate applies the
 * ThemeHelper style before super.onCreate and setContentView so that the layout inflates with that
 * style. onStart repaints two views with the theme's icon resource each time the screen becomes
 * visible. The public methods that take a View have the signature Android needs for click handlers
 * named in a layout.
 */
package g.app.gl.al.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.gl.launcher.AboutDialog;
import feedback.FeedbackDialog;
import g.app.gl.al.ThemeHelper;

public final class About extends AppCompatActivity {
    private final void openWebsite() {
        Uri uri = Uri.parse("https://website.example/");
        // NO_HISTORY keeps the opened page out of the back stack, and MULTIPLE_TASK with
        // NEW_DOCUMENT lets it open as a separate task.
        Intent intent = new Intent("android.intent.action.VIEW", uri).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        try {
            startActivity(intent);
        } catch (Exception e) {
            // no app can open the link
            Toast.makeText(this, 2131952390, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(ThemeHelper.INSTANCE.getThemeStyleRes());
        super.onCreate(savedInstanceState);
        this.setContentView(2131558428);
        ThemeHelper.INSTANCE.setupCustomActionBar(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar arrives as android.R.id.home; it closes this screen
        // rather than navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        View viewClose = this.findViewById(2131361812);
        int icon = ThemeHelper.INSTANCE.getThemeIconRes();
        viewClose.setBackgroundResource(icon);
        this.findViewById(2131361813).setBackgroundResource(icon);
    }

    public final void openSource(View view) {
        new AboutDialog(this);
    }

    public final void privacyPolicy(View view) {
        this.openWebsite();
    }

    public final void sendReport(View view) {
        new FeedbackDialog(this, false);
    }
}
