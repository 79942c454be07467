/*
 * Lets the user view and change the icon and label of one launcher entry: a home-screen item, a
 * drawer app, a folder, or an entry whose class name starts with LauncherStore.addPrefix. onCreate
 * copies the intent extras into EditData and finishes early when the package or class is missing.
 * Each onStart runs refreshViews, which loads the stored state from drag_drop_table (home screen)
 * or from AppFileCache and the folder table (drawer), shows it, and lists apps that can supply
 * icons. The label dialog and the reset buttons persist through saveChanges straight away, which
 * sets dirty. When the activity is finishing, onStop reports a dirty entry to LauncherStore.host.
 */
package g.app.gl.al.activity

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.gl.launcher.AppDetail
import app.gl.launcher.DragDropIconLoader
import app.gl.launcher.ErrorLogger
import app.gl.launcher.FolderIconLoader
import app.gl.launcher.InputDialog
import app.gl.launcher.LauncherStore
import app.gl.launcher.R
import app.loader.LoadLatchRegistry
import app.setup.CursorUtils
import app.setup.DatabaseManager
import app.setup.IconLoader
import app.shortcut.AppFileCache
import g.app.gl.al.ThemeHelper
import java.util.Collections

class IconEdit : AppCompatActivity() {

    private lateinit var iconView: ImageView
    private lateinit var labelView: TextView
    private lateinit var resetIconButton: TextView
    private lateinit var resetLabelButton: TextView
    private lateinit var appListView: ListView

    /**
     * Compared with LauncherStore.homeTag by isFromHome, which picks drag_drop_table over
     * AppFileCache for every load and save.
     */
    private var fromScreen: String? = ""
    /**
     * The label value that gets persisted, unlike editData.label, which is what the screen shows;
     * LauncherStore.bracketBang here stands for "use the default label".
     */
    private var currentLabel: String? = ""

    private val appList = ArrayList<AppDetail>()
    /**
     * Intent categories that findLauncherActivities queries with ACTION_MAIN to build the app
     * list.
     */
    private val themeCategories = IconPack.themeCategories

    private val editData = EditData()
    /**
     * Only saveChanges sets this and nothing clears it, so once any save has happened the host is
     * notified on finish, even if a later reset put the defaults back.
     */
    private var dirty = false // The icon/label changed
    private lateinit var appDetail: AppDetail
    /**
     * Both flags are cleared on each refreshViews; once one is set, every later saveChanges call
     * writes that field again.
     */
    private var iconChanged = false
    private var labelChanged = false
    private var labelDialog: InputDialog? = null // Dismissed before a new dialog is shown
    /**
     * Filled only by loadAppDetail, which runs only for regular apps, so folders and drag-drop
     * items keep the empty string.
     */
    private var defaultLabel: String? = ""

    // Reloads the icon from FolderIconLoader after dropping its cached entry
    private val drawerFolderIcon: Drawable?
        get() {
            // For folders, packageName serves as the folder id, the same value saveChanges matches
            // against the folder table's id column.
            FolderIconLoader().removeFolder(editData.packageName!!)
            return FolderIconLoader().getFolderEntry(editData.packageName, this)!!.icon
        }

    // Reloads the icon from DragDropIconLoader after dropping its cached entry
    private val homeFolderIcon: Drawable?
        get() {
            DragDropIconLoader().removeDragDropEntry(editData.packageName!!)
            // The drag-drop cache is cleared first so getDragDropEntry builds a fresh entry
            // instead of returning the one that held the old icon.
            return DragDropIconLoader().getDragDropEntry(editData.packageName, this, false, false).icon
        }

    // Try again to load the default icon from database
    private val iconFromDB: Drawable?
        get() {
            // Request an icon from database
            val cursor = DatabaseManager.viewDb.rawQuery("SELECT icon FROM drag_drop_table WHERE id=" + editData.id, null)

            // Only the first matching row is read, and the cursor is closed on both paths; the
            // getter returns null when there is no row or the blob does not decode.
            if (cursor.moveToNext()) {
                val icon = decodeIcon(cursor.getBlob(0))
                cursor.close()
                return icon
            }
            cursor.close()

            return null
        }

    // Load app object
    private fun loadAppDetail() {
        // The entry is looked up by package and class; its appLabel becomes defaultLabel, which
        // lets the label dialog spot a typed value that equals the default.
        appDetail = LoadLatchRegistry.INSTANCE.findClassEntry(editData.packageName!!, editData.className!!)
        defaultLabel = appDetail.appLabel
    }

