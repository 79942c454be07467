package app.gl.launcher

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.widget.ImageView
import androidx.preference.PreferenceManager
import app.dock.ItemInfo
import app.shortcut.AppFileCache

/**
 * The launcher's shared state: its preferences, the running host, the user profiles, the app lists
 * and the marker strings that stored rows carry. [initialize] must run before any of it is read.
 */
object LauncherStore {
    /** Label stored for an entry that shows the app's own label. */
    @JvmStatic val bracketBang = "[!]"
    /** Class name of a folder entry; its package column holds the folder id. */
    @JvmStatic val folderPackage = "[!fldr]"
    /** Prefix of the class name of a widget's entry, followed by the provider class. */
    @JvmStatic val widgetPrefix = "[!hid]"
    /** Class name prefix of a shortcut added by an app (INSTALL_SHORTCUT). */
    @JvmStatic val addPrefix = "[!add]"
    /** Class name prefix of a pinned shortcut, followed by the shortcut id. */
    @JvmStatic val pinnedShortcutPrefix = "++"
    @JvmStatic val plusSign = "+"
    /** Suffix of the second gesture of a kind in the swipe table. */
    @JvmStatic val secondTag = "_2"
    @JvmStatic val nullLabel = "null"
    /** The "from" of an item edited on the home screen, and of one in the drawer. */
    @JvmStatic val homeTag = "home"
    @JvmStatic val drawerTag = "drawer"

    /** Icons drawn in a folder's preview row. */
    @JvmStatic val defaultColumns = 4
    /** Pages at most. */
    @JvmStatic val maxPages = 10
    /** Height in dp of the band above the dock (the page indicator). */
    @JvmStatic val pageIndicatorHeight = 24
    /** Height in dp of the home screen's top band (the search bar). */
    @JvmStatic val searchBarHeight = 48

    private lateinit var sharedPrefs: SharedPreferences
    val prefs: SharedPreferences @JvmName("prefs") get() = sharedPrefs
    @JvmStatic lateinit var launcherApps: LauncherApps
    @JvmStatic lateinit var repository: LauncherHost
    @get:JvmName("host") @set:JvmName("host") var host: LauncherCallbacks? = null
    @JvmStatic var folderBackground: Bitmap? = null
    @JvmStatic var hiddenAppsListed = false
    @JvmStatic var openFolderId: String? = null
    @JvmStatic var appsToHide: MutableList<AppItem>? = null
    @JvmStatic var allApps: MutableList<AppItem>? = ArrayList()
    @JvmStatic var hiddenAppList: MutableList<AppItem>? = ArrayList()
    @JvmStatic var pinnedApps: MutableList<AppItem>? = ArrayList()
    /** Apps by "package/class". */
    @JvmStatic var appsByKey: MutableMap<String, AppItem>? = HashMap()
    @JvmStatic var drawerFolderIcons: MutableList<CachedIcon>? = ArrayList()
    @JvmStatic var folderItems: MutableList<CachedIcon>? = ArrayList()
    @JvmStatic val homeFolderIcons: MutableList<CachedIcon> = ArrayList()
    @JvmStatic var hiddenPackages: MutableList<String>? = ArrayList()
    /** The number of pages as the page overview left them. */
    @JvmStatic var pageCount = 0
    /** User profiles by serial number; the current user's key is null. */
    @JvmStatic var userProfiles: Map<Long?, UserHandle> = emptyMap()
    /** Whether menus and items animate (the ANIMATION setting). */
    @JvmStatic val animationEnabled get() = prefs.getBoolean("ANIMATION", true)
    private lateinit var userManager: UserManager

    @JvmStatic fun getPrefs() = prefs
    @JvmStatic fun getPrefsInstance() = prefs
    @JvmStatic fun getHost() = host

