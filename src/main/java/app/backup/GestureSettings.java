/*
 * Moves the gesture-panel settings between the launcher's shared preferences and a one-line backup
 * string, in both directions. serialize() first calls load() to copy every preference into the
 * fields, then writes them as key=value pairs joined by commas between a fixed prefix and an end
 * marker. parse() reads such a string into the same fields, fits sizes to this device with
 * clampSizes(), and writes everything back through save(). The fields are the state all these
 * steps share, so a setting that parse() does not find keeps the value the field already held (the
 * constructor default on a fresh object) and is still saved.
 */
package app.backup;

import android.content.SharedPreferences;
import android.graphics.Color;

import app.gl.launcher.LauncherStore;
import app.gl.launcher.GridSizeCalculator;
import app.gl.launcher.UnreadBadgeStyle;
import g.app.gl.al.activity.HomeActivity;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;

public final class GestureSettings {

    /**
     * Supplies the device width and the sizeMatches() check that decide whether clampSizes()
     * rescales restored values.
     */
    private final DeviceInfo deviceInfo;

    /**
     * Splits the pairs in both serialize() and parse(), so a value that contains a comma would be
     * cut in two on restore.
     */
    private final String separator = ",";

    /**
     * Splits each key from its value; parse() skips the key length plus this separator's length to
     * reach the value.
     */
    private final String keyValueSeparator = "=";

    /**
     * Written at the start of every backup; parse() drops exactly this many leading characters
     * without checking them, so its input must begin with this text.
     */
    private final String prefix = "[HOME-GES-UI]->";

    /**
     * Working copy of each setting, filled by load() or parse() and written out by serialize() or
     * save().
     */
    private int backgroundColour;
    private boolean fullGesture;
    private String position;
    private String verticalSize;
    private String horizontalSize;
    private boolean gestureEnabled;
    private boolean gestureOnMainHomeOnly;
    private int gestureColour;
    private int gestureWidth;
    private boolean specialCase;
    private int imgHeight;
    private int imgHeightCurrent;
    private boolean imgVisible;
    private int txtHeight;
    private boolean txtVisible;
    private int textSize;
    private int textSizeCurrent;
    private int textSizeSpecial;
    private int textColour;
    private int columnNo;
    private boolean closeOnItemClick;

    /**
     * Valid choices for the three string settings; clampSizes() picks its fallback by index (2 in
     * this list, 1 in the two size lists), so reordering the constructor's lists changes the
     * fallback.
     */
    private final List positionOptions;

    private final List verticalSizeOptions;

    private final List horizontalSizeOptions;

    /**
     * Keys used inside the backup string, which differ from the preference keys in load() and
     * save(); parse() matches them by prefix, so a key that begins another key must be tested
     * after the longer one.
     */
    private final String keyBackColour;

    private final String keyFullGesture;

    private final String keyPosition;

    private final String keyVerticalSize;

    private final String keyHorizontalSize;

    private final String keyGestureEnabled;

    private final String keyGestureOnMainHomeOnly;

    private final String keyGestureColour;

    private final String keyGestureWidth;

    private final String keySpecialCase;

    private final String keyColumnNo;

    private final String keyImgHeight;

    private final String keyImgVisible;

    private final String keyImgHeightCurrent;

    private final String keyTxtHeight;

    private final String keyTxtVisible;

    private final String keyTextSize;

    private final String keyTextSizeCurrent;

    private final String keyTextSizeSpecial;

    private final String keyTextColour;

    private final String keyCloseOnItemClick;

