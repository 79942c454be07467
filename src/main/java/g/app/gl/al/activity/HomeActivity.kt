package g.app.gl.al.activity

import android.content.Intent
import android.content.res.Resources
import androidx.appcompat.app.AppCompatActivity
import app.dock.ItemInfo
import app.dock.ShortcutStore
import app.gl.launcher.AppItem
import app.gl.launcher.LauncherStore
import app.loader.LoadLatchRegistry

/** The launcher's home screen. */
class HomeActivity : AppCompatActivity() {
    companion object {
        @JvmField val companion = this

        @JvmStatic fun dpToPx(dp: Int) = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

        /** The app entry of "package/class" as loaded in the store, or null. */
        @JvmStatic fun findAppDetailCached(key: String?, summary: String?): AppItem? =
            if (key == null || summary == null) null else LoadLatchRegistry.INSTANCE.findClassEntry(key, summary)

        /** As findAppDetailCached, else asks the system for the activity. */
        @JvmStatic
        fun findAppDetail(key: String?, summary: String?): AppItem? {
            findAppDetailCached(key, summary)?.let { return it }
            if (key == null || summary == null) return null
            val user = LauncherStore.parseUserKey(key)
            val info = try {
                LauncherStore.launcherApps.resolveActivity(Intent().setClassName(user.packageName, summary), user.userHandle)
            } catch (e: Exception) {
                null
            } ?: return null
            return AppItem(key, summary).apply {
                label = info.label.toString()
                category = label
                icon = info.getIcon(0)
                previewIcon = icon
                resolvedKey = "$key/$summary"
            }
        }

        /** Fills a stored item's icon and label anew and writes them back. */
        @JvmStatic
        fun prepareNewItem(info: ItemInfo) {
            LoadLatchRegistry.INSTANCE.resolveMetadata(info, true)
            ShortcutStore.INSTANCE.updateItem(info)
        }

        /** After an upgrade the app lists are loaded anew. */
        @JvmStatic fun migrateIfNeeded() {
            LauncherStore.isLoaded = false
        }
    }
}
