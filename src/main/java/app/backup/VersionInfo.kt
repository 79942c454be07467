package app.backup

/** The version of the backup being restored, as read from its header. */
class VersionInfo {
    companion object {
        @JvmStatic fun getBackupVersion() = BackupManager.getVersion()
    }
}
