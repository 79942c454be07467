package app.gl.launcher

import android.content.Context
import app.setup.IconLoader
import g.app.gl.al.ThemeHelper

/** Loads the folder background that folder and page previews are drawn on into LauncherStore.folderBackground. */
class IconCacheInitializer(context: Context) {
    init {
        LauncherStore.folderBackground = ThemeHelper.drawableToBitmap(IconLoader(context).getIcon(R.drawable.folder_background))
    }
}
