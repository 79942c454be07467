/*
 * Converts a set of settings sections into one Base64 backup string and back again. backup writes
 * a header holding this build's version and the screen size, appends one serialized section for
 * each requested tag, and encodes the result so getOutput can return it. restore decodes such a
 * string, splits it on the " <-[END]->" marker, checks the header, and stores each recognised
 * section under its tag in sections. applySections must run after restore, because it passes those
 * stored sections to their settings classes. Every settings class receives this object as its
 * DeviceInfo, which reports the current screen size, the restored size, the SDK level and whether
 * a package is installed.
 */
package app.backup;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;

import app.gl.launcher.GridSizeCalculator;
import app.gl.launcher.ErrorLogger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BackupManager implements DeviceInfo {
    /**
     * Gives static-style access to the version read from the last parsed header.
     */
    public static final Companion companion = new Companion(null);
    /**
     * Static, so every instance shares it. It stays 1 until parseVersion stores the version from a
     * backup header.
     */
    private static int version = 1;
    /**
     * This build's backup format version, parsed from a string resource in the constructor. A
     * non-numeric resource makes the constructor throw NumberFormatException.
     */
    private final int currentVersion;
    private final String versionKey, heightKey, widthKey, separator;
    /**
     * Filled only by applySections, from the home section's menu items. getSections returns this
     * same list object, so callers see later updates.
     */
    private final List sectionNames;
    /**
     * Holds the raw section text for each tag, tag prefix included. restore fills it and
     * applySections reads it. A repeated tag replaces the earlier text.
     */
    private final Map sections;
    /**
     * True below API 26. excludeShortcuts in DeviceInfo returns this value.
     */
    private final boolean legacyDevice;
    private final int screenWidth, screenHeight;
    /**
     * Set by parseHeader and reset to 0 at the start of each parse. sizeMatches compares them with
     * the screen size.
     */
    private int restoredWidth, restoredHeight;
    /**
     * Reset to empty at the start of each backup call and set to the Base64 text once that call
     * finishes.
     */
    private String output;
    /**
     * backup counts this down when it finishes, and awaitResult waits on it.
     */
    private CountDownLatch doneLatch;
    public BackupManager(Activity activity) {
        super();
        this.currentVersion = Integer.parseInt(activity.getString(2131952431));
        this.versionKey = "VERSION=";
        this.heightKey = "height=";
        this.widthKey = "width=";
        this.separator = ",";
        this.output = "";
        this.doneLatch = new CountDownLatch(1);
        // The maximum window size supplies both the width and height written into the header and
        // the values sizeMatches compares against.
        Point maxWindowSize = GridSizeCalculator.INSTANCE.getMaxWindowSize(activity);
        this.screenWidth = maxWindowSize.x;
        this.screenHeight = maxWindowSize.y;
        this.legacyDevice = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        this.sections = new LinkedHashMap<Object, Object>();
        this.sectionNames = new ArrayList<Object>();
    }

    /**
     * Reports the version from the most recently parsed header, not currentVersion.
     */
    public static final int getVersion() {
        return version;
    }

    /**
     * With currentVersion 25 and a 1080x2000 window this gives "VERSION=25,height=2000,width=1080
     * <-[END]->". restore later splits on that end marker.
     */
    private final String buildHeader() {
        return versionKey + currentVersion + separator + heightKey + screenHeight + separator + widthKey + screenWidth + " <-[END]->";
    }

    /**
     * The flag must match encodeBackup's so a backup round-trips.
     * Malformed Base64 throws IllegalArgumentException, which restore catches.
     */
    private final String decodeBackup(String backup) {
        return new String(Base64.decode(backup, Base64.NO_PADDING), Charsets.UTF_8);
    }

    /**
     * The text is UTF-8 encoded before Base64 and written without '=' padding. decodeBackup uses
     * the same flag, which lets the two round-trip.
     */
    private final String encodeBackup(String output) {
        byte[] bytes = output.getBytes(Charsets.UTF_8);
        return Base64.encodeToString(bytes, Base64.NO_PADDING);
    }

    /**
     * Resets the restored size first so values from an earlier header never carry over. Returns
     * false if the version is 20 or less or above currentVersion, or if width or height is absent or 0. A non-numeric
     * value throws NumberFormatException.
     */
    private final boolean parseHeader(String header) {
        this.restoredWidth = 0;
        this.restoredHeight = 0;
        // By the time restore passes the header here, the end marker is already cut off, so
        // "VERSION=25,height=2000,width=1080" splits into three items. Any item that starts with
        // none of the three keys is ignored.
        for (String itm : (List<String>) StringsKt.split(header, new String[]{separator}, false, 0)) {
            if (StringsKt.startsWith(itm, versionKey, false)) {
                String value = itm.substring(versionKey.length());
                // Returning here skips the height and width items, which then stay 0.
                if (!parseVersion(value)) {
                    return false;
                }
            } else if (StringsKt.startsWith(itm, heightKey, false)) {
                String value = itm.substring(heightKey.length());
                this.restoredHeight = Integer.parseInt(value);
            } else if (StringsKt.startsWith(itm, widthKey, false)) {
                String value = itm.substring(widthKey.length());
                this.restoredWidth = Integer.parseInt(value);
            }
        }
        // Both sizes must be present and non-zero. For example, a header without "width=" returns
        // false even when its version is accepted.
        return this.restoredWidth != 0 && this.restoredHeight != 0;
    }

    // Stores the backup's version; only versions above 20 and up to this build's are accepted.
    private final boolean parseVersion(String verStr) {
        // The static field is set before the range check. restore can then compare it with
        // currentVersion to tell a backup that is too new from one that is not valid.
        version = Integer.parseInt(verStr);
        return version > 20 && version <= this.currentVersion;
    }

    @Override
    public int getHeight() {
        return this.screenHeight;
    }

    @Override
    public boolean sizeMatches() {
        // False until a header has been parsed, because the restored size is 0 until then, unless
        // the screen size is itself 0.
        return this.screenWidth == this.restoredWidth && this.screenHeight == this.restoredHeight;
    }

    @Override
    public boolean isPackageInstalled(String pkgName) {
        // Passes this instance on, so the check goes through LauncherStore.
        return Helper.checkPackageInstalled( this, pkgName);
    }

    @Override
    public boolean isLegacySdk() {
        return this.legacyDevice;
    }

    @Override
    public int getWidth() {
        return this.screenWidth;
    }

    /**
     * Writes the header, then the sections in the order of tags, skipping empty and unknown
     * entries. Returns "SUCCESS" or "UNKNOWN ERROR". The encoded text is read through getOutput.
     */
    public final String backup(List tags) {
        try {
            // A new latch on each call means awaitResult waits for this run, not for an earlier
            // run whose latch was already counted down.
            this.doneLatch = new CountDownLatch(1);
            this.output = "";
            StringBuilder stringBuilder = new StringBuilder(buildHeader());
            for (String curSel : (List<String>) tags) {
                // Empty tags are skipped, and unknown tags fall to the default branch, so neither
                // adds text.
                if (curSel.length() > 0) {
                    switch (curSel) {
                        default:
                            break;
                        case "[HOME-GESTURE]->":
                            stringBuilder.append(new HomeGestureBackup(this).serialize());
                            break;
                        case "[LOOK-FEEL]->":
                            stringBuilder.append(new LookFeelPrefs(this).serialize());
                            break;
                        case "[SWIPE]->":
                            stringBuilder.append(new SwipePrefs(this).serialize());
                            break;
                        case "[HOME-GES-UI]->":
                            stringBuilder.append(new GestureSettings(this).serialize());
                            break;
                        case "[DOCK-BK]->":
                            stringBuilder.append(new DockSettings(this).serialize());
                            break;
                        case "[HOME]->":
                            // The home section is written through toSettingsString instead of
                            // serialize.
                            stringBuilder.append(new HomeConfig(this).toSettingsString());
                            break;
                        case "[APP-DRAWER]->":
                            stringBuilder.append(new DrawerSettings(this).serialize());
                            break;
                        case "[SECURITY]->":
                            stringBuilder.append(new SecurityPrefs(this).serialize());
                            break;
                        case "[LOCKER]->":
                            stringBuilder.append(new LockerSettings(this).serialize());
                            break;
                        case "[WALLPAPER]->":
                            stringBuilder.append(new WallpaperPrefs(this).serialize());
                            break;
                        case "[FOLDER]->":
                            stringBuilder.append(new FolderSettings(this).serialize());
                            break;
                    }
                }
            }
            String string = stringBuilder.toString();
            this.output = string;
            this.output = encodeBackup(string);
            // Reached only when no exception occurred. After a failure, awaitResult waits out its
            // whole timeout.
            this.doneLatch.countDown();
            return "SUCCESS";
        } catch (Exception e) {
            // Any exception from a section serializer ends the whole backup. The caller gets only
            // the status string.
            ErrorLogger.INSTANCE.logError(e);
            return "UNKNOWN ERROR";
        }
    }

    public final String getOutput() {
        return this.output;
    }

    /**
     * Blocks for up to 10 seconds until backup counts the latch down. A timeout or an interruption
     * also returns silently, so returning does not by itself mean output is filled.
     */
    public final void awaitResult() {
        try {
            this.doneLatch.await(10, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
    }

    public final List getSections() {
        return this.sectionNames;
    }

    /**
     * Returns "SUCCESS" followed by each recognised tag in the order found. Otherwise it returns a
     * single status: "NOT VALID FILE" when the decoded text does not start with the version key,
     * "HIGHER VERSION" or "NOT VALID VERSION" when the header is rejected, or "UNKNOWN ERROR" on
     * any exception, such as malformed Base64 or a non-numeric header value.
     */
    public final List restore(String restoreData) {
        List<String> result = new ArrayList<String>();
        try {
            String decoded = decodeBackup(restoreData);
            if (!StringsKt.startsWith(decoded, versionKey, false)) {
                return CollectionsKt.mutableListOf(new String[]{"NOT VALID FILE"});
            }
            // For example, "VERSION=25,height=2000,width=1080 <-[END]->[DOCK-BK]->leftTop=0
            // <-[END]->" splits into the header, the dock section and a trailing empty string. The
            // empty string matches no branch.
            for (String itm : (List<String>) StringsKt.split(decoded, new String[]{" <-[END]->"}, false, 0)) {
                if (StringsKt.startsWith(itm, versionKey, false)) {
                    if (!parseHeader(itm)) {
                        // parseVersion has already stored the version, so a value above
                        // currentVersion means a newer backup. Every other failure, including a
                        // version of 20 or less or a missing or zero size, is reported as not
                        // valid.
                        return this.currentVersion < version ? CollectionsKt.mutableListOf(new String[]{"HIGHER VERSION"}) : CollectionsKt.mutableListOf(new String[]{"NOT VALID VERSION"});
                    }
                    // Put at the front so the status always leads the list of tags.
                    result.add(0, "SUCCESS");
                } else if (StringsKt.startsWith(itm, "[APP-DRAWER]->", false)) {
                    // The stored text keeps its tag prefix; DockSettings.deserialize, for one,
                    // strips it by its length.
                    this.sections.put("[APP-DRAWER]->", itm);
                    result.add("[APP-DRAWER]->");
                } else if (StringsKt.startsWith(itm, "[HOME]->", false)) {
                    this.sections.put("[HOME]->", itm);
                    result.add("[HOME]->");
                } else if (StringsKt.startsWith(itm, "[DOCK-BK]->", false)) {
                    this.sections.put("[DOCK-BK]->", itm);
                    result.add("[DOCK-BK]->");
                } else if (StringsKt.startsWith(itm, "[HOME-GES-UI]->", false)) {
                    this.sections.put("[HOME-GES-UI]->", itm);
                    result.add("[HOME-GES-UI]->");
                } else if (StringsKt.startsWith(itm, "[LOOK-FEEL]->", false)) {
                    this.sections.put("[LOOK-FEEL]->", itm);
                    result.add("[LOOK-FEEL]->");
                } else if (StringsKt.startsWith(itm, "[SECURITY]->", false)) {
                    this.sections.put("[SECURITY]->", itm);
                    result.add("[SECURITY]->");
                } else if (StringsKt.startsWith(itm, "[SWIPE]->", false)) {
                    this.sections.put("[SWIPE]->", itm);
                    result.add("[SWIPE]->");
                } else if (StringsKt.startsWith(itm, "[WALLPAPER]->", false)) {
                    this.sections.put("[WALLPAPER]->", itm);
                    result.add("[WALLPAPER]->");
                } else if (StringsKt.startsWith(itm, "[HOME-GESTURE]->", false)) {
                    this.sections.put("[HOME-GESTURE]->", itm);
                    result.add("[HOME-GESTURE]->");
                } else if (StringsKt.startsWith(itm, "[LOCKER]->", false)) {
                    this.sections.put("[LOCKER]->", itm);
                    result.add("[LOCKER]->");
                } else if (StringsKt.startsWith(itm, "[FOLDER]->", false)) {
                    this.sections.put("[FOLDER]->", itm);
                    result.add("[FOLDER]->");
                }
            }
            return result;
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
            return CollectionsKt.mutableListOf(new String[]{"UNKNOWN ERROR"});
        }
    }

    /**
     * Applies sections in the order of tags. An exception is logged and ends the loop, skipping
     * the rest, and the result is false.
     */
    public final boolean applySections(List tags) {
        try {
            for (String curSel : (List<String>) tags) {
                // A section missing from the restored data is applied as an empty string.
                String section = (String) this.sections.get(curSel);
                if (section == null) {
                    section = "";
                }
                switch (curSel) {
                    default:
                        break;
                    case "[HOME-GESTURE]->":
                        new HomeGestureBackup(this).deserialize(section);
                        break;
                    case "[DOCK-BK]->":
                        new DockSettings(this).deserialize(section);
                        break;
                    case "[HOME-GES-UI]->":
                        new GestureSettings(this).parse(section);
                        break;
                    case "[SWIPE]->":
                        new SwipePrefs(this).restore(section);
                        break;
                    case "[LOOK-FEEL]->":
                        new LookFeelPrefs(this).restore(section);
                        break;
                    case "[APP-DRAWER]->":
                        new DrawerSettings(this).deserialize(section);
                        break;
                    case "[HOME]->":
                        HomeConfig homeConfig = new HomeConfig(this);
                        homeConfig.parseSettings(section);
                        // The list is cleared before it is refilled, so getSections shows only the
                        // menu items of the latest home section.
                        this.sectionNames.clear();
                        this.sectionNames.addAll(homeConfig.getMenuItems());
                        break;
                    case "[FOLDER]->":
                        new FolderSettings(this).deserialize(section);
                        break;
                    case "[WALLPAPER]->":
                        new WallpaperPrefs(this).restore(section);
                        break;
                    case "[LOCKER]->":
                        new LockerSettings(this).parse(section);
                        break;
                    case "[SECURITY]->":
                        new SecurityPrefs(this).restore(section);
                        break;
                }
            }
            // Reached only when every tag was handled without an exception. Unknown tags count as
            // handled.
            return true;
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
            return false;
        }
    }

    /**
     * Gives static-style access to the shared version through the companion instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final int getVersion() {
            return BackupManager.getVersion();
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
