/*
 * Backs up and restores the home screen and dock setup as one text string. loadSettings reads
 * layout, colour and visibility values from LauncherStore's shared preferences and reads the page,
 * folder and item rows from the view database. toSettingsString then writes them behind the
 * "[HOME]->" prefix as key=value fields ended by ',', followed by list fields whose entries each
 * end in "[]". parseSettings reads such a string back into the same fields and lists, runs
 * recalculateLayout to fit cell sizes to the current screen, and then calls saveSettings, which
 * writes preferences and refills the database tables. The three id and item lists and menuItems
 * are instance state shared by these steps; this class only appends to them and never clears them.
 */
package app.backup;

import app.dock.ItemInfo;
import app.dock.ShortcutStore;
import app.setup.DatabaseManager;
import app.gl.launcher.GridSizeCalculator;
import app.gl.launcher.LauncherStore;
import app.gl.launcher.UnreadBadgeStyle;
import g.app.gl.al.activity.HomeActivity;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

public final class HomeConfig {
    /**
     * Supplies the screen width and height, the size-match test, the installed-package test and
     * the SDK test that recalculateLayout and saveSettings rely on.
     */
    private final DeviceInfo deviceInfo;
    /**
     * These flags start true, so a string passed to parseSettings that lacks one of their fields
     * leaves that flag true. loadSettings replaces them all from preferences.
     */
    private boolean homeImgVisible = true;
    private boolean homeTxtVisible = true;
    private boolean homeScrollWallpaper = true;
    private boolean homePageIndicator = true;
    private boolean showStatus = true;
    private boolean dockEnabled = true;
    private boolean isInvisNav = true;
    private boolean dockImgVisible = true;
    private boolean dockTxtVisible = true;
    /**
     * Ends every entry of the folders, pages and items lists, so two pages are written as
     * "0[]1[]". Splitting that on "[]" leaves an empty last piece, which each list parser skips.
     */
    private final String listSeparator = "[]";
    /**
     * Ends each top-level field, including the last fixed field before the folders list.
     * parseSettings splits the whole body on this before it looks at any key.
     */
    private final String valueSeparator = ",";
    private final String keyValueSeparator = "=";
    private int homeRowNo;
    private int homeColumnNo;
    private boolean blackSystemDecor;
    private int dockItemsNo;
    private int statusBarClr;
    private int navBarClr;
    /**
     * The fields ending in Current are only ever lowered by recalculateLayout, never raised. Their
     * base counterparts take the computed values outright.
     */
    private int homeImgHeightCurrent;
    private int homeTxtSizeCurrent;
    private int homeTxtClr;
    private int dockImgHeight;
    private int dockTxtHeight;
    private int homeTxtSize;
    private int homeImgHeight;
    private int homeTxtHeight;
    private int homeTxtWidth;
    private int dockImgHeightCurrent;
    private int dockTxtSize;
    private int dockTxtSizeCurrent;
    private int dockTxtClr;
    private int dockTxtWidth;
    private boolean homeLocked;
    private boolean customDrawer;
    private int customTxtClr;
    private int iconColr;
    private int customBkClr;
    /**
     * Used as an index into pageIds. recalculateLayout sets it to 0 when it is not below the
     * list's size.
     */
    private int mainHomePage;
    private int dockRowNo;
    /**
     * Filled from page_table by loadPageIds or from the pages field by parseSettings. saveSettings
     * writes it back one row per id.
     */
    private List pageIds = new ArrayList();
    /**
     * Filled from drag_drop_folder_table or from the folders field. saveSettings inserts each id
     * and refreshes that folder's badge.
     */
    private List folderIds = new ArrayList();
    /**
     * Holds DragItem objects. Rows come from drag_drop_table or from the items field, and only
     * items passing isValid are added.
     */
    private List dragItems = new ArrayList();
    /**
     * Keys of the text format. parseSettings tests them with startsWith in a fixed order, so a key
     * that is a prefix of another, such as imgHeight of imgHeightCurrent, must be tested after the
     * longer key.
     */
    private String columnNoKey = "clmnNo";
    private String rowNoKey = "rowNo";
    private String imgHeightKey = "imgHeight";
    private String imgHeightCurrentKey = "imgHeightCurrent";
    private String imgVisibilityKey = "imgVisibility";
    private String txtHeightKey = "txtHeight";
    private String txtVisibilityKey = "txtVisibility";
    private String textSizeKey = "textSize";
    private String textSizeCurrentKey = "textSizeCurrent";
    private String textClrKey = "textClr";
    private String cellWidthKey = "cellWidth";
    private String scrollWallpaperKey = "scrollWallpaper";
    private String showPageIndicatorKey = "showPageIndicator";
    private String statusBarVisibleKey = "statusBarVisible";
    private String dockVisibleKey = "dockVisible";
    private String darkDecorsKey = "darkDecors";
    private String transparentNavKey = "transparentNav";
    private String lockHomeKey = "lockHome";
    private String statusColourKey = "statusColour";
    private String navColourKey = "navColour";
    /**
     * dockClmnNo carries dockItemsNo and dockCellWidth carries dockTxtWidth. Writing and reading
     * use the same pairing, so a renamed key must change in both places.
     */
    private final String dockClmnNoKey = "dockClmnNo";
    private final String dockRowNoKey = "dockRowNo";
    private final String dockImgHeightKey = "dockImgHeight";
    private final String dockImgVisibilityKey = "dockImgVisibility";
    private final String dockImgHeightCurrentKey = "dockImgHeightCurrent";
    private final String dockTxtHeightKey = "dockTxtHeight";
    private final String dockTxtVisibilityKey = "dockTxtVisibility";
    private final String dockTxtSizeKey = "dockTxtSize";
    private final String dockTxtSizeCurrentKey = "dockTxtSizeCurrent";
    private final String dockTxtClrKey = "dockTxtClr";
    private final String dockCellWidthKey = "dockCellWidth";
    private final String homeMenuCThemeKey = "homeMenuCTheme";
    private final String homeMenuBkClrKey = "homeMenuBkClr";
    private final String homeMenuTxtClrKey = "homeMenuTxtClr";
    private final String homeMenuIcClrKey = "homeMenuIcClr";
    private final String currentPageKey = "currentPage";
    /**
     * The three list fields are written last, in the order folders, pages, items. parseSettings
     * finds them by key, so their order in the string does not matter to it.
     */
    private String pagesKey = "pages";
    private String foldersKey = "folders";
    private String itemsKey = "items";
    /**
     * This list is final, so the list that getMenuItems hands out is the same object that
     * saveSettings later appends to.
     */
    private final List menuItems = new ArrayList();