    @JvmStatic
    fun initialize(context: Context) {
        val app = context.applicationContext
        if (::sharedPrefs.isInitialized && repository.context === app) return
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app)
        launcherApps = app.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        userManager = app.getSystemService(Context.USER_SERVICE) as UserManager
        val me = Process.myUserHandle()
        userProfiles = userManager.userProfiles.associateBy { if (it == me) null else userManager.getSerialNumberForUser(it) }
        repository = object : LauncherHost {
            override fun getContext() = app
            override fun getRowCount() = prefs.getInt("HOMEROWNO", 5)
            override fun getColumnCount() = prefs.getInt("HOMECOLUMNNO", 4)
        }
        AppFileCache.instance.initPaths()
    }

    @JvmStatic fun hasMultipleProfiles() = userProfiles.size > 1

    /** True when another profile of this user is turned off (quiet mode). */
    @JvmStatic
    fun isProfileHidden() = userProfiles.any { (serial, user) -> serial != null && userManager.isQuietModeEnabled(user) }

    @JvmStatic
    fun getUserHandle(serial: Long?): UserHandle =
        serial?.let { userManager.getUserForSerialNumber(it) } ?: Process.myUserHandle()

    /** "#serial#package" for another profile's package, the bare package for the current user. */
    @JvmStatic
    fun makeUserKey(packageName: String, serial: Long?) = if (serial == null) packageName else userKeyPrefix(serial) + packageName

    @JvmStatic fun userKeyPrefix(serial: Long) = "#$serial#"

    /** Splits "#serial#package" into the serial and the package. */
    @JvmStatic fun splitPackageKey(key: String): List<String> = key.substring(1).split("#", limit = 2)

    @JvmStatic
    fun parseUserId(key: String): Long? = if (key.startsWith("#")) splitPackageKey(key)[0].toLong() else null

    @JvmStatic
    fun parseUserKey(key: String): PackageUser =
        if (key.startsWith("#")) PackageUser(splitPackageKey(key)[1], parseUserId(key)) else PackageUser(key, null)

    @JvmStatic
    fun isPackageInstalled(packageName: String, user: UserHandle) = try {
        launcherApps.getActivityList(packageName, user).isNotEmpty()
    } catch (e: Exception) {
        false
    }

    /** Greys the icon of an item whose profile is turned off. */
    @JvmStatic
    fun dimIcon(view: ImageView, info: ItemInfo) {
        view.alpha = if (info.isInQuietProfile()) 0.5f else 1f
    }

    /** Starts an app's launcher activity; [key] is its package, or user key for another profile. */
    @JvmStatic
    fun launchApp(key: String, className: String) {
        val user = parseUserKey(key)
        val component = ComponentName(user.packageName, className)
        if (user.user == null) {
            repository.context.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            launcherApps.startMainActivity(component, user.userHandle, null, null)
        }
    }

    /** Starts a home item: a shortcut's own intent, a pinned shortcut through LauncherApps, else its app. */
    @JvmStatic
    fun launchDragItem(info: ItemInfo) {
        val intent = info.intent
        val className = info.className!!
        if (intent != null) repository.context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        else if (className.startsWith(pinnedShortcutPrefix)) parseUserKey(info.packageName!!).let {
            launcherApps.startShortcut(it.packageName, className.substring(pinnedShortcutPrefix.length), null, null, it.userHandle)
        }
        else launchApp(info.packageName!!, className)
    }

    /** Tells the home screen to reload when a setting changes; off while a restore writes them. */
    @JvmStatic val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> host?.onReload() }

    /** "true" or "false": whether the app's external files dir has [bytes] free; "error" if it can't be read. */
    @JvmStatic
    fun hasFreeSpace(context: Context, bytes: Int): String = try {
        (context.getExternalFilesDir(null)!!.usableSpace >= bytes).toString()
    } catch (e: Exception) {
        "error"
    }

    // --- Receivers that ReceiverRegistry registers while the home screen runs ---

    /** Hands the broadcast to the running home screen. */
    private class HostReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            host?.onIntent(intent)
        }
    }

    @JvmStatic val screenOnReceiver: BroadcastReceiver = HostReceiver()
    @JvmStatic val serviceReceiver: BroadcastReceiver = HostReceiver()

    /** Counts the notification broadcasts in BadgeStore, then lets the home show the counts. */
    @JvmStatic val badgeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            NotificationCounter().onNotificationIntent(intent)
            host?.onIntent(intent)
        }
    }

    /** Tells the home screen that a package is gone, or has it reload its apps when one comes, changes or (un)mounts. */
    @JvmStatic val launcherCallback = object : LauncherApps.Callback() {
        override fun onPackageRemoved(packageName: String, user: UserHandle) {
            host?.onAppRemoved(packageName, user, "")
        }
        override fun onPackageAdded(packageName: String, user: UserHandle) { host?.onReload() }
        override fun onPackageChanged(packageName: String, user: UserHandle) { host?.onReload() }
        override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) { host?.onReload() }
        override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) { host?.onReload() }
    }

    /** The launcher's own package (the default icon pack). */
    @JvmStatic val packageName: String get() = repository.context.packageName

    @JvmStatic fun setPrefs(prefs: SharedPreferences) {
        sharedPrefs = prefs
    }

    // ── The app drawer and folders ──
    /** The drawer's list: folders first, then the apps that are in no folder. */
    @JvmStatic var visibleApps: MutableList<AppItem>? = ArrayList()
    /** Entries of the drawer list outside folders whose class is the folder marker. */
    @JvmStatic var folderCount = 0
    @JvmStatic var isShowHiddenApps = false
    @JvmStatic var folderIconBitmap: Bitmap? = null
    /** AppItem.itemType of an item of a home folder (a drag_drop_table row). */
    @JvmStatic val pageItemType = 1

    // ── Hidden apps ──
    /** The listener of an ItemClickListener built with a source name. */
    @JvmStatic var imageCallback: click.ItemClickListener.AppClickListener? = null

    /** Greys a drawer entry whose profile is turned off. */
    @JvmStatic
    fun dimIcon(view: ImageView, app: AppItem) {
        view.alpha = if (app.userSerial != null && userManager.isQuietModeEnabled(getUserHandle(app.userSerial))) 0.5f else 1f
    }

    /** Opens the system's app info screen of an entry's app. */
    @JvmStatic
    fun launchAppItem(app: AppItem) {
        val user = parseUserKey(app.key!!)
        if (user.user == null) {
            repository.context.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", user.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            launcherApps.startAppDetailsActivity(ComponentName(user.packageName, app.summary!!), user.userHandle, null, null)
        }
    }

    /** A cached icon with its label, and whether the entry may be used. */
    class CachedIcon {
        var label: String? = null
        var icon: Drawable? = null
        var isEnabled = true
    }
}

typealias AppPrefs = LauncherStore
