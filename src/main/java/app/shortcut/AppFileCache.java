/*
 * Caches per-app and per-drawer-item data as plain files under the app's files directory: PNG
 * icons, trimmed text labels, a serialized extra string and a last-update time. initPaths must run
 * first, because every path is built by filling its String.format templates with a package name
 * and, for most files, a second cName value. Save methods create the parent folders and then
 * write, read methods return null when the file is absent, and delete methods remove whole
 * per-package folders. isUpToDate compares the stored update time with the one the package manager
 * reports, which tells callers whether the cached entry is stale.
 */
package app.shortcut;

import app.setup.PackageQueries;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.gl.launcher.AppItem;
import app.gl.launcher.ErrorLogger;
import app.gl.launcher.LauncherStore;
import g.app.gl.al.ThemeHelper;

import kotlin.io.FilesKt;

import java.io.File;
import kotlin.jvm.internal.Intrinsics;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

import kotlin.text.StringsKt;

/**
 * Stateless singleton; all paths live in static fields, so every caller sees the same templates
 * once initPaths has set them.
 */
public final class AppFileCache {

    /**
     * Several methods call through this field instead of this; it is the same single object either
     * way.
     */
    public static final AppFileCache instance = new AppFileCache();

    /**
     * Root of the apps cache, holding the list file and the details tree; deleteAppsFolder removes
     * everything beneath it.
     */
    private static String appsFolder;
    private static String appsListFile;
    private static String workAppsFile;

    /**
     * After initPaths this ends in two %s parts (package, then cName); the delete methods get the
     * per-package and details folders by cutting it at its last separators.
     */
    private static String appInfoFolder;
    private static String appUpdatedTimeFile;
    private static String appIconFile;
    private static String appCustomIconFile;
    private static String appLabelFile;
    private static String appHideFile;
    private static String appExtraFile;

    /**
     * Lives under the data folder, not under appsFolder, so deleteAppsFolder leaves drawer-item
     * files in place.
     */
    private static String appDrawerItemsFolder;
    private static String appDrawerItemIconFile;
    private static String appDrawerItemLabelFile;

    private AppFileCache() {
    }

    private File getAppsListFile() {
        return new File(appsListFile);
    }

    /**
     * Returns the UTF-8 content with surrounding whitespace trimmed, or null when the file is
     * missing; an empty file gives an empty string, not null.
     */
    private String readFileText(File file) {
        if (file.exists()) {
            return StringsKt.trim(FilesKt.readText(file, kotlin.text.Charsets.UTF_8)).toString();
        }
        return null;
    }

    /**
     * Decodes with ARGB_8888 so the loaded icon keeps its alpha channel. If opening or decoding
     * throws, the error is logged and Drawable.createFromPath gets a second try on the same file;
     * a missing file yields null.
     */
    private Drawable loadDrawable(File file) {
        if (file.exists()) {
            try (FileInputStream input = new FileInputStream(file)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
                return new BitmapDrawable(LauncherStore.INSTANCE.getRepository().getContext().getResources(), bitmap);
            } catch (Exception e) {
                ErrorLogger.INSTANCE.logError(e);
                return Drawable.createFromPath(file.getAbsolutePath());
            }
        }
        return null;
    }