    /**
     * The non-zero defaults set here are what parse() saves for any key missing from its input;
     * every other field starts at 0, false or, for the key strings, the values assigned below.
     */
    public GestureSettings(DeviceInfo deviceInfo) {
        Intrinsics.checkNotNullParameter(deviceInfo, "deviceInfo");
        this.deviceInfo = deviceInfo;

        this.imgVisible = true;
        this.txtVisible = true;
        this.gestureEnabled = true;           // default: gesture on
        this.position = "fill";
        this.verticalSize = "smallVertical";
        this.horizontalSize = "smallHorizontal";
        this.positionOptions = CollectionsKt.listOf("top", "bottom", "fill");

        this.verticalSizeOptions = CollectionsKt.listOf("noneVertical", "smallVertical", "mediumVertical", "largeVertical");

        this.horizontalSizeOptions = CollectionsKt.listOf("noneHorizontal", "smallHorizontal", "mediumHorizontal");

        this.keyBackColour = "bkClr";
        this.keyGestureColour = "gesColour";
        this.keyGestureWidth = "gesWidth";
        this.keyColumnNo = "clmnNo";
        this.keyImgHeight = "imgHeight";
        this.keyImgVisible = "imgVisibility";
        this.keyImgHeightCurrent = "imgHeightCurrent";
        this.keyTxtHeight = "txtHeight";
        this.keyTxtVisible = "txtVisibility";
        this.keyTextSize = "textSize";
        this.keyTextSizeCurrent = "textSizeCurrent";
        this.keyTextSizeSpecial = "textSizeSpecial";
        this.keyTextColour = "textClr";
        this.keyFullGesture = "homeFullGesture";
        this.keySpecialCase = "specialCase";
        this.keyGestureEnabled = "gestureEnabled";
        this.keyGestureOnMainHomeOnly = "gestureOnMainHomeOnly";
        this.keyPosition = "position";
        this.keyVerticalSize = "verticalSize";
        this.keyHorizontalSize = "horizontalSize";
        this.keyCloseOnItemClick = "closeOnItemClick";
    }

    /**
     * Fits restored sizes to this device. When deviceInfo.sizeMatches() is true, nothing changes,
     * not even unknown option strings. Otherwise imgHeight and txtHeight are replaced outright.
     * The text sizes and imgHeightCurrent are only ever lowered, never raised.
     */
    public void clampSizes() {
        if (this.deviceInfo.sizeMatches()) return;

        // The restored imgHeight is read here before it is replaced by sizes[3], so the cell sizes
        // come from the backup's height and this device's width; entries 1 to 4 of the result are
        // used.
        int[] sizes = GridSizeCalculator.INSTANCE.calcListCellSizes(this.deviceInfo.getWidth(), this.imgHeight);
        // Example: if sizes[1] is 14, maxTextSize is 12, so a textSize of 10 stays 10 while a
        // textSizeSpecial of 20 drops to 12.
        int maxTextSize = sizes[1] - 2;

        this.imgHeight = sizes[3];
        this.txtHeight = sizes[4];
        this.textSize = maxTextSize <= this.textSize ? maxTextSize : this.textSize;
        this.textSizeSpecial = maxTextSize <= this.textSizeSpecial ? maxTextSize : this.textSizeSpecial;

        // An unknown position falls back to "fill", the third entry in positionOptions.
        if (!this.positionOptions.contains(this.position)) {
            this.position = (String) this.positionOptions.get(2);
        }
        // The size settings fall back to their second entries, smallVertical and smallHorizontal.
        if (!this.verticalSizeOptions.contains(this.verticalSize)) {
            this.verticalSize = (String) this.verticalSizeOptions.get(1);
        }
        if (!this.horizontalSizeOptions.contains(this.horizontalSize)) {
            this.horizontalSize = (String) this.horizontalSizeOptions.get(1);
        }
        // Example: with sizes[2] at 40, an imgHeightCurrent of 55 becomes 40 and one of 30 stays
        // 30; textSizeCurrent is capped the same way by maxTextSize.
        this.imgHeightCurrent = sizes[2] > this.imgHeightCurrent ? this.imgHeightCurrent : sizes[2];
        this.textSizeCurrent = maxTextSize > this.textSizeCurrent ? this.textSizeCurrent : maxTextSize;
    }

