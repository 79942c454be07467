/*
 * Checks that the companion's getMutableDrawable returns a drawable for a bundled resource. That
 * drawable must be a different object from the one IconLoader.getIcon returns for the same id, so
 * a caller that changes it is not handed getIcon's instance.
 */
package app.setup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.graphics.drawable.Drawable;

import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconLoaderTest {
    @Test
    public void getMutableDrawableGivesAnOwnCopyOfTheResource() {
        Application app = RuntimeEnvironment.getApplication();
        LauncherStore.initialize(app);
        Drawable a = IconLoader.Companion.getMutableDrawable(app, R.drawable.ic_defaulticon);
        Drawable b = new IconLoader(app).getIcon(R.drawable.ic_defaulticon);
        assertNotNull(a);
        assertNotSame(a, b);
    }
}
