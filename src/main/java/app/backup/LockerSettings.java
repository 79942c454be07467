/*
 * Backs up and restores the set of locked app packages kept in the lockedapps table. serialize()
 * loads the table's rows into lockedPackages and writes them as one items= entry between a prefix
 * and an end marker. parse() reads the package names back into the same list, keeps only those
 * that deviceInfo reports as installed, and then save() replaces the table's contents with that
 * list.
 */
package app.backup;

import android.database.Cursor;

import app.setup.DatabaseManager;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LockerSettings {

    private final DeviceInfo deviceInfo;

    private final String separator;
    private final String keyValueSeparator;
    /**
     * Ends each package name in the items value, so a marker is also written after the last name.
     */
    private final String listMarker;
    private List lockedPackages;
    private final String keyItems;

    public LockerSettings(DeviceInfo deviceInfo) {
        Intrinsics.checkNotNullParameter(deviceInfo, "deviceInfo");
        this.deviceInfo = deviceInfo;

        this.separator = ",";
        this.keyValueSeparator = "=";
        this.listMarker = "[]";
        this.lockedPackages = new ArrayList();
        this.keyItems = "items";
    }

    private final boolean isAllowed(String packageName) {
        return this.deviceInfo.isPackageInstalled(packageName);
    }

    /**
     * Keeps the installed packages in their original order, and any duplicates pass through
     * unchanged.
     */
    public void removeInvalid() {
        List filteredPackages = new ArrayList();
        Iterator packageIterator = this.lockedPackages.iterator();
        while (packageIterator.hasNext()) {
            String pkg = (String) packageIterator.next();
            if (!this.isAllowed(pkg)) {
                continue;
            }
            filteredPackages.add(pkg);
        }
        this.lockedPackages = filteredPackages;
    }

    public String serialize() {
        this.load();
        StringBuilder sb = new StringBuilder();
        sb.append(this.getPrefix());
        sb.append(this.keyItems);
        sb.append(this.getKeySeparator());

        Iterator packageIterator = this.lockedPackages.iterator();
        while (packageIterator.hasNext()) {
            String packageName = (String) packageIterator.next();
            sb.append(packageName);
            sb.append(this.listMarker);
        }
        sb.append(" <-[END]->");
        return sb.toString();
    }

    public String getSeparator() {
        return this.separator;
    }

    public String getKeySeparator() {
        return this.keyValueSeparator;
    }

    public String getPrefix() {
        return "[LOCKER]->";
    }

    /**
     * Rows are appended to whatever lockedPackages already holds, and only column 0 of each row is
     * read.
     */
    public void load() {
        Cursor cursor = DatabaseManager.instance.getLockDb().rawQuery("SELECT * FROM lockedapps", null);
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        while (cursor.moveToNext()) {
            this.lockedPackages.add(cursor.getString(0));
        }
        cursor.close();
    }

    /**
     * Expects the input to start with getPrefix(); only pieces starting with items are used, and
     * their names are added to the current list.
     */
    public void parse(String input) {
        Intrinsics.checkNotNullParameter(input, "input");

        input = input.substring(this.getPrefix().length());
        List values = StringsKt.split(input, new String[]{this.getSeparator()}, false, 0);

        Iterator valueIterator = values.iterator();
        while (valueIterator.hasNext()) {
            String s = (String) valueIterator.next();
            if (StringsKt.startsWith(s, this.keyItems, false)) {
                s = s.substring(this.keyItems.length() + this.getKeySeparator().length());
                Intrinsics.checkNotNullExpressionValue(s, "substring(...)");

                // Example: "a.b[]c.d[]" splits into "a.b", "c.d" and an empty last piece, which
                // the length check drops.
                List packages = StringsKt.split(s, new String[]{this.listMarker}, false, 0);
                Iterator packageIterator = packages.iterator();
                while (packageIterator.hasNext()) {
                    String pkg = (String) packageIterator.next();
                    if (pkg.length() > 0) {
                        this.lockedPackages.add(pkg);
                    }
                }
            }
        }
        this.removeInvalid();
        this.save();
    }

    public void save() {
        // The table is cleared first, then each name is inserted as a bound parameter, giving one
        // row per list entry.
        DatabaseManager.instance.resetLockedApps();
        Iterator packageIterator = this.lockedPackages.iterator();
        while (packageIterator.hasNext()) {
            String pkg = (String) packageIterator.next();
            DatabaseManager.instance.getLockDb().execSQL("INSERT INTO lockedapps VALUES(?);", new Object[]{pkg});
        }
    }
}
