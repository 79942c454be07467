/*
 * Backs up and restores swipe-gesture settings: two on/off flags stored in the launcher
 * preferences, and a list of gesture entries. Each entry's type, package and class sit in the
 * swipe table, while its custom name and label sit in the preferences keyed by its type. serialize
 * calls load, which reads the flags and appends each valid table row to items, then writes the
 * flags and every entry behind [SWIPE]->. restore parses a line into the flags and items, passes
 * the entries through filterItems, then save clears the old rows and their preference keys and
 * writes the kept entries. SwipeEntry converts one entry between a table row, its text form and
 * the preferences.
 */
package app.backup;

import android.content.SharedPreferences;
import android.database.Cursor;

import app.setup.DatabaseManager;

import app.gl.launcher.LauncherStore;
import g.app.gl.al.activity.HomeActivity;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

public final class SwipePrefs {
    private final DeviceInfo deviceInfo;

    private final String itemSeparator;
    private final String keyValueSeparator;
    /**
     * Marker written after each entry and used by restore to split the entries apart; together
     * with the & inside an entry, it keeps the whole list inside one comma-split item.
     */
    private final String emptyItems;
    /**
     * Raw list of SwipeEntry shared by load, restore, filterItems and save; load and restore add
     * to it rather than replace it.
     */
    private List items;
    private boolean swipeOneFinger;
    private boolean swipeTwoFinger;

    private final String itemsKey;
    private final String swipeEnabledKey;
    private final String swipe2EnabledKey;

    public SwipePrefs(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.itemSeparator = ",";
        this.keyValueSeparator = "=";
        this.emptyItems = "[]";
        this.items = new ArrayList();
        this.swipeOneFinger = true;
        this.swipeTwoFinger = true;
        this.itemsKey = "items";
        this.swipeEnabledKey = "swipeEnabled";
        this.swipe2EnabledKey = "swipe2Enabled";
    }

    /**
     * Excluded packages are rejected before checking whether the app is available. The launcher's
     * own action rows (package g.app.gl.al) and the quick-action rows (package = action name) are
     * always available.
     */
    private boolean isAllowedPackage(String pName) {
        if (HomeActivity.companion.isExcludedPackage(pName)) return false;
        else return pName.equals("g.app.gl.al") || HomeActivity.quickActionNames.contains(pName) || deviceInfo.isAppAvailable(pName);
    }

/**
 * Builds a new list, in the original order, of the entries whose package passes isAllowedPackage,
 * then swaps it in for items.
 */
public void filterItems() {
        LauncherStore.INSTANCE.getPrefs().getBoolean("ISPRO", false);

        List newList = new ArrayList<SwipeEntry>();
        for (SwipeEntry item : (List<SwipeEntry>)items) {
            if ((!item.getType().endsWith("2") && !item.getType().endsWith(LauncherStore.INSTANCE.getSecondTag()) ) || 1 != 0) {
                if (isAllowedPackage(item.getPackageName())) {
                    newList.add(item);
                }
            }
        }
        items = newList;
    }

/**
 * Each entry is followed by [], so two entries whose text forms are A and B give items=A[]B[] just
 * before the end marker.
 */
public String serialize() {
        load();
        final StringBuilder itemPref = new StringBuilder();
        itemPref.append(getPrefix()).append(swipeEnabledKey).append(getKeyValueSeparator()).append(swipeOneFinger)
                .append(getSeparator()).append(swipe2EnabledKey).append(getKeyValueSeparator()).append(swipeTwoFinger)
                .append(getSeparator()).append(itemsKey).append(getKeyValueSeparator());
        for (SwipeEntry item : (List<SwipeEntry>) items)
            itemPref.append(item.serialize()).append(emptyItems);
        itemPref.append(" <-[END]->");
        return itemPref.toString();
    }

public String getSeparator() {
        return this.itemSeparator;
    }

  public String getKeyValueSeparator() {
        return this.keyValueSeparator;
    }