    /**
     * deviceInfo must be non-null; the Kotlin parameter check throws at once otherwise.
     */
    public HomeConfig(DeviceInfo deviceInfo) {
        Intrinsics.checkNotNullParameter(deviceInfo, "deviceInfo");
        this.deviceInfo = deviceInfo;
    }

    /**
     * Copies the fields of a DragItem one to one into a new ItemInfo, the form that
     * ShortcutStore.insertItem takes and that menuItems holds. componentName goes to setClassName
     * and the intent string goes to setIntentUri.
     */
    private final ItemInfo toHomeItem(DragItem dragItem) {
        ItemInfo homeItem = new ItemInfo();
        homeItem.setId(dragItem.getItemId());
        homeItem.setPackageName(dragItem.getPackageName());
        homeItem.setClassName(dragItem.getComponentName());
        homeItem.setPageId(dragItem.getPageId());
        homeItem.setCellX(dragItem.getCellX());
        homeItem.setCellY(dragItem.getCellY());
        homeItem.setSpanX(dragItem.getSpanX());
        homeItem.setSpanY(dragItem.getSpanY());
        homeItem.setLabel(dragItem.getLabel());
        homeItem.setCurrentIcon(dragItem.getCurrentIconBytes());
        homeItem.setIcon(dragItem.getIconBytes());
        homeItem.setIntentUri(dragItem.getIntent());
        return homeItem;
    }

    /**
     * Appends the id column of each drag_drop_folder_table row to folderIds in cursor order and
     * closes the cursor after the last row.
     */
    private final void loadFolderIds() {
        Cursor folderIdCursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT id FROM drag_drop_folder_table", null);
        Intrinsics.checkNotNullExpressionValue(folderIdCursor, "rawQuery(...)");
        while (folderIdCursor.moveToNext()) {
            folderIds.add(folderIdCursor.getInt(0));
        }
        folderIdCursor.close();
    }

    /**
     * Reads whole rows of drag_drop_table through DragItem(Cursor), which expects the columns at
     * fixed positions. Only rows passing isValid are kept, so a row with id 0 or an empty package
     * or component is left out of the backup.
     */
    private final void loadDragItems() {
        Cursor dragItemsCursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT * FROM drag_drop_table", null);
        Intrinsics.checkNotNullExpressionValue(dragItemsCursor, "rawQuery(...)");
        while (dragItemsCursor.moveToNext()) {
            DragItem loadedDragItem = new DragItem(dragItemsCursor);
            if (loadedDragItem.isValid()) {
                dragItems.add(loadedDragItem);
            }
        }
        dragItemsCursor.close();
    }

    /**
     * Appends the pageid column of each page_table row to pageIds in cursor order.
     */
    private final void loadPageIds() {
        Cursor pageIdCursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT pageid FROM page_table", null);
        Intrinsics.checkNotNullExpressionValue(pageIdCursor, "rawQuery(...)");
        while (pageIdCursor.moveToNext()) {
            pageIds.add(pageIdCursor.getInt(0));
        }
        pageIdCursor.close();
    }

    /**
     * A package counts as allowed exactly when deviceInfo reports it as installed. saveSettings
     * uses this to skip items whose app is not on this device.
     */
    private final boolean isPackageAllowed(String packageName) {
        return deviceInfo.isPackageInstalled(packageName);
    }

    /**
     * A row of drag_drop_table; serialised as key=value pairs joined by '&'.
     */
    public static final class DragItem {
        /**
         * These separators are the item's own format. "&" splits fields and "=" follows each key,
         * so "id=4&pageId=0&..." carries item 4 on page 0.
         */
        private final String fieldSeparator = "&";
        private final String keyValueSeparator = "=";
        /**
         * Written in place of a missing icon and turned back into null by decodeIcon. A null blob
         * therefore round-trips as the text NULL rather than as an empty value.
         */
        private String nullMarker = "NULL";
        /**
         * These are defaults for a parsed string that lacks the field. Empty names make isValid
         * fail, spans default to one cell, and the label falls back to LauncherStore's
         * getBracketBang() value.
         */
        private String packageName = "";
        private String componentName = "";
        private int spanX = 1;
        private int spanY = 1;
        private String label = LauncherStore.INSTANCE.getBracketBang();
        private String intent = "";
        /**
         * Stays 0 unless an id field or cursor column sets it. An item left at 0 fails isValid.
         */
        private int itemId;
        private int pageId;
        private int cellX;
        private int cellY;
        private byte[] iconBytes;
        private byte[] currentIconBytes;
        /**
         * These keys are matched with startsWith in the string constructor. No key here begins
         * with another key, so the order of tests there does not decide which branch takes a
         * field.
         */
        private String idKey = "id";
        private String pNameKey = "pName";
        private String cNameKey = "cName";
        private String pageIdKey = "pageId";
        private String xKey = "x";
        private String yKey = "y";
        private String spanXKey = "spanX";
        private String spanYKey = "spanY";
        private String labelKey = "label";
        private String currentIconKey = "currentIcon";
        private String iconKey = "icon";
        private String intentKey = "intent";

