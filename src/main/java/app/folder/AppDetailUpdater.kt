package app.folder

import app.dock.ShortcutStore
import app.gl.launcher.AppDetail
import app.gl.launcher.LauncherStore
import app.setup.DatabaseManager

/** Stores an item's place (anchorId) in its folder: a home folder's x column, else folderapps' position. */
object AppDetailUpdater {
    fun update(app: AppDetail) {
        if (app.itemType == LauncherStore.pageItemType) ShortcutStore.INSTANCE.updateX(app)
        else DatabaseManager.folderDb.execSQL("UPDATE folderapps SET position=? WHERE id=? AND pname=? AND cname=?",
            arrayOf<Any?>(app.anchorId, app.parentId, app.key, app.summary))
    }
}