    public String getPrefix() {
        return "[SWIPE]->";
    }

/**
 * SwipeEntry(Cursor) reads columns by position, so the table's first three columns must be type,
 * package name and class name, the same order save inserts. Rows that fail isValid are skipped.
 */
public void load() {
        swipeOneFinger = LauncherStore.INSTANCE.getPrefs().getBoolean("SWIPE_ONE_FINGER", true);
        swipeTwoFinger = LauncherStore.INSTANCE.getPrefs().getBoolean("SWIPE_TWO_FINGER", true);

        Cursor c = DatabaseManager.INSTANCE.getSwipeDb().rawQuery("SELECT * FROM " + "swipe", null);
        while (c.moveToNext()) {
            SwipeEntry entry = new SwipeEntry(c);
            if (entry.isValid()) items.add(entry);
        }
        c.close();
    }

/**
 * Drops the prefix by length and matches the three top-level items by key. The items value is then
 * split on [], and each non-empty piece is parsed as an entry.
 */
public void restore(String str) {
        final String data = str.substring(getPrefix().length());
        final List<String> parts = StringsKt.split(data, new String[]{getSeparator()}, false, 0);

        for (String item : parts) {
            if (item.startsWith(swipeEnabledKey)) {
                String swipeOneFingerString = item.substring(swipeEnabledKey.length() + getKeyValueSeparator().length());
                swipeOneFinger = Boolean.parseBoolean(swipeOneFingerString);
                // Below backup version 42 the two-finger flag copies the one-finger flag. serialize writes
                // swipe2Enabled after swipeEnabled, so that item still wins when present.
                if (VersionInfo.Companion.getBackupVersion() < 42) swipeTwoFinger = swipeOneFinger;
            }
            else if (item.startsWith(swipe2EnabledKey)) {
                String swipeTwoFingerString = item.substring(swipe2EnabledKey.length() + getKeyValueSeparator().length());
                swipeTwoFinger = Boolean.parseBoolean(swipeTwoFingerString);
            }
            else if (item.startsWith(itemsKey)) {
                String swipeEntriesString  = item.substring(itemsKey.length() + getKeyValueSeparator().length());
                // The last [] leaves an empty or marker-only final piece. An empty one is skipped
                // by the length check; the end-marker text parses to an entry with no type,
                // package or class, which isValid rejects.
                List<String> swipeEntries = StringsKt.split(swipeEntriesString, new String[]{emptyItems}, false, 0);
                for (String swipeEntryString: swipeEntries) {
                     if(swipeEntryString.length() > 0) {
                        SwipeEntry swipeEntry = new SwipeEntry(swipeEntryString);
                        if (swipeEntry.isValid()) items.add(swipeEntry);
                    }
                }
            }
        }

        // Filtering runs after every item is parsed and before save, so only allowed entries reach
        // the table.
        filterItems();

        save();
    }