    private fun loadAppList() {
        appList.clear()
        val pm = packageManager

        // One entry per package, because findLauncherActivities keys its map by package name.
        for (info in findLauncherActivities(pm).values) {
            val item = AppDetail().apply {
                key = info.activityInfo.packageName
                summary = info.activityInfo.name
                label = info.activityInfo.loadLabel(pm).toString()

                try {
                    icon = pm.getDrawable(key!!, info.activityInfo.iconResource, null)
                } catch (exp: Exception) {
                    // Falls back to loadIcon below
                }

                // This covers both a thrown exception and a null result from getDrawable.
                if (icon == null) {
                    icon = info.activityInfo.loadIcon(pm)
                }
            }

            appList.add(item)
        }

        // Sorting is by label and ignores case, using LabelComparator.
        Collections.sort(appList, LabelComparator)

        // Add option for self
        val item = AppDetail()
        item.apply {
            key = packageName
            summary = HomeActivity::class.java.canonicalName
            label = getString(R.string.title_launcher)
            icon = IconLoader(this@IconEdit).getIcon(R.mipmap.ic_launcher)
        }
        // The launcher's own entry is inserted after sorting so it always sits at index 0; the
        // click handler opens WallpaperSet for that index.
        appList.add(0, item)
    }

    private fun decodeIcon(iconData: ByteArray?): Drawable? {
        try {
            // An empty array makes decodeByteArray return null; a null array throws at the !! and
            // the catch turns that into null as well.
            val bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData!!.size)
                    ?: return null

            return BitmapDrawable(resources, bitmap)
        } catch (exp: Exception) {
        }

