/*
 * Moves the dock's appearance settings between shared preferences and a backup section. serialize
 * loads twelve values with loadFromPrefs and writes them as comma-separated key=value pairs after
 * the "[DOCK-BK]->" prefix, ending with the end marker. deserialize parses such a section into the
 * same fields and then saves all of them through saveToPrefs. The fields carry the values between
 * those steps, so a key absent from the section is saved as the field's Java default, 0 or false,
 * not as its earlier preference.
 */
package app.backup;

import android.content.SharedPreferences;

import app.gl.launcher.LauncherStore;

import kotlin.text.StringsKt;

import java.util.List;

public final class DockSettings {
    /**
     * No key is a prefix of another, so the startsWith chain in deserialize chooses exactly one
     * branch for each pair.
     */
    private final String bkClrKey, separator, kvSeparator, strokeClrKey, strokeSizeKey, drawBehindNavKey, leftTopKey, leftBottomKey, rightTopKey, rightBottomKey, mTopKey, mRightKey, mBottomKey, mLeftKey;
    private final DeviceInfo deviceInfo;
    /**
     * Corner values and the colour and stroke values, kept as ints exactly as read from
     * preferences or the section.
     */
    private int leftTop, leftBottom, rightTop, rightBottom, bkColor, strokeColor, strokeSize;
    /**
     * Edge and navigation flags. They are written as "true"/"false", which Boolean.parseBoolean
     * reads back.
     */
    private boolean mTop, drawBehindNav, mLeft, mBottom, mRight;

    public DockSettings(DeviceInfo deviceInfo) {
        super();
        this.deviceInfo = deviceInfo;
        this.separator = ",";
        this.kvSeparator = "=";
        this.bkClrKey = "bkClr";
        this.strokeClrKey = "strokeClr";
        this.strokeSizeKey = "strokeSize";
        this.drawBehindNavKey = "drawBehindNav";
        this.leftTopKey = "leftTop";
        this.leftBottomKey = "leftBottom";
        this.rightTopKey = "rightTop";
        this.rightBottomKey = "rightBottom";
        this.mTopKey = "mTop";
        this.mRightKey = "mRight";
        this.mBottomKey = "mBottom";
        this.mLeftKey = "mLeft";
    }

    // Writes the stored dock settings as "key=value" pairs after the section prefix.
    public String serialize() {
        loadFromPrefs();
        // With no dock preferences stored, this gives
        // "[DOCK-BK]->leftTop=0,leftBottom=0,rightTop=0,rightBottom=0,mTop=false,mLeft=false,mRight=false,mBottom=false,drawBehindNav=true,bkClr=285212671,strokeClr=16777215,strokeSize=0
        // <-[END]->".
        return getPrefix() + this.leftTopKey + getKeyValueSeparator() + this.leftTop + getSeparator() + this.leftBottomKey + getKeyValueSeparator() + this.leftBottom + getSeparator() + this.rightTopKey + getKeyValueSeparator() + this.rightTop + getSeparator() + this.rightBottomKey + getKeyValueSeparator() + this.rightBottom + getSeparator() + this.mTopKey + getKeyValueSeparator() + this.mTop + getSeparator() + this.mLeftKey + getKeyValueSeparator() + this.mLeft + getSeparator() + this.mRightKey + getKeyValueSeparator() + this.mRight + getSeparator() + this.mBottomKey + getKeyValueSeparator() + this.mBottom + getSeparator() + this.drawBehindNavKey + getKeyValueSeparator() + this.drawBehindNav + getSeparator() + this.bkClrKey + getKeyValueSeparator() + this.bkColor + getSeparator() + this.strokeClrKey + getKeyValueSeparator() + this.strokeColor + getSeparator() + this.strokeSizeKey + getKeyValueSeparator() + this.strokeSize + " <-[END]->";
    }

    public String getSeparator() {
        return this.separator;
    }

    public String getKeyValueSeparator() {
        return this.kvSeparator;
    }

    public String getPrefix() {
        return "[DOCK-BK]->";
    }

    /**
     * Keys missing from preferences take the defaults given here. drawBehindNav is the only one
     * that defaults to true.
     */
    public void loadFromPrefs() {
        LauncherStore launcherStore = LauncherStore.INSTANCE;
        this.leftTop = launcherStore.getPrefs().getInt("DOCKBKlefttop", 0);
        this.leftBottom = launcherStore.getPrefs().getInt("DOCKBKleftbottom", 0);
        this.rightTop = launcherStore.getPrefs().getInt("DOCKBKrighttop", 0);
        this.rightBottom = launcherStore.getPrefs().getInt("DOCKBKrightbottom", 0);
        this.mTop = launcherStore.getPrefs().getBoolean("DOCKBKmtop", false);
        this.mLeft = launcherStore.getPrefs().getBoolean("DOCKBKmleft", false);
        this.mRight = launcherStore.getPrefs().getBoolean("DOCKBKmright", false);
        this.mBottom = launcherStore.getPrefs().getBoolean("DOCKBKmbottom", false);
        this.drawBehindNav = launcherStore.getPrefs().getBoolean("DOCKBKdrawnavbar", true);
        this.bkColor = launcherStore.getPrefs().getInt("DOCKBKbkclr", 285212671);
        this.strokeColor = launcherStore.getPrefs().getInt("DOCKBKstrokeclr", 16777215);
        this.strokeSize = launcherStore.getPrefs().getInt("DOCKBKstrokesize", 0);
    }

