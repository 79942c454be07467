/*
 * Backs up chosen launcher settings sections to a user-picked ".aug" document, and restores them
 * from one. For a backup, BackupManager.backup runs on a worker thread while the create-document
 * picker is open, and backUpToUri waits for that output before writing it. For a restore, the
 * picked file's text goes to BackupManager.restore, the sections it reports are offered in a
 * chooser, and applySections runs on a worker thread with the preference listener unregistered.
 * After a successful restore, the saved widgets are rebound one at a time. widgetIndex, widgetList
 * and pendingWidget carry that chain across onActivityResult calls, and it ends in a dialog whose
 * action restarts the app.
 */
package g.app.gl.al.activity;

import app.dock.ItemInfo;
import app.dock.ShortcutStore;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.backup.BackupManager;

import app.gl.launcher.AUGApplication;
import app.gl.launcher.ChoiceDialog;
import app.gl.launcher.ErrorLogger;
import app.gl.launcher.LauncherStore;
import g.app.gl.al.ThemeHelper;
import app.gl.launcher.TimedAlertDialog;

import app.setup.DatabaseManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

public final class BackUpRestore
    extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult. onActivityResult tests only openRequestCode and
     * createRequestCode by value, so any other code (these two widget codes included) takes the
     * widget branch.
     */
    private final int bindRequestCode = 10;
    private final int configureRequestCode = 12;
    private final int createRequestCode = 5;
    private final int openRequestCode = 1;
    private final int permissionRequestCode = 500;
    /**
     * Replaced on each backup or restore. Worker threads and the UI thread read the same instance:
     * backup writes its output here, backUpToUri reads it, and restore, applySections and
     * getSections run in that order on the instance from handleImportResult.
     */
    private BackupManager backUp;
    private String homeStr;
    private String drawerStr;
    private String homeGestureStr;
    private String wallpaperStr;
    private String swipeStr;
    private String themeStr;
    private String securityStr;
    private String lockerStr;
    private String folderUiStr;
    private String[] items;
    private ChoiceDialog chooserDialog;
    private ProgressDialog progressDialog;
    private TimedAlertDialog optionsDialog;
    /**
     * Position in widgetList of the widget now being bound. advanceWidget bumps it, and
     * bindCurrentWidget stops once it reaches the list size.
     */
    private int widgetIndex;
    /**
     * Raw list holding the restored widget ItemInfo entries. bindCurrentWidget casts each element
     * to ItemInfo.
     */
    private List widgetList = new ArrayList<>();
    /**
     * Item whose widget is being bound. It is kept in a field because binding or configuring can
     * pass through another activity, and finishWidgetAdd later inserts it with the id from the
     * result.
     */
    private ItemInfo pendingWidget = new ItemInfo();
    /**
     * Suffix both appended by buildBackUpFileName and required by hasBackUpExtension on a restored
     * file's display name.
     */
    private final String backUpExtension = ".aug";

    // Returns null when the picked file is not a backup file or is too large.
    private final String readTextFromUri(Uri uri) {
        // Phase one checks provider metadata, and phase two reads the stream. The size test
        // divides by 1048576 with integer division. For example, 11534336 bytes gives 11, which is
        // above 10 and rejected, while 11000000 bytes gives 10 and passes, so files under 11 MiB
        // are accepted. When the provider gives no descriptor or no cursor, the checks are skipped
        // and the text is still read.
        try {
            try (ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uri, "r")) {
                if (pfd != null) {
                    try (Cursor cursor = this.getContentResolver().query(uri, null, null, null, null)) {
                        if (cursor != null) {
                            // The display-name and size columns of the provider's openable
                            // metadata are read from the first row only.
                            int sizeColumn = cursor.getColumnIndex("_size");
                            int nameColumn = cursor.getColumnIndex("_display_name");
                            cursor.moveToFirst();
                            String name = cursor.getString(nameColumn);
                            if (name == null) {
                                name = "";
                            }
                            long size = cursor.getLong(sizeColumn);
                            if (!this.hasBackUpExtension(name)) {
                                return null;
                            }
                            // A reported size of zero is replaced by the size of the open
                            // descriptor's channel before the limit test.
                            if (size == 0L) {
                                size = new FileInputStream(pfd.getFileDescriptor()).getChannel().size();
                            }
                            if (size / 1048576 > 10L) {
                                this.showRestoreTooLarge();
                                return null;
                            }
                        }
                    }
                }
            }

            // readLine drops line terminators and nothing is put back, so a multi-line file comes
            // back as one joined line. A null stream yields an empty string rather than null.
            StringBuilder sb = new StringBuilder();
            InputStream uriInput = this.getContentResolver().openInputStream(uri);
            if (uriInput != null) {
                try (InputStream input = uriInput;
                     BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        sb.append(line);
                    }
                }
            }
            return sb.toString();
        } catch (IOException e) {
            // An IOException escapes unchecked through rethrowUnchecked. onActivityResult does not
            // catch it.
            throw rethrowUnchecked(e);
        }
    }

    private final void registerPrefListener() {
        LauncherStore.INSTANCE.getPrefs().registerOnSharedPreferenceChangeListener(LauncherStore.INSTANCE.getPreferenceListener());
    }

    /**
     * Every step of the widget chain ends here or in an activity launch whose result reaches
     * onActivityResult. Either way, exactly one widget is in progress at a time.
     */
    private final void advanceWidget() {
        this.widgetIndex++;
        this.bindCurrentWidget();
    }

    /**
     * Any MIME type is allowed in the picker. The ".aug" test happens afterwards in
     * readTextFromUri.
     */
    private final void openDocumentPicker() {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        this.startActivityForResult(intent, this.openRequestCode);
    }

    /**
     * The launch intent's component is started as a fresh task, and then the process exits. The
     * throw after System.exit only runs if exit returns.
     */
    private final void restartApp() {
        Intent i = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        this.startActivity(Intent.makeRestartActivityTask(i.getComponent()));
        System.exit(0);
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }

    /**
     * restore returns a list whose first element is a state string and whose other elements are
     * section tags. The state is removed before the tags are read.
     */
    private final void handleImportResult(String content) {
        this.backUp = new BackupManager(this);
        List status = this.backUp.restore(content);
        String state = (String) status.get(0);
        status.remove(0);

        if ("SUCCESS".equals(state)) {
            // Tags are grouped by label in insertion order, and duplicate labels collapse into one
            // key. For example, tags "[HOME]->", "[DOCK-BK]->", "[SWIPE]->" give two labels: the
            // home label, then the swipe label.
            Map<String, String> items = new LinkedHashMap<>();
            for (Object element : status) {
                String tag = (String) element;
                items.put(this.labelForTag(tag), tag);
            }

            String[] labels = new String[items.size()];
            for (int j = 0; j < labels.length; j++) {
                labels[j] = "";
            }

            int i = 0;
            for (String key : items.keySet()) {
                labels[i] = key;
                i++;
            }

            // false puts the chooser in restore mode, so a selection reaches restoreItems. A
            // chosen home label expands to all three home tags through tagsForLabel, whichever of
            // them the file held.
            this.showChooser(labels, false);
            return;
        }

        // A state matching none of these cases shows nothing.
        switch (state) {
            case "NOT VALID FILE":
                this.showInvalidFileError();
                return;
            case "UNKNOWN ERROR":
                this.showUnknownError();
                return;
            case "HIGHER VERSION":
                this.showHigherVersionError();
                return;
            case "NOT VALID VERSION":
                this.showInvalidVersionError();
                return;
            default:
                break;
        }
    }

    /**
     * The progress dialog and listener removal happen on the UI thread before the worker starts.
     * The result is handed back with runOnUiThread, because dialogs and widget binding must run
     * there.
     */
    private final void restoreItems(List possibleItems) {
        this.showProgressDialog();
        // The preference listener is detached while sections are written. It is registered again
        // only when applySections fails. On success the chain ends with the restart dialog
        // instead.
        this.unregisterPrefListener();
        new Thread(() -> {
            boolean success = this.backUp.applySections(possibleItems);
            this.runOnUiThread(() -> this.onRestoreItemsDone(success));
        }).start();
    }

    private final void onRestoreItemsDone(boolean success) {
        this.hideProgressDialog();
        if (success) {
            // getSections supplies the widgets to rebind. The chain starts at index 0 and may bind
            // none, going straight to the all-done dialog when the list is empty.
            this.widgetList = this.backUp.getSections();
            this.widgetIndex = 0;
            this.bindCurrentWidget();
        } else {
            this.registerPrefListener();
        }
    }

    private final void showRestoreTooLarge() {
        // The same string id serves as the message id and, with "10" filled in, as the format for
        // the message text. showBackUpTooLarge does the same.
        String message = String.format(this.getString(2131952279), "10");
        this.showDialog(2131952279, 2131230951, 2131951984, message);
    }

    private final void showHigherVersionError() {
        this.showDialog(2131952280, 2131230951, 2131951984, null);
    }

    private final void showInvalidFileError() {
        this.showDialog(2131952278, 2131230951, 2131951984, null);
    }

    private final void showInvalidVersionError() {
        this.showDialog(2131952282, 2131230951, 2131951984, null);
    }

    private final void showAllWidgetsDone() {
        this.showDialog(2131952283, 2131230951, 2131951728, null);
    }

    private final void showUnknownError() {
        this.showDialog(2131952281, 2131230951, 2131951984, null);
    }

    /**
     * A new widget id is allocated for every attempt.
     */
    private final void bindWidget(ComponentName component, ItemInfo item) {
        AUGApplication.Companion companion = AUGApplication.companion;
        int appWidgetId = companion.getAppWidgetHost().allocateAppWidgetId();
        this.pendingWidget = item;
        // When the host may bind directly, the widget is stored now, or it is configured first if
        // its provider declares a configure activity. Otherwise the locked-profile check decides
        // between skipping with a toast and asking the user through the system bind screen.
        if (companion.getAppWidgetManager().bindAppWidgetIdIfAllowed(appWidgetId, component)) {
            AppWidgetProviderInfo appWidget = companion.getAppWidgetManager().getAppWidgetInfo(appWidgetId);
            if (appWidget.configure != null) {
                this.configureWidget(appWidgetId, appWidget);
                return;
            }

            // Widgets without a configure activity are stored right away with the new id, and the
            // chain moves on.
            this.pendingWidget.setWidgetId(appWidgetId);
            ShortcutStore.instance.insertItem(this.pendingWidget);
            this.advanceWidget();
        } else if (this.hasLockedProfiles()) {
            this.showToast(this.getString(2131952440));
            this.advanceWidget();
        } else {
            // The bind screen's result arrives in onActivityResult under bindRequestCode with the
            // id in the "appWidgetId" extra, and it continues in onWidgetConfigResult.
            Intent intent = new Intent("android.appwidget.action.APPWIDGET_BIND");
            intent.putExtra("appWidgetId", appWidgetId);
            intent.putExtra("appWidgetProvider", component);
            this.addCustomExtras(intent);
            this.startActivityForResult(intent, this.bindRequestCode);
        }
    }

    /**
     * Only one chooser is open at a time. The previous one is cancelled before the new dialog is
     * stored in chooserDialog, which onStop also cancels.
     */
    private final void showChooser(String[] items, final boolean backup) {
        ChoiceDialog current = this.chooserDialog;
        if (current != null) {
            current.cancelDialog();
        }

        ChoiceDialog dialog = new ChoiceDialog(this, items, backup, new ChoiceDialog.SectionSelectionListener() {
            @Override
            public void onSectionsSelected(ChoiceDialog dialog, List<Integer> positions, String whichone) {
                // An empty selection does nothing, so neither a backup nor a restore starts.
                if (positions.isEmpty()) {
                    return;
                }
                List<String> selectedItems = new ArrayList<>();
                // Positions index the items array passed to this call, which is the parameter and
                // not the field. On restore it is the labels array built in handleImportResult.
                for (int position : positions) {
                    String label = items[position];
                    for (String tag : BackUpRestore.this.tagsForLabel(label)) {
                        selectedItems.add(tag);
                    }
                }

                // The dialog reports which mode it was opened in. "backup" goes to backupItems,
                // and any other value is treated as a restore.
                if ("backup".equals(whichone)) {
                    BackUpRestore.this.backupItems(selectedItems);
                } else {
                    BackUpRestore.this.restoreItems(selectedItems);
                }
            }
        });
        this.chooserDialog = dialog;
        dialog.showDialog();
    }

    private final void showProgressDialog() {
        this.progressDialog.setCancelable(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(this.getString(2131952031));
        this.progressDialog.show();
    }

    /**
     * From API 34, background-start-allowed options are passed. Below it, the options are null.
     * The result comes back under configureRequestCode and is handled by finishWidgetAdd.
     */
    private final void configureWidget(int appWidgetId, AppWidgetProviderInfo appWidget) {
        try {
            // From API 34 the options allow the configure activity's pending intent to start from
            // the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                AUGApplication.companion.getAppWidgetHost().startAppWidgetConfigureActivityForResult(this, appWidgetId, 0, this.configureRequestCode, ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle());
            } else {
                AUGApplication.companion.getAppWidgetHost().startAppWidgetConfigureActivityForResult(this, appWidgetId, 0, this.configureRequestCode, null);
            }
        } catch (Exception e) {
            // A configure activity that cannot be started makes the chain skip this widget. The
            // widget is not inserted.
            this.advanceWidget();
        }
    }

    private final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private final void unregisterPrefListener() {
        LauncherStore.INSTANCE.getPrefs().unregisterOnSharedPreferenceChangeListener(LauncherStore.INSTANCE.getPreferenceListener());
    }

    private final boolean hasBackUpExtension(String name) {
        return name.endsWith(this.backUpExtension);
    }

    private final void bindCurrentWidget() {
        // Once the index passes the last element, or the list is empty, the all-done dialog is
        // shown.
        if (this.widgetList.size() <= this.widgetIndex) {
            this.showAllWidgetsDone();
        } else {
            ItemInfo item = (ItemInfo) this.widgetList.get(this.widgetIndex);
            try {
                String packageName = item.getPackageName();
                // Stored class names carry the widget prefix; its length is cut from the front
                // before the component is built.
                String className = item.getClassName().substring(LauncherStore.INSTANCE.getWidgetPrefix().length());
                ComponentName cmpName = new ComponentName(packageName, className);
                this.bindWidget(cmpName, item);
            } catch (Exception e) {
                // A widget that can't be bound (its provider gone) is skipped, so the chain still
                // reaches the dialog that restarts the app.
                ErrorLogger.instance.logError(e);
                this.advanceWidget();
            }
        }
    }

    private final void addCustomExtras(Intent bindIntent) {
        bindIntent.putParcelableArrayListExtra("customInfo", new ArrayList<>());
        bindIntent.putParcelableArrayListExtra("customExtras", new ArrayList<>());
    }

    /**
     * Runs on a worker thread. It blocks on awaitResult until the backup started in backupItems
     * has finished, and only then reads getOutput. That order is needed because the backup and the
     * document picker run at the same time.
     */
    private final void backUpToUri(Uri uri) {
        this.showProgressDialog();
        new Thread(() -> {
            try (ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uri, "w")) {
                if (pfd != null) {
                    try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
                        // awaitResult must come before getOutput, or a backup still running could
                        // be read as empty output.
                        this.backUp.awaitResult();
                        if (this.backUp.getOutput().length() <= 0) {
                            this.runOnUiThread(this::showStorageError);
                        } else {
                            // The output is written as UTF-8 bytes to the descriptor opened in "w"
                            // mode.
                            fos.write(this.backUp.getOutput().getBytes(Charsets.UTF_8));
                            String fileName = "";
                            long size = 0L;
                            try (Cursor cursor = this.getContentResolver().query(uri, null, null, null, null)) {
                                if (cursor != null) {
                                    int nameColumn = cursor.getColumnIndex("_display_name");
                                    int sizeColumn = cursor.getColumnIndex("_size");
                                    cursor.moveToFirst();
                                    fileName = cursor.getString(nameColumn);
                                    size = cursor.getLong(sizeColumn);
                                }
                            }

                            // The metadata is queried after writing, so the size checked is that
                            // of the written document. A reported zero falls back to the
                            // descriptor's channel size.
                            if (size == 0L) {
                                size = new FileInputStream(pfd.getFileDescriptor()).getChannel().size();
                            }

                            // Uses the same 10 MiB integer-division limit as readTextFromUri.
                            if (size / 1048576 > 10L) {
                                this.runOnUiThread(this::showBackUpTooLarge);
                            } else {
                                String savedName = fileName;
                                this.runOnUiThread(() -> this.showBackUpSaved(savedName));
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                ErrorLogger.instance.logError(e);
            } catch (IOException e) {
                ErrorLogger.instance.logError(e);
            }
            // Posted after the try, so the progress dialog is hidden after success and after a
            // logged IO failure.
            this.runOnUiThread(this::hideProgressDialog);
        }).start();
    }

    /**
     * Only when storage is ready does the backup start on a worker thread. The create-document
     * picker opens right after it, without waiting.
     */
    private final void backupItems(List items) {
        if (this.isExternalStorageReady()) {
            this.backUp = new BackupManager(this);
            new Thread(() -> this.backUp.backup(items)).start();
            this.startCreateDocument();
        } else {
            this.showStorageError();
        }
    }

    private final void showStorageError() {
        this.showDialog(2131951719, 2131230951, 2131951984, null);
    }

    private final void showBackUpTooLarge() {
        String message = String.format(this.getString(2131951720), "10");
        this.showDialog(2131951720, 2131230951, 2131951984, message);
    }

    private final void showBackUpSaved(String fileName) {
        if (fileName.length() > 0) {
            String message = String.format(this.getString(2131951729), fileName);
            this.showDialog(2131951729, 2131230951, 2131951984, message);
        } else {
            this.showToast(this.getString(2131951731));
        }
    }

    /**
     * Requires mounted external storage and a "true" reply from hasFreeSpace for 10485760 bytes,
     * which is 10 × 1048576, or 10 MiB.
     */
    private final boolean isExternalStorageReady() {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            int requiredSpace = 10485760;
            return "true".equals(LauncherStore.INSTANCE.hasFreeSpace(LauncherStore.INSTANCE.getRepository().getContext(), requiredSpace));
        } else {
            return false;
        }
    }

    private final void hideProgressDialog() {
        this.progressDialog.cancel();
    }

    /**
     * Handles a successful bind result. If the bound provider has a configure activity, that
     * activity comes next. Otherwise the widget is stored straight away.
     */
    private final void onWidgetConfigResult(Intent data) {
        Bundle extras = data.getExtras();
        int appWidgetId = extras.getInt("appWidgetId", -1);
        AppWidgetProviderInfo appWidgetInfo = AUGApplication.companion.getAppWidgetManager().getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo.configure != null) {
            this.configureWidget(appWidgetId, appWidgetInfo);
        } else {
            this.finishWidgetAdd(data);
        }
    }

    /**
     * The suggested title comes from buildBackUpFileName. The chosen URI returns under
     * createRequestCode and is passed to backUpToUri.
     */
    private final void startCreateDocument() {
        Intent createIntent = new Intent("android.intent.action.CREATE_DOCUMENT");
        createIntent.addCategory("android.intent.category.OPENABLE");
        createIntent.setType("*/*");
        createIntent.putExtra("android.intent.extra.TITLE", this.buildBackUpFileName());
        this.startActivityForResult(createIntent, this.createRequestCode);
    }

    /**
     * The id from the result extras, or -1 when the extra is absent, is stored on pendingWidget
     * before insertion. The chain then moves on.
     */
    private final void finishWidgetAdd(Intent data) {
        Bundle extras = data.getExtras();
        int appWidgetId = extras.getInt("appWidgetId", -1);
        this.pendingWidget.setWidgetId(appWidgetId);
        ShortcutStore.instance.insertItem(this.pendingWidget);
        this.advanceWidget();
    }

    /**
     * The format gives day-month-two-digit-year, an underscore, then hour-minute-second on a
     * 12-hour clock, followed by ".aug".
     */
    private final String buildBackUpFileName() {
        return (new SimpleDateFormat("dd-MM-yy_hh-mm-ss", Locale.getDefault())).format(Calendar.getInstance().getTime()) + this.backUpExtension;
    }

    /**
     * The reverse of labelForTag; the home label expands back to all three home tags. An unknown
     * label gives an empty list, so it adds nothing.
     */
    private final List<String> tagsForLabel(String label) {
        if (label.equals(this.homeStr)) {
            return CollectionsKt.listOf(new String[]{"[HOME]->", "[DOCK-BK]->", "[HOME-GES-UI]->"});
        } else if (label.equals(this.drawerStr)) {
            return CollectionsKt.listOf("[APP-DRAWER]->");
        } else if (label.equals(this.homeGestureStr)) {
            return CollectionsKt.listOf("[HOME-GESTURE]->");
        } else if (label.equals(this.wallpaperStr)) {
            return CollectionsKt.listOf("[WALLPAPER]->");
        } else if (label.equals(this.swipeStr)) {
            return CollectionsKt.listOf("[SWIPE]->");
        } else if (label.equals(this.themeStr)) {
            return CollectionsKt.listOf("[LOOK-FEEL]->");
        } else if (label.equals(this.securityStr)) {
            return CollectionsKt.listOf("[SECURITY]->");
        } else if (label.equals(this.lockerStr)) {
            return CollectionsKt.listOf("[LOCKER]->");
        } else {
            return label.equals(this.folderUiStr) ? CollectionsKt.listOf("[FOLDER]->") : CollectionsKt.emptyList();
        }
    }

    /**
     * Asks only below API 33. The answer arrives in onRequestPermissionsResult under
     * permissionRequestCode.
     */
    private final void requestStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            ActivityCompat.requestPermissions(this, permissions, this.permissionRequestCode);
        }
    }

    /**
     * Maps a section tag from a backup to the localized label shown in the chooser. The three home
     * tags share one label, which is why handleImportResult can collapse them.
     */
    private final String labelForTag(String tag) {
        switch (tag) {
            case "[HOME]->":
            case "[DOCK-BK]->":
            case "[HOME-GES-UI]->":
                return this.homeStr;
            case "[APP-DRAWER]->":
                return this.drawerStr;
            case "[WALLPAPER]->":
                return this.wallpaperStr;
            case "[HOME-GESTURE]->":
                return this.homeGestureStr;
            case "[SWIPE]->":
                return this.swipeStr;
            case "[LOOK-FEEL]->":
                return this.themeStr;
            case "[SECURITY]->":
                return this.securityStr;
            case "[LOCKER]->":
                return this.lockerStr;
            case "[FOLDER]->":
                return this.folderUiStr;
            default:
                return "";
        }
    }

    /**
     * On API 33 and above this always returns true, so no storage permission is needed there.
     */
    private final boolean checkStoragePermission() {
        // Returns false whenever a rationale or request is shown, so the
        // caller's action does not run and the user must tap again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showDialog(2131951727, 2131230951, 2131951984, null);
            } else {
                this.requestStoragePermission();
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * On API 33 and above, the backup chooser omits the wallpaper section. Restore labels come
     * from the file's tags instead, so the wallpaper label can still be offered on restore.
     */
    private final void loadStrings() {
        this.homeStr = this.getString(2131951724);
        this.drawerStr = this.getString(2131951718);
        this.homeGestureStr = this.getString(2131951725);
        this.wallpaperStr = this.getString(2131951734);
        this.swipeStr = this.getString(2131951732);
        this.themeStr = this.getString(2131951733);
        this.securityStr = this.getString(2131951730);
        this.lockerStr = this.getString(2131951726);
        this.folderUiStr = this.getString(2131951722);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.items = new String[]{this.homeStr, this.drawerStr, this.homeGestureStr, this.swipeStr, this.themeStr, this.folderUiStr, this.securityStr, this.lockerStr};
        } else {
            this.items = new String[]{this.homeStr, this.drawerStr, this.homeGestureStr, this.wallpaperStr, this.swipeStr, this.themeStr, this.folderUiStr, this.securityStr, this.lockerStr};
        }

        // A THEME preference of 0, which is also the default when the preference is unset, selects
        // the light dialog theme. Any other value selects the dark one.
        boolean lightTheme = LauncherStore.INSTANCE.getPrefs().getInt("THEME", 0) == 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            this.progressDialog = new ProgressDialog(this, lightTheme ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : android.R.style.Theme_DeviceDefault_Dialog_Alert);
        } else {
            // Below API 22 the same light or dark choice is passed as a dialog theme constant.
            this.progressDialog = new ProgressDialog(this, lightTheme ? ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT : ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        }
    }

    // The last row of each table decides the result.
    private final boolean hasLockedProfiles() {
        // Below API 26 this always reports no locked profiles.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        boolean locked = false;
        Cursor cursor = DatabaseManager.instance.getLockDb().rawQuery("SELECT * FROM locked", null);
        while (cursor.moveToNext()) {
            if (cursor.getInt(0) != 1) {
                locked = false;
            } else {
                locked = true;
            }
        }
        cursor.close();

        if (!locked) {
            return false;
        }

        // The owner table is read inverted: a last row whose first column is 1 gives false, and
        // any other value gives true. So the result is true only when the last locked row holds 1
        // and the last owner row does not, or when the owner table is empty.
        boolean owner = locked;
        Cursor ownerCursor = DatabaseManager.instance.getLockDb().rawQuery("SELECT * FROM owner", null);
        while (ownerCursor.moveToNext()) {
            if (ownerCursor.getInt(0) != 1) {
                owner = true;
            } else {
                owner = false;
            }
        }
        ownerCursor.close();
        return owner;
    }

    /**
     * The listener switch compares the reported type with two message ids. One is the rationale
     * message from checkStoragePermission, which asks for the permission again. The other is the
     * all-done message from showAllWidgetsDone, which restarts the app. Only the all-done dialog
     * gets 3 as the final argument, where every other dialog gets 0, and only it is made
     * non-cancelable.
     */
    private final void showDialog(int message, int icon, int neutral, String messageText) {
        this.optionsDialog = new TimedAlertDialog(this, icon, message, neutral, new TimedAlertDialog.ActionListener() {
            @Override
            public void onSelected(int type) {
                switch (type) {
                    case 2131951727:
                        BackUpRestore.this.requestStoragePermission();
                        break;
                    case 2131952283:
                        BackUpRestore.this.restartApp();
                        break;
                }
            }
        }, messageText, message == 2131952283 ? 3 : 0);
        if (message == 2131952283) {
            this.optionsDialog.setCancelable(false);
        }
    }

    /**
     * Called from the layout with the tapped view. The chooser opens in backup mode with the full
     * items list built in loadStrings.
     */
    public final void backUpData(View view) {
        if (this.checkStoragePermission()) {
            this.showChooser(this.items, true);
        }
    }

    /**
     * The open and create branches ignore non-OK results, so a cancelled picker leaves everything
     * as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 open, 5 create; every other code is treated as a widget bind (10) or
        // configure (12) result.
        if (requestCode == this.openRequestCode) {
            if (resultCode == RESULT_OK) {
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }

                if (uri != null) {
                    String fileText = this.readTextFromUri(uri);
                    if (fileText == null) {
                        this.showInvalidFileError();
                        return;
                    }

                    this.handleImportResult(fileText);
                    return;
                }

                this.showUnknownError();
                return;
            }
        } else if (requestCode == this.createRequestCode) {
            if (resultCode == RESULT_OK) {
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }

                if (uri != null) {
                    this.backUpToUri(uri);
                    return;
                }

                this.showStorageError();
                return;
            }
        } else {
            // A widget result with no data intent skips the current widget. The allocated id is
            // left as it is.
            if (data == null) {
                this.advanceWidget();
                return;
            }

            if (resultCode != RESULT_OK) {
                // Only a canceled result deletes the allocated id; other non-OK codes just
                // move on.
                if (resultCode == RESULT_CANCELED) {
                    int appWidgetId = data.getIntExtra("appWidgetId", -1);
                    if (appWidgetId != -1) {
                        AUGApplication.companion.getAppWidgetHost().deleteAppWidgetId(appWidgetId);
                    }
                }

                this.advanceWidget();
                return;
            }

            // A bind result may still need configuring, which is checked through
            // onWidgetConfigResult. A configure result is final and goes straight to
            // finishWidgetAdd.
            if (requestCode == this.bindRequestCode) {
                this.onWidgetConfigResult(data);
                return;
            }

            if (requestCode == this.configureRequestCode) {
                this.finishWidgetAdd(data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(ThemeHelper.INSTANCE.getThemeStyleRes());
        super.onCreate(savedInstanceState);
        this.setContentView(2131558436);
        ThemeHelper.INSTANCE.setupCustomActionBar(this);
        // Labels must be loaded before any chooser, since tagsForLabel and labelForTag compare
        // against them.
        this.loadStrings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs the permission check again when the first result is granted. The check's result is
        // not used here, and no backup or restore starts from this callback.
        if (requestCode == this.permissionRequestCode && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.checkStoragePermission();
        }
    }

    /**
     * Cancels any open chooser and the progress dialog. progressDialog is created in loadStrings
     * during onCreate, so it is set by the time onStop runs.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ChoiceDialog dialog = this.chooserDialog;
        if (dialog != null) {
            dialog.cancelDialog();
        }

        this.hideProgressDialog();
    }

    /**
     * Called from the layout with the tapped view. Once the permission check passes, the document
     * picker opens and its result continues the restore in onActivityResult.
     */
    public final void restoreData(View view) {
        if (this.checkStoragePermission()) {
            this.openDocumentPicker();
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Erasure turns the cast into a no-op, and T is inferred as RuntimeException at the call
        // site. The checked exception is therefore thrown as is, and the caller's throw only
        // satisfies flow analysis.
        throw (T) thrown;
    }
}
