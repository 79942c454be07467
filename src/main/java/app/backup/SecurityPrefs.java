/*
 * Backs up and restores three launcher security flags as one [SECURITY]-> line. serialize calls
 * load to read the flags from the launcher preferences, then writes them as comma-joined key=value
 * items followed by an end marker. restore parses such a line into the fields, and save writes all
 * three back with one editor.
 */
package app.backup;

import android.content.SharedPreferences;

import app.gl.launcher.LauncherStore;

import kotlin.text.StringsKt;

import java.util.List;

public final class SecurityPrefs {
    private final DeviceInfo deviceInfo;

    private final String itemSeparator;
    private final String keyValueSeparator;
    private boolean hideHiddenMenu;
    private boolean changeUserOnLock;
    private boolean advancedPrivacy;

    /**
     * Backup item names; none is a prefix of another, so the order of the branches in restore does
     * not change which one matches.
     */
    private String hideHiddenMenuKey;
    private String changeUserOnLockKey;
    private String advancedPrivacyKey;

    public SecurityPrefs(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.itemSeparator = ",";
        this.keyValueSeparator = "=";
        // Only changeUserOnLock starts true, matching its default in load; the other two flags
        // start false like any uninitialised Java boolean.
        this.changeUserOnLock = true;
        this.hideHiddenMenuKey = "hideHiddenMenu";
        this.changeUserOnLockKey = "changeUserOnLock";
        this.advancedPrivacyKey = "advancedPrivacy";
    }

public String serialize() {
        load();
        final StringBuilder itemPref = new StringBuilder();
        itemPref.append(getPrefix())
                .append(hideHiddenMenuKey).append(getKeyValueSeparator()).append(hideHiddenMenu)
                .append(getSeparator()).append(changeUserOnLockKey).append(getKeyValueSeparator()).append(changeUserOnLock)
                .append(getSeparator()).append(advancedPrivacyKey).append(getKeyValueSeparator()).append(advancedPrivacy)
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
        return "[SECURITY]->";
    }

public void load() {
        hideHiddenMenu = LauncherStore.INSTANCE.getPrefs().getBoolean("HIDEDHIDEMENU", false);
        changeUserOnLock = LauncherStore.INSTANCE.getPrefs().getBoolean("CHNGEUSERONLOCK", true);
        advancedPrivacy = LauncherStore.INSTANCE.getPrefs().getBoolean("FOR_OWNER_ONLY", false);
    }

/**
 * Drops the prefix by length and matches items by key. A value of true, in any letter case, sets
 * the flag; any other value sets it false, and an absent item leaves the field as it was.
 */
public void restore(String str) {
        final String data = str.substring(getPrefix().length());
        final List<String> items = StringsKt.split(data, new String[]{getSeparator()}, false, 0);

        for (final String item : items) {
            if (item.startsWith(hideHiddenMenuKey)) {
                String hideHiddenMenuString = item.substring(hideHiddenMenuKey.length() + getKeyValueSeparator().length());
                hideHiddenMenu = Boolean.parseBoolean(hideHiddenMenuString);
            }
            else if (item.startsWith(changeUserOnLockKey)) {
                String changeUserOnLockString = item.substring(changeUserOnLockKey.length() + getKeyValueSeparator().length());
                changeUserOnLock = Boolean.parseBoolean(changeUserOnLockString);
            }
            else if (item.startsWith(advancedPrivacyKey)) {
                String advancedPrivacyString = item.substring(advancedPrivacyKey.length() + getKeyValueSeparator().length());
                advancedPrivacy = Boolean.parseBoolean(advancedPrivacyString);
            }
        }

        // save writes all three flags, including any the line did not name.
        save();
    }

    public void save() {
        // apply stores the values in memory at once and writes them to disk in the background.
        SharedPreferences.Editor prefsEditor = LauncherStore.INSTANCE.getPrefs().edit();
        prefsEditor.putBoolean("HIDEDHIDEMENU", hideHiddenMenu);
        prefsEditor.putBoolean("CHNGEUSERONLOCK", changeUserOnLock);
        prefsEditor.putBoolean("FOR_OWNER_ONLY", advancedPrivacy);
        prefsEditor.apply();
    }
}
