/*
 * Builds a full-screen, two-level overlay for choosing a widget or shortcut to place on the
 * launcher. Creating the picker copies the hidden-package list and adds a grid of apps to the host
 * layout. Tapping an app adds a second grid over it, listing that app's widget providers and
 * shortcut-config activities; a synthetic first entry lists this launcher's own built-in items
 * instead. Long-pressing an item in the second grid passes it, with its icon frame, to the
 * listener. pickerView and detailView track the two overlays; dismiss removes both, while
 * onBackPressed removes the detail grid first.
 */
package app.gl.launcher

import app.setup.IconLoader
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.Animation
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.gl.launcher.R
import java.util.Collections

/**
 * The host receives both overlay views. Either animation may be null, and then that step is simply
 * skipped.
 */
class WidgetPicker(private val mContext: Context, private val host: RelativeLayout, private val mlistener: OnWidgetSelectListener, private val openAnimation: Animation?, private val closeAnimation: Animation?) {
    /**
     * Top-level app grid, assigned by showPicker and cleared by dismiss.
     */
    private var pickerView: View? = null
    /**
     * Second-level grid for one app. showDetail removes any existing one before inflating a new
     * one, so at most one is attached at a time.
     */
    private var detailView: View? = null
    /**
     * Snapshot taken at construction. showPicker reads it with !!, so it must be filled before the
     * picker is shown.
     */
    private var hiddenPackages: MutableList<String>? = null

    /**
     * Constructing the picker displays it immediately. Callers need no separate show call.
     */
    init {
        init()
    }

    private fun loadHiddenPackages() {
        hiddenPackages = ArrayList()
        // Copies LauncherStore.hiddenPackages so later changes to that list do not affect this picker.
        // Throws if the list is still null.
        hiddenPackages!!.addAll(LauncherStore.hiddenPackages!!)
    }