        /**
         * Parses one entry of the items list. Each piece produced by splitting on "&" is routed by
         * the key it starts with, and its value is taken after the key and one "=". A piece with
         * an unknown key is ignored, and a bad number throws NumberFormatException out of the
         * constructor.
         */
        public DragItem(String str) {
            Intrinsics.checkNotNullParameter(str, "str");
            List dragParts = StringsKt.split(str, new String[]{this.fieldSeparator}, false, 0);
            // A string with no "&" is one piece and sets nothing, so the item keeps its defaults
            // and fails isValid. The " <-[END]->" tail that toSettingsString writes after the last
            // item arrives here as such a string and is discarded this way.
            if (dragParts.size() > 1) {
                for (String dragPart : (List<String>) dragParts) {

                    if (StringsKt.startsWith(dragPart, this.pNameKey, false)) {
                        // The value starts after the key and the "=". For "pName=a.b" that is
                        // index 5 + 1 = 6, which gives "a.b".
                        String pnValue = dragPart.substring(this.pNameKey.length() + this.keyValueSeparator.length());
                        Intrinsics.checkNotNullExpressionValue(pnValue, "substring(...)");
                        packageName = pnValue;
                    } else if (StringsKt.startsWith(dragPart, this.cNameKey, false)) {
                        String cnValue = dragPart.substring(this.cNameKey.length() + this.keyValueSeparator.length());
                        Intrinsics.checkNotNullExpressionValue(cnValue, "substring(...)");
                        componentName = cnValue;
                    } else if (StringsKt.startsWith(dragPart, this.labelKey, false)) {
                        String lblValue = dragPart.substring(this.labelKey.length() + this.keyValueSeparator.length());
                        Intrinsics.checkNotNullExpressionValue(lblValue, "substring(...)");
                        // Uri.decode undoes the Uri.encode applied in toSerialString, so "%26"
                        // becomes "&" again.
                        label = Uri.decode(lblValue);
                    } else if (StringsKt.startsWith(dragPart, this.idKey, false)) {
                        String idValue = dragPart.substring(this.idKey.length() + this.keyValueSeparator.length());
                        Intrinsics.checkNotNullExpressionValue(idValue, "substring(...)");
                        itemId = Integer.parseInt(idValue);
                    } else if (StringsKt.startsWith(dragPart, this.pageIdKey, false)) {
                        String pageValue = dragPart.substring(this.pageIdKey.length() + this.keyValueSeparator.length());
                        Intrinsics.checkNotNullExpressionValue(pageValue, "substring(...)");
                        pageId = Integer.parseInt(pageValue);
                    } else if (StringsKt.startsWith(dragPart, this.xKey, false)) {
                        String xValue = dragPart.substring(this.xKey.length() + this.keyValueSeparator.length());
                        Intrinsics.checkNotNullExpressionValue(xValue, "substring(...)");
                        cellX = Integer.parseInt(xValue);
                    } else if (StringsKt.startsWith(dragPart, this.yKey, false)) {
                        String yValue = dragPart.substring(this.yKey.length() + this.keyValueSeparator.length());
                        Intrinsics.checkNotNullExpressionValue(yValue, "substring(...)");
                        cellY = Integer.parseInt(yValue);
                    } else if (StringsKt.startsWith(dragPart, this.spanXKey, false)) {
                        String spxValue = dragPart.substring(this.spanXKey.length() + this.keyValueSeparator.length());
                        Intrinsics.checkNotNullExpressionValue(spxValue, "substring(...)");
                        spanX = Integer.parseInt(spxValue);
                    } else if (StringsKt.startsWith(dragPart, this.spanYKey, false)) {
                        String spyValue = dragPart.substring(this.spanYKey.length() + this.keyValueSeparator.length());
                        Intrinsics.checkNotNullExpressionValue(spyValue, "substring(...)");
                        spanY = Integer.parseInt(spyValue);
                    } else if (StringsKt.startsWith(dragPart, this.intentKey, false)) {
                        String intentValue = dragPart.substring(this.intentKey.length() + this.keyValueSeparator.length());
                        Intrinsics.checkNotNullExpressionValue(intentValue, "substring(...)");
                        intent = Uri.decode(intentValue);
                    } else if (StringsKt.startsWith(dragPart, this.iconKey, false)) {
                        String iconValue = dragPart.substring(this.iconKey.length() + this.keyValueSeparator.length());
                        Intrinsics.checkNotNullExpressionValue(iconValue, "substring(...)");
                        // A Base64 icon may end in '=' padding. The padding is kept because the
                        // value is cut at a fixed offset rather than split on '='.
                        iconBytes = decodeIcon(iconValue);
                    } else if (StringsKt.startsWith(dragPart, this.currentIconKey, false)) {
                        String currentIconValue = dragPart.substring(this.currentIconKey.length() + this.keyValueSeparator.length());
                        Intrinsics.checkNotNullExpressionValue(currentIconValue, "substring(...)");
                        currentIconBytes = decodeIcon(currentIconValue);
                    }
                }
            }
        }

        /**
         * Reads a row whose columns are in this fixed order: id, page, x, y, spanX, spanY,
         * package, component, label, current icon, icon, intent. It relies on SELECT * returning
         * drag_drop_table's columns in that order.
         */
        public DragItem(Cursor cursor) {
            Intrinsics.checkNotNullParameter(cursor, "cursor");
            itemId = cursor.getInt(0);
            pageId = cursor.getInt(1);
            cellX = cursor.getInt(2);
            cellY = cursor.getInt(3);
            spanX = cursor.getInt(4);
            spanY = cursor.getInt(5);
            // The not-null checks after getString throw if the package, component or intent column
            // is NULL. The exception leaves loadDragItems, and with it loadSettings.
            packageName = cursor.getString(6);
            Intrinsics.checkNotNullExpressionValue(this.packageName, "getString(...)");
            componentName = cursor.getString(7);
            Intrinsics.checkNotNullExpressionValue(this.componentName, "getString(...)");
            String storedLabel = cursor.getString(8);
            // A NULL label gets the same fallback as a parsed item that has no label field.
            if (storedLabel == null) {
                storedLabel = LauncherStore.INSTANCE.getBracketBang();
            }
            label = storedLabel;
            // The icon blobs may be null; encodeIcon later writes them as the NULL marker.
            currentIconBytes = cursor.getBlob(9);
            iconBytes = cursor.getBlob(10);
            intent = cursor.getString(11);
            Intrinsics.checkNotNullExpressionValue(this.intent, "getString(...)");
        }

        /**
         * Maps the marker back to null and decodes any other text as Base64 DEFAULT, the same flag
         * encodeIcon uses. Text that is not valid Base64 makes Base64.decode throw
         * IllegalArgumentException.
         */
        private final byte[] decodeIcon(String encoded) {
            if (Intrinsics.areEqual(encoded, this.nullMarker)) {
                return null;
            }
            return Base64.decode(encoded, Base64.DEFAULT);
        }

