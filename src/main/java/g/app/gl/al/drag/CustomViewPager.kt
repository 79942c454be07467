package g.app.gl.al.drag

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import app.transform.CubeTransformer
import app.transform.FadeTransformer
import app.transform.Rotate90Transformer
import app.transform.RotateFadeTransformer
import app.transform.RotateSlideTransformer
import app.transform.RotateTransformer
import app.transform.ScaleCenterTransformer
import app.transform.SlideTransformer
import app.transform.TiltTransformer
import app.transform.ZoomOutTransformer
import app.transform.ZoomSlideTransformer
import app.transform.ZoomTransformer

/**
 * The home pages' pager; the page transition is the transformer that the PAGEANIM pref names. It
 * takes no touches itself: the home gestures move the pages (the swipe table's page actions).
 */
class CustomViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    interface PageTransformer : ViewPager.PageTransformer

    override fun onInterceptTouchEvent(ev: MotionEvent) = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent) = false

    /** Sets the transition for a PAGEANIM value; 0 (or an unknown value) is the plain slide. */
    fun setPageAnimation(anim: Int) {
        setPageTransformer(false, transformerFor(anim))
    }

    companion object {
        @JvmStatic
        fun transformerFor(anim: Int): PageTransformer? = when (anim) {
            1 -> SlideTransformer()
            2 -> FadeTransformer()
            3 -> CubeTransformer()
            4 -> ZoomTransformer()
            5 -> ZoomOutTransformer()
            6 -> ZoomSlideTransformer()
            7 -> RotateTransformer()
            8 -> Rotate90Transformer()
            9 -> RotateFadeTransformer()
            10 -> RotateSlideTransformer()
            11 -> ScaleCenterTransformer()
            12 -> TiltTransformer()
            else -> null
        }
    }
}
