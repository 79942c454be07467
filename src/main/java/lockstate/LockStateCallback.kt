/*
 * Declares abstract calls reporting unlock, close, show and hide; all but onUnlock take an animate
 * flag.
 */
package lockstate

import androidx.fragment.app.FragmentActivity

/** The lock screen activity's state, as the lock service drives it. */
interface LockStateCallback {
    fun onUnlock()
    fun onClose(animate: Boolean)
    fun onShow(activity: FragmentActivity, animate: Boolean)
    fun onHide(animate: Boolean)
}