    /**
     * Does nothing when no detail grid is open. Any exception from animating or removing the view
     * is logged rather than thrown.
     */
    private fun removeDetailView() {
        try {
            detailView?.apply {
                closeAnimation?.let {
                    startAnimation(it)
                }
                host.removeView(detailView)
                detailView = null
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    /**
     * Removes only the first entry with an equal key and reports whether one was found. This lets
     * callers test for a match and consume it in one step. Example: keys [a, b, a] with app key a
     * leave [b, a] and return true.
     */
    private fun removeMatchingApp(list: MutableList<AppDetail>, app: AppDetail): Boolean {
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val candidate = iterator.next()
            if (candidate.key == app.key) {
                iterator.remove()
                return true
            }
        }
        return false
    }

    /**
     * Merges installed apps, packages that provide widgets and packages with shortcut-config
     * activities into one list, with each key added at most once. The result is sorted by label,
     * and the launcher's own widgets entry is placed first.
     */
    private fun collectAppDetails(context: Context): MutableList<AppDetail> {
        val packageManager = context.packageManager
        val widgetPackages = WidgetProviderLister.listWidgetPackages()
        var shortcutPackages = ShortcutCollector.getShortcutPackages(packageManager)
        // With several profiles, each profile's shortcut entries are appended. This lets apps in
        // other users appear even when the main profile's lookup did not return them.
        if (LauncherStore.hasMultipleProfiles()) {
            for ((key, value) in LauncherStore.userProfiles.entries) {
                if (key != null) {
                    val shortcutsForUser = ShortcutCollector.getShortcutsForUser(value, key)
                    shortcutPackages.addAll(shortcutsForUser)
                }
            }
        }
        val appDetails = ArrayList<AppDetail>()
        // Keys already placed in appDetails. Every later step checks it to avoid adding the same
        // entry twice.
        val addedKeys = ArrayList<String>()

        // Apps that offer neither widgets nor shortcuts are left out. Widget apps get checked,
        // shortcut-only apps get visible. Both branches consume the matching shortcut entry so the
        // last loop does not add that app again. Example: app x in both lists is added once, with
        // checked set to true.
        for (app in LauncherStore.allApps!!) {
            if (widgetPackages.contains(app.key)) {
                app.checked = true
                widgetPackages.remove(app.key)
                removeMatchingApp(shortcutPackages, app)
                if (!addedKeys.contains(app.key)) {
                    appDetails.add(app)
                    addedKeys.add(app.key!!)
                }
            } else if (removeMatchingApp(shortcutPackages, app)) {
                app.visible = true
                widgetPackages.remove(app.key)
                if (!addedKeys.contains(app.key)) {
                    appDetails.add(app)
                    addedKeys.add(app.key!!)
                }
            }
        }

        // These widget packages matched no app from allApps, so their label and icon come straight
        // from the package manager. A package that can no longer be found is skipped.
        for (packageName in widgetPackages) {
            if (!addedKeys.contains(packageName)) {
                val appDetail = AppDetail()
                var label: String? = null
                var icon: Drawable? = null
                try {
                    val packageInfo = packageManager.getPackageInfo(packageName, 0)
                    val appInfo = packageInfo.applicationInfo
                    label = appInfo?.loadLabel(packageManager).toString()
                    icon = packageManager.getDrawable(packageName, appInfo!!.icon, appInfo)
                } catch (e: PackageManager.NameNotFoundException) {
                    continue
                } catch (e: Exception) {
                    try {
                        icon = packageManager.getApplicationIcon(packageName)
                    } catch (ignored: Exception) {
                        icon = packageManager.defaultActivityIcon
                    }
                }
                // Falls back to "App" when no label could be read.
                if (label == null) {
                    label = "App"
                }
                icon ?: run { icon = packageManager.defaultActivityIcon }
                appDetail.icon = icon
                appDetail.key = packageName
                appDetail.label = label
                appDetails.add(appDetail)
                addedKeys.add(packageName)
            }
        }

        // Remaining shortcut entries are added unless the widget loop already added their app.
        // Entries tied to a user id get that profile's badge on the icon.
        for (shortcut in shortcutPackages) {
            if (addedKeys.contains(shortcut.key)) continue
            // A shortcut key may carry a user as well as a package, so only the package part is
            // used for the lookup.
            val pkg = LauncherStore.parseUserKey(shortcut.key!!).packageName
            var label: String? = null
            var icon: Drawable? = null
            try {
                val packageInfo = packageManager.getPackageInfo(pkg, 0)
                val appInfo = packageInfo.applicationInfo
                label = appInfo?.loadLabel(packageManager).toString()
                icon = packageManager.getDrawable(pkg, appInfo!!.icon, appInfo)
            } catch (e: PackageManager.NameNotFoundException) {
                continue
            } catch (e: Exception) {
                try {
                    icon = packageManager.getApplicationIcon(pkg)
                } catch (ignored: Exception) {
                    icon = packageManager.defaultActivityIcon
                }
            }
            if (label == null) {
                label = "App"
            }
            if (icon == null) {
                icon = packageManager.defaultActivityIcon
            }
            // Shortcuts tied to a user serial get that profile's badge drawn on the icon.
            if (shortcut.userSerial != null) {
                icon = packageManager.getUserBadgedIcon(icon, LauncherStore.getUserHandle(shortcut.userSerial))
            }
            shortcut.icon = icon
            shortcut.label = label
            appDetails.add(shortcut)
            addedKeys.add(pkg)
        }

        // The comparison is case-insensitive, and every label must be non-null at this point.
        Collections.sort(appDetails) { a, b -> a.label!!.compareTo(b.label!!, ignoreCase = true) }
        // This synthetic entry is keyed by the launcher's own package name. loadWidgetItems checks
        // for that key and returns the built-in widgets for it.
        val widgetsItem = AppDetail().apply {
            key = context.packageName
            summary = "Widgets"
            icon = IconLoader(context).getIcon(R.mipmap.ic_widget)
            label = context.getString(R.string.wid_picker_label)
        }
        // The entry is inserted after sorting, so it always stays at index 0.
        appDetails.add(0, widgetsItem)
        return appDetails
    }

    /**
     * userKey carries a package and, optionally, a user. Shortcut entries are always
     * 1x1 with visible false, while widget entries set visible true.
     */
    private fun loadShortcuts(manager: PackageManager, userKey: String): MutableList<AppInfo> {
        val parsedPackageInfo = LauncherStore.parseUserKey(userKey)
        val shortcutDetails = ArrayList<AppInfo>()

        // On Android O and later, shortcut-config activities come from LauncherApps for the parsed
        // user. Older versions query CREATE_SHORTCUT activities in the package instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val shortcutConfigActivityList = LauncherStore.launcherApps.getShortcutConfigActivityList(parsedPackageInfo.packageName, parsedPackageInfo.userHandle)
            for (info in shortcutConfigActivityList) {
                // For a key that names a user, only activities whose app targets O or higher are
                // listed. Keys without a user keep every activity.
                if (parsedPackageInfo.user == null || info.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.O) {
                    val appInfo = AppInfo()
                    appInfo.label = info.label.toString()
                    // The component's package is rebuilt as a user key, so the chosen item still
                    // identifies its profile.
                    val packageName = LauncherStore.makeUserKey(info.componentName.packageName, parsedPackageInfo.user)
                    appInfo.component = ComponentName(packageName, info.componentName.className)
                    appInfo.activityInfo = info
                    try {
                        // A density of 0 requests the default density. If this fails, the default
                        // activity icon is used, with the profile badge added.
                        appInfo.icon = info.getBadgedIcon(0)
                    } catch (ignored: Exception) { }
                    if (appInfo.icon == null) {
                        appInfo.icon = manager.getUserBadgedIcon(manager.defaultActivityIcon, parsedPackageInfo.userHandle)
                    }
                    appInfo.visible = false
                    appInfo.spanX = 1
                    appInfo.spanY = 1
                    shortcutDetails.add(appInfo)
                }
            }
        } else {
            val intent = Intent("android.intent.action.CREATE_SHORTCUT").apply {
                setPackage(parsedPackageInfo.packageName)
            }
            for (info in manager.queryIntentActivities(intent, 0)) {
                val activityInfo = info.activityInfo
                val appInfo = AppInfo()
                appInfo.label = activityInfo.loadLabel(manager).toString()
                // This branch keeps the plain package name in the component, without a user key.
                appInfo.component = ComponentName(activityInfo.packageName, activityInfo.name)
                try {
                    appInfo.icon = manager.getDrawable(activityInfo.packageName, activityInfo.iconResource, null)
                } catch (ignored: Exception) { }
                if (appInfo.icon == null) {
                    appInfo.icon = activityInfo.loadIcon(manager)
                }
                // The profile badge is only applied when an icon was actually loaded.
                if (appInfo.icon != null) {
                    appInfo.icon = manager.getUserBadgedIcon(appInfo.icon!!, parsedPackageInfo.userHandle)
                }
                appInfo.visible = false
                appInfo.spanX = 1
                appInfo.spanY = 1
                shortcutDetails.add(appInfo)
            }
        }
        return shortcutDetails
    }

    /**
     * Estimates a widget's span in cells from its minimum size in dp.
     * @return [height span, width span]
     */
    private fun computeWidgetSize(info: AppWidgetProviderInfo, context: Context): IntArray {
        val sizes = IntArray(2)
        // Gives the pixel size of one dp, so dividing the minimum sizes (in pixels) by it yields
        // dp. Example: at scale 3.0, minWidth 540 gives 180 dp, which maps to 3 cells, and
        // minHeight 330 gives 110 dp, which maps to 2.
        val scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.resources.displayMetrics)
        val heightDp = (info.minHeight / scale).toInt()
        val widthDp = (info.minWidth / scale).toInt()
        when {
            heightDp >= 250 -> sizes[0] = 4
            heightDp >= 180 -> sizes[0] = 3
            heightDp >= 110 -> sizes[0] = 2
            else -> sizes[0] = 1
        }
        when {
            widthDp >= 250 -> sizes[1] = 4
            widthDp >= 180 -> sizes[1] = 3
            widthDp >= 110 -> sizes[1] = 2
            else -> sizes[1] = 1
        }
        return sizes
    }

