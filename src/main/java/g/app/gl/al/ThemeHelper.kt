/*
 * Maps the stored THEME preference to colors, resource numbers and view visibility, writes
 * matching dialog colors back into the same preferences, and converts between drawables, bitmaps
 * and PNG byte arrays. Each getter reads THEME again on every call, so a changed preference shows
 * on the next call with no cached state. The image helpers chain: drawableToBitmap feeds
 * bitmapToPngBytes, and decodeBitmap or decodeDrawable turn those bytes back into images.
 * setupCustomActionBar combines several theme getters to style an activity's action bar.
 */
package g.app.gl.al

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import app.gl.launcher.AppPrefs
import app.gl.launcher.R

import java.io.ByteArrayOutputStream

// THEME preference: 0 = light, 1 = dark gray, anything else = black.
object ThemeHelper {

    /**
     * Opaque ARGB values written as Long literals above Int.MAX_VALUE; toInt() turns them into the
     * negative Ints that Android uses for colors with alpha 0xFF.
     */
    private const val ITEM_OTHER_BACK_CLR = 0xFFF9F9F9.toInt()
    private const val DK_GRAY = 0xFF363636.toInt()

    fun getThemeBackgroundColor(): Int = when (AppPrefs.prefs.getInt("THEME", 0)) {
        0 -> ITEM_OTHER_BACK_CLR
        1 -> DK_GRAY
        else -> Color.BLACK
    }

    fun getThemeTextColor(): Int = getTextColorForTheme(AppPrefs.prefs.getInt("THEME", 0))

    fun getTextColorForTheme(theme: Int): Int = when (theme) {
        0 -> Color.BLACK
        else -> Color.WHITE
    }

    fun getThemeAccentColor(): Int = when (AppPrefs.prefs.getInt("THEME", 0)) {
        0 -> DK_GRAY
        else -> Color.YELLOW
    }

    fun getThemeStyleRes(): Int = when (AppPrefs.prefs.getInt("THEME", 0)) {
        0 -> 2132017168
        1 -> 2132017167
        else -> 2132017166
    }

    fun getThemeDrawableRes(): Int = getDrawableResForTheme(AppPrefs.prefs.getInt("THEME", 0))

    fun getDrawableResForTheme(theme: Int): Int = when (theme) {
        0 -> 2131231144
        else -> 2131231145
    }

    fun getThemeHighlightColor(): Int = when (AppPrefs.prefs.getInt("THEME", 0)) {
        // Themes 0 and 1 share the opaque orange highlight, and every other value falls back to
        // black.
        0, 1 -> 0xFFFF8000.toInt()
        else -> Color.BLACK
    }

    fun getCurrentThemeColors(): IntArray = getColorsForTheme(AppPrefs.prefs.getInt("THEME", 0))

    /**
     * Builds a new two-element array on each call, with the background at index 0 and the text
     * color at index 1; these are the same pairs that applyDialogTheme stores.
     */
    fun getColorsForTheme(theme: Int): IntArray = when (theme) {
        0 -> intArrayOf(ITEM_OTHER_BACK_CLR, Color.BLACK)
        1 -> intArrayOf(DK_GRAY, Color.WHITE)
        else -> intArrayOf(Color.BLACK, Color.WHITE)
    }

    fun getThemeIconRes(): Int = if (AppPrefs.prefs.getInt("THEME", 0) == 0) {
        2131230840
    } else {
        2131230839
    }

    fun getSubtitleVisibility(): Int = when (AppPrefs.prefs.getInt("THEME", 0)) {
        0, 1 -> View.GONE
        else -> View.VISIBLE
    }

    /**
     * Defaults to the stored theme. All four text-like keys get one text color, and DALERTTHEME is
     * 5 only for theme 0, so theme 1 and the black theme both store 4.
     */
    fun applyDialogTheme(theme: Int = AppPrefs.prefs.getInt("THEME", 0)) {
        val background: Int
        val text: Int
        when (theme) {
            0 -> {
                background = ITEM_OTHER_BACK_CLR
                text = Color.BLACK
            }
            1 -> {
                background = DK_GRAY
                text = Color.WHITE
            }
            else -> {
                background = Color.BLACK
                text = Color.WHITE
            }
        }
        // The edit extension writes all six values through one editor batch rather than six
        // separate writes.
        AppPrefs.prefs.edit {
            putInt("DALERTTITLECLR", text)
            putInt("DALERTTXTCLR", text)
            putInt("DALERTBTNCLR", text)
            putInt("DALERTICCLR", text)
            putInt("DALERTBKCLR", background)
            putInt("DALERTTHEME", if (theme == 0) 5 else 4)
        }
    }

    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // A drawable with no intrinsic size, such as a ColorDrawable reporting -1, is drawn into a
        // 1x1 bitmap, because createBitmap rejects zero or negative sizes.
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    fun bitmapToPngBytes(bitmap: Bitmap?): ByteArray? {
        if (bitmap == null) return null
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect; the whole encoded image is held
        // in memory.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    fun drawableToPngBytes(drawable: Drawable?): ByteArray? =
        drawable?.let { bitmapToPngBytes(drawableToBitmap(it)) }

    fun decodeBitmap(data: ByteArray?): Bitmap? = try {
        // A null array throws at the !! and is caught, which returns null; bytes the factory
        // cannot decode also produce null.
        BitmapFactory.decodeByteArray(data!!, 0, data.size)
    } catch (e: Exception) {
        null
    }

    fun bitmapToDrawable(context: Context, bitmap: Bitmap): Drawable =
        BitmapDrawable(context.resources, bitmap)

    fun decodeDrawable(context: Context, data: ByteArray?): Drawable? = try {
        val bitmap = BitmapFactory.decodeByteArray(data!!, 0, data.size)
        // decodeByteArray returns null for unreadable data, and let passes that null through as a
        // null Drawable.
        bitmap?.let { BitmapDrawable(context.resources, it) }
    } catch (e: Exception) {
        null
    }

    /**
     * Takes its context from AppPrefs.repository, so callers need not pass one.
     */
    fun decodeAppDrawable(data: ByteArray?): Drawable? =
        decodeDrawable(AppPrefs.repository.context, data)

    fun setupCustomActionBar(activity: AppCompatActivity) {
        // Activities without a support action bar are left unchanged.
        val actionBar = activity.supportActionBar ?: return
        val titleView = activity.layoutInflater.inflate(2131558619, null)
        titleView.findViewById<TextView>(R.id.tv_description).text = activity.title
        // GONE, taking no layout space, for themes 0 and 1; visible only for other themes.
        titleView.findViewById<View>(R.id.tv_price).visibility = getSubtitleVisibility()
        // Turns on custom view display and turns off the default title, up arrow and home icon, so
        // only the inflated view shows; the view is attached after these flags are set.
        actionBar.setDisplayShowCustomEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayHomeAsUpEnabled(false)
        actionBar.setDisplayShowHomeEnabled(false)
        actionBar.setBackgroundDrawable(ColorDrawable(getThemeHighlightColor()))
        actionBar.customView = titleView
    }
}
