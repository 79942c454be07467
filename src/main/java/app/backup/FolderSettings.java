/*
 * Moves the folder appearance settings between the launcher's shared preferences and a one-line
 * text form used in backups. serialize first calls loadPrefs and writes every value as "key=value"
 * pairs joined by commas between a "[FOLDER]->" prefix and an end marker. deserialize parses such
 * a line back into the fields, fits the layout values to this device with clampLayout, and writes
 * them to the preferences with savePrefs. The fields are the state these steps share, so each run
 * of parsing or loading should finish before the fields are written out.
 */
package app.backup;

import android.content.SharedPreferences;
import android.graphics.Color;

import app.gl.launcher.LauncherStore;
import app.gl.launcher.GridSizeCalculator;
import app.gl.launcher.UnreadBadgeStyle;
import g.app.gl.al.activity.HomeActivity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

public final class FolderSettings {

    private final DeviceInfo deviceInfo;
    /**
     * Separators between pairs and between a key and its value; serialize and deserialize must use
     * the same ones or restored entries will not match any key.
     */
    private final String itemSeparator;
    private final String keySeparator;
    /**
     * Working copies of the preference values, filled by loadPrefs or deserialize; until then the
     * int fields are 0 and both visibility flags are true.
     */
    private int backColor;
    private int iconBackColor;
    private int titleColor;
    private int iconColor;
    private int columnCount;
    private int imageHeight;
    private boolean imageVisible;
    private int imageHeightCurrent;
    private int cellWidth;
    private int textHeight;
    private boolean textVisible;
    private int textSize;
    private int textSizeCurrent;
    private int textColor;
    private int position;
    private boolean closeOnItemClick;
    /**
     * Short key names used only inside the serialized text; the preference keys are separate
     * literals in loadPrefs and savePrefs.
     */
    private final String backColorKey;
    private final String iconBackColorKey;
    private final String titleColorKey;
    private final String iconColorKey;
    private final String columnCountKey;
    private final String imageHeightKey;
    private final String imageVisibilityKey;
    private final String imageHeightCurrentKey;
    private final String cellWidthKey;
    private final String textHeightKey;
    private final String textVisibilityKey;
    private final String textSizeKey;
    private final String textSizeCurrentKey;
    private final String textColorKey;
    private final String positionKey;
    private final String closeOnItemClickKey;

    public FolderSettings(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.itemSeparator = ",";
        this.keySeparator = "=";
        this.imageVisible = true;
        this.textVisible = true;
        this.backColorKey = "bkClr";
        this.iconBackColorKey = "icBkClr";
        this.titleColorKey = "titleClr";
        this.iconColorKey = "icClr";
        this.columnCountKey = "clmnNo";
        this.imageHeightKey = "imgHeight";
        this.imageVisibilityKey = "imgVisibility";
        this.imageHeightCurrentKey = "imgHeightCurrent";
        this.cellWidthKey = "cellWidth";
        this.textHeightKey = "txtHeight";
        this.textVisibilityKey = "txtVisibility";
        this.textSizeKey = "textSize";
        this.textSizeCurrentKey = "textSizeCurrent";
        this.textColorKey = "textClr";
        this.positionKey = "position";
        this.closeOnItemClickKey = "closeOnItemClick";
    }

    // Fits the restored layout values to the cell sizes of this device.
    public void clampLayout() {
        // When the backup comes from a device whose size matches, the stored layout is kept as it
        // is.
        if (this.deviceInfo.sizeMatches()) {
            return;
        }
        // The usable width is the device width minus 16 dp; the helper returns an array of cell
        // sizes, of which indexes 1 to 5 are read below.
        int[] calcHomeCellSizes = GridSizeCalculator.INSTANCE.calcHomeCellSizes(this.deviceInfo.getWidth() - HomeActivity.companion.dpToPx(16), this.columnCount, this.imageHeight);
        // The text size limit is two below the third value; for example, if it is 14 the limit is
        // 12, a textSize of 16 becomes 12 and a textSize of 10 stays 10.
        int maxTextSize = calcHomeCellSizes[2] - 2;
        this.imageHeight = calcHomeCellSizes[3];
        this.textHeight = calcHomeCellSizes[4];
        this.textSize = maxTextSize <= this.textSize ? maxTextSize : this.textSize;
        // Position values above 3 are capped at 3; smaller values, including negative ones, are
        // left unchanged.
        if (this.position > 3) {
            this.position = 3;
        }
        int maxImageHeight = calcHomeCellSizes[1];
        // The current sizes are only lowered, never raised, so a smaller value set by the user
        // survives the clamp.
        this.imageHeightCurrent = maxImageHeight > this.imageHeightCurrent ? this.imageHeightCurrent : maxImageHeight;
        this.cellWidth = calcHomeCellSizes[5];
        this.textSizeCurrent = maxTextSize > this.textSizeCurrent ? this.textSizeCurrent : maxTextSize;
    }

