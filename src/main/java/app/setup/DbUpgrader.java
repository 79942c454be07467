/*
 * Sets up and upgrades a launcher's stored settings: preferences in LauncherStore and rows in the
 * databases reached through DatabaseManager. upgradeFrom is the entry point. When no values exist
 * yet, it runs resetDefaults, which clears tables, derives every size from the window size and
 * display metrics, seeds lock, theme and gesture rows and places default shortcuts. Otherwise it
 * parses the stored version and runs each migration whose threshold is above it, in ascending
 * order, then stores the new version. Several sizing helpers read preferences that earlier steps
 * wrote, such as DOCKHEIGHT, NAVHEIGHT and STATUSHEIGHT, so the order of calls and commits
 * matters.
 */
package app.setup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Telephony;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import app.dock.ItemInfo;
import app.dock.ShortcutStore;
import app.shortcut.AppFileCache;
import app.gl.launcher.ErrorLogger;
import app.gl.launcher.GridSizeCalculator;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;
import app.gl.launcher.UnreadBadgeStyle;
import g.app.gl.al.activity.HomeActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance is bound to one activity for resources, package queries and databases, and to one
 * window size fixed at construction.
 */
public final class DbUpgrader {
    private final Activity activity;
    /**
     * Window height and width in pixels. computeGridSize divides them by pixels per millimetre,
     * and the layout formulas subtract pixel bar heights from them.
     */
    private final int height;
    private final int width;

