/*
 * Keeps one colour as a persisted int. It is restored or defaulted in onSetInitialValue, painted
 * onto the swatch at bind time, and replaced when the dialog reports a choice.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.gl.launcher.R
import previewHost.ColorPickerDialog

/**
 * Same storage and preview as ColourPickerPreference, but picks through ColorPickerDialog and stores
 * the chosen colour with no alpha adjustment.
 */
class ColourPickerPreferenceNoAlpha(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

  var value: Int = 0

  init {
    this.widgetLayoutResource = R.layout.item_colour_picker
  }

  override fun onSetInitialValue(restoreValue: Boolean, rawDefaultValue: Any?) {
    if (restoreValue) {
      this.value = getPersistedInt(this.value)
    } else {
      this.value = rawDefaultValue as Int
      persistInt(this.value)
    }
  }

  /**
   * Reads the XML default as an integer, falling back to 0, and that value is then handed to
   * onSetInitialValue.
   */
  override fun onGetDefaultValue(a: TypedArray, index: Int): Any? = a.getInteger(index, 0)

  override fun onBindViewHolder(view: PreferenceViewHolder) {
    super.onBindViewHolder(view)

    // The swatch is optional: if the widget layout has no such view, binding skips the preview.
    view.findViewById(R.id.colour_preview_tv)?.let {
      it.setBackgroundColor(this.value)
      it.invalidate()
    }
  }

  override fun onClick() {

    val context = this.context
    val currentColour = value

    val dialog = ColorPickerDialog(context, currentColour, object : ColorPickerDialog.OnColorSelectedListener {
      override fun onColorSelected(dialog: ColorPickerDialog, selectedColor: Int) {
        // A change listener returning false vetoes the pick, so nothing is stored or redrawn.
        if (!callChangeListener(selectedColor)) {
          return
        }

        this@ColourPickerPreferenceNoAlpha.value = selectedColor
        persistInt(this@ColourPickerPreferenceNoAlpha.value)
        notifyChanged()
      }
    })

    dialog.show()
  }
}
