/*
 * Round-trips one app through the file cache: AppFileCache.saveAll and saveDrawerLabel store its
 * label, drawer label, badge icon and pinned flag, and ShortcutCache.parseShortcut reads them back
 * by package and class. removePackage then deletes everything stored under the package, so
 * parseShortcut and readDrawerLabel both return null.
 */
package app.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.gl.launcher.AppItem;
import app.gl.launcher.LauncherStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutCacheTest {
    @Test
    public void storesAndReadsBackAnAppsIconAndLabelThenRemovesThePackage() {
        LauncherStore.initialize(RuntimeEnvironment.getApplication());
        AppItem item = new AppItem();
        item.setKey("com.example.cached");
        item.setSummary("com.example.cached.Main");
        item.setAppLabel("Cached");
        item.setResolvedKey("com.example.cached");
        item.setBadgeIcon(new BitmapDrawable(null, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        item.setPinned(true);
        AppFileCache.instance.saveAll(item);
        // The drawer label is stored apart from the app label, so getLabel reads "Renamed" while
        // getAppLabel keeps "Cached".
        AppFileCache.instance.saveDrawerLabel(item.getKey(), item.getSummary(), "Renamed");

        AppItem read = ShortcutCache.INSTANCE.parseShortcut("com.example.cached", "com.example.cached.Main");
        assertEquals("Cached", read.getAppLabel());
        assertEquals("Renamed", read.getLabel());
        assertNotNull(read.getBadgeIcon());
        // The 8 by 8 badge bitmap saved above comes back as an icon 8 pixels wide.
        assertEquals(8, read.getIcon().getIntrinsicWidth());
        assertTrue(read.isPinned());

        ShortcutCache.INSTANCE.removePackage("com.example.cached");
        assertNull(ShortcutCache.INSTANCE.parseShortcut("com.example.cached", "com.example.cached.Main"));
        assertNull(AppFileCache.instance.readDrawerLabel("com.example.cached", "com.example.cached.Main"));
    }
}
