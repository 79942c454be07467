package app.gl.launcher

/**
 * Unread badges, kept in the launcher preferences so they outlive the process: the count per app
 * or folder id, the per-id unread switch (UNREADCOUNT_id, as DbUpgrader and Hidden read it) and
 * the Gmail accounts whose mail is counted.
 */
object BadgeStore {
    private const val COUNT = "UNREADNO_"
    private const val ENABLED = "UNREADCOUNT_"
    private const val ACCOUNT = "GMAILACCOUNT_"
    private const val SELECTED_ACCOUNTS = "GMAILACCOUNTS"

    /** Notifications from this package are not counted. */
    val whatsappPackage = "com.whatsapp"

    fun getCount(id: String?): Int = if (id == null) 0 else LauncherStore.prefs.getInt(COUNT + id, 0)

    fun setCount(id: String, count: Int) {
        LauncherStore.prefs.edit().putInt(COUNT + id, count).apply()
    }

    /** The count to show on [id]'s icon: 0 while its unread count is off. */
    fun getBadge(id: String): Int = if (isUnreadEnabled(id)) getCount(id) else 0

    fun getFolderBadge(folderId: String): Int = getBadge(folderId)

    /** On unless switched off for [id]. */
    fun isUnreadEnabled(id: String?): Boolean = id != null && LauncherStore.prefs.getBoolean(ENABLED + id, true)

    /** Switches the unread count off for [id] and drops its count. */
    fun disableUnreadFor(id: String) {
        LauncherStore.prefs.edit().putBoolean(ENABLED + id, false).remove(COUNT + id).apply()
    }

    /** Forgets everything kept for a deleted folder. */
    fun removeFolder(folderId: String) {
        LauncherStore.prefs.edit().remove(ENABLED + folderId).remove(COUNT + folderId).apply()
    }

    /** Forgets everything kept for a removed package. */
    fun clearPreferences(packageName: String) = removeFolder(packageName)

    fun isAccountEnabled(account: String): Boolean = LauncherStore.prefs.getBoolean(ACCOUNT + account, false)

    fun setAccountEnabled(account: String, enabled: Boolean) {
        LauncherStore.prefs.edit().putBoolean(ACCOUNT + account, enabled).apply()
    }

    /** The chosen account names joined by '%'; null clears the choice. */
    fun setSelectedAccounts(accounts: String?) {
        val editor = LauncherStore.prefs.edit()
        if (accounts == null) editor.remove(SELECTED_ACCOUNTS) else editor.putString(SELECTED_ACCOUNTS, accounts)
        editor.apply()
    }
}