    private fun loadWidgetItems(app: AppDetail, context: Context): MutableList<AppInfo> {
        val appInfos = ArrayList<AppInfo>()

        // The synthetic entry returns fixed built-in items with preset spans. They are not sorted
        // here; showDetail sorts them.
        if (app.key == context.packageName) {
            val clockWidget = AppInfo().apply {
                icon = IconLoader(context).getIcon(R.mipmap.ic_widget)
                label = context.getString(R.string.clockHeading)
                component = ComponentName(context.packageName, "g.app.gl.widgets.SideClockWidget")
                spanX = 4
                spanY = 2
                visible = true
            }
            appInfos.add(clockWidget)

            val centerClockWidget = AppInfo().apply {
                icon = IconLoader(context).getIcon(R.mipmap.ic_widget)
                label = context.getString(R.string.center_clock_title)
                component = ComponentName(context.packageName, "g.app.gl.widgets.CenterClockWidget")
                spanX = 2
                spanY = 2
                visible = true
            }
            appInfos.add(centerClockWidget)

            val shortcutWidget = AppInfo().apply {
                icon = IconLoader(context).getIcon(R.drawable.ic_shortcuts_edge)
                label = context.getString(R.string.shortcuts)
                component = ComponentName(context.packageName, "g.app.gl.al.Shortcuts")
                spanX = 1
                spanY = 1
                // Marked invisible and 1x1, like the entries produced by loadShortcuts.
                visible = false
            }
            appInfos.add(shortcutWidget)
        } else {
            // Widget providers are only listed for entries without a user serial. Entries from
            // other profiles get shortcuts only.
            if (app.userSerial == null) {
                val appPackage = app.key
                val packageManager = context.packageManager
                var widgetProviders: List<AppWidgetProviderInfo>
                try {
                    // If the provider list cannot be read, the method returns an empty list, so
                    // this app's shortcuts are not loaded either.
                    widgetProviders = AUGApplication.appWidgetManager.installedProviders
                } catch (e: Exception) {
                    return appInfos
                }
                for (info in widgetProviders) {
                    val providerPackage = info.provider.packageName
                    // Every provider whose package equals the app key becomes its own item.
                    if (appPackage == providerPackage) {
                        val wid = AppInfo()
                        var icon: Drawable? = null
                        // A preview resource id above 0 is tried first. Otherwise, or if it fails
                        // to load, the app's own icon is used.
                        if (info.previewImage > 0) {
                            try {
                                icon = packageManager.getDrawable(providerPackage, info.previewImage, null)
                            } catch (e: Exception) { }
                        }
                        icon ?: run { icon = app.icon }
                        wid.icon = icon
                        wid.label = info.loadLabel(packageManager)
                        wid.component = info.provider
                        wid.visible = true
                        // computeWidgetSize returns the height first, so index 1 gives spanX and
                        // index 0 gives spanY.
                        val spanSizes = computeWidgetSize(info, context)
                        wid.spanX = spanSizes[1]
                        wid.spanY = spanSizes[0]
                        appInfos.add(wid)
                    }
                }
            }
            // The shortcut-config items are added after the widgets, and the combined list is
            // sorted by label.
            appInfos.addAll(loadShortcuts(context.packageManager, app.key!!))
            Collections.sort(appInfos) { a, b -> a.label!!.compareTo(b.label!!, ignoreCase = true) }
        }
        return appInfos
    }