    /**
     * attempt starts at 0. On FileNotFoundException it logs, creates the parent folders and calls
     * itself once with attempt 1; a second FileNotFoundException is only logged. If mkdirs returns
     * false, for example because the folders already exist, no retry happens. The PNG quality
     * value 100 has no effect, since PNG is lossless.
     */
    private void saveBitmap(Bitmap bitmap, File file, int attempt) {
        try {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                ErrorLogger.INSTANCE.logError(e);
                // Retry once after creating the missing parent folders.
                if (attempt != 1) {
                    File parentFile = file.getParentFile();
                    if (parentFile != null && parentFile.mkdirs()) {
                        saveBitmap(bitmap, file, attempt + 1);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any other throwable is rethrown unchanged, so checked IOExceptions reach the caller
            // without being declared or wrapped.
            throw sneakyThrow(throwable);
        }
    }

    private void saveDrawable(Drawable drawable, File file) {
        saveBitmap(ThemeHelper.INSTANCE.drawableToBitmap(drawable), file, 0);
    }

    /**
     * Example: with filesDir "/f", package "p" and cName "c", this gives
     * "/f/data/app_drawer/items/p/c/icon".
     */
    private File getDrawerItemIconFile(String packageName, String cName) {
        String format = String.format(appDrawerItemIconFile, Arrays.copyOf(new Object[]{packageName, cName}, 2));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return new File(format);
    }

    private File getDrawerItemLabelFile(String packageName, String cName) {
        String format = String.format(appDrawerItemLabelFile, Arrays.copyOf(new Object[]{packageName, cName}, 2));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return new File(format);
    }

    private File getExtraFile(String packageName, String cName) {
        String format = String.format(appExtraFile, Arrays.copyOf(new Object[]{packageName, cName}, 2));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return new File(format);
    }

    private File getIconFile(String packageName, String cName) {
        String format = String.format(appIconFile, Arrays.copyOf(new Object[]{packageName, cName}, 2));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return new File(format);
    }

    private File getCustomIconFile(String packageName, String cName) {
        String format = String.format(appCustomIconFile, Arrays.copyOf(new Object[]{packageName, cName}, 2));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return new File(format);
    }

    private File getLabelFile(String packageName, String cName) {
        String format = String.format(appLabelFile, Arrays.copyOf(new Object[]{packageName, cName}, 2));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return new File(format);
    }

    /**
     * Takes only the package, so every cName of one package shares a single
     * "/f/apps/details/p/updated_at" file.
     */
    private File getUpdatedTimeFile(String packageName) {
        String format = String.format(appUpdatedTimeFile, Arrays.copyOf(new Object[]{packageName}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return new File(format);
    }

    // Applies the default keepAppInfo = false when bit 0 of the mask is set.
    public static void deleteAppFilesDefault(AppFileCache appFileCache, String packageName, boolean keepAppInfo, int mask, Object unused) {
        if ((mask & 1) != 0) {
            keepAppInfo = false;
        }
        // The final Object argument is never read; only keepAppInfo, possibly forced to false, is
        // passed on.
        appFileCache.deleteAppFiles(packageName, keepAppInfo);
    }

    /**
     * Reads the file written by saveLabel and saveLabelWithFallback; null means no label has been
     * cached.
     */
    public final String readLabel(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        return readFileText(getLabelFile(packageName, cName));
    }

    /**
     * Gives an empty array when the folder is missing; otherwise it returns File.listFiles, which
     * is null if the path is not a readable directory.
     */
    public final File[] listDrawerItemFiles() {
        File file = new File(appDrawerItemsFolder);
        if (!file.exists()) {
            return new File[0];
        }
        return file.listFiles();
    }

    /**
     * Creates only the parent folders; the list file itself is left for the caller to write.
     */
    public final File ensureAppsListFile() {
        File file = getAppsListFile();
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
        }
        return file;
    }

    /**
     * Must run before any other method, since the static templates stay null until then. Paths use
     * the platform separator and the context's files directory.
     */
    public final void initPaths() {
        String path = LauncherStore.INSTANCE.getRepository().getContext().getFilesDir().getPath();
        String separator = File.separator;
        String dataFolder = path + separator + "data";
        appsFolder = path + separator + "apps";
        appsListFile = appsFolder + separator + "list";
        workAppsFile = appsFolder + separator + "work_apps";
        // Per-app folder; the first %s is the package name, the second the class name.
        appInfoFolder = appsFolder + separator + "details" + separator + "%s";
        appUpdatedTimeFile = appInfoFolder + separator + "updated_at";
        // Adds the second %s, so templates built before this line (the update-time file) take only
        // the package, while those built after take package and cName.
        appInfoFolder = appInfoFolder + separator + "%s";
        appIconFile = appInfoFolder + separator + "icon";
        appCustomIconFile = appInfoFolder + separator + "custom" + separator + "icon";
        appLabelFile = appInfoFolder + separator + "label";
        appHideFile = appInfoFolder + separator + "hide";
        appExtraFile = appInfoFolder + separator + "extra";
        // Example: "/f/data/app_drawer/items", and each item then sits at items/package/cName.
        appDrawerItemsFolder = (dataFolder + separator + "app_drawer") + separator + "items";
        appDrawerItemIconFile = appDrawerItemsFolder + separator + "%s" + separator + "%s" + separator + "icon";
        appDrawerItemLabelFile = appDrawerItemsFolder + separator + "%s" + separator + "%s" + separator + "label";
    }

    /**
     * The folder is keyed by getKey, but the time is looked up with getResolvedKey, which must not
     * be null or the check throws. The time is stored as a decimal string, which isUpToDate parses
     * back.
     */
    public final void saveUpdatedTime(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        File updatedTimeFile = getUpdatedTimeFile(appItem.getKey());
        File parentFile = updatedTimeFile.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        String resolvedKey = appItem.getResolvedKey();
        Intrinsics.checkNotNull(resolvedKey);
        FilesKt.writeText(updatedTimeFile, String.valueOf(PackageQueries.instance.getLastUpdateTimeOf(resolvedKey)), kotlin.text.Charsets.UTF_8);
    }

    public final void saveCustomIcon(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        Drawable icon = appItem.getIcon();
        if (icon != null) {
            File customIconFile = getCustomIconFile(appItem.getKey(), appItem.getSummary());
            File parentFile = customIconFile.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            saveDrawable(icon, customIconFile);
        }
    }

    /**
     * The update time is saved last, so if an earlier save throws, the stored time is left as it
     * was and isUpToDate keeps treating the entry as stale.
     */
    public final void saveAll(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        saveIcon(appItem);
        saveCustomIcon(appItem);
        saveLabel(appItem);
        saveExtra(appItem);
        saveUpdatedTime(appItem);
    }

    public final void touchApp(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
    }

    /**
     * A null byte array deletes any saved drawer icon for this package and cName.
     */
    public final void saveIconBytes(String packageName, String cName, byte[] iconBytes) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        if (iconBytes == null) {
            File drawerItemIconFile = instance.getDrawerItemIconFile(packageName, cName);
            if (drawerItemIconFile.exists()) {
                drawerItemIconFile.delete();
                return;
            }
            return;
        }
        File drawerItemIconFile = instance.getDrawerItemIconFile(packageName, cName);
        File parentFile = drawerItemIconFile.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        // When the bytes do not decode, nothing is written, though the parent folders have already
        // been created.
        Bitmap decodeBitmap = ThemeHelper.INSTANCE.decodeBitmap(iconBytes);
        if (decodeBitmap != null) {
            instance.saveBitmap(decodeBitmap, drawerItemIconFile, 0);
        }
    }

    /**
     * Same as saveIconBytes but takes a Drawable: null deletes the file, otherwise the drawable is
     * turned into a bitmap and saved as PNG.
     */
    public final void saveDrawerIcon(String packageName, String cName, Drawable drawable) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        if (drawable == null) {
            File drawerItemIconFile = getDrawerItemIconFile(packageName, cName);
            if (drawerItemIconFile.exists()) {
                drawerItemIconFile.delete();
                return;
            }
            return;
        }
        File drawerItemIconFile = getDrawerItemIconFile(packageName, cName);
        File parentFile = drawerItemIconFile.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        saveDrawable(drawable, drawerItemIconFile);
    }

    /**
     * A null label, or one equal to the store's getBracketBang value, removes the saved drawer
     * label instead of writing it.
     */
    public final void saveDrawerLabel(String packageName, String cName, String label) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        if (label == null || Intrinsics.areEqual(label, LauncherStore.INSTANCE.getBracketBang())) {
            File drawerItemLabelFile = getDrawerItemLabelFile(packageName, cName);
            if (drawerItemLabelFile.exists()) {
                drawerItemLabelFile.delete();
                return;
            }
            return;
        }
        File drawerItemLabelFile = getDrawerItemLabelFile(packageName, cName);
        File parentFile = drawerItemLabelFile.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        FilesKt.writeText(drawerItemLabelFile, label, kotlin.text.Charsets.UTF_8);
    }