    public void deserialize(String str) {
        // str must begin with the 11-character prefix, which is skipped by length and not checked.
        // Text shorter than the prefix throws StringIndexOutOfBoundsException.
        String substring = str.substring(getPrefix().length());
        // The end marker was already removed when the backup was split, so the last pair arrives
        // as plain "strokeSize=N". For example, "leftTop=4,mTop=true" yields two items, and
        // "leftTop=4" gives substring(7 + 1) = "4".
        for (String itm : (List<String>) StringsKt.split(substring, new String[]{getSeparator()}, false, 0)) {
            if (StringsKt.startsWith(itm, this.bkClrKey, false)) {
                String value = itm.substring(this.bkClrKey.length() + getKeyValueSeparator().length());
                // A value that is not a valid int throws NumberFormatException. That ends the
                // method before saveToPrefs, so no dock preference changes.
                this.bkColor = Integer.parseInt(value);
            } else if (StringsKt.startsWith(itm, this.strokeClrKey, false)) {
                String value = itm.substring(this.strokeClrKey.length() + getKeyValueSeparator().length());
                this.strokeColor = Integer.parseInt(value);
            } else if (StringsKt.startsWith(itm, this.strokeSizeKey, false)) {
                String value = itm.substring(this.strokeSizeKey.length() + getKeyValueSeparator().length());
                this.strokeSize = Integer.parseInt(value);
            } else if (StringsKt.startsWith(itm, this.drawBehindNavKey, false)) {
                String value = itm.substring(this.drawBehindNavKey.length() + getKeyValueSeparator().length());
                // Only "true", in any letter case, gives true. Any other text gives false.
                this.drawBehindNav = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(itm, this.leftTopKey, false)) {
                String value = itm.substring(this.leftTopKey.length() + getKeyValueSeparator().length());
                this.leftTop = Integer.parseInt(value);
            } else if (StringsKt.startsWith(itm, this.leftBottomKey, false)) {
                String value = itm.substring(this.leftBottomKey.length() + getKeyValueSeparator().length());
                this.leftBottom = Integer.parseInt(value);
            } else if (StringsKt.startsWith(itm, this.rightTopKey, false)) {
                String value = itm.substring(this.rightTopKey.length() + getKeyValueSeparator().length());
                this.rightTop = Integer.parseInt(value);
            } else if (StringsKt.startsWith(itm, this.rightBottomKey, false)) {
                String value = itm.substring(this.rightBottomKey.length() + getKeyValueSeparator().length());
                this.rightBottom = Integer.parseInt(value);
            } else if (StringsKt.startsWith(itm, this.mTopKey, false)) {
                String value = itm.substring(this.mTopKey.length() + getKeyValueSeparator().length());
                this.mTop = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(itm, this.mRightKey, false)) {
                String value = itm.substring(this.mRightKey.length() + getKeyValueSeparator().length());
                this.mRight = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(itm, this.mBottomKey, false)) {
                String value = itm.substring(this.mBottomKey.length() + getKeyValueSeparator().length());
                this.mBottom = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(itm, this.mLeftKey, false)) {
                String value = itm.substring(this.mLeftKey.length() + getKeyValueSeparator().length());
                this.mLeft = Boolean.parseBoolean(value);
            }
        }
        // Writes all twelve fields, including those the section did not set, which then hold 0 or
        // false.
        saveToPrefs();
    }

    public void saveToPrefs() {
        SharedPreferences.Editor edit = LauncherStore.INSTANCE.getPrefs().edit();
        edit.putInt("DOCKBKlefttop", this.leftTop);
        edit.putInt("DOCKBKleftbottom", this.leftBottom);
        edit.putInt("DOCKBKrighttop", this.rightTop);
        edit.putInt("DOCKBKrightbottom", this.rightBottom);
        edit.putBoolean("DOCKBKmtop", this.mTop);
        edit.putBoolean("DOCKBKmleft", this.mLeft);
        edit.putBoolean("DOCKBKmright", this.mRight);
        edit.putBoolean("DOCKBKmbottom", this.mBottom);
        edit.putBoolean("DOCKBKdrawnavbar", this.drawBehindNav);
        edit.putInt("DOCKBKbkclr", this.bkColor);
        edit.putInt("DOCKBKstrokeclr", this.strokeColor);
        edit.putInt("DOCKBKstrokesize", this.strokeSize);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        edit.apply();
    }
}
