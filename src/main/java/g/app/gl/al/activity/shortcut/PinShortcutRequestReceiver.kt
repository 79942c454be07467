/*
 * Handles a launcher pin-shortcut request on Android 8.0 and later. It shows the shortcut's icon
 * and label, then stores the shortcut as a 1x1 item when the user picks automatic placement.
 * onCreate rejects anything that is not a shortcut request and fills item from the ShortcutInfo.
 * onPlaceAutomaticallyClick asks ShortcutStore for a free spot and then accepts the request. If
 * accept fails, it deletes the placed item. onCancelClick closes without accepting.
 */
package g.app.gl.al.activity.shortcut

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.UserManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.dock.ItemInfo
import app.dock.ShortcutStore
import app.gl.launcher.AppPrefs
import app.gl.launcher.R
import g.app.gl.al.ThemeHelper

class PinShortcutRequestReceiver : AppCompatActivity() {

    private var pinItemRequest: LauncherApps.PinItemRequest? = null
    private var item: ItemInfo? = ItemInfo()

    /**
     * Returns null when the extra is missing or has another type, so onCreate closes the activity.
     */
    private fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? {
        val value = intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST)
        return if (value is LauncherApps.PinItemRequest) value else null
    }

    fun onCancelClick(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            finish()
            return
        }

        pinItemRequest = getPinItemRequest(intent)
        // A null request yields a null requestType, which differs from REQUEST_TYPE_SHORTCUT, so
        // this one check covers both a missing request and a wrong type.
        if (pinItemRequest?.requestType != LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT) {
            finish()
            return
        }

        setContentView(R.layout.activity_pin_shortcut)
        val icon = findViewById<ImageView>(R.id.icon)
        val name = findViewById<TextView>(R.id.name)

        val launcherApps = applicationContext.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        val shortcutInfo = pinItemRequest!!.shortcutInfo

        item!!.drawable = launcherApps.getShortcutBadgedIconDrawable(shortcutInfo!!, 0)
        // The icon is kept both as a drawable and as PNG bytes; currentIcon starts out equal to
        // the stored bytes.
        item!!.icon = ThemeHelper.drawableToPngBytes(item!!.drawable)
        item!!.currentIcon = item!!.icon
        item!!.intentUri = shortcutInfo.id
        item!!.label = shortcutInfo.shortLabel!!.toString()
        item!!.spanX = 1
        item!!.spanY = 1

        // Shortcuts of other profiles are keyed with the profile's serial number
        val userManager = applicationContext.getSystemService(Context.USER_SERVICE) as UserManager
        // For the current user serial is null, so makeUserKey gets no serial. A work-profile
        // shortcut passes its profile's serial number.
        val serial = if (shortcutInfo.userHandle == android.os.Process.myUserHandle()) null
        else userManager.getSerialNumberForUser(shortcutInfo.userHandle)

        item!!.packageName = AppPrefs.makeUserKey(shortcutInfo.getPackage(), serial)
        // The shortcut id is stored with the pinnedShortcutPrefix in className, and also as the bare
        // id in intentUri.
        item!!.className = AppPrefs.pinnedShortcutPrefix + shortcutInfo.id

        icon.setImageDrawable(item!!.drawable)
        name.text = item!!.label
        item!!.label = name.text.toString()
    }

    fun onPlaceAutomaticallyClick(view: View) {
        ShortcutStore.INSTANCE.initialize(applicationContext)
        AppPrefs.initialize(this.application)

        // placeNewItem returns null when no free position exists, which replaces item and ends the
        // flow below.
        item = ShortcutStore.INSTANCE.placeNewItem(item!!)

        if (item == null) {
            Toast.makeText(applicationContext, R.string.shortcut_no_space_available, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The request is accepted only after a position was found. If accept returns false, the
        // item already placed is deleted again.
        if (pinItemRequest!!.accept()) {
            AppPrefs.host?.onItemLoaded(item!!)
        } else {
            ShortcutStore.INSTANCE.deleteItem(item!!)
        }
        finish()
    }
}