        /**
         * Base64 output uses only letters, digits, '+', '/', '=' and line breaks, so an encoded
         * icon never contains the "&", "[]" or "," that the enclosing formats split on.
         */
        private final String encodeIcon(byte[] bytes) {
            if (bytes == null) {
                return this.nullMarker;
            }
            String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
            return encoded == null ? this.nullMarker : encoded;
        }

        /**
         * The order of the output here does not need to match the constructor, which looks up each
         * field by its key. The label and intent are URI-encoded, so a '&', ',' or "[]" in them
         * does not break the enclosing splits.
         */
        public final String toSerialString() {
            // The package and component names are written as they are, without encoding, unlike
            // the label and intent.
            return this.idKey + this.keyValueSeparator + this.itemId + this.fieldSeparator +
                    this.pageIdKey + this.keyValueSeparator + this.pageId + this.fieldSeparator +
                    this.xKey + this.keyValueSeparator + this.cellX + this.fieldSeparator +
                    this.yKey + this.keyValueSeparator + this.cellY + this.fieldSeparator +
                    this.spanXKey + this.keyValueSeparator + this.spanX + this.fieldSeparator +
                    this.spanYKey + this.keyValueSeparator + this.spanY + this.fieldSeparator +
                    this.pNameKey + this.keyValueSeparator + this.packageName + this.fieldSeparator +
                    this.cNameKey + this.keyValueSeparator + this.componentName + this.fieldSeparator +
                    this.labelKey + this.keyValueSeparator + Uri.encode(this.label) + this.fieldSeparator +
                    this.currentIconKey + this.keyValueSeparator + encodeIcon(this.currentIconBytes) + this.fieldSeparator +
                    this.iconKey + this.keyValueSeparator + encodeIcon(this.iconBytes) + this.fieldSeparator +
                    this.intentKey + this.keyValueSeparator + Uri.encode(this.intent);
        }

        public final String getComponentName() {
            return this.componentName;
        }

        public final byte[] getCurrentIconBytes() {
            return this.currentIconBytes;
        }

        public final byte[] getIconBytes() {
            return this.iconBytes;
        }

        public final int getItemId() {
            return this.itemId;
        }

        public final String getIntent() {
            return this.intent;
        }

        public final String getLabel() {
            return this.label;
        }

        public final String getPackageName() {
            return this.packageName;
        }

        public final int getPageId() {
            return this.pageId;
        }

        public final int getSpanX() {
            return this.spanX;
        }

        public final int getSpanY() {
            return this.spanY;
        }

        public final int getCellX() {
            return this.cellX;
        }

        public final int getCellY() {
            return this.cellY;
        }

        /**
         * Example: an item with id 3, package "a.b" and component "a.b.C" is valid. The same item
         * with id 0, or one parsed from a string that has no "&", is not.
         */
        public final boolean isValid() {
            return this.itemId > 0 && this.packageName.length() > 0 && this.componentName.length() > 0;
        }
    }

    /**
     * Makes pageIds and mainHomePage usable, and recomputes dock and home cell sizes from the
     * screen size when deviceInfo reports a size mismatch. Image height, text height and text
     * width take the computed values, while text sizes and the fields ending in Current are only
     * lowered.
     */
    public void recalculateLayout() {
        // An empty page list gets page 0, so there is always one page to save and for mainHomePage
        // to index.
        if (pageIds.isEmpty()) {
            pageIds.add(0);
        }
        // Example: with pages [0, 1, 2], a mainHomePage of 3 is past the end and becomes 0, while
        // 2 would be kept.
        if (mainHomePage >= pageIds.size()) {
            mainHomePage = 0;
        }
        if (!deviceInfo.sizeMatches()) {
            GridSizeCalculator calculator = GridSizeCalculator.INSTANCE;
            // Dock cells are sized across the full screen width for dockItemsNo items, with 90 dp
            // and dockImgHeight as the other inputs. Index 1 of the result bounds
            // dockImgHeightCurrent, index 2 gives the text size, and indexes 3, 4 and 5 give the
            // image height, text height and text width.
            int[] dockSizes = calculator.calcCellSizes(deviceInfo.getWidth(), dockItemsNo, HomeActivity.companion.dpToPx(90), dockImgHeight);
            // Two is taken off the computed text size. Example: dockSizes[2] = 12 gives 10, which
            // replaces a saved dockTxtSize of 14 but leaves a saved 8 unchanged.
            int newDockTxtSize = dockSizes[2] - 2;
            dockImgHeight = dockSizes[3];
            dockTxtHeight = dockSizes[4];
            if (newDockTxtSize <= dockTxtSize) {
                dockTxtSize = newDockTxtSize;
            }
            dockTxtWidth = dockSizes[5];
            // dockImgHeightCurrent takes dockSizes[1] only when that value is not larger, so a
            // smaller saved value stays.
            if (dockSizes[1] <= dockImgHeightCurrent) {
                dockImgHeightCurrent = dockSizes[1];
            }
            if (newDockTxtSize <= dockTxtSizeCurrent) {
                dockTxtSizeCurrent = newDockTxtSize;
            }
            int navBarHeight = HomeActivity.companion.getNavHeightPref();
            int statusBarHeight = HomeActivity.companion.getStatusHeightPref();
            // The dock space uses the image and text heights just updated above, plus 10 dp, so
            // the home grid below is fitted around the new dock size.
            int dockSpace = dockImgHeight + dockTxtHeight + HomeActivity.companion.dpToPx(10);
            // The home grid gets the screen height minus the bars, the dock and the page
            // indicator. For example, 2000 - (100 + 60 + 180) - 200 = 1460 px.
            int remainingHeight = deviceInfo.getHeight() - ((navBarHeight + statusBarHeight) + dockSpace);
            // The page indicator height is converted from dp and always subtracted, whether or not
            // homePageIndicator is on.
            int indicatorHeight = HomeActivity.companion.dpToPx(LauncherStore.INSTANCE.getPageIndicatorHeight());
            remainingHeight -= indicatorHeight;
            // Home cells are sized from the remaining height and the screen width for homeRowNo by
            // homeColumnNo cells. The result indexes and the lower-only rules are the same as for
            // the dock.
            int[] homeSizes = calculator.calcCellSizesByCount(remainingHeight, deviceInfo.getWidth(), homeRowNo, homeColumnNo, homeImgHeight);
            int newHomeTxtSize = homeSizes[2] - 2;
            homeImgHeight = homeSizes[3];
            homeTxtHeight = homeSizes[4];
            if (newHomeTxtSize <= homeTxtSize) {
                homeTxtSize = newHomeTxtSize;
            }
            homeTxtWidth = homeSizes[5];
            if (homeSizes[1] <= homeImgHeightCurrent) {
                homeImgHeightCurrent = homeSizes[1];
            }
            if (newHomeTxtSize <= homeTxtSizeCurrent) {
                homeTxtSizeCurrent = newHomeTxtSize;
            }
        }
    }

