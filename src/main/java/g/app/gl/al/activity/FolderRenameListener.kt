/*
 * Handles the text submitted in a folder-name input dialog shown by HomeActivity. An unchanged
 * name is accepted without any update, and a name containing a bracket or "!" is rejected with an
 * error message. Any other name is shown, saved and refreshed. Where it is saved depends on
 * AppPrefs.openFolderId: an id that HomeActivity.isFolderId accepts updates its label in
 * drag_drop_table, and any other id updates the folder table and is reported to AppPrefs.host.
 */
package g.app.gl.al.activity

import app.setup.DatabaseManager
import app.gl.launcher.AppPrefs
import app.gl.launcher.InputDialog
import app.gl.launcher.R

class FolderRenameListener internal constructor(private val originalName: String, 
                                                    private val activity: HomeActivity) : 
                                                        InputDialog.InputListener {
    /**
     * Returns true for an unchanged or accepted name, and false only when the text is rejected.
     */
    override fun onSubmit(text: String): Boolean {
        if (originalName == text)
            return true
        else if (text.contains("[") || text.contains("]") || text.contains("!")) {
            activity.getFolderNameDialog()!!.setErrorMessage(activity.getString(R.string.invalid_characters))
            return false
        }
        else {
            // Empty text is replaced by the unnamed_folder string, so an empty name is never
            // stored or shown.
            val name = if (text == "") activity.getString(R.string.unnamed_folder) else text
            activity.updateFolderName(name)
            
            if (HomeActivity.isFolderId(AppPrefs.openFolderId!!)) {
                DatabaseManager.instance.viewDb.execSQL("UPDATE drag_drop_table SET label=? WHERE pname=?",
                                arrayOf<Any?>(name, AppPrefs.openFolderId))
                activity.refreshAllPages()
                activity.refreshDrawer()
                activity.refreshGrid()
                return true
            }
            DatabaseManager.instance.folderDb.execSQL("UPDATE folder SET name=? WHERE id=?",
                                arrayOf<Any?>(name, AppPrefs.openFolderId))
            activity.refreshAllPages()
            AppPrefs.host!!.onAppAdded(AppPrefs.openFolderId!!, AppPrefs.folderPackage, null, name, false)
            activity.refreshGrid()
            return true
        }
    }
}
