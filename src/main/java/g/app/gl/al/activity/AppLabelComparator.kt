/*
 * Compares AppItem labels with case-insensitive String comparison, so "mail" and "Mail" compare
 * equal.
 */
package g.app.gl.al.activity

import app.gl.launcher.AppItem

/**
 * Orders apps by label, ignoring case; a null label throws.
 */
internal object AppLabelComparator : Comparator<AppItem> {
    override fun compare(app1: AppItem, app2: AppItem): Int {
        return app1.label!!.compareTo(app2.label!!, true)
    }
}