    /**
     * Builds the backup string in a fixed order: the "[HOME]->" prefix, the fixed key=value fields
     * each ended by ",", then the folders, pages and items lists, then the " <-[END]->" tail.
     * Example of the list part: "folders=-2[],pages=0[]1[],items=id=5&...[] <-[END]->".
     */
    public String toSettingsString() {
        // loadSettings must run first. Before it runs, the fields hold Java defaults or true and
        // the lists hold only what earlier calls added.
        loadSettings();
        StringBuilder sb = new StringBuilder(getHeaderPrefix())
                .append(this.dockRowNoKey).append(getKeyValueSeparator()).append(this.dockRowNo).append(getValueSeparator())
                .append(this.dockClmnNoKey).append(getKeyValueSeparator()).append(this.dockItemsNo).append(getValueSeparator())
                .append(this.dockImgHeightKey).append(getKeyValueSeparator()).append(this.dockImgHeight).append(getValueSeparator())
                .append(this.dockImgVisibilityKey).append(getKeyValueSeparator()).append(this.dockImgVisible).append(getValueSeparator())
                .append(this.dockImgHeightCurrentKey).append(getKeyValueSeparator()).append(this.dockImgHeightCurrent).append(getValueSeparator())
                .append(this.dockTxtHeightKey).append(getKeyValueSeparator()).append(this.dockTxtHeight).append(getValueSeparator())
                .append(this.dockTxtVisibilityKey).append(getKeyValueSeparator()).append(this.dockTxtVisible).append(getValueSeparator())
                .append(this.dockTxtSizeKey).append(getKeyValueSeparator()).append(this.dockTxtSize).append(getValueSeparator())
                .append(this.dockTxtSizeCurrentKey).append(getKeyValueSeparator()).append(this.dockTxtSizeCurrent).append(getValueSeparator())
                .append(this.dockTxtClrKey).append(getKeyValueSeparator()).append(this.dockTxtClr).append(getValueSeparator())
                .append(this.dockCellWidthKey).append(getKeyValueSeparator()).append(this.dockTxtWidth).append(getValueSeparator())
                .append(this.statusBarVisibleKey).append(getKeyValueSeparator()).append(this.showStatus).append(getValueSeparator())
                .append(this.dockVisibleKey).append(getKeyValueSeparator()).append(this.dockEnabled).append(getValueSeparator())
                .append(this.darkDecorsKey).append(getKeyValueSeparator()).append(this.blackSystemDecor).append(getValueSeparator())
                .append(this.transparentNavKey).append(getKeyValueSeparator()).append(this.isInvisNav).append(getValueSeparator())
                .append(this.statusColourKey).append(getKeyValueSeparator()).append(this.statusBarClr).append(getValueSeparator())
                .append(this.navColourKey).append(getKeyValueSeparator()).append(this.navBarClr).append(getValueSeparator())
                .append(this.rowNoKey).append(getKeyValueSeparator()).append(this.homeRowNo).append(getValueSeparator())
                .append(this.columnNoKey).append(getKeyValueSeparator()).append(this.homeColumnNo).append(getValueSeparator())
                .append(this.imgHeightKey).append(getKeyValueSeparator()).append(this.homeImgHeight).append(getValueSeparator())
                .append(this.imgVisibilityKey).append(getKeyValueSeparator()).append(this.homeImgVisible).append(getValueSeparator())
                .append(this.imgHeightCurrentKey).append(getKeyValueSeparator()).append(this.homeImgHeightCurrent).append(getValueSeparator())
                .append(this.txtHeightKey).append(getKeyValueSeparator()).append(this.homeTxtHeight).append(getValueSeparator())
                .append(this.txtVisibilityKey).append(getKeyValueSeparator()).append(this.homeTxtVisible).append(getValueSeparator())
                .append(this.textSizeKey).append(getKeyValueSeparator()).append(this.homeTxtSize).append(getValueSeparator())
                .append(this.textSizeCurrentKey).append(getKeyValueSeparator()).append(this.homeTxtSizeCurrent).append(getValueSeparator())
                .append(this.textClrKey).append(getKeyValueSeparator()).append(this.homeTxtClr).append(getValueSeparator())
                .append(this.cellWidthKey).append(getKeyValueSeparator()).append(this.homeTxtWidth).append(getValueSeparator())
                .append(this.scrollWallpaperKey).append(getKeyValueSeparator()).append(this.homeScrollWallpaper).append(getValueSeparator())
                .append(this.showPageIndicatorKey).append(getKeyValueSeparator()).append(this.homePageIndicator).append(getValueSeparator())
                .append(this.lockHomeKey).append(getKeyValueSeparator()).append(this.homeLocked).append(getValueSeparator())
                .append(this.homeMenuCThemeKey).append(getKeyValueSeparator()).append(this.customDrawer).append(getValueSeparator())
                .append(this.homeMenuBkClrKey).append(getKeyValueSeparator()).append(this.customBkClr).append(getValueSeparator())
                .append(this.homeMenuTxtClrKey).append(getKeyValueSeparator()).append(this.customTxtClr).append(getValueSeparator())
                .append(this.homeMenuIcClrKey).append(getKeyValueSeparator()).append(this.iconColr).append(getValueSeparator())
                .append(this.currentPageKey).append(getKeyValueSeparator()).append(this.mainHomePage).append(getValueSeparator());

        // The last fixed field already ends with ',', so the folders key follows it directly. Each
        // list field is then closed by a ',' before the next key.
        StringBuilder result = new StringBuilder(sb.toString())
                .append(this.foldersKey).append(getKeyValueSeparator());
        for (Object folderId : folderIds) {
            result.append(String.valueOf(((Number) folderId).intValue())).append(this.listSeparator);
        }
        result.append(getValueSeparator())
                .append(this.pagesKey).append(getKeyValueSeparator());
        for (Object pageId : pageIds) {
            result.append(String.valueOf(((Number) pageId).intValue())).append(this.listSeparator);
        }
        result.append(getValueSeparator())
                .append(this.itemsKey).append(getKeyValueSeparator());
        // Each entry is the item's toSerialString output followed by "[]". An entry never contains
        // "[]" itself, so splitting the field on "[]" recovers the items one by one.
        for (Object dragItem : dragItems) {
            result.append(((DragItem) dragItem).toSerialString()).append(this.listSeparator);
        }
        // The tail follows the last item's "[]" inside the items field. On reading it becomes one
        // more list piece, which is dropped as an invalid item.
        result.append(" <-[END]->");
        Intrinsics.checkNotNullExpressionValue(result.toString(), "toString(...)");
        return result.toString();
    }

