/*
 * Receives the launcher's install-shortcut broadcast, turns its extras into an ItemInfo carrying a
 * PNG icon, and places that item on the home screen through ShortcutStore. onReceive dispatches on
 * the action to handleInstallShortcut. That method reads the target intent, label and icon, then
 * encodes the icon via drawableToBitmap and bitmapToPng. It hands the finished item to
 * insertShortcut, which initializes the shared store, places the item and notifies
 * LauncherStore.host. A failed placement shows a toast, and any exception is logged instead of
 * escaping the receiver.
 */
package g.app.gl.al.shortcut

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.widget.Toast
import app.dock.ItemInfo
import app.dock.ShortcutStore
import app.gl.launcher.ErrorLogger
import app.gl.launcher.LauncherStore
import app.gl.launcher.R
import java.io.ByteArrayOutputStream

class AddToHomeShortcutListener : BroadcastReceiver() {
    /**
     * Returns true only when placeNewItem finds a slot; a null item or a full screen gives false,
     * which the caller turns into the not-enough-space toast.
     */
    private fun insertShortcut(item: ItemInfo?, context: Context): Boolean {
        if (item == null) return false
        // Every shortcut is forced to a 1x1 footprint before placement.
        item.spanX = 1
        item.spanY = 1
        val store = ShortcutStore.instance
        // The store is initialized with this context before every placement, because a broadcast
        // may arrive before anything else has set it up.
        store.initialize(context)
        val placedItem = store.placeNewItem(item) ?: return false
        LauncherStore.host?.onItemLoaded(placedItem)
        return true
    }

    private fun handleInstallShortcut(context: Context, intent: Intent) {
        try {
            val extras = intent.extras ?: return
            val itemInfo = ItemInfo()
            val shortcutIntent = extras.get(Intent.EXTRA_SHORTCUT_INTENT) as Intent
            itemInfo.intentUri = shortcutIntent.toUri(0)
            // An empty URI leaves nothing to launch, so the shortcut is dropped silently.
            if (itemInfo.intentUri.isEmpty()) return

            // The app the shortcut opens (or that answers its intent); an icon resource below names
            // its package instead.
            itemInfo.packageName = shortcutIntent.component?.packageName ?: shortcutIntent.`package`
                ?: context.packageManager.resolveActivity(shortcutIntent, 0)?.activityInfo?.packageName
            itemInfo.label = extras.get(Intent.EXTRA_SHORTCUT_NAME)!!.toString()

            val iconResource = extras.get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE) as Intent.ShortcutIconResource?
            var icon: ByteArray? = null

            if (iconResource != null) {
                itemInfo.packageName = iconResource.packageName
                val pm = context.packageManager
                val resources = pm.getResourcesForApplication(iconResource.packageName)
                // Passing null type and package means resourceName must be fully qualified, in the
                // form "package:type/entry".
                val resId = resources.getIdentifier(iconResource.resourceName, null, null)
                val drawable = pm.getDrawable(iconResource.packageName, resId, null)
                icon = drawableToPng(drawable)
            } else {
                val bitmapIcon = extras.get(Intent.EXTRA_SHORTCUT_ICON) as Bitmap?
                icon = bitmapToPng(bitmapIcon)
            }

            // Nothing is stored without both an icon and a package name.
            if (icon == null || itemInfo.packageName == null) return

            itemInfo.icon = icon
            itemInfo.className = LauncherStore.addPrefix

            if (!insertShortcut(itemInfo, context)) {
                Toast.makeText(context, R.string.not_enough_space, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // A missing name (the !! above) or a wrong extra type (a failed cast) lands here, so
            // malformed broadcasts are only logged.
            ErrorLogger.logError(e)
        }
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        var width = drawable.intrinsicWidth
        // A drawable with no intrinsic size reports -1, so it is drawn into a 1x1 bitmap rather
        // than making createBitmap throw.
        width = if (width > 0) width else 1
        var height = drawable.intrinsicHeight
        height = if (height > 0) height else 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun bitmapToPng(bitmap: Bitmap?): ByteArray? {
        if (bitmap == null) return null
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    private fun drawableToPng(drawable: Drawable?): ByteArray? {
        return bitmapToPng(drawableToBitmap(drawable!!))
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action.isNullOrEmpty()) return

        // Only the install action does any work.
        if (action == "com.android.launcher.action.INSTALL_SHORTCUT") {
            handleInstallShortcut(context, intent)
        } else if (action == "com.android.launcher.action.UNINSTALL_SHORTCUT") {
            // Uninstall requests are ignored.
        }
    }
}