    private fun showPicker() {
        val inflater = LayoutInflater.from(mContext)
        pickerView = inflater.inflate(R.layout.hidden_app_picker, null, false)
        val layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        host.addView(pickerView, layoutParams)
        openAnimation?.let {
            pickerView!!.startAnimation(it)
        }
        val topPadding = pickerView!!.findViewById<View>(R.id.picker_top_padding)
        // The stored status bar and navigation bar heights (defaulting to 25 and 0) pad the top
        // and bottom, keeping the grid clear of the system bars.
        topPadding.setPadding(0, LauncherStore.prefs.getInt("STATUSHEIGHT", 25), 0, LauncherStore.prefs.getInt("NAVHEIGHT", 0))
        val gridView = pickerView!!.findViewById<GridView>(R.id.appsArea)

        val appDetails = collectAppDetails(mContext)
        // Unless hidden apps are set to be listed, any entry whose key is in the hidden snapshot
        // is removed. Matching is by package key.
        if (!LauncherStore.hiddenAppsListed) {
            val hiddenCopies = ArrayList<AppDetail>()
            for (appDetail in appDetails) {
                if (hiddenPackages!!.contains(appDetail.key)) {
                    hiddenCopies.add(appDetail)
                }
            }
            appDetails.removeAll(hiddenCopies)
        }

        val appDetailAdapter = AppDetailAdapter(appDetails, this, mContext)
        gridView.adapter = appDetailAdapter
        // A plain tap opens the second-level grid for the tapped entry.
        gridView.setOnItemClickListener { parent, view, position, id ->
            val item = parent.adapter.getItem(position) as AppDetail
            showDetail(item)
        }
    }

