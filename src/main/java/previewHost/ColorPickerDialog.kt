/*
 * Builds an alert dialog whose colour lives in two places: the square view's HSV float array and
 * the alpha bar's progress. The constructor splits the starting colour into both. It wires one
 * listener to both bars and a touch handler to the square, and each change rebuilds the colour
 * through getColor and repaints the preview. OK passes the colour at that moment to the listener,
 * and Cancel closes without calling it.
 */
package previewHost

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import app.gl.launcher.R
import g.app.gl.al.clrpicker.SelectColourSqure

/**
 * The launcher's colour picker: a hue bar, the saturation/value square and an alpha bar. OK
 * reports the colour to the listener.
 */
class ColorPickerDialog(context: Context, color: Int, private val listener: OnColorSelectedListener) {

    interface OnColorSelectedListener {
        fun onColorSelected(dialog: ColorPickerDialog, selectedColor: Int)
    }

    private val view = LayoutInflater.from(context).inflate(R.layout.colour_picker_dialog, null, false)
    private val square: SelectColourSqure = view.findViewById(R.id.colourSquare)
    private val hueBar: SeekBar = view.findViewById(R.id.hueBar)
    private val alphaBar: SeekBar = view.findViewById(R.id.alphaBar)
    private val preview: View = view.findViewById(R.id.colourPreview)
    private val dialog = AlertDialog.Builder(context).setView(view)
        .setPositiveButton(android.R.string.ok) { _, _ -> listener.onColorSelected(this, getColor()) }
        .setNegativeButton(android.R.string.cancel, null)
        .create()

    init {
        // The square's hsv array is the picker's state: the hue bar sets [0], a touch [1] and [2].
        Color.colorToHSV(color, square.hsv)
        // Hue is in degrees and is truncated for the bar; it is set before the listener is
        // attached, so the preview is painted explicitly at the end of init.
        hueBar.progress = square.hsv[0].toInt()
        alphaBar.progress = Color.alpha(color)
        val barListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only the hue bar writes the array, while the alpha bar's value is read by
                // getColor. fromUser is ignored, so programmatic changes repaint too.
                if (seekBar === hueBar) square.setHue(progress.toFloat())
                preview.setBackgroundColor(getColor())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }
        hueBar.setOnSeekBarChangeListener(barListener)
        alphaBar.setOnSeekBarChangeListener(barListener)
        square.setOnTouchListener(SquareTouch())
        preview.setBackgroundColor(getColor())
    }

    private inner class SquareTouch : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val hsv = square.hsv
            // A touch at (50, 150) on a 200 by 200 square gives saturation 0.25 and value 1 - 0.75
            // = 0.25; points outside the view clamp to its edges.
            hsv[1] = (event.x / v.width).coerceIn(0f, 1f)
            hsv[2] = 1f - (event.y / v.height).coerceIn(0f, 1f)
            preview.setBackgroundColor(getColor())
            return true
        }
    }

    private fun getColor(): Int = Color.HSVToColor(alphaBar.progress, square.hsv)

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
