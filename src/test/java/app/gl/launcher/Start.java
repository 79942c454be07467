/*
 * Launches one activity in Robolectric as a manual run: it asserts nothing, and its results are
 * the printed lines and a PNG. The class comes from a system property and is built with setup, so
 * it is created, started and resumed before its decor view is drawn into a bitmap. Its visible
 * texts are then walked and printed.
 */
package app.gl.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): does the host's part as the system would from the manifest. Robolectric
 * creates AUGApplication; this starts the activity named by -Dactivity with the string extras of
 * -Dextras (key=value,key=value), writes a PNG of its window and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "g.app.gl.al.activity.HomeActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            // Only the first '=' splits, so "a=b=c" gives key a and value "b=c". Pairs with no key
            // or no '=' are skipped, including the single empty piece of the default.
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // An activity that finishes during setup is still drawn and printed.
        System.out.println("started: " + name + (activity.isFinishing() ? " (it finished at once)" : ""));
        View root = activity.getWindow().getDecorView();
        // A decor view that was not laid out falls back to 480 by 800, so the bitmap gets a
        // nonzero size.
        int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory and made absolute for the printout.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Anything not VISIBLE is skipped with its whole subtree, and texts print depth first in
        // child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