    /**
     * Always overwrites the extra file with the text ShortcutCache produces for the item, creating
     * folders first.
     */
    public final void saveExtra(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        File extraFile = getExtraFile(appItem.getKey(), appItem.getSummary());
        File parentFile = extraFile.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        FilesKt.writeText(extraFile, ShortcutCache.INSTANCE.serialize(appItem), kotlin.text.Charsets.UTF_8);
    }

    /**
     * Saves the badge icon, not getIcon, as the cached icon. When the badge icon is null nothing
     * is written, and any earlier icon file stays.
     */
    public final void saveIcon(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        Drawable badgeIcon = appItem.getBadgeIcon();
        if (badgeIcon != null) {
            File iconFile = getIconFile(appItem.getKey(), appItem.getSummary());
            File parentFile = iconFile.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            saveDrawable(badgeIcon, iconFile);
        }
    }

    /**
     * Overwrites the label file whenever it is called; readLabel and getAppLabel read back this
     * appLabel text.
     */
    public final void saveLabel(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        File labelFile = getLabelFile(appItem.getKey(), appItem.getSummary());
        File parentFile = labelFile.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        // The text written to the label file is the item's appLabel value, not getLabel.
        FilesKt.writeText(labelFile, appItem.getAppLabel(), kotlin.text.Charsets.UTF_8);
    }