    public String getValueSeparator() {
        return this.valueSeparator;
    }

    public String getKeyValueSeparator() {
        return this.keyValueSeparator;
    }

    /**
     * Returns the list itself, not a copy. It holds items only after saveSettings has run.
     */
    public final List getMenuItems() {
        return this.menuItems;
    }

    /**
     * parseSettings cuts exactly this many characters, eight, from the front of its input without
     * comparing them, so the input must begin with this prefix.
     */
    public String getHeaderPrefix() {
        return "[HOME]->";
    }

    /**
     * Each read falls back to the default shown when its key is absent. dockRowNo is always set to
     * 1 here rather than read from preferences, and the database rows are loaded last.
     */
    public void loadSettings() {
        dockRowNo = 1;
        LauncherStore store = LauncherStore.INSTANCE;
        dockItemsNo = store.getPrefs().getInt("DOCKITEMSNO", 5);
        dockImgHeight = store.getPrefs().getInt("DOCKIMGHEIGHT", 50);
        dockImgVisible = store.getPrefs().getBoolean("DOCKIMGVISIBLE", true);
        // Each key ending in CURRENT defaults to the base value read on the line before it, so the
        // base read must stay first. With no saved values, dockImgHeightCurrent becomes 50.
        dockImgHeightCurrent = store.getPrefs().getInt("DOCKIMGHEIGHTCURRENT", dockImgHeight);
        dockTxtHeight = store.getPrefs().getInt("DOCKTXTHEIGHT", 20);
        dockTxtVisible = store.getPrefs().getBoolean("DOCKTXTVISIBLE", true);
        dockTxtSize = store.getPrefs().getInt("DOCKTXTSIZE", 10);
        dockTxtSizeCurrent = store.getPrefs().getInt("DOCKTXTSIZECURRENT", dockTxtSize);
        dockTxtClr = store.getPrefs().getInt("DOCKTXTCLR", Color.WHITE);
        dockTxtWidth = store.getPrefs().getInt("DOCKTXTWIDTH", 70);
        showStatus = store.getPrefs().getBoolean("SHOWSTATUS", true);
        dockEnabled = store.getPrefs().getBoolean("DOCK", true);
        blackSystemDecor = store.getPrefs().getBoolean("BLACKSYSTEMDECOR", false);
        isInvisNav = store.getPrefs().getBoolean("ISINVISNAV", true);
        statusBarClr = store.getPrefs().getInt("STATUSBARCLR", Color.BLACK);
        navBarClr = store.getPrefs().getInt("NAVBARCLR", Color.BLACK);
        homeRowNo = store.getPrefs().getInt("HOMEROWNO", 5);
        homeColumnNo = store.getPrefs().getInt("HOMECOLUMNNO", 4);
        homeImgHeight = store.getPrefs().getInt("HOMEIMGHEIGHT", 50);
        homeImgVisible = store.getPrefs().getBoolean("HOMEIMGVISIBLE", true);
        homeImgHeightCurrent = store.getPrefs().getInt("HOMEIMGHEIGHTCURRENT", homeImgHeight);
        homeTxtHeight = store.getPrefs().getInt("HOMETXTHEIGHT", 20);
        homeTxtVisible = store.getPrefs().getBoolean("HOMETXTVISIBLE", true);
        homeTxtSize = store.getPrefs().getInt("HOMETXTSIZE", 10);
        homeTxtSizeCurrent = store.getPrefs().getInt("HOMETXTSIZECURRENT", homeTxtSize);
        homeTxtClr = store.getPrefs().getInt("HOMETXTCLR", Color.WHITE);
        homeTxtWidth = store.getPrefs().getInt("HOMETXTWIDTH", 70);
        homeScrollWallpaper = store.getPrefs().getBoolean("HOMESCROLLWALLPAPER", true);
        homePageIndicator = store.getPrefs().getBoolean("HOMEPAGEINDICATOR", true);
        homeLocked = store.getPrefs().getBoolean("HOMELOCKED", false);
        customDrawer = store.getPrefs().getBoolean("CUSTOMHDRAWER", false);
        customTxtClr = store.getPrefs().getInt("CUSTOMTXTCLR", Color.WHITE);
        iconColr = store.getPrefs().getInt("ICONCOLR", Color.BLACK);
        customBkClr = store.getPrefs().getInt("CUSTOMBKCLR", Color.BLACK);
        mainHomePage = store.getPrefs().getInt("MAINHOMEPAGE", 0);
        // Database rows are added after all preferences are read. Items that fail isValid are left
        // out.
        loadDragItems();
        loadFolderIds();
        loadPageIds();
    }

