/*
 * Gathers process-wide helpers: one Handler bound to the main looper under several names, and the
 * accessibility global-action ids. The package look-ups query the PackageManager they are given on
 * every call and keep no state.
 */
package app.setup

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

/** The main-thread Handler, the home and installer package look-ups, and the global-action ids. */
object MainHandlers {
    @JvmField val instance = this

    /** One Handler on the main looper, under each name its callers use. */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * All these names return the same instance, so a Runnable posted under one name can be removed
     * under another.
     */
    @JvmField val mainHandler = handler
    fun handler() = handler
    fun getHandler() = handler
    fun mainHandler() = handler
    fun get() = handler

    /** Actions that ExpandNotificationAccessibilityService turns into these global actions. */
    val notificationsAction = AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
    val quickSettingsAction = AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS
    val recentsAction = AccessibilityService.GLOBAL_ACTION_RECENTS
    val lockScreenAction = AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN

    /**
     * The package of the default home app, or null when none is set (the HOME intent then resolves
     * to the system chooser, package "android") or nothing handles HOME.
     */
    fun getHomePackage(pm: PackageManager): String? {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // MATCH_DEFAULT_ONLY limits the match to activities that accept the DEFAULT category, as a
        // HOME launch requires; a null anywhere along the chain gives null.
        val pkg = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        return if (pkg == "android") null else pkg
    }

    /** The default home app's package, "" when there is none. */
    fun getLauncherPackage(pm: PackageManager): String = getHomePackage(pm) ?: ""

    /** The package that installed [packageName] (e.g. "com.android.vending"), null if unknown or not installed. */
    fun getInstallerPackage(pm: PackageManager, packageName: String): String? = try {
        // getInstallSourceInfo exists from Android R; earlier releases only have the deprecated
        // getInstallerPackageName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(packageName)
        }
    } catch (e: PackageManager.NameNotFoundException) {
        // An unknown package throws NameNotFoundException from the newer call and
        // IllegalArgumentException from the older one; both become null.
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
