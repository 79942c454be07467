/*
 * Declares abstract calls an activity makes to attach itself to the lock overlay, then show, hide
 * or dismiss it.
 */
package lockscreen

import androidx.fragment.app.FragmentActivity

/** The lock service's overlay, as the activities it starts drive it. */
interface LockerCallback {
    fun attachActivity(act: FragmentActivity, fingerprintActivity: Boolean)
    fun showLock()
    fun dismissFakeLock(animate: Boolean)
    fun hideLock(animate: Boolean)
}
