/*
 * Shows a colour swatch beside a preference and lets the user change it through ColorPickerDialog,
 * storing the result as a persisted int. The value is loaded in onSetInitialValue and drawn in
 * onBindViewHolder. The dialog listener set up in onClick replaces it, persists it and calls
 * notifyChanged so the swatch is rebound.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.gl.launcher.R
import previewHost.ColorPickerDialog

class ColourPickerPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

  /**
   * Current ARGB colour, read both by the swatch at bind time and as the dialog's starting colour.
   */
  var value: Int = 0

  init {
    this.widgetLayoutResource = R.layout.item_colour_picker
  }

  override fun onSetInitialValue(restoreValue: Boolean, rawDefaultValue: Any?) {
    if (restoreValue) {
      this.value = getPersistedInt(this.value)
    } else {
      // With no stored value the XML default is used and written at once, so later reads restore
      // it.
      this.value = rawDefaultValue as Int
      persistInt(this.value)
    }
  }

  override fun onGetDefaultValue(a: TypedArray, index: Int): Any? = a.getInteger(index, 0)

  override fun onBindViewHolder(view: PreferenceViewHolder) {
    super.onBindViewHolder(view)

    view.findViewById(R.id.colour_preview_tv)?.let {
      it.setBackgroundColor(this.value)
      it.invalidate()
    }
  }

  override fun onClick() {

    val context = this.context
    val currentColour = value
    val colourPickerDialog = ColorPickerDialog(context, currentColour, object : ColorPickerDialog.OnColorSelectedListener {
      override fun onColorSelected(dialog: ColorPickerDialog, selectedColor: Int) {
        if (!callChangeListener(selectedColor)) {
          return
        }

        // The card background colour is kept at an alpha of at least 80
        val selectedColourFixed = if (key == "CARDBKGRNDCLR" && Color.alpha(selectedColor) <= 80) {
          Color.argb(80, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor))
        } else {
          selectedColor
        }

        this@ColourPickerPreference.value = selectedColourFixed
        persistInt(this@ColourPickerPreference.value)
        notifyChanged()
      }
    })

    colourPickerDialog.show()
  }
}