    /**
     * Calls load() first, so the output reflects the stored preferences and drops any field values
     * not yet saved. The order of the pairs does not matter to parse(), which matches each pair by
     * its key.
     */
    public String serialize() {
        load();
        StringBuilder sb = new StringBuilder();
        sb.append(getPrefix());
        sb.append(this.keyBackColour);
        sb.append(getKeySeparator());
        // Ints and booleans are written in Java's default text form, such as "-1" or "true", which
        // parse() reads back with parseInt and parseBoolean.
        sb.append(this.backgroundColour);
        sb.append(getSeparator());
        sb.append(this.keyFullGesture);
        sb.append(getKeySeparator());
        sb.append(this.fullGesture);
        sb.append(getSeparator());
        sb.append(this.keyPosition);
        sb.append(getKeySeparator());
        sb.append(this.position);
        sb.append(getSeparator());
        sb.append(this.keyVerticalSize);
        sb.append(getKeySeparator());
        sb.append(this.verticalSize);
        sb.append(getSeparator());
        sb.append(this.keyHorizontalSize);
        sb.append(getKeySeparator());
        sb.append(this.horizontalSize);
        sb.append(getSeparator());
        sb.append(this.keyGestureEnabled);
        sb.append(getKeySeparator());
        sb.append(this.gestureEnabled);
        sb.append(getSeparator());
        sb.append(this.keyCloseOnItemClick);
        sb.append(getKeySeparator());
        sb.append(this.closeOnItemClick);
        sb.append(getSeparator());
        sb.append(this.keyGestureOnMainHomeOnly);
        sb.append(getKeySeparator());
        sb.append(this.gestureOnMainHomeOnly);
        sb.append(getSeparator());
        sb.append(this.keyGestureColour);
        sb.append(getKeySeparator());
        sb.append(this.gestureColour);
        sb.append(getSeparator());
        sb.append(this.keyGestureWidth);
        sb.append(getKeySeparator());
        sb.append(this.gestureWidth);
        sb.append(getSeparator());
        sb.append(this.keySpecialCase);
        sb.append(getKeySeparator());
        sb.append(this.specialCase);
        sb.append(getSeparator());
        sb.append(this.keyColumnNo);
        sb.append(getKeySeparator());
        sb.append(this.columnNo);
        sb.append(getSeparator());
        sb.append(this.keyImgHeight);
        sb.append(getKeySeparator());
        sb.append(this.imgHeight);
        sb.append(getSeparator());
        sb.append(this.keyImgVisible);
        sb.append(getKeySeparator());
        sb.append(this.imgVisible);
        sb.append(getSeparator());
        sb.append(this.keyImgHeightCurrent);
        sb.append(getKeySeparator());
        sb.append(this.imgHeightCurrent);
        sb.append(getSeparator());
        sb.append(this.keyTxtHeight);
        sb.append(getKeySeparator());
        sb.append(this.txtHeight);
        sb.append(getSeparator());
        sb.append(this.keyTxtVisible);
        sb.append(getKeySeparator());
        sb.append(this.txtVisible);
        sb.append(getSeparator());
        sb.append(this.keyTextSize);
        sb.append(getKeySeparator());
        sb.append(this.textSize);
        sb.append(getSeparator());
        sb.append(this.keyTextSizeCurrent);
        sb.append(getKeySeparator());
        sb.append(this.textSizeCurrent);
        sb.append(getSeparator());
        sb.append(this.keyTextSizeSpecial);
        sb.append(getKeySeparator());
        sb.append(this.textSizeSpecial);
        sb.append(getSeparator());
        sb.append(this.keyTextColour);
        sb.append(getKeySeparator());
        sb.append(this.textColour);
        sb.append(" <-[END]->");
        return sb.toString();
    }

    /**
     * These three getters are shared by serialize() and parse(), so changing a separator or the
     * prefix changes both the written and the accepted format.
     */
    public String getSeparator() {
        return this.separator;
    }

    public String getKeySeparator() {
        return this.keyValueSeparator;
    }

    public String getPrefix() {
        return this.prefix;
    }