    /**
     * Restores the settings from a string made by {@link #toSettingsString()} and saves them.
     */
    public void parseSettings(String str) {
        Intrinsics.checkNotNullParameter(str, "str");
        // An input shorter than the prefix makes substring throw StringIndexOutOfBoundsException
        // before any field changes.
        String strippedStr = str.substring(getHeaderPrefix().length());
        Intrinsics.checkNotNullExpressionValue(strippedStr, "substring(...)");
        // Splits on every ',', so no value in the string may contain one. The labels and intents
        // inside the items field are URI-encoded for that.
        List settings = StringsKt.split(strippedStr, new String[]{getValueSeparator()}, false, 0);
        // Fields may come in any order. A field that is absent leaves its current value, and an
        // unknown field is skipped. A value that fails Integer.parseInt throws
        // NumberFormatException, so the method stops before recalculateLayout and saveSettings and
        // nothing is written to preferences or tables.
        for (String line : (List<String>) settings) {

            if (StringsKt.startsWith(line, this.columnNoKey, false)) {
                String value = line.substring(this.columnNoKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeColumnNo = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.rowNoKey, false)) {
                String value = line.substring(this.rowNoKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeRowNo = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.imgHeightCurrentKey, false)) {
                String value = line.substring(this.imgHeightCurrentKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeImgHeightCurrent = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.imgHeightKey, false)) {
                String value = line.substring(this.imgHeightKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeImgHeight = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.imgVisibilityKey, false)) {
                String value = line.substring(this.imgVisibilityKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeImgVisible = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(line, this.txtHeightKey, false)) {
                String value = line.substring(this.txtHeightKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeTxtHeight = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.txtVisibilityKey, false)) {
                String value = line.substring(this.txtVisibilityKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeTxtVisible = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(line, this.textSizeCurrentKey, false)) {
                String value = line.substring(this.textSizeCurrentKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeTxtSizeCurrent = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.textSizeKey, false)) {
                String value = line.substring(this.textSizeKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeTxtSize = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.textClrKey, false)) {
                String value = line.substring(this.textClrKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeTxtClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.cellWidthKey, false)) {
                String value = line.substring(this.cellWidthKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeTxtWidth = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.scrollWallpaperKey, false)) {
                String value = line.substring(this.scrollWallpaperKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeScrollWallpaper = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(line, this.showPageIndicatorKey, false)) {
                String value = line.substring(this.showPageIndicatorKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homePageIndicator = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(line, this.statusBarVisibleKey, false)) {
                String value = line.substring(this.statusBarVisibleKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                showStatus = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(line, this.dockVisibleKey, false)) {
                String value = line.substring(this.dockVisibleKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                dockEnabled = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(line, this.darkDecorsKey, false)) {
                String value = line.substring(this.darkDecorsKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                blackSystemDecor = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(line, this.transparentNavKey, false)) {
                String value = line.substring(this.transparentNavKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                isInvisNav = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(line, this.lockHomeKey, false)) {
                String value = line.substring(this.lockHomeKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                homeLocked = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(line, this.statusColourKey, false)) {
                String value = line.substring(this.statusColourKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                statusBarClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.navColourKey, false)) {
                String value = line.substring(this.navColourKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                navBarClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.dockClmnNoKey, false)) {
                String value = line.substring(this.dockClmnNoKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                dockItemsNo = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.dockRowNoKey, false)) {
                String value = line.substring(this.dockRowNoKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                dockRowNo = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.dockImgHeightCurrentKey, false)) {
                String value = line.substring(this.dockImgHeightCurrentKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                dockImgHeightCurrent = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.dockImgHeightKey, false)) {
                String value = line.substring(this.dockImgHeightKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                dockImgHeight = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.dockImgVisibilityKey, false)) {
                String value = line.substring(this.dockImgVisibilityKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                dockImgVisible = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(line, this.dockTxtHeightKey, false)) {
                String value = line.substring(this.dockTxtHeightKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                dockTxtHeight = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.dockTxtVisibilityKey, false)) {
                String value = line.substring(this.dockTxtVisibilityKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                dockTxtVisible = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(line, this.dockTxtSizeCurrentKey, false)) {
                String value = line.substring(this.dockTxtSizeCurrentKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                dockTxtSizeCurrent = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.dockTxtSizeKey, false)) {
                String value = line.substring(this.dockTxtSizeKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                dockTxtSize = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.dockTxtClrKey, false)) {
                String value = line.substring(this.dockTxtClrKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                dockTxtClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.dockCellWidthKey, false)) {
                String value = line.substring(this.dockCellWidthKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                dockTxtWidth = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.homeMenuCThemeKey, false)) {
                String value = line.substring(this.homeMenuCThemeKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                customDrawer = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(line, this.homeMenuBkClrKey, false)) {
                String value = line.substring(this.homeMenuBkClrKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                customBkClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.homeMenuTxtClrKey, false)) {
                String value = line.substring(this.homeMenuTxtClrKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                customTxtClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.homeMenuIcClrKey, false)) {
                String value = line.substring(this.homeMenuIcClrKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                iconColr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.currentPageKey, false)) {
                String value = line.substring(this.currentPageKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                mainHomePage = Integer.parseInt(value);
            } else if (StringsKt.startsWith(line, this.itemsKey, false)) {
                String value = line.substring(this.itemsKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                List itemEntries = StringsKt.split(value, new String[]{this.listSeparator}, false, 0);
                for (String item : (List<String>) itemEntries) {
                    if (item.length() > 0) {
                        DragItem dragItem = new DragItem(item);
                        if (dragItem.isValid()) {
                            dragItems.add(dragItem);
                        }
                    }
                }
            } else if (StringsKt.startsWith(line, this.foldersKey, false)) {
                String value = line.substring(this.foldersKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                // Only negative folder ids are kept from the string. Zero and positive entries are
                // parsed and then discarded, so "-2[]3[]" adds only -2.
                List folderEntries = StringsKt.split(value, new String[]{this.listSeparator}, false, 0);
                for (String folderEntry : (List<String>) folderEntries) {
                    if (folderEntry.length() > 0) {
                        int folderId = Integer.parseInt(folderEntry);
                        if (folderId < 0) {
                            folderIds.add(folderId);
                        }
                    }
                }
            } else if (StringsKt.startsWith(line, this.pagesKey, false)) {
                String value = line.substring(this.pagesKey.length() + getKeyValueSeparator().length());
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                // Page ids of zero or more are kept, so "0[]1[]" adds 0 and 1. Negative entries
                // are discarded.
                List pageEntries = StringsKt.split(value, new String[]{this.listSeparator}, false, 0);
                for (String pageEntry : (List<String>) pageEntries) {
                    if (pageEntry.length() > 0) {
                        int pageId = Integer.parseInt(pageEntry);
                        if (pageId >= 0) {
                            pageIds.add(pageId);
                        }
                    }
                }
            }
        }
        // Layout is recalculated before saving, so the stored sizes and mainHomePage fit this
        // device's screen and the restored page list.
        recalculateLayout();
        saveSettings();
    }

    /**
     * Writes every value to preferences, then rebuilds the item, page and folder rows from the
     * lists. dockRowNo is not stored.
     */
    public void saveSettings() {
        LauncherStore store = LauncherStore.INSTANCE;
        SharedPreferences.Editor editor = store.getPrefs().edit();
        editor.putInt("DOCKITEMSNO", dockItemsNo);
        editor.putInt("DOCKIMGHEIGHT", dockImgHeight);
        editor.putBoolean("DOCKIMGVISIBLE", dockImgVisible);
        editor.putInt("DOCKIMGHEIGHTCURRENT", dockImgHeightCurrent);
        editor.putInt("DOCKTXTHEIGHT", dockTxtHeight);
        editor.putBoolean("DOCKTXTVISIBLE", dockTxtVisible);
        editor.putInt("DOCKTXTSIZE", dockTxtSize);
        editor.putInt("DOCKTXTSIZECURRENT", dockTxtSizeCurrent);
        editor.putInt("DOCKTXTCLR", dockTxtClr);
        editor.putInt("DOCKTXTWIDTH", dockTxtWidth);
        editor.putBoolean("SHOWSTATUS", showStatus);
        editor.putBoolean("DOCK", dockEnabled);
        editor.putBoolean("BLACKSYSTEMDECOR", blackSystemDecor);
        editor.putBoolean("ISINVISNAV", isInvisNav);
        editor.putInt("STATUSBARCLR", statusBarClr);
        editor.putInt("NAVBARCLR", navBarClr);
        editor.putInt("HOMEROWNO", homeRowNo);
        editor.putInt("HOMECOLUMNNO", homeColumnNo);
        editor.putInt("HOMEIMGHEIGHT", homeImgHeight);
        editor.putBoolean("HOMEIMGVISIBLE", homeImgVisible);
        editor.putInt("HOMEIMGHEIGHTCURRENT", homeImgHeightCurrent);
        editor.putInt("HOMETXTHEIGHT", homeTxtHeight);
        editor.putBoolean("HOMETXTVISIBLE", homeTxtVisible);
        editor.putInt("HOMETXTSIZE", homeTxtSize);
        editor.putInt("HOMETXTSIZECURRENT", homeTxtSizeCurrent);
        editor.putInt("HOMETXTCLR", homeTxtClr);
        editor.putInt("HOMETXTWIDTH", homeTxtWidth);
        editor.putBoolean("HOMESCROLLWALLPAPER", homeScrollWallpaper);
        editor.putBoolean("HOMEPAGEINDICATOR", homePageIndicator);
        editor.putBoolean("HOMELOCKED", homeLocked);
        editor.putBoolean("CUSTOMHDRAWER", customDrawer);
        editor.putInt("CUSTOMTXTCLR", customTxtClr);
        editor.putInt("ICONCOLR", iconColr);
        editor.putInt("CUSTOMBKCLR", customBkClr);
        editor.putInt("MAINHOMEPAGE", mainHomePage);
        // Badge radii are derived from the dock and home image heights, so they are written after
        // those heights have reached their final values.
        editor.putInt("UNREADBADGEDOCKRADIUS", UnreadBadgeStyle.calcRadius(UnreadBadgeStyle.INSTANCE, dockImgHeight, 0, 2, null));
        editor.putInt("UNREADBADGEDRAGLAYERRADIUS", UnreadBadgeStyle.calcRadius(UnreadBadgeStyle.INSTANCE, homeImgHeight, 0, 2, null));

        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background. The table rebuild below does not wait for the disk write.
        editor.apply();
        // Runs once, before any item, page or folder row is inserted below.
        DatabaseManager.instance.resetDragDropTables();

        // Each item ends up one of four ways: inserted as it is, skipped, added to menuItems, or
        // inserted only after the hidden-app and legacy shortcut tests below.
        for (DragItem dragItem : (List<DragItem>) dragItems) {
            // notFolder is true when the component differs from
            // getFolderPackage(). Items whose component equals it are inserted straight away, with
            // no install or hidden checks.
            boolean notFolder = !Intrinsics.areEqual(dragItem.getComponentName(), store.getFolderPackage());
            if (!notFolder) {
                ShortcutStore.instance.insertItem(toHomeItem(dragItem));
                continue;
            }
            // An item is skipped when its package is not installed or HomeActivity reports the
            // package as a hidden folder. Such an item is neither inserted nor added to menuItems.
            if (!isPackageAllowed(dragItem.getPackageName()) || HomeActivity.companion.isHiddenFolder(dragItem.getPackageName())) continue;
            boolean isWidgetItem = StringsKt.startsWith(dragItem.getComponentName(), store.getWidgetPrefix(), false);
            boolean notWidgetItem = !isWidgetItem;
            // A component starting with getWidgetPrefix() goes only to menuItems, never to
            // ShortcutStore. menuItems is filled here and read through getMenuItems().
            if (!notWidgetItem) {
                menuItems.add(toHomeItem(dragItem));
                continue;
            }
            // isWidgetItem is always false at this point, so this reduces to "not a hidden app".
            // Hidden apps are skipped.
            boolean keepItem = (isWidgetItem || !HomeActivity.companion.isHiddenApp(dragItem.getComponentName()));
            if (!keepItem) continue;
            // The item is dropped only when its component starts with getPinnedShortcutPrefix() and
            // isLegacySdk() is true.
            if (!StringsKt.startsWith(dragItem.getComponentName(), store.getPinnedShortcutPrefix(), false) || !deviceInfo.isLegacySdk()) {
                ShortcutStore.instance.insertItem(toHomeItem(dragItem));
            }
        }

        // Page ids are ints, so concatenating one into the statement gives a well-formed insert
        // such as INSERT INTO page_table VALUES(2).
        for (int pageId : (List<Integer>) pageIds) {
            DatabaseManager.instance.getViewDb().execSQL("INSERT INTO page_table VALUES(" + pageId + ")");
        }
        for (int folderId : (List<Integer>) folderIds) {
            // Each folder row is followed by a badge refresh for that folder's id.
            DatabaseManager.instance.getViewDb().execSQL("INSERT INTO drag_drop_folder_table VALUES(" + folderId + ")");
            HomeActivity.companion.refreshFolderBadge(String.valueOf(folderId));
        }
    }
}
