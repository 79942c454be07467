/*
 * Checks that Robolectric's application is AUGApplication and that its startup left a widget
 * manager and a listening widget host with a fixed host id on the companion.
 */
package app.gl.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AUGApplicationTest {
    @Test
    public void onCreateMakesListeningWidgetHostAndManager() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AUGApplication);
        LauncherWidgetHost host = AUGApplication.companion.getAppWidgetHost();
        assertEquals(2131361793, shadowOf(host).getHostId());
        assertTrue(shadowOf(host).isListening());
        assertNotNull(AUGApplication.companion.getAppWidgetManager());
    }
}
