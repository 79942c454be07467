/*
 * Backs up and restores the launcher's home gesture file as Base64 text wrapped between
 * "[HOME-GESTURE]->" and an end marker. serialize reads the live gesture file into data;
 * deserialize takes data from the text, decodes it to a temporary file, and copies the gestures
 * that suit this device into a new library at backupPath. saveBackup then replaces the live file
 * with that library. The gestureFile field carries the outcome from restoreGestures to saveBackup:
 * it points at backupPath on success and is null on failure, which leaves the live file untouched.
 */
package app.backup;

import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.util.Base64;

import app.gl.launcher.LauncherStore;
import app.gl.launcher.ErrorLogger;
import g.app.gl.al.activity.HomeActivity;
import app.setup.HomeDirectory;
import kotlin.io.FilesKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;

public final class HomeGestureBackup {

    private final DeviceInfo deviceInfo;
    private final String itemSeparator;
    private final String keySeparator;
    /**
     * Base64 text of the gesture file; it stays empty when no gesture file exists, so serialize
     * then yields only the prefix and the end marker.
     */
    private String data;
    private File gestureFile;
    /**
     * The filtered library is built in internal storage; the decoded backup goes to a temporary
     * file in external storage.
     */
    private final String backupPath;
    private final String tempPath;

    public HomeGestureBackup(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.itemSeparator = ",";
        this.keySeparator = "=";
        this.data = "";
        this.backupPath = LauncherStore.INSTANCE.getRepository().getContext().getFilesDir() + File.separator + "gesbackup";
        File externalFilesDir = LauncherStore.INSTANCE.getRepository().getContext().getExternalFilesDir(null);
        // Without external storage the temp copy goes to the cache dir.
        if (externalFilesDir == null) externalFilesDir = LauncherStore.INSTANCE.getRepository().getContext().getCacheDir();
        this.tempPath = externalFilesDir.getPath() + File.separator + "gesbackup-temp";
    }