    /**
     * Writes the label as saveLabel does, then sets the item's label to appLabel only when no
     * drawer label file exists for this package and cName. A saved drawer label therefore keeps
     * the item's current label.
     */
    public final void saveLabelWithFallback(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        File labelFile = getLabelFile(appItem.getKey(), appItem.getSummary());
        File parentFile = labelFile.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        FilesKt.writeText(labelFile, appItem.getAppLabel(), kotlin.text.Charsets.UTF_8);
        AppFileCache appFileCache = instance;
        if (appFileCache.getDrawerItemLabelFile(appItem.getKey(), appItem.getSummary()).exists()) {
            return;
        }
        appItem.setLabel(appItem.getAppLabel());
    }

    public final boolean appsListExists() {
        return getAppsListFile().exists();
    }

    /**
     * Reads the stored time for packageName but asks the package manager about realPName, so the
     * two may differ.
     */
    public final boolean isUpToDate(String packageName, PackageManager packageManager, String realPName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(packageManager, "packageManager");
        Intrinsics.checkNotNullParameter(realPName, "realPName");
        String updatedTime = instance.readFileText(instance.getUpdatedTimeFile(packageName));
        // Example: with no stored file the text is "-1", which never equals a real update time, so
        // the result is false. Non-numeric content makes parseLong throw NumberFormatException.
        long savedTime = Long.parseLong(updatedTime == null ? "-1" : updatedTime);
        return PackageQueries.instance.getLastUpdateTime(packageManager, realPName) == savedTime;
    }

    /**
     * Returns false if any part could not be deleted.
     */
    public final boolean deleteAppsFolder() {
        return FilesKt.deleteRecursively(new File(appsFolder));
    }