    /**
     * Clears before writing: it reads the current types, removes each type's label and custom-name
     * keys, commits, empties the table and then inserts items. The types have to be read before
     * resetSwipeTable, or the old keys could no longer be found.
     */
    public void save() {
        SharedPreferences.Editor editor = LauncherStore.INSTANCE.getPrefs().edit();
        editor.putBoolean("SWIPE_ONE_FINGER", swipeOneFinger);
        editor.putBoolean("SWIPE_TWO_FINGER", swipeTwoFinger);

        Cursor c = DatabaseManager.INSTANCE.getSwipeDb().rawQuery("SELECT type FROM swipe", null);
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                editor.remove(c.getString(0) + "cna");
                editor.remove(c.getString(0));
            }
        }
        c.close();
        // commit writes the removals synchronously before the table is reset and the second editor
        // starts.
        editor.commit();
        DatabaseManager.INSTANCE.resetSwipeTable();

        // A fresh editor for the new entries; each entry written gets one table row, its label
        // under its type, and its custom name under its type plus cna.
        editor = LauncherStore.INSTANCE.getPrefs().edit();
        for (SwipeEntry item : (List<SwipeEntry>)items) {
            // Shortcut entries, whose class name starts with the pinned shortcut prefix, are written only
            // when deviceInfo.excludeShortcuts() is false.
            if (!item.getClassName().startsWith(LauncherStore.INSTANCE.getPinnedShortcutPrefix()) || !deviceInfo.excludeShortcuts()) {
                DatabaseManager.INSTANCE.getSwipeDb().execSQL("INSERT INTO swipe VALUES(?,?,?);", new Object[]{item.getType(), item.getPackageName(), item.getClassName()});
                editor.putString(item.getType() + "cna", item.getCustomName());
                editor.putString(item.getType(), item.getLabel());
            }
        }
        editor.apply();
    }

    /**
     * One gesture binding: a type, the package and class it launches, and two display strings. Its
     * text form is &-joined key=value pairs in the order type, pName, cName, cNaSp, labelSp.
     */
    public static final class SwipeEntry {
        private final String cNaSpKey = "cNaSp";
        private final String labelSpKey = "labelSp";
        private final String typeKey = "type";
        private final String packageNameKey = "pName";
        private final String classNameKey = "cName";
        private final String ampersand = "&";
        private final String keyValueSeparator = "=";

        private String type;
        private String packageName;
        private String className;
        private String customName;
        private String label;

        /**
         * Reads type, package and class from columns 0 to 2 of the current row, then looks up the
         * custom name and label under type plus cna and under type. An absent key becomes
         * LauncherStore's null label, so neither string is null afterwards.
         */
        public SwipeEntry(Cursor c) {
            this.type = "";
            this.packageName = "";
            this.className = "";
            this.customName = "";
            this.label = "";
            this.type = c.getString(0);
            this.packageName = c.getString(1);
            this.className = c.getString(2);
            customName = LauncherStore.INSTANCE.getPrefs().getString(type + "cna", null);
            if (customName == null) customName = LauncherStore.INSTANCE.getNullLabel();
            label = LauncherStore.INSTANCE.getPrefs().getString(type, null);
            if (label == null) label = LauncherStore.INSTANCE.getNullLabel();
        }

        public SwipeEntry(String str) {
            this.type = "";
            this.packageName = "";
            this.className = "";
            this.customName = "";
            this.label = "";
            // Pieces with unknown keys are ignored and missing fields stay empty. For example,
            // type=x&pName=p&cName=c gives a valid entry whose custom name and label are both
            // empty.
            final List<String> items = StringsKt.split(str, new String[]{ampersand}, false, 0);
            for (String item : items) {
                if (item.startsWith(typeKey)) {
                    String typeString = item.substring(typeKey.length() + keyValueSeparator.length());
                    this.type = typeString;
                }
                else if (item.startsWith(packageNameKey)) {
                    String packageNameString = item.substring(packageNameKey.length() + keyValueSeparator.length());
                    this.packageName = packageNameString;
                }
                else if (item.startsWith(classNameKey)) {
                    String classNameString = item.substring(classNameKey.length() + keyValueSeparator.length());
                    this.className = classNameString;
                }
                else if (item.startsWith(cNaSpKey)) {
                    String customNameString = item.substring(cNaSpKey.length() + keyValueSeparator.length());
                    this.customName = customNameString;
                }
                else if (item.startsWith(labelSpKey)) {
                    String labelString = item.substring(labelSpKey.length() + keyValueSeparator.length());
                    this.label = labelString;
                }
            }
        }

        public String serialize() {
            final StringBuilder itemPref = new StringBuilder();
            itemPref.append(typeKey).append(keyValueSeparator).append(type)
                    .append(ampersand).append(packageNameKey).append(keyValueSeparator).append(packageName)
                    .append(ampersand).append(classNameKey).append(keyValueSeparator).append(className)
                    .append(ampersand).append(cNaSpKey).append(keyValueSeparator).append(customName)
                    .append(ampersand).append(labelSpKey).append(keyValueSeparator).append(label);
            return itemPref.toString();
        }

        /**
         * Only the three fields stored in the swipe table must be non-empty; customName and label
         * may be empty.
         */
        public boolean isValid() {
            return (type.length() > 0) && (packageName.length() > 0) && (className.length() > 0);
        }

        public String getCustomName() {
            return this.customName;
        }

        public String getClassName() {
            return this.className;
        }

        public String getLabel() {
            return this.label;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public String getType() {
            return this.type;
        }
    }
}