    // Copies source into target and deletes source afterwards.
    private void moveFile(File source, File target) throws IOException {
        // The target is opened and truncated before the source is opened, and the source is
        // deleted only after the full transfer; a missing file is logged rather than thrown, while
        // other IO errors reach the caller.
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(target).getChannel();
            inChannel = new FileInputStream(source).getChannel();
            inChannel.transferTo(0L, inChannel.size(), outChannel);
            inChannel.close();
            source.delete();
        } catch (FileNotFoundException e) {
            ErrorLogger.INSTANCE.logError(e);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Excluded packages are never restored, even if they are installed.
     */
    private boolean isPackageRestorable(String packageName) {
        if (HomeActivity.companion.isExcludedPackage(packageName)) {
            return false;
        }
        return this.deviceInfo.isPackageInstalled(packageName);
    }

    /**
     * data must be set before this call; the decoded bytes are loaded as a gesture library, and
     * each entry is either copied under its own name, copied under a shorter name, or skipped.
     */
    public void restoreGestures() throws IOException {
        String gestureName;
        this.gestureFile = new File(this.tempPath);
        File tempFile = this.gestureFile;
        if (tempFile.exists()) {
            tempFile.delete();
        }
        // Decodes with the same flag that readBackup uses for encoding, before the file is opened.
        byte[] decoded = Base64.decode(this.data, Base64.NO_PADDING);
        FileOutputStream fileOutputStream = new FileOutputStream(this.gestureFile);
        fileOutputStream.write(decoded);
        fileOutputStream.close();
        // Deleting the old library file makes the filtered library start empty instead of adding
        // to earlier gestures.
        this.gestureFile = new File(this.backupPath);
        File backupFile = this.gestureFile;
        if (backupFile.exists()) {
            backupFile.delete();
        }
        // The pro flag is read but always treated as set, so the free-mode filter never applies.
        LauncherStore.INSTANCE.getPrefs().getBoolean("ISPRO", false);
        boolean freeMode = !(true || !LauncherStore.INSTANCE.getPrefs().getBoolean("BECOMEFREE", false));
        GestureLibrary library = GestureLibraries.fromFile(this.tempPath);
        // When the decoded file cannot be loaded as a library, gestureFile is set to null below so
        // that saveBackup leaves the live file alone.
        if (library.load()) {
            GestureLibrary targetLibrary = GestureLibraries.fromFile(this.backupPath);
            for (String entry : library.getGestureEntries()) {
                if (freeMode) {
                    if (entry.contains("/")) {
                        if (entry.contains("/EvnT?!/") || entry.contains("/OnApp?!/") || entry.contains("/OnShortcut?!") || entry.contains("/OnAUG?!/")) {
                            continue;
                        } else {
                            if (entry.contains(" / ")) {
                                gestureName = entry.substring(0, entry.indexOf(" / "));
                            } else {
                                gestureName = entry;
                            }
                        }
                    } else {
                        gestureName = entry;
                    }
                } else if (entry.contains("[!na]")) {
                    // The package name lies between the markers; for "up / x[!na]pkg.name[!cln]y"
                    // it is "pkg.name", and if that package cannot be restored the gesture is kept
                    // as "up" without its action, or skipped when there is no " / ".
                    String packageName = entry.substring(entry.indexOf("[!na]") + 5, entry.indexOf("[!cln]"));
                    if (!isPackageRestorable(packageName)) {
                        if (entry.contains(" / ")) {
                            gestureName = entry.substring(0, entry.indexOf(" / "));
                        } else {
                            continue;
                        }
                    } else {
                        gestureName = entry;
                    }
                    // Names carrying the plus-sign marker after "[!cln]" are dropped on legacy SDK
                    // devices.
                    if (gestureName.contains("[!cln]" + LauncherStore.INSTANCE.getPlusSign()) && this.deviceInfo.isLegacySdk()) {
                        continue;
                    }
                } else if (entry.contains("/EvnT?!/torch/EvnTAct?!/") && !LauncherStore.INSTANCE.getRepository().getContext().getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
                    continue;
                } else {
                    gestureName = entry;
                }
                // Every stroke stored under the entry is added under the chosen name, and the
                // library is saved after each one.
                Iterator<Gesture> it = library.getGestures(entry).iterator();
                while (it.hasNext()) {
                    Gesture gesture = it.next();
                    targetLibrary.addGesture(gestureName, gesture);
                    targetLibrary.save();
                }
            }
            return;
        }
        this.gestureFile = null;
    }

    public String serialize() throws IOException {
        readBackup();
        return getPrefix() + this.data + " <-[END]->";
    }

    public String getPrefix() {
        return "[HOME-GESTURE]->";
    }

    /**
     * Reads the live gesture file, whose path is the files directory plus the home directory path;
     * if the file is missing, data keeps its previous value.
     */
    public void readBackup() throws IOException {
        File file = new File(LauncherStore.INSTANCE.getRepository().getContext().getFilesDir() + HomeDirectory.instance.getPath());
        if (file.exists()) {
            FileReader fileReader = new FileReader(file);
            this.data = Base64.encodeToString(FilesKt.readBytes(file), Base64.NO_PADDING);
            fileReader.close();
        }
    }

    /**
     * A failure while restoring is logged and gestureFile is cleared, so saveBackup only removes
     * the temporary file and the live gestures are kept.
     */
    public void deserialize(String str) throws IOException {
        this.data = str.substring(getPrefix().length());
        try {
            restoreGestures();
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
            this.gestureFile = null;
        }
        saveBackup();
    }

    /**
     * The temporary file is always removed first; the live file is replaced only when
     * restoreGestures has left a filtered library in gestureFile.
     */
    public void saveBackup() throws IOException {
        File file = new File(this.tempPath);
        if (file.exists()) {
            file.delete();
        }
        if (this.gestureFile == null) {
            return;
        }
        File target = new File(LauncherStore.INSTANCE.getRepository().getContext().getFilesDir() + HomeDirectory.instance.getPath());
        if (target.exists()) {
            target.delete();
        }
        moveFile(this.gestureFile, target);
    }
}