    /**
     * Reads fresh values from the preferences, so the output reflects the stored settings, not
     * values set earlier by deserialize; for example, it starts "[FOLDER]->bkClr=-1,icBkClr=..."
     * when the background color is white.
     */
    public String serialize() {
        loadPrefs();
        return getPrefix() + this.backColorKey + getKeySeparator() + this.backColor + getItemSeparator() + this.iconBackColorKey + getKeySeparator() + this.iconBackColor + getItemSeparator() + this.titleColorKey + getKeySeparator() + this.titleColor + getItemSeparator() + this.iconColorKey + getKeySeparator() + this.iconColor + getItemSeparator() + this.columnCountKey + getKeySeparator() + this.columnCount + getItemSeparator() + this.imageHeightKey + getKeySeparator() + this.imageHeight + getItemSeparator() + this.imageHeightCurrentKey + getKeySeparator() + this.imageHeightCurrent + getItemSeparator() + this.cellWidthKey + getKeySeparator() + this.cellWidth + getItemSeparator() + this.textHeightKey + getKeySeparator() + this.textHeight + getItemSeparator() + this.textSizeKey + getKeySeparator() + this.textSize + getItemSeparator() + this.textSizeCurrentKey + getKeySeparator() + this.textSizeCurrent + getItemSeparator() + this.textColorKey + getKeySeparator() + this.textColor + getItemSeparator() + this.positionKey + getKeySeparator() + this.position + getItemSeparator() + this.closeOnItemClickKey + getKeySeparator() + this.closeOnItemClick + getItemSeparator() + this.imageVisibilityKey + getKeySeparator() + this.imageVisible + getItemSeparator() + this.textVisibilityKey + getKeySeparator() + this.textVisible + " <-[END]->";
    }

    public String getItemSeparator() {
        return this.itemSeparator;
    }

    public String getKeySeparator() {
        return this.keySeparator;
    }

    /**
     * deserialize drops this many characters from the start of its input without checking that the
     * text really begins with it.
     */
    public String getPrefix() {
        return "[FOLDER]->";
    }

    /**
     * Each default is used when the key is missing, so a fresh install gets, for example, four
     * columns and an image height of 50.
     */
    public void loadPrefs() {
        this.backColor = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERBACKCLR", Color.WHITE);
        this.iconBackColor = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERICCLR", -1761607681);
        this.titleColor = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERTITLECLR", Color.BLACK);
        this.iconColor = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERICONCOLR", Color.BLACK);
        this.columnCount = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERCLNNO", 4);
        this.imageHeight = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERIMGHEIGHT", 50);
        this.cellWidth = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERTXTWIDTH", 70);
        // Falls back to the imageHeight read just above, which is why that line must come first;
        // textSizeCurrent below relies on textSize in the same way.
        this.imageHeightCurrent = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERIMGHEIGHTCURRENT", this.imageHeight);
        this.textHeight = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERTXTHEIGHT", 20);
        this.textSize = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERTXTSIZE", 10);
        this.textSizeCurrent = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERTXTSIZECURRENT", this.textSize);
        this.textColor = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERTXTCLR", Color.BLACK);
        this.position = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERPOS", 1);
        this.imageVisible = LauncherStore.INSTANCE.getPrefs().getBoolean("FOLDERIMGVISIBLE", true);
        this.textVisible = LauncherStore.INSTANCE.getPrefs().getBoolean("FOLDERTXTVISIBLE", true);
        this.closeOnItemClick = LauncherStore.INSTANCE.getPrefs().getBoolean("FOLDERCLOSEONLAUNCH", false);
    }