    /**
     * Parameters come as width then height, the reverse of the field order.
     */
    public DbUpgrader(Activity activity, int width, int height) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.width = width;
        this.height = height;
    }

    /**
     * Converts scaled pixels to pixels, truncating toward zero, so 10 sp at a scale of 2.75 gives
     * 27.
     */
    private final int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, this.activity.getResources().getDisplayMetrics());
    }

    /**
     * Converts dp to pixels and rounds up, so 25 dp at density 2.625 gives 66 rather than 65.
     * Every dp-based size in this class goes through here.
     */
    private final int dpToPx(int dp) {
        return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.activity.getResources().getDisplayMetrics()));
    }

    /**
     * The nav bar counts as on screen when the usable window height is smaller than the maximum
     * window height. resetDefaults uses this to decide whether to reserve nav bar space.
     */
    private final boolean isNavOnScreen() {
        Point screenSize = GridSizeCalculator.INSTANCE.getUsableWindowSize(this.activity);
        Point maxSize = GridSizeCalculator.INSTANCE.getMaxWindowSize(this.activity);
        return screenSize.y < maxSize.y;
    }

    /**
     * Returns the stored NAVHEIGHT and falls back to the system dimension only when the key was
     * never written. resetDefaults stores 0 when the bar is not on screen, and that 0 then wins
     * over the fallback.
     */
    private final int getNavHeightPref() {
        return LauncherStore.INSTANCE.getPrefs().getInt("NAVHEIGHT", getNavBarHeight());
    }

    /**
     * Same pattern as getNavHeightPref for STATUSHEIGHT: the stored value first, the live status
     * bar height only when the key is absent.
     */
    private final int getStatusHeight() {
        return LauncherStore.INSTANCE.getPrefs().getInt("STATUSHEIGHT", getStatusBarHeight());
    }

    /**
     * Compares the live status bar height with 25 dp. At density 3 the threshold is 75 px, so a 96
     * px status bar reports true.
     */
    private final boolean hasNotch() {
        return getStatusBarHeight() > dpToPx(25);
    }

    /**
     * Reads the flag that resetDefaults derives from isNavOnScreen, defaulting to false before
     * setup has run.
     */
    private final boolean isNavInDisplay() {
        return LauncherStore.INSTANCE.getPrefs().getBoolean("ISNAVINDISP", false);
    }

    /**
     * Looks up the platform dimension by name and returns 0 when the identifier is not found.
     */
    private final int getNavBarHeight() {
        Resources resources = this.activity.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    private final int getStatusBarHeight() {
        Resources resources = this.activity.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        // Fallback when the platform dimension is missing: 24 dp from API 23 on and 25 dp before
        // it, scaled by density and rounded up. Density 2.75 on API 23 gives 66.
        return (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * resources.getDisplayMetrics().density);
    }

    /**
     * heightMm and widthMm are the window size in millimetres. Example: xdpi 420 gives about 16.5 px per mm. 2000 × 1080 px is then about 120
     * × 65 mm, which gives 6 rows and 4 columns.
     */
    private final int[] computeGridSize() {
        DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();
        // One millimetre in pixels, taken from the display's xdpi through the platform conversion.
        float pxPerMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1.0f, dm);
        // Both sizes are truncated to whole millimetres before the thresholds are applied.
        int heightMm = (int) (this.height / pxPerMm);
        int widthMm = (int) (this.width / pxPerMm);
        // The bounds are inclusive: exactly 80 mm gives 4 rows, 81 mm gives 5, and anything over
        // 180 mm gives 8. Columns follow the same pattern, from 3 up to 7.
        int rows = heightMm <= 80 ? 4 : heightMm <= 110 ? 5 : heightMm <= 150 ? 6 : heightMm <= 180 ? 7 : 8;
        int columns = widthMm <= 50 ? 3 : widthMm <= 70 ? 4 : widthMm <= 90 ? 5 : widthMm <= 110 ? 6 : 7;
        return new int[]{rows, columns};
    }

    // Lowers the text size while the measured label is taller than the starting size.
    private final int fitTextSize(int maxHeight) {
        // The starting size is also the fixed target of the loop below, since textSize itself
        // never changes after this line.
        int textSize = maxHeight / 2;
        TextView label = new TextView(this.activity);
        // The 4 dp side padding matches how labels are sized here, so the measured height includes
        // the same box a label would have.
        label.setPadding(dpToPx(4), 0, dpToPx(4), 0);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Measuring with a zero (unspecified) spec yields the view's natural height for the
        // current text size.
        label.measure(0, 0);
        int hgt = label.getMeasuredHeight();
        int currTextSize = textSize;
        // Example: maxHeight 60 starts at 30 px. If the label measures 38 px, the size steps down
        // to 29, 28 and so on, remeasuring each time, until the measured height is at most 30. The
        // returned size is in pixels.
        while (textSize < hgt) {
            currTextSize--;
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, currTextSize);
            label.measure(0, 0);
            hgt = label.getMeasuredHeight();
        }
        return currTextSize;
    }

    /**
     * Returns true when STATUSHEIGHT is missing (read as -10) or negative, which upgradeFrom
     * treats as a call for a full reset. When a status height is stored, it records whether the
     * CreateDB table held values and returns false.
     */
    private final boolean hasCreatedValues() {
        int statusHeight = LauncherStore.INSTANCE.getPrefs().getInt("STATUSHEIGHT", -10);
        if (statusHeight < 0) {
            return true;
        }
        SharedPreferences.Editor editor = LauncherStore.INSTANCE.getPrefs().edit();
        // openOrCreateDatabase creates CreateDB if it does not exist. The row count is read, and
        // both cursor and database are closed, before the preferences are committed.
        SQLiteDatabase createDb = this.activity.openOrCreateDatabase("CreateDB", Context.MODE_PRIVATE, null);
        Cursor cursor = createDb.rawQuery("SELECT * FROM createla", null);
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        int count = cursor.getCount();
        cursor.close();
        createDb.close();
        // One row marks values as added and two or more also mark gestures, so a count of 1 gives
        // ADDED_VALUES true and ADDED_GESTURES false.
        editor.putBoolean("ADDED_VALUES", count > 0);
        editor.putBoolean("ADDED_GESTURES", count > 1);
        editor.commit();
        return false;
    }

    /**
     * Used by upgradeFrom for old versions below 18. It recomputes the dock exactly as a fresh
     * setup does.
     */
    private final void refreshDock() {
        computeDockLayout();
    }

    /**
     * Derives dock sizes from a fixed 75 dp dock and writes them, together with the default dock
     * background shape, in one commit. It reads DOCKITEMSNO (default 4), sizes cells for one more
     * slot, and stores that larger count, so each call raises the stored count by one. With the
     * key absent it sizes 5 slots and stores 5.
     */
    private final void computeDockLayout() {
        SharedPreferences.Editor editor = LauncherStore.INSTANCE.getPrefs().edit();
        int dockHeight = dpToPx(75);
        // The image gets six tenths of the dock height after integer division. At density 3, 75 dp
        // is 225 px, which gives 22 * 6 = 132 px of image, and the text is fitted into the
        // remaining 93 px.
        int dockImgHeight = (dockHeight / 10) * 6;
        int cnt = LauncherStore.INSTANCE.getPrefs().getInt("DOCKITEMSNO", 4);
        int dockTxtHeight = fitTextSize(dockHeight - dockImgHeight);
        // Cells span the full window width with a minimum of 80 dp. Indices 2 to 5 of the result
        // are read as text size, image height, text height and text width.
        int[] calcCellSizes = GridSizeCalculator.INSTANCE.calcCellSizes(this.width, cnt + 1, dpToPx(80), dockImgHeight);
        int txtSize = calcCellSizes[2];
        int imgHeight = calcCellSizes[3];
        int txtHeight = calcCellSizes[4];
        int txtWidth = calcCellSizes[5];
        int dockTxtSize = txtSize;
        // The text size is the smaller of the cell's size and the fitted size, so a cell size of
        // 40 against a fitted 30 stores 30.
        if (txtSize > dockTxtHeight) {
            dockTxtSize = dockTxtHeight;
        }
        editor.putInt("DOCKTXTHEIGHT", txtHeight);
        editor.putInt("DOCKIMGHEIGHT", imgHeight);
        editor.putInt("DOCKIMGHEIGHTCURRENT", imgHeight);
        editor.putInt("DOCKTXTSIZE", dockTxtSize);
        // Dock height is image plus text plus 10 dp. applyHomeSizes reads this value through
        // getDockHeight, so it must be committed before home sizes are computed.
        editor.putInt("DOCKHEIGHT", imgHeight + txtHeight + dpToPx(10));
        editor.putInt("DOCKTXTSIZECURRENT", dockTxtSize);
        editor.putInt("DOCKTXTWIDTH", txtWidth);
        editor.putInt("DOCKTXTCLR", Color.WHITE);
        // Corner radius is a quarter of the dock height: 132 + 60 + 30 = 222 px gives 55.
        int cornerRadius = (imgHeight + txtHeight + dpToPx(10)) / 4;
        // Default dock background: a 1 dp stroke, equal rounded corners and all four edge flags
        // on. drawnavbar follows the stored ISNAVINDISP flag.
        editor.putInt("DOCKBKstrokesize", dpToPx(1)).putInt("DOCKBKrighttop", cornerRadius).putInt("DOCKBKrightbottom", cornerRadius).putInt("DOCKBKlefttop", cornerRadius).putInt("DOCKBKleftbottom", cornerRadius).putInt("DOCKBKstrokeclr", 1073741824).putInt("DOCKBKbkclr", 1090519039).putBoolean("DOCKBKmtop", true).putBoolean("DOCKBKmbottom", true).putBoolean("DOCKBKmright", true).putBoolean("DOCKBKmleft", true).putBoolean("DOCKBKdrawnavbar", isNavInDisplay());
        editor.putInt("DOCKITEMSNO", cnt + 1);
        editor.commit();
    }

    /**
     * Computes home screen grid sizes from the millimetre grid and writes them with the home
     * gesture defaults. Callers run it after the dock and bar heights are stored.
     */
    private final void applyHomeSizes() {
        int[] gridSize = computeGridSize();
        int rows = gridSize[0];
        int cols = gridSize[1];
        // The usable home height excludes the nav bar, dock, status bar and the getPageIndicatorHeight dp
        // band. DOCKHEIGHT must therefore be stored before this runs.
        int availHeight = this.height - ((getNavHeightPref() + getDockHeight() + getStatusHeight()) + dpToPx(LauncherStore.INSTANCE.getPageIndicatorHeight()));
        // The unit is a tenth of one row's height after an 8 dp margin. With availHeight 1600 at
        // density 3 and 6 rows, (1600 - 24) / 6 / 10 = 26, so images target 130 px and text is
        // fitted into 78 px.
        int unit = (availHeight - dpToPx(8)) / rows / 10;
        int txtSize = fitTextSize(unit * 3);
        int[] calcCellSizes = GridSizeCalculator.INSTANCE.calcCellSizesByCount(availHeight, this.width, rows, cols, unit * 5);
        // Two pixels are taken off the cell's text size before it is compared with the fitted
        // size.
        int cellTxtSize = calcCellSizes[2] - 2;
        int imgHeight = calcCellSizes[3];
        int txtHeight = calcCellSizes[4];
        int txtWidth = calcCellSizes[5];
        int homeTxtSize = txtSize;
        // Keeps the smaller of the two sizes. On a tie the cell-derived value is used, which is
        // the same number.
        if (cellTxtSize <= txtSize) {
            homeTxtSize = cellTxtSize;
        }
        // Base and CURRENT keys get the same values. The gesture placement strings are fixed
        // defaults written on every call.
        LauncherStore.INSTANCE.getPrefs().edit().putInt("HOMETXTHEIGHT", txtHeight).putInt("HOMETXTWIDTH", txtWidth).putInt("HOMEIMGHEIGHT", imgHeight).putInt("HOMEIMGHEIGHTCURRENT", imgHeight).putInt("HOMECOLUMNNO", cols).putInt("HOMEROWNO", rows).putInt("HOMETXTCLR", Color.WHITE).putInt("HOMETXTSIZE", homeTxtSize).putInt("HOMETXTSIZECURRENT", homeTxtSize).putBoolean("HOMEPAGEINDICATOR", true).putString("HOMEGESPOSITION", "fill").putString("HOMEGESVERTICALSIZE", "smallVertical").putString("HOMEGESHORIZONTALSIZE", "smallHorizontal").putBoolean("HOMEGESONMAINHONLY", false).commit();
    }

    /**
     * Falls back to 80 dp when no dock height has been stored yet.
     */
    private final int getDockHeight() {
        return LauncherStore.INSTANCE.getPrefs().getInt("DOCKHEIGHT", dpToPx(80));
    }

    /**
     * Retries the file move on every same-version launch until moveSavedFile sets
     * addExistingFilesToNewStorage after a successful move.
     */
    private final void moveFilesIfNeeded() {
        if (!LauncherStore.INSTANCE.getPrefs().getBoolean("addExistingFilesToNewStorage", false)) {
            moveExternalFiles();
        }
    }

    private final void deleteSwipeRows() {
        // The pro flag is read, but the cleanup below never runs.
        LauncherStore.INSTANCE.getPrefs().getBoolean("ISPRO", false);
        if (1 == 0) {
            SwipeDirections directions = SwipeDirections.instance;
            DatabaseManager.instance.getSwipeDb().execSQL("DELETE FROM swipe WHERE type='" + directions.getType1() + "'");
            DatabaseManager.instance.getSwipeDb().execSQL("DELETE FROM swipe WHERE type='" + directions.getType2() + "'");
            DatabaseManager.instance.getSwipeDb().execSQL("DELETE FROM swipe WHERE type='" + directions.getType3() + "'");
            DatabaseManager.instance.getSwipeDb().execSQL("DELETE FROM swipe WHERE type='" + directions.getType4() + "'");
        }
    }

    /**
     * Computes gesture list sizes across the full window width. Unlike the grid helpers, this one
     * takes its text size from index 1 of the result, minus 2, and caps it at maxTextSize. Base
     * and CURRENT keys are written together in one commit.
     */
    private final void applyGestureSizes(final int maxTextSize, int imgHeight) {
        int[] calcListCellSizes = GridSizeCalculator.INSTANCE.calcListCellSizes(this.width, imgHeight);
        int gesTxtSize = calcListCellSizes[1] - 2;
        int gesImgHeight = calcListCellSizes[3];
        int gesTxtHeight = calcListCellSizes[4];
        int cappedTxtSize = gesTxtSize;
        if (gesTxtSize > maxTextSize) {
            cappedTxtSize = maxTextSize;
        }
        LauncherStore.INSTANCE.getPrefs().edit().putInt("GESTXTHEIGHT", gesTxtHeight).putInt("GESIMGHEIGHT", gesImgHeight).putInt("GESIMGHEIGHTCURRENT", gesImgHeight).putInt("GESTXTSIZE", cappedTxtSize).putInt("GESTXTSIZECURRENT", cappedTxtSize).commit();
    }

    /**
     * Sizes folder cells for the given content width and column count. Index 2, minus 2, is the
     * text size, capped at maxTextSize. The commit is separate from any editor the caller holds,
     * so a caller that later commits the same key overwrites these values.
     */
    private final void applyFolderSizes(final int contentWidth, final int maxTextSize, int imgHeight, final int cols) {
        int[] calcHomeCellSizes = GridSizeCalculator.INSTANCE.calcHomeCellSizes(contentWidth, cols, imgHeight);
        int folderTxtSize = calcHomeCellSizes[2] - 2;
        int folderImgHeight = calcHomeCellSizes[3];
        int txtHeight = calcHomeCellSizes[4];
        int txtWidth = calcHomeCellSizes[5];
        int cappedTxtSize = folderTxtSize;
        if (folderTxtSize > maxTextSize) {
            cappedTxtSize = maxTextSize;
        }
        LauncherStore.INSTANCE.getPrefs().edit().putInt("FOLDERTXTHEIGHT", txtHeight).putInt("FOLDERIMGHEIGHT", folderImgHeight).putInt("FOLDERIMGHEIGHTCURRENT", folderImgHeight).putInt("FOLDERTXTSIZE", cappedTxtSize).putInt("FOLDERTXTSIZECURRENT", cappedTxtSize).putInt("FOLDERTXTWIDTH", txtWidth).commit();
    }

    /**
     * Applies to versions below 20. It normalises card alpha and folder columns, recomputes
     * folder, drawer and gesture sizes from stored values, recomputes the dock only for 18 and 19,
     * renames a colour key, then moves files, converts quick items, recomputes home sizes and sets
     * default apps.
     */
    private final void migrateLayout(int oldVersion) {
        SharedPreferences.Editor editor = LauncherStore.INSTANCE.getPrefs().edit();
        int cardColor = LauncherStore.INSTANCE.getPrefs().getInt("CARDBKGRNDCLR", Color.WHITE);
        // Any alpha of 80 or less is raised to exactly 80 with the same red, green and blue, so
        // alpha 40 becomes 80. Higher alphas are left unchanged.
        editor.putInt("CARDBKGRNDCLR", Color.alpha(cardColor) <= 80 ? Color.argb(80, Color.red(cardColor), Color.green(cardColor), Color.blue(cardColor)) : cardColor);
        // Stored text sizes are in sp and are converted to pixels here to serve as caps for the
        // recomputed sizes.
        int maxFolderTxtSize = spToPx(LauncherStore.INSTANCE.getPrefs().getInt("FOLDERTXTSIZE", 10));
        int cols = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERCLNNO", 4);
        // Fewer than 3 folder columns is raised to 3 both in the editor and locally, so a stored 2
        // sizes folders for 3.
        if (cols < 3) {
            editor.putInt("FOLDERCLNNO", 3);
            cols = 3;
        }
        // Content width leaves 8 dp on each side, for example 1080 - 48 = 1032 px at density 3.
        int contentWidth = this.width - dpToPx(16);
        applyFolderSizes(contentWidth, maxFolderTxtSize, LauncherStore.INSTANCE.getPrefs().getInt("FOLDERIMGHEIGHT", 50), cols);
        applyTextSizes(spToPx(LauncherStore.INSTANCE.getPrefs().getInt("TXTSIZE", 10)), contentWidth, LauncherStore.INSTANCE.getPrefs().getInt("IMGHEIGHT", 50));
        applyGestureSizes(spToPx(LauncherStore.INSTANCE.getPrefs().getInt("GESTXTSIZE", 10)), LauncherStore.INSTANCE.getPrefs().getInt("GESIMGHEIGHT", 50));
        // Versions below 18 had the dock rebuilt by refreshDock just before this, so only 18 and
        // 19 recompute it here, using the stored slot count without adding one.
        if (oldVersion >= 18) {
            int dockTxtSize = spToPx(LauncherStore.INSTANCE.getPrefs().getInt("DOCKTXTSIZE", 8));
            int dockImgHeight = LauncherStore.INSTANCE.getPrefs().getInt("DOCKIMGHEIGHT", 50);
            int[] calcCellSizes = GridSizeCalculator.INSTANCE.calcCellSizes(this.width, LauncherStore.INSTANCE.getPrefs().getInt("DOCKITEMSNO", 5), dpToPx(80), dockImgHeight);
            int txtSize = calcCellSizes[2];
            int imgHeight = calcCellSizes[3];
            int dockTxtHeight = calcCellSizes[4];
            int txtWidth = calcCellSizes[5];
            int cappedTxtSize = txtSize;
            if (txtSize > dockTxtSize) {
                cappedTxtSize = dockTxtSize;
            }
            editor.putInt("DOCKTXTWIDTH", txtWidth);
            editor.putInt("DOCKTXTHEIGHT", dockTxtHeight);
            editor.putInt("DOCKIMGHEIGHT", imgHeight);
            editor.putInt("DOCKIMGHEIGHTCURRENT", imgHeight);
            editor.putInt("DOCKTXTSIZE", cappedTxtSize);
            editor.putInt("DOCKTXTSIZECURRENT", cappedTxtSize);
            // Same dock height formula as computeDockLayout: image plus text plus 10 dp.
            editor.putInt("DOCKHEIGHT", imgHeight + dockTxtHeight + dpToPx(10));
        }
        editor.remove("HOMEGESPOS");
        // Copies the old NAVHEADERTXTCLR into USERNAMECLR, using the fixed default when it is
        // absent, and removes the old key in the same commit.
        editor.putInt("USERNAMECLR", LauncherStore.INSTANCE.getPrefs().getInt("NAVHEADERTXTCLR", -15886092));
        editor.remove("NAVHEADERTXTCLR");
        // Must be committed before applyHomeSizes, which reads DOCKHEIGHT back from preferences.
        editor.commit();
        // Unlike moveFilesIfNeeded, this ignores the addExistingFilesToNewStorage flag.
        moveExternalFiles();
        migrateQuickItems();
        applyHomeSizes();
        initDefaultApps();
        ShortcutStore.instance.createPage();
    }

    /**
     * Uses apply, so the write is asynchronous, unlike most other steps here, which commit.
     */
    private final void enableFullGesture() {
        SharedPreferences prefs = LauncherStore.INSTANCE.getPrefs();
        prefs.edit().putBoolean("HOMEFULLGESTURE", true).apply();
    }

    private final void migrateDragDrop() {
        // The cursor columns are read by position, so the select order id, pageid, x, y, pname,
        // cname must match the getters below.
        Cursor c = DatabaseManager.instance.getViewDb().rawQuery("SELECT id,pageid,x,y,pname,cname FROM drag_drop_table", null);
        Intrinsics.checkNotNullExpressionValue(c, "rawQuery(...)");
        if (CursorUtils.isNotEmpty(c)) {
            while (c.moveToNext()) {
                ItemInfo itemInfo = new ItemInfo();
                itemInfo.setId(c.getInt(0));
                itemInfo.setPageId(c.getInt(1));
                itemInfo.setCellX(c.getInt(2));
                itemInfo.setCellY(c.getInt(3));
                itemInfo.setPackageName(c.getString(4));
                itemInfo.setClassName(c.getString(5));
                // Folder rows are re-prepared. Other rows whose class name contains neither the
                // add prefix nor the widget prefix get their label reset. A null class name on a
                // non-folder row throws.
                if (Intrinsics.areEqual(itemInfo.getClassName(), LauncherStore.INSTANCE.getFolderPackage())) {
                    // Folder rows go through prepareNewItem, and continue skips the label
                    // handling.
                    HomeActivity.companion.prepareNewItem(itemInfo);
                    continue;
                }
                String className = itemInfo.getClassName();
                Intrinsics.checkNotNull(className);
                if (!StringsKt.contains(className, LauncherStore.INSTANCE.getAddPrefix(), false)) {
                    if (!StringsKt.contains(className, LauncherStore.INSTANCE.getWidgetPrefix(), false)) {
                        // The label is set to the getBracketBang value by the row's integer id.
                        DatabaseManager.instance.getViewDb().execSQL("UPDATE drag_drop_table SET label='" + LauncherStore.INSTANCE.getBracketBang() + "' WHERE id=" + itemInfo.getId());
                    }
                }
            }
        }
        c.close();
        // Converts the old single dock colour into the background keys: square corners, no edge
        // flags, and DOCKCOLOUR as the fill, with a fixed default when absent. The old value is
        // read while the chain is built, so the remove applied at commit does not affect it.
        LauncherStore.INSTANCE.getPrefs().edit().putInt("DOCKBKstrokesize", dpToPx(1)).putInt("DOCKBKrighttop", 0).putInt("DOCKBKrightbottom", 0).putInt("DOCKBKlefttop", 0).putInt("DOCKBKleftbottom", 0).putInt("DOCKBKstrokeclr", 16777215).putInt("DOCKBKbkclr", LauncherStore.INSTANCE.getPrefs().getInt("DOCKCOLOUR", 285212671)).putBoolean("DOCKBKmtop", false).putBoolean("DOCKBKmbottom", false).putBoolean("DOCKBKmright", false).putBoolean("DOCKBKmleft", false).putBoolean("DOCKBKdrawnavbar", isNavInDisplay()).remove("DOCKCOLOUR").commit();
    }

    /**
     * Moves DICONCOLR to ICONCOLR, defaulting to black, and deletes the old key in the same
     * commit.
     */
    private final void migrateIconColor() {
        SharedPreferences.Editor editor = LauncherStore.INSTANCE.getPrefs().edit();
        editor.putInt("ICONCOLR", LauncherStore.INSTANCE.getPrefs().getInt("DICONCOLR", Color.BLACK));
        editor.remove("DICONCOLR");
        editor.commit();
    }

    /**
     * Applies to versions below 33. migrateSwipeFlags later copies SWIPE into the one-finger and
     * two-finger flags.
     */
    private final void enableSwipe() {
        SharedPreferences.Editor editor = LauncherStore.INSTANCE.getPrefs().edit();
        editor.putBoolean("SWIPE", true);
        editor.commit();
    }

    private final void initFingerprintLock() {
        int sdk = Build.VERSION.SDK_INT;
        // Each path inserts exactly one 'finger' row. APIs below 23 have no fingerprint API. APIs
        // 23 and above require detected hardware.
        if (sdk < Build.VERSION_CODES.M) {
            LauncherStore.INSTANCE.getPrefs().edit().putBoolean("FINGER_SENSOR_AVAILABLE", false).putBoolean("FINGER_LOCK", false).commit();
            // Preferences are committed before the row is inserted, so a failing insert leaves the
            // flags written.
            DatabaseManager.instance.getPasswordDb().execSQL("INSERT INTO augutils VALUES('finger','false');");
            return;
        }
        FingerprintManager manager = getFingerprintManager();
        if (manager == null || !manager.isHardwareDetected()) {
            LauncherStore.INSTANCE.getPrefs().edit().putBoolean("FINGER_SENSOR_AVAILABLE", false).putBoolean("FINGER_LOCK", false).commit();
            DatabaseManager.instance.getPasswordDb().execSQL("INSERT INTO augutils VALUES('finger','false');");
            return;
        }
        // With hardware detected, both availability and lock are switched on and the stored row is
        // 'true'.
        LauncherStore.INSTANCE.getPrefs().edit().putBoolean("FINGER_SENSOR_AVAILABLE", true).putBoolean("FINGER_LOCK", true).commit();
        DatabaseManager.instance.getPasswordDb().execSQL("INSERT INTO augutils VALUES('finger','true');");
    }

    /**
     * On API 23 the service is returned without the feature check; above 23 it is returned only
     * when the feature is declared.
     */
    private final FingerprintManager getFingerprintManager() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk == Build.VERSION_CODES.M) {
            return this.activity.getSystemService(FingerprintManager.class);
        }
        if (sdk > Build.VERSION_CODES.M && this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return this.activity.getSystemService(FingerprintManager.class);
        }
        return null;
    }

    /**
     * Runs the fingerprint setup first, then sets dock, ownership and animation defaults.
     * VALID_PASSWORD is true when passwordhide has at least one row. The editor uses apply, so the
     * write is asynchronous.
     */
    private final void initLockPrefs() {
        initFingerprintLock();
        SharedPreferences prefs = LauncherStore.INSTANCE.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DOCK_DRAG_TO_DRAWER", true);
        editor.putBoolean("DOCK_SWIPE_TO_DRAWER", true);
        editor.putBoolean("FOR_OWNER_ONLY", false);
        editor.putInt("HOMEANIM", 1);
        Cursor passwordSetCursor = DatabaseManager.instance.getPasswordDb().rawQuery("SELECT * FROM passwordhide", null);
        Intrinsics.checkNotNullExpressionValue(passwordSetCursor, "rawQuery(...)");
        int count = passwordSetCursor.getCount();
        passwordSetCursor.close();
        editor.putBoolean("VALID_PASSWORD", count > 0);
        editor.apply();
    }

    private final void migrateFolderWidths() {
        SharedPreferences.Editor editor = LauncherStore.INSTANCE.getPrefs().edit();
        int folderCols = LauncherStore.INSTANCE.getPrefs().getInt("FOLDERCLNNO", 3);
        // Text width is the window width minus 16 dp of margins and 2 dp per gap, including both
        // edges, split across columns. At density 3 with 4 columns: (1080 - 48 - 30) / 4 = 250.
        editor.putInt("FOLDERTXTWIDTH", (this.width - HomeActivity.companion.dpToPx(16) - HomeActivity.companion.dpToPx((folderCols + 1) * 2)) / folderCols);
        int homeCols = LauncherStore.INSTANCE.getPrefs().getInt("COLUMNNO", 4);
        editor.putInt("TXTWIDTH", (this.width - HomeActivity.companion.dpToPx(16) - HomeActivity.companion.dpToPx((homeCols + 1) * 2)) / homeCols);
        editor.putBoolean("HAVE_NOTCH", hasNotch());
        editor.putBoolean("REMEMBERPOSDRAWER", true);
        editor.putBoolean("FOLDERCLOSEONLAUNCH", false);
        editor.putBoolean("GESCLOSEONLAUNCH", false);
        editor.putBoolean("KEEPDRAWERBK", false);
        editor.apply();
        // Deletes the CreateDB database that hasCreatedValues counts rows in.
        this.activity.deleteDatabase("CreateDB");
        ContentValues values = new ContentValues();
        values.put("name", "statusHeight");
        values.put("value", Integer.valueOf(getStatusHeight()));
        // Stores the status height used by the layout code as an augutils name/value row.
        DatabaseManager.instance.getPasswordDb().insert("augutils", null, values);
        // SQLite rejects adding a column that already exists. Here it is reached only once,
        // through the version below 37 gate in upgradeFrom.
        DatabaseManager.instance.getFolderDb().execSQL("ALTER TABLE folderapps ADD COLUMN position INTEGER DEFAULT 0");
    }

    /**
     * A null where clause updates every folderapps row, setting each position to 0. Failures are
     * logged rather than thrown.
     */
    private final void resetFolderPosition() {
        try {
            ContentValues values = new ContentValues();
            values.put("position", 0);
            DatabaseManager.instance.getFolderDb().update("folderapps", values, null, null);
        } catch (Exception e) {
            ErrorLogger.instance.logError(e);
        }
    }

    private final void migrateSwipeFlags() {
        try {
            // The old combined dark-decor flag is split into separate nav and status flags with
            // the same value, then removed. Reads happen before the chain applies, so the removal
            // does not affect them.
            boolean isDark = LauncherStore.INSTANCE.getPrefs().getBoolean("BLACKSYSTEMDECOR", false);
            SharedPreferences.Editor editor = LauncherStore.INSTANCE.getPrefs().edit();
            // ISINVISSTATUS copies ISINVISNAV, and both swipe finger flags copy SWIPE. Each read
            // defaults to true.
            editor.putBoolean("BLACKSYSTEMDECORNAV", isDark).putBoolean("BLACKSYSTEMDECORSTATUS", isDark).putBoolean("ISINVISSTATUS", LauncherStore.INSTANCE.getPrefs().getBoolean("ISINVISNAV", true)).putBoolean("SWIPE_ONE_FINGER", LauncherStore.INSTANCE.getPrefs().getBoolean("SWIPE", true)).putBoolean("SWIPE_TWO_FINGER", LauncherStore.INSTANCE.getPrefs().getBoolean("SWIPE", true)).remove("BLACKSYSTEMDECOR").apply();
            // Seeds the defaultLockerBk row that migrateCurrentSizes later updates.
            DatabaseManager.instance.getPasswordDb().execSQL("INSERT INTO augutils VALUES('defaultLockerBk','-32768');");
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
        }
    }

    private final void migrateDrawerEdits() {
        // Drops the cache table outside the try, so this always runs first.
        DatabaseManager.instance.getViewDb().execSQL("DROP TABLE IF EXISTS app_cache_table");
        try {
            SharedPreferences.Editor editor = LauncherStore.INSTANCE.getPrefs().edit();
            Cursor c = DatabaseManager.instance.getViewDb().rawQuery("SELECT * FROM drawer_edit_table", null);
            Intrinsics.checkNotNullExpressionValue(c, "rawQuery(...)");
            // Columns are read by position: package, class, icon bytes, label. A null package or
            // class throws, and the catch below logs it, stopping the copy at that row.
            while (c.moveToNext()) {
                String pack = c.getString(0);
                String className = c.getString(1);
                byte[] bm = c.getBlob(2);
                String name = c.getString(3);
                Intrinsics.checkNotNull(pack);
                Intrinsics.checkNotNull(className);
                AppFileCache.instance.saveIconBytes(pack, className, bm);
                AppFileCache.instance.saveDrawerLabel(pack, className, name);
            }
            c.close();
            ArrayList<String> diyKeys = new ArrayList<>();
            Map<String, ?> all = LauncherStore.INSTANCE.getPrefs().getAll();
            Intrinsics.checkNotNullExpressionValue(all, "getAll(...)");
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String key = entry.getKey();
                Intrinsics.checkNotNullExpressionValue(key, "<get-key>(...)");
                // Matches DIY anywhere in the key, case-sensitively. Keys are collected first and
                // then removed through the editor, which applies them only at apply.
                if (StringsKt.contains(key, "DIY", false)) {
                    diyKeys.add(key);
                }
            }
            for (String key : diyKeys) {
                editor.remove(key);
            }
            editor.putBoolean("ANIMATION", true);
            editor.apply();
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
        }
        // Drops drawer_edit_table whether or not the copy above finished, so rows not yet copied
        // when an error occurs are not kept.
        DatabaseManager.instance.getViewDb().execSQL("DROP TABLE IF EXISTS drawer_edit_table");
    }

    /**
     * A missing or -1 current value gives the base key's value, defaulting to 50. With a current
     * value present, it keeps that value only when the visibility flag is explicitly false;
     * otherwise the base value is used. Example: current 30, base 48, flag false gives 30; flag
     * absent gives 48.
     */
    private final int pickCurrentSize(String currKey, String defKey, String visKey) {
        boolean visible = true;
        int curr = LauncherStore.INSTANCE.getPrefs().getInt(currKey, -1);
        if (curr == -1) {
            return LauncherStore.INSTANCE.getPrefs().getInt(defKey, 50);
        }
        if (!LauncherStore.INSTANCE.getPrefs().getBoolean(visKey, true)) {
            visible = false;
        }
        return visible ? LauncherStore.INSTANCE.getPrefs().getInt(defKey, 50) : curr;
    }

    private final void migrateCurrentSizes() {
        // The stored default lock background, or the fixed default when absent, is written both to
        // the augutils row and back to preferences, so a missing key becomes stored.
        int defBk = LauncherStore.INSTANCE.getPrefs().getInt("DEF_LOCKERBKCLR", -32768);
        try {
            DatabaseManager.instance.getPasswordDb().execSQL("UPDATE augutils SET value='" + defBk + "' WHERE name='defaultLockerBk'");
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
        }
        SharedPreferences.Editor editor = LauncherStore.INSTANCE.getPrefs().edit();
        editor.putInt("DEF_LOCKERBKCLR", defBk);
        // Rewrites ADAPTIVE with its own value, so a missing key is stored as true.
        editor.putBoolean("ADAPTIVE", LauncherStore.INSTANCE.getPrefs().getBoolean("ADAPTIVE", true));
        // Each pair settles the CURRENT key from the base size and visibility flag through
        // pickCurrentSize, covering ten sizes in one commit.
        editor.putInt("TXTSIZECURRENT", pickCurrentSize("TXTSIZECURRENT", "TXTSIZE", "TXTVISIBLE"));
        editor.putInt("IMGHEIGHTCURRENT", pickCurrentSize("IMGHEIGHTCURRENT", "IMGHEIGHT", "IMGVISIBLE"));
        editor.putInt("HOMETXTSIZECURRENT", pickCurrentSize("HOMETXTSIZECURRENT", "HOMETXTSIZE", "HOMETXTVISIBLE"));
        editor.putInt("HOMEIMGHEIGHTCURRENT", pickCurrentSize("HOMEIMGHEIGHTCURRENT", "HOMEIMGHEIGHT", "HOMEIMGVISIBLE"));
        editor.putInt("GESTXTSIZECURRENT", pickCurrentSize("GESTXTSIZECURRENT", "GESTXTSIZE", "GESTXTVISIBLE"));
        editor.putInt("GESIMGHEIGHTCURRENT", pickCurrentSize("GESIMGHEIGHTCURRENT", "GESIMGHEIGHT", "GESIMGVISIBLE"));
        editor.putInt("DOCKTXTSIZECURRENT", pickCurrentSize("DOCKTXTSIZECURRENT", "DOCKTXTSIZE", "DOCKTXTVISIBLE"));
        editor.putInt("DOCKIMGHEIGHTCURRENT", pickCurrentSize("DOCKIMGHEIGHTCURRENT", "DOCKIMGHEIGHT", "DOCKIMGVISIBLE"));
        editor.putInt("FOLDERTXTSIZECURRENT", pickCurrentSize("FOLDERTXTSIZECURRENT", "FOLDERTXTSIZE", "FOLDERTXTVISIBLE"));
        editor.putInt("FOLDERIMGHEIGHTCURRENT", pickCurrentSize("FOLDERIMGHEIGHTCURRENT", "FOLDERIMGHEIGHT", "FOLDERIMGVISIBLE"));
        editor.commit();
    }

    private final void addLockedApp() {
        PackageManager packageManager = this.activity.getPackageManager();
        Intrinsics.checkNotNullExpressionValue(packageManager, "getPackageManager(...)");
        // Inserts a row only when the package found through MainHandlers is not blank.
        String launcher = MainHandlers.instance.getLauncherPackage(packageManager);
        if (!StringsKt.isBlank(launcher)) {
            DatabaseManager.instance.getLockDb().execSQL("INSERT INTO lockedapps VALUES('" + launcher + "');");
        }
    }

    /**
     * Any exception from the lookup, such as a name-not-found for an uninstalled package, gives
     * false.
     */
    private final boolean activityExists(String pack, String className) {
        try {
            this.activity.getPackageManager().getActivityInfo(new ComponentName(pack, className), 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private final void migrateQuickItems() {
        // openOrCreateDatabase creates WidgetDB if needed, so the drops run even on a fresh
        // install. IF EXISTS keeps them from failing.
        SQLiteDatabase widgetDb = this.activity.openOrCreateDatabase("WidgetDB", Context.MODE_PRIVATE, null);
        widgetDb.execSQL("DROP TABLE IF EXISTS widgetdrawer");
        widgetDb.execSQL("DROP TABLE IF EXISTS widgetmain");
        widgetDb.close();
        // One ItemInfo is reused for every quick row: page -1, row 0, 1x1 span and the
        // getBracketBang label. Only the id, column, package and class change between saves.
        ItemInfo info = new ItemInfo();
        info.setPageId(-1);
        info.setCellY(0);
        info.setSpanX(1);
        info.setSpanY(1);
        info.setLabel(LauncherStore.INSTANCE.getBracketBang());
        info.setCurrentIcon(null);
        info.setIntentUri("");
        info.setIcon(null);
        Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT * FROM quick", null);
        Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
        if (CursorUtils.isNotEmpty(cursor)) {
            while (cursor.moveToNext()) {
                info.setId(0);
                String slot = cursor.getString(0);
                Intrinsics.checkNotNullExpressionValue(slot, "getString(...)");
                // The text from index 5 on is parsed as a 1-based slot, so a value whose tail is
                // "3" becomes cellX 2. A non-numeric tail throws NumberFormatException, and a
                // value shorter than 5 characters throws from substring.
                String substring = slot.substring(5);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                info.setCellX(Integer.parseInt(substring) - 1);
                info.setPackageName(cursor.getString(1));
                info.setClassName(cursor.getString(2));
                ShortcutStore.instance.saveItem(info);
            }
        }
        cursor.close();
        // Drops quick after all rows are saved, so an exception in the loop leaves the table in
        // place.
        DatabaseManager.instance.getViewDb().execSQL("DROP TABLE IF EXISTS quick");
    }

    private final void moveExternalFiles() {
        // Nothing is moved unless external storage reports MEDIA_MOUNTED.
        if (!Intrinsics.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            return;
        }
        // The saved file is handled first; the user images are then moved regardless of its
        // outcome.
        moveSavedFile();
        moveUserImages();
    }

    private final void moveSavedFile() {
        File externalFilesDir = this.activity.getExternalFilesDir(null);
        Intrinsics.checkNotNull(externalFilesDir);
        // The source path is the app's external files directory with the HomeDirectory path
        // appended. A null external directory makes checkNotNull throw.
        String path = externalFilesDir.toString() + HomeDirectory.instance.getPath();
        File savedFile = new File(path);
        if (savedFile.exists()) {
            try {
                File filesDir = this.activity.getFilesDir();
                Intrinsics.checkNotNullExpressionValue(filesDir, "getFilesDir(...)");
                // The flag is set only after moveFile returns without throwing. Any exception
                // skips it, so moveFilesIfNeeded tries again on a later launch.
                moveFile(savedFile, filesDir);
                SharedPreferences prefs = LauncherStore.INSTANCE.getPrefs();
                prefs.edit().putBoolean("addExistingFilesToNewStorage", true).apply();
                return;
            } catch (Exception e) {
            }
        } else {
            // With no saved file, migrateIfNeeded runs instead and the flag stays unset.
            HomeActivity.companion.migrateIfNeeded();
        }
    }

    /**
     * Moves the ownerimg and guestimg files independently into internal storage. A failure on one
     * is swallowed and does not stop the other, and no flag records the result.
     */
    private final void moveUserImages() {
        File externalFilesDir = this.activity.getExternalFilesDir(null);
        Intrinsics.checkNotNull(externalFilesDir);
        String path = externalFilesDir.toString() + "/ownerimg";
        File ownerImg = new File(path);
        if (ownerImg.exists()) {
            try {
                File filesDir = this.activity.getFilesDir();
                Intrinsics.checkNotNullExpressionValue(filesDir, "getFilesDir(...)");
                moveFile(ownerImg, filesDir);
            } catch (Exception e) {
            }
        }
        File externalDir = this.activity.getExternalFilesDir(null);
        Intrinsics.checkNotNull(externalDir);
        String guestPath = externalDir.toString() + "/guestimg";
        File guestImg = new File(guestPath);
        if (guestImg.exists()) {
            try {
                File filesDir = this.activity.getFilesDir();
                Intrinsics.checkNotNullExpressionValue(filesDir, "getFilesDir(...)");
                moveFile(guestImg, filesDir);
            } catch (Exception e) {
            }
        }
    }

    private final void initDefaultApps() {
        String preferredPkg = null;
        // The list holds one package name per resolved dial activity, in the order the package
        // manager returns them.
        List packageNames = queryPackages(new Intent(Intent.ACTION_DIAL).addCategory(Intent.CATEGORY_DEFAULT));
        Iterator it = packageNames.iterator();
        // Prefer the first dialler from the platform or the device brand.
        while (it.hasNext()) {
            String pkg = (String) it.next();
            // Each package is checked against the platform prefix before the brand, so the first
            // match of either kind ends the loop.
            if (StringsKt.startsWith(pkg, "com.android", false)) {
                preferredPkg = pkg;
                break;
            }
            String brand = Build.BRAND;
            Intrinsics.checkNotNullExpressionValue(brand, "BRAND");
            // Locale.ROOT keeps the brand's lowercasing independent of the device language. A
            // brand Acme matches a package acme.dialer.
            String lowerBrand = brand.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerBrand, "toLowerCase(...)");
            if (StringsKt.startsWith(pkg, lowerBrand, false)) {
                preferredPkg = pkg;
                break;
            }
        }
        SharedPreferences.Editor editor = LauncherStore.INSTANCE.getPrefs().edit();
        if (preferredPkg != null) {
            editor.putString("DEFAULTDIALLER", preferredPkg);
        } else if (!packageNames.isEmpty()) {
            editor.putString("DEFAULTDIALLER", (String) packageNames.get(0));
        }
        // Stores the system default SMS package only when the platform reports one. resetDefaults
        // reads this key when it places slot 3.
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this.activity);
        if (defaultSmsPackage != null) {
            editor.putString("DEFAULTMESSAGE", defaultSmsPackage);
        }
        // Unread counts are switched off for two fixed package names.
        editor.putBoolean("UNREADCOUNT_com.google.android.gm", false);
        editor.putBoolean("UNREADCOUNT_com.whatsapp", false);
        // Badge radii derive from each area's stored image height, default 50, so this must run
        // after those heights are committed.
        editor.putInt("UNREADBADGEAPPDRAWERRADIUS", UnreadBadgeStyle.calcRadius(UnreadBadgeStyle.instance, LauncherStore.INSTANCE.getPrefs().getInt("IMGHEIGHT", 50), 0, 2, null));
        editor.putInt("UNREADBADGEGESITEMRADIUS", UnreadBadgeStyle.calcRadius(UnreadBadgeStyle.instance, LauncherStore.INSTANCE.getPrefs().getInt("GESIMGHEIGHT", 50), 0, 2, null));
        editor.putInt("UNREADBADGEFOLDERRADIUS", UnreadBadgeStyle.calcRadius(UnreadBadgeStyle.instance, LauncherStore.INSTANCE.getPrefs().getInt("FOLDERIMGHEIGHT", 50), 0, 2, null));
        editor.putInt("UNREADBADGEDOCKRADIUS", UnreadBadgeStyle.calcRadius(UnreadBadgeStyle.instance, LauncherStore.INSTANCE.getPrefs().getInt("DOCKIMGHEIGHT", 50), 0, 2, null));
        editor.putInt("UNREADBADGEDRAGLAYERRADIUS", UnreadBadgeStyle.calcRadius(UnreadBadgeStyle.instance, LauncherStore.INSTANCE.getPrefs().getInt("HOMEIMGHEIGHT", 50), 0, 2, null));
        editor.putInt("UNREADBADGEBKCLR", Color.RED);
        editor.putInt("UNREADBADGECORNER", 2);
        editor.putInt("UNREADBADGESIZE", 4);
        editor.putInt("UNREADBADGESTROKECLR", 1677721600);
        editor.putInt("UNREADBADGETEXTCLR", Color.WHITE);
        editor.putInt("UNREADBADGESTYLE", 1);
        editor.putInt("UNREADBADGECORNERRADIUS", 4);
        editor.putBoolean("UNREADBADGEAPPDRAWER", true);
        editor.putBoolean("UNREADBADGEDOCK", true);
        editor.putBoolean("UNREADBADGEHOME", true);
        editor.putBoolean("UNREADBADGEFOLDER", true);
        editor.putBoolean("UNREADBADGEGESITEM", true);
        editor.commit();
    }

    /**
     * A package with several matching activities appears once for each of them.
     */
    private final List queryPackages(Intent intent) {
        ArrayList<String> packageNames = new ArrayList<>();
        List<ResolveInfo> resolveInfos = this.activity.getPackageManager().queryIntentActivities(intent, 0);
        Intrinsics.checkNotNullExpressionValue(resolveInfos, "queryIntentActivities(...)");
        for (ResolveInfo info : resolveInfos) {
            packageNames.add(info.activityInfo.packageName);
        }
        return packageNames;
    }

    private final void resetDefaults() {
        // Empties the lock, password, theme, folder, swipe and page tables before any defaults are
        // written, so the inserts below start from empty tables.
        DatabaseManager.instance.getPasswordDb().execSQL("DELETE FROM passwordpattern");
        DatabaseManager.instance.getPasswordDb().execSQL("DELETE FROM augutils");
        DatabaseManager.instance.getPasswordDb().execSQL("DELETE FROM theme");
        DatabaseManager.instance.getLockDb().execSQL("DELETE FROM locked");
        DatabaseManager.instance.getLockDb().execSQL("DELETE FROM owner");
        DatabaseManager.instance.getFolderDb().execSQL("DELETE FROM folder");
        DatabaseManager.instance.getFolderDb().execSQL("DELETE FROM folderapps");
        DatabaseManager.instance.getSwipeDb().execSQL("DELETE FROM swipe");
        DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_folder_table");
        DatabaseManager.instance.getViewDb().execSQL("DELETE FROM page_table");
        boolean navOnScreen = isNavOnScreen();
        SharedPreferences.Editor editor = LauncherStore.INSTANCE.getPrefs().edit();
        editor.putString("VERSION", this.activity.getString(2131952431));
        // When the nav bar is not on screen, NAVHEIGHT is stored as 0, which later overrides
        // getNavHeightPref's fallback.
        int navHeight = navOnScreen ? getNavBarHeight() : 0;
        editor.putInt("NAVHEIGHT", navHeight);
        editor.putBoolean("ISNAVINDISP", navOnScreen);
        editor.putBoolean("HAVE_NOTCH", hasNotch());
        editor.putBoolean("REMEMBERPOSDRAWER", true);
        // The lock screen's bottom offset is 10 dp above the nav bar, or just 10 dp when the bar
        // is hidden.
        editor.putInt("LOCKBOTTOM", dpToPx(10) + navHeight);
        int statusHeight = getStatusBarHeight();
        editor.putInt("STATUSHEIGHT", statusHeight);
        editor.putInt("WIDTH", this.width);
        editor.putInt("HEIGHT", this.height);
        editor.putInt("DPVAL", dpToPx(1));
        // A stored install time of 0 counts as absent, so a reset keeps the first install time and
        // BECOMEFREE is written only once.
        if (LauncherStore.INSTANCE.getPrefs().getLong("INSTALLTIMEMLS", 0) == 0) {
            editor.putLong("INSTALLTIMEMLS", System.currentTimeMillis());
            editor.putBoolean("BECOMEFREE", false);
        }
        editor.putInt("HEIGHTONECELL", dpToPx(40));
        editor.putInt("WIDTHONECELL", this.width / 4);
        editor.putInt("WIDTHTOFPAGE", this.width);
        int[] gridSize = computeGridSize();
        int rows = gridSize[0];
        int cols = gridSize[1];
        int contentWidth = this.width - dpToPx(16);
        // Page height removes nav, status and a fixed 74 dp band. Example at density 3: 2000 - 0 -
        // 72 - 222 = 1706.
        int pageHeight = this.height - navHeight - statusHeight - dpToPx(74);
        editor.putInt("HEIGHTOFPAGE", pageHeight);
        // Cells share the page height after 2 dp between rows. With 6 rows: (1706 - 30) / 6 = 279,
        // unit 27, image 135 and text 144, with the font fitted into 81.
        int cellHeight = (pageHeight - dpToPx((rows - 1) * 2)) / rows;
        int unit = cellHeight / 10;
        int imgHeight = unit * 5;
        int txtHeight = cellHeight - imgHeight;
        int txtSize = fitTextSize(unit * 3);
        // Columns share the content width after 2 dp gaps. With 4 columns at density 3: (1032 -
        // 18) / 4 = 253.
        int txtWidth = (contentWidth - dpToPx((cols - 1) * 2)) / cols;
        editor.putInt("IMGHEIGHT", imgHeight);
        editor.putInt("IMGHEIGHTCURRENT", imgHeight);
        editor.putInt("TXTHEIGHT", txtHeight);
        editor.putInt("TXTWIDTH", txtWidth);
        editor.putInt("TXTSIZE", txtSize);
        editor.putInt("TXTSIZECURRENT", txtSize);
        editor.putInt("TXTCLR", Color.WHITE);
        editor.putInt("COLUMNNO", cols);
        editor.putInt("ROWNO", rows);
        editor.putString("OWNERNAME", this.activity.getString(2131952222));
        editor.putString("GUESTNAME", this.activity.getString(2131951988));
        // The HIDED keys copy the main drawer values.
        editor.putInt("HIDEDIMGHEIGHT", imgHeight);
        editor.putInt("HIDEDTXTWIDTH", txtWidth);
        editor.putInt("HIDEDTXTHEIGHT", txtHeight);
        editor.putInt("HIDEDTXTSIZE", txtSize);
        editor.putInt("HIDEDCLNNO", cols);
        // applyFolderSizes commits its own editor first. This editor commits later, so its
        // FOLDERTXTWIDTH below replaces the one the helper wrote.
        applyFolderSizes(contentWidth, txtSize, imgHeight, cols);
        editor.putInt("FOLDERTXTWIDTH", txtWidth);
        editor.putInt("FOLDERCLNNO", cols);
        editor.putInt("FOLDERPOS", 3);
        editor.putInt("FOLDERICONCOLR", Color.BLACK);
        editor.putInt("FOLDERTITLECLR", Color.BLACK);
        editor.putInt("FOLDERICCLR", -1761607681);
        int fullWidth = contentWidth + dpToPx(16);
        // fullWidth equals the window width. Example: width 1080 at density 3 gives (1080 − 24) / 5 / 10 =
        // 21, so the gesture image is 126 and the text is fitted into 63.
        int gesUnit = (fullWidth - dpToPx(8)) / 5 / 10;
        applyGestureSizes(fitTextSize(gesUnit * 3), gesUnit * 6);
        // Gesture text width is a fifth of the full width, for example 216 for a 1080 window.
        editor.putInt("GESTXTWIDTH", fullWidth / 5);
        editor.putInt("GESCOLUMNNO", 2);
        editor.putInt("GESTXTCLR", Color.WHITE);
        editor.putInt("HOMEGESWIDTH", dpToPx(5));
        editor.putInt("DALERTTITLECLR", Color.BLACK);
        editor.putInt("DALERTTXTCLR", Color.BLACK);
        editor.putInt("DALERTBTNCLR", Color.BLACK);
        editor.putInt("DALERTICCLR", Color.BLACK);
        editor.putInt("DALERTTHEME", R.style.alertlight);
        editor.putInt("DALERTBKCLR", -394759);
        editor.putInt("ALERTTITLECLR", -32768);
        editor.putInt("ALERTTXTCLR", Color.BLACK);
        editor.putInt("ALERTBTNCLR", -15623962);
        editor.putInt("ALERTICCLR", Color.BLACK);
        editor.putInt("ALERTTHEME", R.style.alertlight);
        editor.putInt("ALERTBKCLR", Color.WHITE);
        editor.putInt("DRAWERCLR", 16777215);
        editor.putInt("BACKALPHAWALL", 50);
        editor.putBoolean("CARDBKGRND", false);
        editor.putInt("CARDBKGRNDCLR", Color.WHITE);
        editor.putInt("APPSCOLR", Color.WHITE);
        editor.putBoolean("SHOWSTATUS", true);
        editor.putBoolean("VIBRATEPATTERN", false);
        editor.putInt("ICONCOLR", Color.BLACK);
        editor.putBoolean("CUSTOMHDRAWER", false);
        editor.putBoolean("HIDEDOPENGEST", true);
        editor.putBoolean("HIDEDOPENSWIPE", true);
        editor.putBoolean("HIDEDSHOWWIDGET", false);
        editor.putBoolean("SHOWMENUBAR", true);
        editor.putBoolean("SWIPEDOWNTOCLOSEDRWER", true);
        editor.putBoolean("FASTSCROLLVERTICAL", true);
        editor.putInt("HOMEANIM", 1);
        editor.putInt("VIEWSTYLE", 0);
        editor.putInt("PAGEANIM", 0);
        editor.putInt("MAINHOMEPAGE", 0);
        editor.putBoolean("ANIMATION", true);
        editor.putBoolean("HOMEFULLGESTURE", true);
        editor.putBoolean("SWIPE_ONE_FINGER", true);
        editor.putBoolean("SWIPE_TWO_FINGER", true);
        editor.putBoolean("ADDED_VALUES", true);
        editor.putBoolean("ADDNEWAPPSTOHOME", true);
        editor.putBoolean("ADAPTIVE", true);
        editor.putInt("DEF_LOCKERBKCLR", -32768);
        // Committed before the next three calls because they read these values: NAVHEIGHT and
        // STATUSHEIGHT for home sizes, and IMGHEIGHT for badge radii.
        editor.commit();
        // The dock must come before applyHomeSizes, which subtracts DOCKHEIGHT. initDefaultApps
        // must come before slots 3 and 4, which read DEFAULTMESSAGE and DEFAULTDIALLER.
        computeDockLayout();
        applyHomeSizes();
        initDefaultApps();
        DatabaseManager.instance.getLockDb().execSQL("INSERT INTO locked VALUES(0);");
        DatabaseManager.instance.getLockDb().execSQL("INSERT INTO owner VALUES(0);");
        DatabaseManager.instance.getPasswordDb().execSQL("INSERT INTO passwordpattern VALUES(0,0);");
        // The third theme value is the same as LOCKBOTTOM: nav height plus 10 dp.
        DatabaseManager.instance.getPasswordDb().execSQL("INSERT INTO theme VALUES(1,0," + (navHeight + dpToPx(10)) + ");");
        ContentValues values = new ContentValues();
        values.put("name", "statusHeight");
        values.put("value", Integer.valueOf(statusHeight));
        DatabaseManager.instance.getPasswordDb().insert("augutils", null, values);
        DatabaseManager.instance.getPasswordDb().execSQL("INSERT INTO augutils VALUES('defaultLockerBk','-32768');");
        // One ItemInfo fills up to five slots, cellX 0 to 4, on page -1, row 0. Each is saved only
        // when its activity resolves, and the id is reset to 0 before each later save.
        ItemInfo info = new ItemInfo();
        info.setPageId(-1);
        info.setCellY(0);
        info.setCellX(0);
        info.setSpanX(1);
        info.setSpanY(1);
        info.setPackageName("com.google.android.gm");
        info.setClassName("com.google.android.gm.ConversationListActivityGmail");
        info.setLabel(LauncherStore.INSTANCE.getBracketBang());
        info.setCurrentIcon(null);
        info.setIntentUri("");
        info.setIcon(null);
        String packageName = info.getPackageName();
        Intrinsics.checkNotNull(packageName);
        String className = info.getClassName();
        Intrinsics.checkNotNull(className);
        if (activityExists(packageName, className)) {
            ShortcutStore.instance.saveItem(info);
        }
        info.setCellX(1);
        info.setId(0);
        info.setPackageName("com.google.android.apps.maps");
        info.setClassName("com.google.android.maps.MapsActivity");
        info.setLabel(LauncherStore.INSTANCE.getBracketBang());
        String packageName2 = info.getPackageName();
        Intrinsics.checkNotNull(packageName2);
        String className2 = info.getClassName();
        Intrinsics.checkNotNull(className2);
        if (activityExists(packageName2, className2)) {
            ShortcutStore.instance.saveItem(info);
        }
        info.setCellX(2);
        info.setId(0);
        info.setPackageName("com.android.vending");
        info.setClassName("com.android.vending.AssetBrowserActivity");
        info.setLabel(LauncherStore.INSTANCE.getBracketBang());
        String packageName3 = info.getPackageName();
        Intrinsics.checkNotNull(packageName3);
        String className3 = info.getClassName();
        Intrinsics.checkNotNull(className3);
        if (activityExists(packageName3, className3)) {
            ShortcutStore.instance.saveItem(info);
        }
        // Slots 3 and 4 share this try. A package without a launch intent, or a launch intent
        // without a component, throws from checkNotNull and skips the remaining slot or slots
        // silently.
        try {
            if (LauncherStore.INSTANCE.getPrefs().getString("DEFAULTMESSAGE", null) != null) {
                info.setCellX(3);
                info.setId(0);
                info.setPackageName(LauncherStore.INSTANCE.getPrefs().getString("DEFAULTMESSAGE", null));
                PackageManager packageManager = this.activity.getPackageManager();
                String messagePackage = LauncherStore.INSTANCE.getPrefs().getString("DEFAULTMESSAGE", null);
                Intrinsics.checkNotNull(messagePackage);
                Intent launchIntent = packageManager.getLaunchIntentForPackage(messagePackage);
                Intrinsics.checkNotNull(launchIntent);
                ComponentName messageComponent = launchIntent.getComponent();
                Intrinsics.checkNotNull(messageComponent);
                info.setClassName(messageComponent.getClassName());
                info.setLabel(LauncherStore.INSTANCE.getBracketBang());
            } else {
                info.setCellX(3);
                info.setId(0);
                info.setPackageName("com.google.android.googlequicksearchbox");
                info.setClassName("com.google.android.googlequicksearchbox.SearchActivity");
                info.setLabel(LauncherStore.INSTANCE.getBracketBang());
            }
            String packageName4 = info.getPackageName();
            Intrinsics.checkNotNull(packageName4);
            String className4 = info.getClassName();
            Intrinsics.checkNotNull(className4);
            if (activityExists(packageName4, className4)) {
                ShortcutStore.instance.saveItem(info);
            }
            if (LauncherStore.INSTANCE.getPrefs().getString("DEFAULTDIALLER", null) != null) {
                info.setCellX(4);
                info.setId(0);
                info.setPackageName(LauncherStore.INSTANCE.getPrefs().getString("DEFAULTDIALLER", null));
                PackageManager packageManager = this.activity.getPackageManager();
                String diallerPackage = LauncherStore.INSTANCE.getPrefs().getString("DEFAULTDIALLER", null);
                Intrinsics.checkNotNull(diallerPackage);
                Intent launchIntent = packageManager.getLaunchIntentForPackage(diallerPackage);
                Intrinsics.checkNotNull(launchIntent);
                ComponentName diallerComponent = launchIntent.getComponent();
                Intrinsics.checkNotNull(diallerComponent);
                info.setClassName(diallerComponent.getClassName());
                info.setLabel(LauncherStore.INSTANCE.getBracketBang());
            } else {
                info.setCellX(4);
                info.setId(0);
                info.setPackageName("com.google.android.youtube");
                info.setClassName("com.google.android.youtube.app.honeycomb.Shell$HomeActivity");
                info.setLabel(LauncherStore.INSTANCE.getBracketBang());
            }
            String packageName5 = info.getPackageName();
            Intrinsics.checkNotNull(packageName5);
            String className5 = info.getClassName();
            Intrinsics.checkNotNull(className5);
            if (activityExists(packageName5, className5)) {
                ShortcutStore.instance.saveItem(info);
            }
        } catch (Exception e) {
        }
        // Gesture bindings are written both as preferences with resource labels and as four swipe
        // rows. DoubleLongSwipe true stops upgradeFrom from inserting its own gesture rows later.
        LauncherStore.INSTANCE.getPrefs().edit().putString("longclickcna", "g.app.gl.al.OPTIONS").putString("longclick", this.activity.getString(2131952334)).putString("swipeupcna", "g.app.gl.al.HomeActivity.AllApps").putString("swipeup", this.activity.getString(2131951678)).putString("swipeleftcna", "g.app.gl.al.SWIPEPAGETOLEFT").putString("swipeleft", this.activity.getString(2131952226)).putString("swiperightcna", "g.app.gl.al.SWIPEPAGETORIGHT").putString("swiperight", this.activity.getString(2131952227)).putBoolean("DoubleLongSwipe", true).commit();
        DatabaseManager.instance.getSwipeDb().execSQL("INSERT INTO swipe VALUES('longclick','g.app.gl.al','g.app.gl.al.OPTIONS');");
        DatabaseManager.instance.getSwipeDb().execSQL("INSERT INTO swipe VALUES('swipeup','g.app.gl.al','g.app.gl.al.HomeActivity.AllApps');");
        DatabaseManager.instance.getSwipeDb().execSQL("INSERT INTO swipe VALUES('swipeleft','g.app.gl.al','g.app.gl.al.SWIPEPAGETOLEFT');");
        DatabaseManager.instance.getSwipeDb().execSQL("INSERT INTO swipe VALUES('swiperight','g.app.gl.al','g.app.gl.al.SWIPEPAGETORIGHT');");
        // Runs after the page setup values and shortcuts are stored, followed by the lock
        // preferences and the launcher's locked-app row.
        HomeActivity.companion.migrateIfNeeded();
        ShortcutStore.instance.createPage();
        initLockPrefs();
        addLockedApp();
    }

    // Copies the file into the target folder and deletes the source; an existing copy only removes the source.
    private final void moveFile(File sourceFile, File targetFolder) throws IOException {
        File newFile = new File(targetFolder, sourceFile.getName());
        if (newFile.exists()) {
            sourceFile.delete();
            return;
        }
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
        try {
            outputChannel = new FileOutputStream(newFile).getChannel();
            inputChannel = new FileInputStream(sourceFile).getChannel();
            Intrinsics.checkNotNull(inputChannel);
            inputChannel.transferTo(0L, inputChannel.size(), outputChannel);
            // The input is closed before the delete. Closing a channel that is already closed has
            // no effect, so the finally block below does no harm.
            inputChannel.close();
            sourceFile.delete();
        } catch (FileNotFoundException e) {
            ErrorLogger.instance.logError(e);
        } catch (IOException e) {
            // A copy that fails midway leaves no partial target, which the next launch would take
            // as already moved.
            newFile.delete();
            throw e;
        } finally {
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }

    /**
     * Recomputes drawer cell sizes from the stored rows (default 5) and columns (default 4), with
     * text size from index 2 minus 2, capped at maxTextSize. Only base keys are written here, not
     * the CURRENT ones.
     */
    private final void applyTextSizes(final int maxTextSize, int contentWidth, int imgHeight) {
        // Available height is the window minus the status bar, the getSearchBarHeight dp band and the
        // nav bar.
        int availHeight = this.height - ((getStatusHeight() + dpToPx(LauncherStore.INSTANCE.getSearchBarHeight())) + getNavHeightPref());
        int rows = LauncherStore.INSTANCE.getPrefs().getInt("ROWNO", 5);
        int cols = LauncherStore.INSTANCE.getPrefs().getInt("COLUMNNO", 4);
        int[] cellSizes = GridSizeCalculator.INSTANCE.calcCellSizesWithPadding(availHeight, contentWidth, rows, cols, imgHeight);
        int txtSize = cellSizes[2] - 2;
        int cellImgHeight = cellSizes[3];
        int txtHeight = cellSizes[4];
        int txtWidth = cellSizes[5];
        int homeTxtSize = txtSize;
        if (txtSize > maxTextSize) {
            homeTxtSize = maxTextSize;
        }
        LauncherStore.INSTANCE.getPrefs().edit().putInt("TXTHEIGHT", txtHeight).putInt("TXTWIDTH", txtWidth).putInt("IMGHEIGHT", cellImgHeight).putInt("TXTSIZE", homeTxtSize).commit();
    }

    /**
     * THEME 0 gives black header text and icons; any other value gives white. The custom drawer
     * flag is switched off in the same commit.
     */
    private final void applyNavHeaderColors() {
        LauncherStore.INSTANCE.getPrefs().edit().putInt("NAVHEADERTXTCLR", LauncherStore.INSTANCE.getPrefs().getInt("THEME", 0) == 0 ? Color.BLACK : Color.WHITE).putInt("ICONCOLR", LauncherStore.INSTANCE.getPrefs().getInt("THEME", 0) == 0 ? Color.BLACK : Color.WHITE).putBoolean("CUSTOMHDRAWER", false).commit();
    }

    /**
     * Returns true when a reset or an upgrade ran and false when the stored and current versions
     * are equal. Exceptions from resetDefaults are swallowed, so a failed reset still returns
     * true.
     */
    public final boolean upgradeFrom(String versionStr, String currentVersionStr) {
        Intrinsics.checkNotNullParameter(versionStr, "versionStr");
        Intrinsics.checkNotNullParameter(currentVersionStr, "currentVersionStr");
        // hasCreatedValues is evaluated only when ADDED_VALUES is false. Besides deciding on a
        // reset, it may write ADDED_VALUES and ADDED_GESTURES, which the next check reads.
        if (!LauncherStore.INSTANCE.getPrefs().getBoolean("ADDED_VALUES", false) && hasCreatedValues()) {
            try {
                resetDefaults();
            } catch (Exception e) {
            }
            return true;
        }
        if (!LauncherStore.INSTANCE.getPrefs().getBoolean("ADDED_GESTURES", false)) {
            HomeActivity.companion.migrateIfNeeded();
        }
        // The versions are compared as strings. When they are equal, only the pending file move
        // can run.
        if (Intrinsics.areEqual(versionStr, currentVersionStr)) {
            moveFilesIfNeeded();
            return false;
        }
        // Throws NumberFormatException for a stored version that is not a plain integer.
        Integer oldVersion = Integer.valueOf(versionStr);
        Intrinsics.checkNotNull(oldVersion);
        // The gates rise from 10 to 52 and run in order, so an old version 19 runs every step from
        // migrateLayout on, while 45 runs only migrateDrawerEdits and addLockedApp.
        if (oldVersion.intValue() < 10) {
            applyNavHeaderColors();
        }
        // Gated on a preference rather than the version, so it runs on any upgrade until
        // DoubleLongSwipe is set, as resetDefaults also does.
        if (!LauncherStore.INSTANCE.getPrefs().getBoolean("DoubleLongSwipe", false)) {
            DatabaseManager.instance.getSwipeDb().execSQL("INSERT INTO swipe VALUES('doubletap','g.app.gl.al','g.app.gl.al.CONTACT');");
            LauncherStore.INSTANCE.getPrefs().edit().putString("doubletapcna", "g.app.gl.al.CONTACT").putString("doubletap", this.activity.getString(2131951848)).putString("longclickcna", "g.app.gl.al.OPTIONS").putString("longclick", this.activity.getString(2131952334)).putBoolean("DoubleLongSwipe", true).putBoolean("GESTUREINITIALIZED", true).commit();
            DatabaseManager.instance.getSwipeDb().execSQL("INSERT INTO swipe VALUES('longclick','g.app.gl.al','g.app.gl.al.OPTIONS');");
        }
        if (oldVersion.intValue() < 15) {
            deleteSwipeRows();
        }
        if (oldVersion.intValue() < 18) {
            refreshDock();
        }
        if (oldVersion.intValue() < 20) {
            migrateLayout(oldVersion.intValue());
        }
        if (oldVersion.intValue() < 21) {
            enableFullGesture();
        }
        if (oldVersion.intValue() < 30) {
            migrateDragDrop();
        }
        if (oldVersion.intValue() < 32) {
            migrateIconColor();
        }
        if (oldVersion.intValue() < 33) {
            enableSwipe();
        }
        if (oldVersion.intValue() < 34) {
            initLockPrefs();
        }
        if (oldVersion.intValue() < 37) {
            migrateFolderWidths();
        }
        if (oldVersion.intValue() < 39) {
            resetFolderPosition();
        }
        if (oldVersion.intValue() < 42) {
            migrateSwipeFlags();
        }
        if (oldVersion.intValue() < 44) {
            migrateCurrentSizes();
        }
        if (oldVersion.intValue() < 46) {
            migrateDrawerEdits();
        }
        if (oldVersion.intValue() < 52) {
            addLockedApp();
        }
        // VERSION is written last. If a step throws first, the old version stays stored and the
        // same migrations run again on the next launch.
        LauncherStore.INSTANCE.getPrefs().edit().putString("VERSION", currentVersionStr).apply();
        return true;
    }
}