    /**
     * Drawer-item files for the package are always removed; the details folder is removed only
     * when keepAppInfo is false.
     */
    public final void deleteAppFiles(String packageName, boolean keepAppInfo) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        if (!keepAppInfo) {
            // Example: ".../details/%s/%s" becomes ".../details/%s", the per-package folder that
            // holds each cName folder and updated_at.
            String appFolderFormat = StringsKt.substringBeforeLast(appInfoFolder, File.separator, appInfoFolder);
            String format = String.format(appFolderFormat, Arrays.copyOf(new Object[]{packageName}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            File file = new File(format);
            if (file.exists()) {
                FilesKt.deleteRecursively(file);
            }
        }
        // Removes the whole package folder under items, covering every cName at once.
        String drawerItemsPath = String.format(appDrawerItemsFolder + File.separator + "%s", Arrays.copyOf(new Object[]{packageName}, 1));
        Intrinsics.checkNotNullExpressionValue(drawerItemsPath, "format(...)");
        File drawerItemsFolder = new File(drawerItemsPath);
        if (drawerItemsFolder.exists()) {
            FilesKt.deleteRecursively(drawerItemsFolder);
        }
    }

    /**
     * Unlike deleteAppFiles, it lists the details folder and deletes every per-package folder
     * whose name begins with packageName. Drawer items are not touched.
     */
    public final void deleteAppInfoFiles(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        String appFolderFormat = StringsKt.substringBeforeLast(appInfoFolder, File.separator, appInfoFolder);
        // Cuts once more: ".../details/%s" becomes ".../details", the folder whose entries are
        // package names.
        String detailsFolder = StringsKt.substringBeforeLast(appFolderFormat, File.separator, appFolderFormat);
        String[] names = new File(detailsFolder).list();
        if (names != null) {
            for (String name : names) {
                Intrinsics.checkNotNull(name);
                // This is a case-sensitive prefix test: for "p", folders named "p" and "p2" both
                // match and are deleted.
                if (StringsKt.startsWith(name, packageName, false)) {
                    String format = String.format(appFolderFormat, Arrays.copyOf(new Object[]{name}, 1));
                    Intrinsics.checkNotNullExpressionValue(format, "format(...)");
                    File file = new File(format);
                    if (file.exists()) {
                        FilesKt.deleteRecursively(file);
                    }
                }
            }
        }
    }

    /**
     * Returns the custom icon when one is saved, otherwise the cached badge icon; both can be
     * null.
     */
    public final Drawable getAppDrawable(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        Drawable loadCustomIcon = loadCustomIcon(packageName, cName);
        return loadCustomIcon == null ? loadIcon(packageName, cName) : loadCustomIcon;
    }

    public final String getLabel(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        return readLabel(packageName, cName);
    }

    public final Drawable getCustomIcon(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        return loadCustomIcon(appItem.getKey(), appItem.getSummary());
    }

    /**
     * Reads the icon written by saveCustomIcon; null when no custom icon file exists.
     */
    public final Drawable loadCustomIcon(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        return loadDrawable(getCustomIconFile(packageName, cName));
    }

    public final Drawable getDrawerIcon(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        return loadDrawerIcon(appItem.getKey(), appItem.getSummary());
    }

    /**
     * Reads the drawer icon saved by saveDrawerIcon or saveIconBytes.
     */
    public final Drawable loadDrawerIcon(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        return loadDrawable(getDrawerItemIconFile(packageName, cName));
    }

    public final byte[] getDrawerIconBytes(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        return readDrawerIconBytes(appItem.getKey(), appItem.getSummary());
    }

    /**
     * Returns the raw PNG bytes without decoding them; null when the file is absent.
     */
    public final byte[] readDrawerIconBytes(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNull(cName);
        File drawerItemIconFile = getDrawerItemIconFile(packageName, cName);
        if (drawerItemIconFile.exists()) {
            return FilesKt.readBytes(drawerItemIconFile);
        }
        return null;
    }

    public final String getDrawerLabel(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        return readDrawerLabel(appItem.getKey(), appItem.getSummary());
    }

    /**
     * Trimmed drawer label text, or null when none was saved or it was deleted.
     */
    public final String readDrawerLabel(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        return readFileText(getDrawerItemLabelFile(packageName, cName));
    }

    public final String getExtra(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        return readExtra(appItem.getKey(), appItem.getSummary());
    }

    /**
     * Returns the serialized text written by saveExtra, trimmed, or null when missing.
     */
    public final String readExtra(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        return readFileText(getExtraFile(packageName, cName));
    }

    public final Drawable getIcon(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        return loadIcon(appItem.getKey(), appItem.getSummary());
    }

    /**
     * Reads the badge icon stored by saveIcon.
     */
    public final Drawable loadIcon(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        return loadDrawable(getIconFile(packageName, cName));
    }

    public final String getAppLabel(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        return readLabel(appItem.getKey(), appItem.getSummary());
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler asks for no throws
        // clause. The RuntimeException return type lets callers write throw sneakyThrow(...), but
        // the method itself never returns.
        throw (T) thrown;
    }
}