    /**
     * Reuses the picker layout with the title changed. The new view is added above the app grid,
     * which stays attached underneath.
     */
    private fun showDetail(app: AppDetail) {
        removeDetailView()
        val inflater = LayoutInflater.from(mContext)
        detailView = inflater.inflate(R.layout.hidden_app_picker, null, false)
        detailView!!.findViewById<TextView>(R.id.shortcuts_title).setText(R.string.widgets)
        val layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        host.addView(detailView, layoutParams)
        openAnimation?.let {
            detailView!!.startAnimation(it)
        }
        detailView!!.findViewById<View>(R.id.picker_top_padding).setPadding(0, LauncherStore.prefs.getInt("STATUSHEIGHT", 25), 0, LauncherStore.prefs.getInt("NAVHEIGHT", 0))
        val gridView = detailView!!.findViewById<GridView>(R.id.appsArea)
        val widgetItems = loadWidgetItems(app, mContext)
        // Sorts again, so the built-in items from the synthetic entry also appear in label order.
        Collections.sort(widgetItems) { a, b -> a.label!!.compareTo(b.label!!, ignoreCase = true) }
        // The overlay has already been added at this point. With no items, the grid is left
        // without an adapter and shows empty until back or dismiss.
        if (widgetItems.size < 1) {
            return
        }
        val widgetAdapter = WidgetAdapter(widgetItems, this, mContext)
        gridView.adapter = widgetAdapter
        // Only a long press selects an item. Returning true consumes the event, and the listener
        // receives the item with its icon frame view.
        gridView.setOnItemLongClickListener { parent, view, position, _ ->
            val item = parent.adapter.getItem(position) as AppInfo
            val iconView = view.findViewById<View>(R.id.app_icon_frame)
            mlistener.onWidgetSelected(item, iconView)
            true
        }
    }

    /**
     * Removes both overlays and clears both references. Exceptions are logged, not thrown.
     */
    fun dismiss() {
        try {
            pickerView?.run {
                closeAnimation?.let { startAnimation(it) }
                host.removeView(pickerView)
                pickerView = null
            }
            detailView?.run {
                closeAnimation?.let { startAnimation(it) }
                host.removeView(detailView)
                detailView = null
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    /**
     * Returns false when only the detail grid was closed and the app grid is still showing.
     * Returns true once the app grid has been removed, or after a logged exception.
     */
    fun onBackPressed(): Boolean {
        try {
            if (detailView != null) {
                closeAnimation?.let { detailView!!.startAnimation(it) }
                host.removeView(detailView)
                detailView = null
                return false
            }
            closeAnimation?.let { pickerView!!.startAnimation(it) }
            host.removeView(pickerView)
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
        return true
    }

    /**
     * The order matters: the hidden list must be loaded before showPicker filters entries against
     * it.
     */
    fun init() {
        loadHiddenPackages()
        showPicker()
    }

    /**
     * Called with the long-pressed item and its icon frame view.
     */
    interface OnWidgetSelectListener {
        fun onWidgetSelected(appInfo: AppInfo, view: View)
    }

    /**
     * Each position reports its own view type, and the type count equals the item count. As a
     * result, the list only hands back a convertView that was built for that same position.
     */
    private class AppDetailAdapter(var list: List<AppDetail>, private val widgetPicker: WidgetPicker, context: Context)
        : ArrayAdapter<AppDetail>(context, R.layout.app_template_new, list) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(widgetPicker.mContext)
                .inflate(R.layout.app_template_new, null, false)
            val iconView = view.findViewById<ImageView>(R.id.app_icon)
            val labelView = view.findViewById<TextView>(R.id.app_icon_name)
            iconView.setImageDrawable(list[position].icon)
            labelView.text = list[position].label
            return view
        }

        override fun getViewTypeCount(): Int = count
        override fun getItemViewType(position: Int): Int = position
    }

    /**
     * Uses the same per-position view typing as AppDetailAdapter, but for the second-level AppInfo
     * items.
     */
    private class WidgetAdapter(var list: List<AppInfo>, private val widgetPicker: WidgetPicker, context: Context)
        : ArrayAdapter<AppInfo>(context, R.layout.app_template_new, list) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(widgetPicker.mContext)
                .inflate(R.layout.app_template_new, null, false)
            val iconView = view.findViewById<ImageView>(R.id.app_icon)
            val labelView = view.findViewById<TextView>(R.id.app_icon_name)
            iconView.setImageDrawable(list[position].icon)
            labelView.text = list[position].label
            return view
        }

        override fun getViewTypeCount(): Int = count
        override fun getItemViewType(position: Int): Int = position
    }
}
