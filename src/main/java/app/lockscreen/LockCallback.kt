/*
 * Two callbacks through which a lock view reports its outcome to the screen that hosts it.
 */
package app.lockscreen

/** What a lock view reports: the right password, or the way out (forgot / back). */
interface LockCallback {
    fun onUnlocked()
    fun onResetRequested()
}