    /**
     * Fields whose key does not appear keep their previous values, and any unknown or empty entry
     * is ignored; a value that is not a number makes Integer.parseInt throw NumberFormatException,
     * leaving earlier fields set and nothing saved.
     */
    public void deserialize(String str) {
        String body = str.substring(getPrefix().length());
        // Pattern.quote makes the separator literal, and the limit of -1 keeps trailing empty
        // entries rather than dropping them.
        Iterator<String> it = Arrays.asList(body.split(Pattern.quote(getItemSeparator()), -1)).iterator();
        while (it.hasNext()) {
            String entry = it.next();
            // Keys are matched by prefix, so a key that is the start of another must be tested
            // after the longer one.
            if (entry.startsWith(this.backColorKey)) {
                String value = entry.substring(this.backColorKey.length() + getKeySeparator().length());
                this.backColor = Integer.parseInt(value);
            } else if (entry.startsWith(this.columnCountKey)) {
                String value = entry.substring(this.columnCountKey.length() + getKeySeparator().length());
                this.columnCount = Integer.parseInt(value);
            } else if (entry.startsWith(this.imageHeightCurrentKey)) {
                String value = entry.substring(this.imageHeightCurrentKey.length() + getKeySeparator().length());
                this.imageHeightCurrent = Integer.parseInt(value);
            } else if (entry.startsWith(this.cellWidthKey)) {
                String value = entry.substring(this.cellWidthKey.length() + getKeySeparator().length());
                this.cellWidth = Integer.parseInt(value);
            } else if (entry.startsWith(this.imageHeightKey)) {
                String value = entry.substring(this.imageHeightKey.length() + getKeySeparator().length());
                this.imageHeight = Integer.parseInt(value);
            } else if (entry.startsWith(this.imageVisibilityKey)) {
                String value = entry.substring(this.imageVisibilityKey.length() + getKeySeparator().length());
                this.imageVisible = Boolean.parseBoolean(value);
            } else if (entry.startsWith(this.textVisibilityKey)) {
                String value = entry.substring(this.textVisibilityKey.length() + getKeySeparator().length());
                this.textVisible = Boolean.parseBoolean(value);
            } else if (entry.startsWith(this.textHeightKey)) {
                String value = entry.substring(this.textHeightKey.length() + getKeySeparator().length());
                this.textHeight = Integer.parseInt(value);
            } else if (entry.startsWith(this.textSizeCurrentKey)) {
                String value = entry.substring(this.textSizeCurrentKey.length() + getKeySeparator().length());
                this.textSizeCurrent = Integer.parseInt(value);
            } else if (entry.startsWith(this.textSizeKey)) {
                String value = entry.substring(this.textSizeKey.length() + getKeySeparator().length());
                this.textSize = Integer.parseInt(value);
            } else if (entry.startsWith(this.textColorKey)) {
                String value = entry.substring(this.textColorKey.length() + getKeySeparator().length());
                this.textColor = Integer.parseInt(value);
            } else if (entry.startsWith(this.iconBackColorKey)) {
                String value = entry.substring(this.iconBackColorKey.length() + getKeySeparator().length());
                this.iconBackColor = Integer.parseInt(value);
            } else if (entry.startsWith(this.titleColorKey)) {
                String value = entry.substring(this.titleColorKey.length() + getKeySeparator().length());
                this.titleColor = Integer.parseInt(value);
            } else if (entry.startsWith(this.iconColorKey)) {
                String value = entry.substring(this.iconColorKey.length() + getKeySeparator().length());
                this.iconColor = Integer.parseInt(value);
            } else if (entry.startsWith(this.positionKey)) {
                String value = entry.substring(this.positionKey.length() + getKeySeparator().length());
                this.position = Integer.parseInt(value);
            } else if (entry.startsWith(this.closeOnItemClickKey)) {
                String value = entry.substring(this.closeOnItemClickKey.length() + getKeySeparator().length());
                this.closeOnItemClick = Boolean.parseBoolean(value);
            }
        }
        // The clamp runs before saving so that the preferences never receive sizes too large for
        // this screen.
        clampLayout();
        savePrefs();
    }

    /**
     * Writes every field under the same keys that loadPrefs reads, so a save followed by a load
     * returns the same values.
     */
    public void savePrefs() {
        SharedPreferences.Editor edit = LauncherStore.INSTANCE.getPrefs().edit();
        edit.putInt("FOLDERBACKCLR", this.backColor);
        edit.putInt("FOLDERICCLR", this.iconBackColor);
        edit.putInt("FOLDERTITLECLR", this.titleColor);
        edit.putInt("FOLDERICONCOLR", this.iconColor);
        edit.putInt("FOLDERCLNNO", this.columnCount);
        edit.putInt("FOLDERIMGHEIGHT", this.imageHeight);
        // The cell width is stored under the text-width key, matching the key loadPrefs uses for
        // it.
        edit.putInt("FOLDERTXTWIDTH", this.cellWidth);
        edit.putInt("FOLDERIMGHEIGHTCURRENT", this.imageHeightCurrent);
        edit.putInt("FOLDERTXTHEIGHT", this.textHeight);
        edit.putInt("FOLDERTXTSIZE", this.textSize);
        edit.putInt("FOLDERTXTSIZECURRENT", this.textSizeCurrent);
        edit.putInt("FOLDERTXTCLR", this.textColor);
        edit.putInt("FOLDERPOS", this.position);
        edit.putBoolean("FOLDERIMGVISIBLE", this.imageVisible);
        edit.putBoolean("FOLDERTXTVISIBLE", this.textVisible);
        edit.putBoolean("FOLDERCLOSEONLAUNCH", this.closeOnItemClick);
        // The folder badge radius is derived from the final image height, so it is refreshed
        // whenever the height changes through a restore.
        edit.putInt("UNREADBADGEFOLDERRADIUS", UnreadBadgeStyle.calcRadius(UnreadBadgeStyle.INSTANCE, this.imageHeight, 0, 2, null));
        // apply writes the changes asynchronously, so a read straight after this call from the
        // same preferences already sees the new values.
        edit.apply();
    }
}