        return null
    }

    // There may be multiple activities/apps responding
    private fun findLauncherActivities(mgr: PackageManager): HashMap<String, ResolveInfo> {
        // Keyed by package name, so a package matching several theme categories appears once. The
        // match from the later category in themeCategories wins.
        val apps = HashMap<String, ResolveInfo>()

        for (theme in themeCategories) {
            val searchIntent = Intent(Intent.ACTION_MAIN)
            searchIntent.addCategory(theme)
            for (info in mgr.queryIntentActivities(searchIntent, PackageManager.GET_META_DATA)) {
                apps[info.activityInfo.packageName] = info
            }
        }
        return apps
    }

    private object LabelComparator : Comparator<AppDetail> {
        override fun compare(a: AppDetail, b: AppDetail): Int {
            return a.label!!.compareTo(b.label!!, true)
        }
    }

    private fun setResetIconEnabled(enabled: Boolean) {
        // A disabled button is dimmed to 20% opacity rather than hidden.
        resetIconButton.alpha = if (enabled) 1.0f else 0.2f
        resetIconButton.isEnabled = enabled
    }

    private fun showLabelDialog(title: String) {
        // Dismissing the old dialog first means only one label dialog is open at a time.
        labelDialog?.dismiss()

        // Do not allow special characters like ! and []
        labelDialog = InputDialog(this, object : InputDialog.InputListener {
            override fun onSubmit(value: String): Boolean {
                // Returns false after setting the error message; a label such as "My [App]" is
                // rejected before anything is stored.
                if (value.contains("[") || value.contains("]") || value.contains("!")) {
                    labelDialog!!.setErrorMessage(getString(R.string.label_chars_error))
                    return false
                }

                // Nothing to do if the label is unchanged
                if (editData.label == value) {
                    return true
                }

                currentLabel = value
                setResetLabelVisibility(true)

                // Use reset to use default label instead
                if (isRegularApp && defaultLabel == value) {
                    currentLabel = LauncherStore.bracketBang
                    setResetLabelVisibility(false)
                }

                labelView.text = value
                editData.label = value
                labelChanged = true

                saveChanges() // Do this immediately
                return true
            }
        },
                editData.label!!,
                title,
                "",
                "")

        labelDialog!!.show()
    }

    /**
     * Regular means neither a folder nor a drag-drop item; only regular entries have appDetail and
     * defaultLabel loaded.
     */
    private val isRegularApp: Boolean
        get() = !isFolder && !isDragDropItem

    /**
     * A folder is recognised only by its className equalling LauncherStore.folderPackage.
     */
    private val isFolder: Boolean
        get() = editData.className == LauncherStore.folderPackage

    /**
     * The View argument is not used; the dialog opens prefilled with the current editData.label.
     */
    fun changeLabel(view: View) {
        val title = getString(R.string.edit_label)
        showLabelDialog(title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the views inflated afterwards.
        setTheme(ThemeHelper.getThemeStyleRes())
        super.onCreate(savedInstanceState)

        editData.packageName = intent.getStringExtra("packageName")
        editData.className = intent.getStringExtra("className")
        fromScreen = intent.getStringExtra("from")
        // id falls back to 0 when the extra is absent.
        editData.id = intent.getIntExtra("id", 0)

        // finish() here runs before setContentView, so the Android lifecycle goes straight to
        // onDestroy and onStart never touches the lateinit views.
        if (editData.packageName == null || editData.packageName!!.isEmpty() || editData.className == null || editData.className!!.isEmpty()) {
            finish()
            return
        }

        setContentView(R.layout.activity_icon_edit)
        ThemeHelper.setupCustomActionBar(this)

        iconView = findViewById(R.id.screen_edit_current_icon)
        labelView = findViewById(R.id.screen_edit_current_label)

        resetIconButton = findViewById(R.id.screen_edit_reset_icon)
        resetIconButton.setBackgroundResource(ThemeHelper.getThemeDrawableRes())
        resetIconButton.setTextColor(ThemeHelper.getThemeTextColor())

        resetLabelButton = findViewById(R.id.screen_edit_reset_label)
        resetLabelButton.setBackgroundResource(ThemeHelper.getThemeDrawableRes())
        resetLabelButton.setTextColor(ThemeHelper.getThemeTextColor())

        appListView = findViewById(R.id.screen_edit_app_list)

        val bg = ThemeHelper.getThemeIconRes()
        findViewById<View>(R.id.frame_green).setBackgroundResource(bg)
        appListView.setBackgroundResource(bg)

        // No reset label button where not needed
        if (editData.className == LauncherStore.folderPackage || editData.className!!.startsWith(LauncherStore.addPrefix)) {
            resetLabelButton.visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar Up arrow closes the screen, which lets onStop send the notification.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // State is reloaded each time the screen becomes visible again, for example after
        // returning from the activity opened from the app list.
        refreshViews()
    }

    override fun onStop() {
        // isFinishing skips the notification when the screen is only hidden by an activity it
        // started, so the host hears about the entry once, on close.
        if (isFinishing && dirty) {
            // Notify changes for folders/regulars/custom entries
            if (isFromHome) {
                // Home items are reported by row id with the raw custom bytes and currentLabel,
                // which may be the bracketBang marker.
                LauncherStore.host!!.onIconLoaded(
                        editData.id,
                        editData.customIconBytes,
                        currentLabel!!,
                        iconChanged)
            } else {
                // Drawer entries are reported with the drawable currently shown and the label on
                // display.
                LauncherStore.host!!.onAppAdded(
                        editData.packageName!!,
                        editData.className!!,
                        iconView.drawable,
                        editData.label!!,
                        iconChanged)
            }
        }

        super.onStop()
    }

    // Set custom icon as null, so that the default icons will always be used
    fun resetIcon(view: View) {
        // Null custom bytes stand for "no custom icon": saveChanges writes null to current_icon
        // for home items and sets isDirty false for regular apps.
        editData.customIconBytes = null
        iconChanged = true

        // The save runs before the default icon is fetched, so the folder loaders rebuild their
        // entries after the custom icon has already been cleared.
        saveChanges() // Do this immediately

        when {
            isFolder -> {
                if (isFromHome) {
                    editData.icon = homeFolderIcon
                } else {
                    editData.icon = drawerFolderIcon
                }
            }
            // iconFromDB reads the icon column of drag_drop_table rather than current_icon.
            isDragDropItem -> // Load from database when not a folder
                editData.icon = iconFromDB
            else -> // Regular apps use the icon of their loaded entry
                applyAppIcon()
        }

        iconView.setImageDrawable(editData.icon)
        // Reset stays disabled until refreshViews finds a custom icon again.
        setResetIconEnabled(false)
    }

    // Reset the label to the default one
    fun resetLabel(view: View) {
        // The marker is stored while editData.label takes defaultLabel for display; this button is
        // shown only for regular apps, the only case where defaultLabel is loaded.
        currentLabel = LauncherStore.bracketBang
        labelChanged = true

        saveChanges() // Do this immediately

        // Apply the default label
        editData.label = defaultLabel

        // Apply on view changes
        labelView.text = editData.label
        setResetLabelVisibility(false)
    }

    // Use the icon of the loaded app entry
    private fun applyAppIcon() {
        // appDetail is lateinit and loaded only for regular apps, and every caller checks
        // isRegularApp or reaches this through its else branch.
        editData.icon = appDetail.icon
    }

    private fun setResetLabelVisibility(enabled: Boolean) {
        resetLabelButton.alpha = if (enabled) 1.0f else 0.2f
        resetLabelButton.isEnabled = enabled
    }

    /**
     * Entries whose class name starts with addPrefix count as drag-drop items.
     */
    private val isDragDropItem: Boolean
        get() = editData.className!!.startsWith(LauncherStore.addPrefix)

    private val isFromHome: Boolean
        get() = fromScreen == LauncherStore.homeTag

    // Persist the changed icon and/or label
    private fun saveChanges() {
        // With neither flag set this does nothing and dirty stays false.
        if (iconChanged || labelChanged) {
            dirty = true

            // Entries from the home screen are stored in drag_drop_table
            if (isFromHome) {
                val values = ContentValues()
                // Only changed columns go into values, so a label-only edit updates just the label
                // column of the row matching editData.id.
                if (labelChanged) {
                    values.put("label", currentLabel)
                }
                if (iconChanged) {
                    values.put("current_icon", editData.customIconBytes)
                }
                DatabaseManager.viewDb.update("drag_drop_table", values, "id=?", arrayOf(editData.id.toString()))
            } else {
                // Regular apps record in isDirty whether a custom icon exists; any other entry
                // renames the folder row whose id equals packageName.
                if (isRegularApp) {
                    if (iconChanged) {
                        appDetail.isDirty = editData.customIconBytes != null
                    }
                } else if (labelChanged) {
                    DatabaseManager.folderDb.execSQL("UPDATE folder SET name=? WHERE id=?",
                            arrayOf(editData.label!!, editData.packageName))
                }

                // Allow to save changes for both custom icons and labels
                if (labelChanged) {
                    // currentLabel may be the bracketBang marker, which records a reset to the
                    // default.
                    AppFileCache.instance.saveDrawerLabel(editData.packageName!!,
                            editData.className!!, currentLabel)
                }
                if (iconChanged) {
                    // The bytes are null after resetIcon.
                    AppFileCache.instance.saveIconBytes(editData.packageName!!,
                            editData.className!!, editData.customIconBytes)
                }
            }
        }
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun refreshViews() {
        // Clearing the flags means a save only rewrites fields changed since the latest start.
        iconChanged = false
        labelChanged = false

        // Load all the apps, labels and icons
        loadAppList()
        // Both reset controls start disabled and are enabled below only when a stored custom value
        // is found.
        setResetIconEnabled(false)
        setResetLabelVisibility(false)

        // Load the details of the specified app to substitute default label from that
        if (isRegularApp) {
            // This has to run before the fallbacks below, which read appDetail and defaultLabel.
            loadAppDetail()
        }

        // Just load from database directly
        if (isFromHome) {
            // Columns are read by position: 8 is the label, 9 the custom icon bytes and 10 the
            // default icon bytes.
            val dragDropCursor = DatabaseManager.viewDb.rawQuery("SELECT * FROM drag_drop_table WHERE id=" + editData.id, null)

            if (dragDropCursor.moveToNext()) {
                editData.label = dragDropCursor.getString(8)
                editData.customIconBytes = dragDropCursor.getBlob(9)
                editData.defaultIconBytes = dragDropCursor.getBlob(10)
                // Non-empty custom bytes are shown and enable reset; otherwise a drag-drop item
                // shows its stored default, and folders and regular apps fall through to the
                // fallback.
                if (editData.customIconBytes != null && editData.customIconBytes!!.isNotEmpty()) {
                    editData.icon = decodeIcon(editData.customIconBytes)
                    setResetIconEnabled(true)
                } else if (isDragDropItem) {
                    editData.icon = decodeIcon(editData.defaultIconBytes)
                }
            }
            dragDropCursor.close()

            // Fall back to the default icon
            if (editData.icon == null) {
                if (isFolder) {
                    editData.icon = DragDropIconLoader().getDragDropEntry(editData.packageName,
                            this, false, false).icon
                } else if (isRegularApp) {
                    applyAppIcon()
                }
            }

            // Use custom label only if not default
            currentLabel = editData.label
            // A missing label or the marker means "default": currentLabel keeps the marker and a
            // regular app shows its app label instead.
            if (editData.label == null || editData.label == LauncherStore.bracketBang) {
                currentLabel = LauncherStore.bracketBang

                if (isRegularApp) {
                    editData.label = defaultLabel
                }
            } else {
                if (isRegularApp) {
                    // A stored custom label enables reset, but only for regular apps.
                    setResetLabelVisibility(true)
                }
            }
        } else {
            // Load the custom or default icon and label
            editData.icon = AppFileCache.instance.loadDrawerIcon(editData.packageName!!,
                    editData.className!!)
            // When readDrawerLabel returns null, editData.label keeps whatever value it already
            // had.
            editData.label = AppFileCache.instance.readDrawerLabel(editData.packageName!!,
                    editData.className!!) ?: editData.label

            // Re-assignment after loading custom shortcut details from database
            currentLabel = editData.label

            // Fall back to the default icon
            if (editData.icon == null) {
                // Any icon returned by loadDrawerIcon counts as custom; without one, folders use
                // the folder loader and regular apps their loaded entry.
                if (isFolder) {
                    editData.icon = FolderIconLoader().getFolderEntry(editData.packageName,
                            this)!!.icon
                } else if (isRegularApp) {
                    applyAppIcon()
                }
            } else {
                // Only a stored custom icon enables reset.
                setResetIconEnabled(true)
            }

            // Use custom label only if not default
            if (editData.label != null && editData.label != LauncherStore.bracketBang &&
                    editData.label != defaultLabel) {
                // A label counts as custom only if it is neither null, the marker, nor equal to
                // defaultLabel.
                if (isRegularApp) {
                    setResetLabelVisibility(true)
                }
            } else {
                if (isFolder) {
                    // Read the folder name from the database
                    val folderNameCursor = DatabaseManager.folderDb.rawQuery("SELECT * FROM folder WHERE id=?", arrayOf(editData.packageName!!))

                    // The folder's name is column 1 of its row; without a matching row the generic
                    // unknown-name string is shown.
                    if (CursorUtils.isNotEmpty(folderNameCursor) && folderNameCursor.moveToNext()) {
                        editData.label = folderNameCursor.getString(1)
                    } else {
                        editData.label = getString(R.string.unknown_name)
                    }
                    folderNameCursor.close()
                } else {
                    // Non-folder entries without a custom label store the marker and show the
                    // default label.
                    currentLabel = LauncherStore.bracketBang
                    editData.label = defaultLabel
                }
            }
        }

        // Nothing to show without an icon
        if (editData.icon == null) {
            // Returning here also skips setting the adapter and click listener, so the list stays
            // unpopulated.
            return
        }

        // Update view
        iconView.setImageDrawable(editData.icon)
        labelView.text = editData.label

        // A new adapter is created on every refresh, over the appList that loadAppList has just
        // rebuilt.
        appListView.adapter = object : ArrayAdapter<AppDetail>(this, R.layout.isl_app_list, appList) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var convertView = convertView
                // A recycled row view is reused and only inflated when none is supplied.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.isl_app_list, null, false)
                }

                val tv = convertView!!.findViewById<TextView>(R.id.isl_app_name)
                val iv = convertView.findViewById<ImageView>(R.id.isl_app_icon)

                tv.text = appList[position].label
                iv.setImageDrawable(appList[position].icon)

                return convertView
            }
        }
        appListView.setOnItemClickListener { adapter, view, index, id ->
            try {
                val filteredItem = adapter.adapter.getItem(index) as AppDetail

                // Index 0 is the launcher's own entry, which opens WallpaperSet; any other row
                // opens IconSelectorFromPack with that app's package as iconPackageName.
                val i = Intent(this@IconEdit, if (index == 0) WallpaperSet::class.java else IconSelectorFromPack::class.java)

                val bundle = Bundle()
                bundle.apply {
                    putInt("id", editData.id)
                    putString("packageName", editData.packageName)
                    putString("className", editData.className)
                    // The "currentLabel" extra carries the displayed editData.label, while "label"
                    // carries currentLabel, which may be the marker.
                    putString("currentLabel", editData.label)
                    putString("label", currentLabel)
                    putString("from", fromScreen)
                    putString("which", "DIYicon")
                    putString("iconPackageName", filteredItem.key)
                }

                i.putExtras(bundle)
                startActivity(i)
            } catch (exp: Exception) {
                // Any failure while building or starting the intent shows a short toast and is
                // logged, and the screen stays open.
                val msg = getString(R.string.error_failed)
                showToast(msg)
                ErrorLogger.logError(exp)
            }
        }
    }

    // Holds the entry being edited
    class EditData {
        /**
         * The row id in drag_drop_table, used only for home-screen entries; it is 0 when the
         * intent has none.
         */
        var id: Int = 0
        var packageName: String? = null
            set(value) {
                // Each assignment re-derives userSerial with LauncherStore.parseUserId; a null
                // package leaves userSerial null.
                field = value
                userSerial = field?.let { LauncherStore.parseUserId(it) }
            }

        private var userSerial: Long? = null
        var className: String? = null
        var label: String? = null
        var icon: Drawable? = null
        var customIconBytes: ByteArray? = null
        var defaultIconBytes: ByteArray? = null
    }
}
