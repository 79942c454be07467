/*
 * Wraps the cutout-mode assignment so callers need no version check; below Android P the
 * parameters are left unchanged.
 */
package compat

import android.os.Build
import android.view.WindowManager

object CutoutCompat {
    /** Sets the window's cutout mode where the platform has one (Android P and later). */
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) params.layoutInDisplayCutoutMode = mode
    }
}
