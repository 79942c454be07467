/*
 * Stores an integer text size chosen with a seek bar whose range comes from the layout. Binding
 * restores the bar and label. Dragging only relabels, and releasing the bar persists the progress
 * and calls notifyChanged.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.gl.launcher.R

class SeekbarPref(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

  private var value: Int = 0

  init {
    this.layoutResource = R.layout.item_text_size
  }

  override fun onSetInitialValue(restoreValue: Boolean, rawDefaultValue: Any?) {
    if (restoreValue) {
      this.value = getPersistedInt(this.value)
    } else {
      // Without a restored value, the XML default, read by onGetDefaultValue with 0 as fallback,
      // is stored immediately.
      this.value = rawDefaultValue as Int
      persistInt(this.value)
    }
  }

  override fun onGetDefaultValue(a: TypedArray, index: Int): Any? = a.getInteger(index, 0)

  override fun onClick() {

  }

  override fun onBindViewHolder(view: PreferenceViewHolder) {
    super.onBindViewHolder(view)

    val tv = view.findViewById(R.id.text) as TextView
    val seekBar = view.findViewById(R.id.text_size_sb) as SeekBar

    seekBar.progress = this.value

    // The label shows ten times the stored step, so progress 5 is shown as 50.
    tv.text = String.format(view.itemView.context.getString(R.string.label_text_size), value * 10)

    seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        tv.text = String.format(seekBar.context.getString(R.string.label_text_size), progress * 10)
      }

      override fun onStartTrackingTouch(seekBar: SeekBar) {}

      // Persisting only when the touch ends writes one value per drag instead of one per step.
      override fun onStopTrackingTouch(seekBar: SeekBar) {
        value = seekBar.progress
        persistInt(value)
        notifyChanged()
      }
    })
  }
}
