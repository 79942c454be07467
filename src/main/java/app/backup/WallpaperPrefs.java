/*
 * Backs up and restores the home wallpaper as one [WALLPAPER]-> line. serialize reads the current
 * wallpaper drawable and turns it into PNG bytes and then Base64 text, or into the NULL marker
 * when no bytes come back. restore decodes that text into a drawable held in the wallpaper field,
 * and applyWallpaper then sets it on the device.
 */
package app.backup;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import app.gl.launcher.LauncherStore;
import g.app.gl.al.ThemeHelper;

import kotlin.text.StringsKt;

import java.io.IOException;
import java.util.List;

public final class WallpaperPrefs {
    private final DeviceInfo deviceInfo;

    private final String itemSeparator;
    private final String keyValueSeparator;
    private Drawable wallpaper;
    private final String wallpaperKey;
    private final String nullMarker;

    public WallpaperPrefs(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.itemSeparator = ",";
        this.keyValueSeparator = "=";
        this.wallpaperKey = "wallpaper";
        this.nullMarker = "NULL";

    }

    private Drawable decodeWallpaper(final String wallString) {
        // The NULL marker decodes to no drawable, which makes applyWallpaper return without
        // changing anything.
        if (wallString.equals(nullMarker)) return null;
        else {
            byte[] pngBytes = Base64.decode(wallString, Base64.DEFAULT);
            if (pngBytes != null) return ThemeHelper.INSTANCE.decodeDrawable(LauncherStore.INSTANCE.getRepository().getContext(), pngBytes);
            else return null;
        }
    }

    private String encodeWallpaper() {
        String encoded = nullMarker;
        byte[] pngBytes = ThemeHelper.INSTANCE.drawableToPngBytes(wallpaper);
        if (pngBytes != null) encoded = Base64.encodeToString(pngBytes, Base64.DEFAULT);
        return encoded;
    }

  public String serialize() {
        loadWallpaper();
        final StringBuilder itemPref = new StringBuilder();
        // Base64 text contains no commas, so the whole image stays one item for restore's comma
        // split. Trailing = padding survives because restore keeps everything after the key and
        // its separator.
        itemPref.append(getPrefix()).append(wallpaperKey).append(getKeyValueSeparator()).append(encodeWallpaper())
                .append(" <-[END]->");
        return itemPref.toString();
    }

    public String getSeparator() {
        return this.itemSeparator;
    }

  public String getKeyValueSeparator() {
        return this.keyValueSeparator;
    }

    public String getPrefix() {
        return "[WALLPAPER]->";
    }

  public void loadWallpaper() {
        wallpaper = WallpaperManager.getInstance(LauncherStore.INSTANCE.getRepository().getContext()).getDrawable();
    }

    public void restore(String str) throws IOException {
        final String data = str.substring(getPrefix().length());
        final List<String> items = StringsKt.split(data, new String[]{getSeparator()}, false, 0);

        for (String item : items) {
            if (item.startsWith(wallpaperKey)) {
                String wallString = item.substring(wallpaperKey.length() + getKeyValueSeparator().length());
                wallpaper = decodeWallpaper(wallString);
            }
        }

        applyWallpaper();
    }

  public void applyWallpaper() throws IOException {
        // A null field, whether from the NULL marker or a line with no wallpaper item, leaves the
        // device wallpaper as it was.
        if (wallpaper == null) return;
        final WallpaperManager wm = WallpaperManager.getInstance(LauncherStore.INSTANCE.getRepository().getContext());
        // Dimensions are suggested before the bitmap is set; an IOException from setBitmap
        // propagates out through restore.
        wm.suggestDesiredDimensions(deviceInfo.getDesiredWidth(), deviceInfo.getDesiredHeight());
        wm.setBitmap(ThemeHelper.INSTANCE.drawableToBitmap(wallpaper));
    }
}