    /**
     * Copies each preference into its field, using the given default when a key is absent; the
     * keys here are the store's own, not the backup keys.
     */
    public void load() {
        SharedPreferences pref = LauncherStore.INSTANCE.getPrefs();
        this.backgroundColour = pref.getInt("HOMEGESBACK", 805306368);
        this.fullGesture = pref.getBoolean("HOMEFULLGESTURE", true);

        // Intrinsics.checkNotNull throws NullPointerException if getString returns null despite
        // the default, so a null never reaches the string fields from here.
        String sharedString =  pref.getString("HOMEGESPOSITION", "fill");
        Intrinsics.checkNotNull(sharedString);
        this.position = sharedString;
        sharedString = pref.getString("HOMEGESVERTICALSIZE", "smallVertical");
        Intrinsics.checkNotNull(sharedString);
        this.verticalSize = sharedString;

        sharedString = pref.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal");
        Intrinsics.checkNotNull(sharedString);
        this.horizontalSize = sharedString;
        this.gestureEnabled = pref.getBoolean("HOMEGESTURE", true);
        this.gestureOnMainHomeOnly = pref.getBoolean("HOMEGESONMAINHONLY", false);
        this.gestureColour = pref.getInt("HOMEGESCOLOUR", Color.WHITE);
        this.gestureWidth = pref.getInt("HOMEGESWIDTH", HomeActivity.Companion.dpToPx(5));
        this.specialCase = pref.getBoolean("HORIZONTALGESSEARCH", false);
        this.columnNo = pref.getInt("GESCOLUMNNO", 2);
        this.imgHeight = pref.getInt("GESIMGHEIGHT", 50);
        this.imgVisible = pref.getBoolean("GESIMGVISIBLE", true);
        // The default is the imgHeight just loaded, so this read must stay after the GESIMGHEIGHT
        // read; GESTXTSIZECURRENT depends on textSize in the same way.
        this.imgHeightCurrent = pref.getInt("GESIMGHEIGHTCURRENT", this.imgHeight);
        this.txtHeight = pref.getInt("GESTXTHEIGHT", 20);
        this.txtVisible = pref.getBoolean("GESTXTVISIBLE", true);
        this.closeOnItemClick = pref.getBoolean("GESCLOSEONLAUNCH", false);
        this.textSize = pref.getInt("GESTXTSIZE", 10);
        this.textSizeCurrent = pref.getInt("GESTXTSIZECURRENT", this.textSize);
        this.textSizeSpecial = pref.getInt("GESTXTSIZESPECIAL", HomeActivity.Companion.dpToPx(10));
        this.textColour = pref.getInt("GESTXTCLR", Color.WHITE);
    }

