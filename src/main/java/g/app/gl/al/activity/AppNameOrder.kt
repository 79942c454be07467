/*
 * Offers the same case-insensitive label order as a Kotlin function type. It can be wrapped in
 * Comparator(...), as HomeActivity.loadApps does, or called directly through compareNames.
 */
package g.app.gl.al.activity

import app.gl.launcher.AppItem

/**
 * Case-insensitive label order; a null label throws NullPointerException.
 */
internal object AppNameOrder : (AppItem, AppItem) -> Int {
    fun compareNames(lhs: AppItem, rhs: AppItem): Int {
        return lhs.label!!.compareTo(rhs.label!!, ignoreCase = true)
    }

    override fun invoke(lhs: AppItem, rhs: AppItem): Int = compareNames(lhs, rhs)
}
