package g.app.gl.fingerprint

import android.content.Context
import android.graphics.PorterDuff
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity

/**
 * The fingerprint mark of the lock views. It listens through the platform's FingerprintManager
 * and passes on what that reports; it stays hidden where no sensor or no enrolled finger is.
 */
@Suppress("DEPRECATION")
class FingerPrintView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    interface FingerPrintListener {
        fun onSuccess()
        fun showError()
        fun shake()
        /** code is the platform's error code, or HELP for a hint while reading. */
        fun showMessage(error: Int, textErr: String?)

        object LOCKOUT {
            fun code() = FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
        }

        companion object {
            const val HELP = -1
        }
    }

    private var signal: CancellationSignal? = null

    fun startListening(activity: FragmentActivity?, listener: FingerPrintListener, color: Int) {
        stopListening()
        val manager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
        if (manager == null || !manager.isHardwareDetected || !manager.hasEnrolledFingerprints()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        val cancel = CancellationSignal()
        signal = cancel
        manager.authenticate(null, cancel, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                signal = null
                listener.onSuccess()
            }

            override fun onAuthenticationFailed() {
                listener.showError()
                listener.shake()
            }

            override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) {
                listener.showMessage(FingerPrintListener.HELP, helpString?.toString())
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                signal = null
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) listener.showMessage(errorCode, errString?.toString())
            }
        }, null)
    }

    fun stopListening() {
        signal?.cancel()
        signal = null
    }
}