    /**
     * Restores settings from a string in serialize()'s format, then clamps and saves them. Each
     * comma-separated piece is matched against the backup keys with a case-sensitive startsWith,
     * and its value is the text after the key and "=". Pieces that match no key are ignored. A
     * malformed number makes Integer.parseInt throw NumberFormatException before anything is
     * saved, while any boolean text other than "true" (ignoring case) becomes false.
     */
    public void parse(String input) {
        Intrinsics.checkNotNullParameter(input, "input");

        input = input.substring(this.getPrefix().length());
        // A limit of 0 puts no cap on the number of pieces; an empty piece, for example from a
        // doubled comma, matches no key and is skipped.
        List values = StringsKt.split(input, new String[]{this.getSeparator()}, false, 0);

        Iterator valueIterator = values.iterator();
        while (valueIterator.hasNext()) {
            String s = (String) valueIterator.next();
            if (StringsKt.startsWith(s, this.keyBackColour, false)) {
                // Example: for "bkClr=255" the value starts at 5 + 1 = 6, giving "255".
                s = s.substring(this.keyBackColour.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.backgroundColour = Integer.parseInt(s);
            } else if (StringsKt.startsWith(s, this.keyGestureColour, false)) {
                s = s.substring(this.keyGestureColour.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.gestureColour = Integer.parseInt(s);
            } else if (StringsKt.startsWith(s, this.keyGestureWidth, false)) {
                s = s.substring(this.keyGestureWidth.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.gestureWidth = Integer.parseInt(s);
            } else if (StringsKt.startsWith(s, this.keyColumnNo, false)) {
                s = s.substring(this.keyColumnNo.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.columnNo = Integer.parseInt(s);
            } else if (StringsKt.startsWith(s, this.keyImgHeightCurrent, false)) {
                s = s.substring(this.keyImgHeightCurrent.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.imgHeightCurrent = Integer.parseInt(s);
            } else if (StringsKt.startsWith(s, this.keyImgHeight, false)) {
                s = s.substring(this.keyImgHeight.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.imgHeight = Integer.parseInt(s);
            } else if (StringsKt.startsWith(s, this.keyImgVisible, false)) {
                s = s.substring(this.keyImgVisible.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.imgVisible = Boolean.parseBoolean(s);
            } else if (StringsKt.startsWith(s, this.keyTxtVisible, false)) {
                s = s.substring(this.keyTxtVisible.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.txtVisible = Boolean.parseBoolean(s);
            } else if (StringsKt.startsWith(s, this.keyTxtHeight, false)) {
                s = s.substring(this.keyTxtHeight.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.txtHeight = Integer.parseInt(s);
            } else if (StringsKt.startsWith(s, this.keyTextSizeSpecial, false)) {
                s = s.substring(this.keyTextSizeSpecial.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.textSizeSpecial = Integer.parseInt(s);
            } else if (StringsKt.startsWith(s, this.keyTextSizeCurrent, false)) {
                s = s.substring(this.keyTextSizeCurrent.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.textSizeCurrent = Integer.parseInt(s);
            } else if (StringsKt.startsWith(s, this.keyTextSize, false)) {
                s = s.substring(this.keyTextSize.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.textSize = Integer.parseInt(s);
            } else if (StringsKt.startsWith(s, this.keyTextColour, false)) {
                s = s.substring(this.keyTextColour.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.textColour = Integer.parseInt(s);
            } else if (StringsKt.startsWith(s, this.keyFullGesture, false)) {
                s = s.substring(this.keyFullGesture.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.fullGesture = Boolean.parseBoolean(s);
            } else if (StringsKt.startsWith(s, this.keySpecialCase, false)) {
                s = s.substring(this.keySpecialCase.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.specialCase = Boolean.parseBoolean(s);
            } else if (StringsKt.startsWith(s, this.keyGestureEnabled, false)) {
                s = s.substring(this.keyGestureEnabled.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.gestureEnabled = Boolean.parseBoolean(s);
            } else if (StringsKt.startsWith(s, this.keyGestureOnMainHomeOnly, false)) {
                s = s.substring(this.keyGestureOnMainHomeOnly.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.gestureOnMainHomeOnly = Boolean.parseBoolean(s);
            } else if (StringsKt.startsWith(s, this.keyCloseOnItemClick, false)) {
                s = s.substring(this.keyCloseOnItemClick.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.closeOnItemClick = Boolean.parseBoolean(s);
            } else if (StringsKt.startsWith(s, this.keyPosition, false)) {
                s = s.substring(this.keyPosition.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.position = s;
            } else if (StringsKt.startsWith(s, this.keyVerticalSize, false)) {
                s = s.substring(this.keyVerticalSize.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.verticalSize = s;
            } else if (StringsKt.startsWith(s, this.keyHorizontalSize, false)) {
                s = s.substring(this.keyHorizontalSize.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");
                this.horizontalSize = s;
            }
        }
        // Clamping must run before save() so that the stored sizes, and the badge radius derived
        // from imgHeight, fit this device.
        this.clampSizes();
        this.save();
    }

    /**
     * Writes every field back under the store's keys through one editor; apply() updates the
     * in-memory preferences at once and writes them to disk in the background.
     */
    public void save() {
        SharedPreferences.Editor pref = LauncherStore.INSTANCE.getPrefs().edit();
        pref.putInt("HOMEGESBACK", this.backgroundColour);
        pref.putBoolean("HOMEFULLGESTURE", this.fullGesture);
        pref.putString("HOMEGESPOSITION", this.position);
        pref.putString("HOMEGESVERTICALSIZE", this.verticalSize);
        pref.putString("HOMEGESHORIZONTALSIZE", this.horizontalSize);
        pref.putBoolean("HOMEGESTURE", this.gestureEnabled);
        pref.putBoolean("HOMEGESONMAINHONLY", this.gestureOnMainHomeOnly);
        pref.putInt("HOMEGESCOLOUR", this.gestureColour);
        pref.putInt("HOMEGESWIDTH", this.gestureWidth);
        pref.putBoolean("HORIZONTALGESSEARCH", this.specialCase);
        pref.putInt("GESCOLUMNNO", this.columnNo);
        pref.putInt("GESIMGHEIGHT", this.imgHeight);
        pref.putInt("GESIMGHEIGHTCURRENT", this.imgHeightCurrent);
        pref.putInt("GESTXTHEIGHT", this.txtHeight);
        pref.putInt("GESTXTSIZE", this.textSize);
        pref.putInt("GESTXTSIZECURRENT", this.textSizeCurrent);
        pref.putInt("GESTXTSIZESPECIAL", this.textSizeSpecial);
        pref.putInt("GESTXTCLR", this.textColour);
        pref.putBoolean("GESIMGVISIBLE", this.imgVisible);
        pref.putBoolean("GESTXTVISIBLE", this.txtVisible);
        pref.putBoolean("GESCLOSEONLAUNCH", this.closeOnItemClick);
        // The badge radius is derived from imgHeight as it is being saved, so after parse() it
        // follows the clamped height rather than the one in the backup.
        pref.putInt("UNREADBADGEGESITEMRADIUS", UnreadBadgeStyle.calcRadius(UnreadBadgeStyle.INSTANCE, this.imgHeight, 0, 2, null));
        pref.apply();
    }
}
