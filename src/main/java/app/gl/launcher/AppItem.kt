package app.gl.launcher

import android.graphics.drawable.Drawable
import android.view.View

/** An app, folder or shortcut entry of the drawer and of folders: key is the package, summary the class. */
open class AppItem() {
    var key: String? = null
    var summary: String? = null
    var label: String? = null
    /** The label the app itself gives, kept when the user renames the entry. */
    var appLabel: String? = null
    var icon: Drawable? = null
    var badgeIcon: Drawable? = null
    var previewIcon: Drawable? = null
    var iconBytes: ByteArray? = null
    /** "package/class", the key of LauncherStore.appsByKey. */
    var resolvedKey: String? = null
    /** The user serial number carried in the key, null for the current user. */
    var userSerial: Long? = null
    var flags = 0
    var rank = 0
    var sortOrder = 0
    var anchorId = 0
    var parentId = 0
    var priority = 0
    var position = 0
    var itemType = 0
    var count = 0
    @get:JvmName("isChecked") var checked = false
    var isDirty = false
    var visible = true
    var isSelected = false
    var isPinned = false
    val isVisible get() = visible
    /** A home shortcut's intent URI. */
    var intent: String? = null
    /** The view that shows the entry in a folder grid. */
    var view: View? = null

    constructor(key: String?, summary: String?) : this() {
        this.key = key
        this.summary = summary
    }

    constructor(other: AppItem) : this() {
        key = other.key; summary = other.summary; label = other.label; appLabel = other.appLabel
        icon = other.icon; badgeIcon = other.badgeIcon; previewIcon = other.previewIcon; iconBytes = other.iconBytes
        resolvedKey = other.resolvedKey; userSerial = other.userSerial; flags = other.flags; rank = other.rank
        sortOrder = other.sortOrder; anchorId = other.anchorId; parentId = other.parentId; priority = other.priority
        position = other.position; itemType = other.itemType; count = other.count; checked = other.checked; isDirty = other.isDirty
        visible = other.visible; isSelected = other.isSelected; isPinned = other.isPinned
    }
}

typealias AppDetail = AppItem
