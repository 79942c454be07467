/*
 * Lets the user pick a gesture size with a seek bar and previews it as an image whose width and
 * height are twice the progress, in pixels. Binding sizes the container, restores the bar and
 * label from the stored value, and installs a listener. Dragging only updates the preview and
 * label, while releasing the bar stores the progress and calls notifyChanged.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.gl.launcher.R

class GestureSizeSeekBar(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

  private var value: Int = 0

  init {
    this.layoutResource = R.layout.item_gesture_size
  }

  override fun onSetInitialValue(restoreValue: Boolean, rawDefaultValue: Any?) {
    if (restoreValue) {
      this.value = getPersistedInt(this.value)
    } else {
      this.value = rawDefaultValue as Int
      persistInt(this.value)
    }
  }

  override fun onGetDefaultValue(a: TypedArray, index: Int): Any? = a.getInteger(index, 0)

  /**
   * Tapping the row does nothing; the value changes only through the seek bar.
   */
  override fun onClick() {

  }

  /**
   * Converts density-independent pixels to pixels and truncates the fraction: 15 dp at density 1.5
   * gives 22.5, returned as 22.
   */
  private fun dpToPx(context: Context, dp: Int): Int {
    val px = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
      context.resources.displayMetrics
    )
    return px.toInt()
  }

  override fun onBindViewHolder(view: PreferenceViewHolder) {
    super.onBindViewHolder(view)

    val tv = view.findViewById(R.id.progress_tv) as TextView
    val seekBar = view.findViewById(R.id.sample_sb) as SeekBar
    val imageView = view.findViewById(R.id.sample_image) as ImageView
    val swipeSampleContainer = view.findViewById(R.id.swipe_sample_container)

    // The bar's upper bound in pixels. At density 2 it is 30, and the container becomes 20 + 30 =
    // 50 px square.
    val maximum = dpToPx(view.itemView.context, 15)
    val params = swipeSampleContainer.layoutParams as LinearLayout.LayoutParams
    val containerSize = dpToPx(view.itemView.context, 10) + maximum
    params.width = containerSize
    params.height = containerSize
    swipeSampleContainer.layoutParams = params

    val sampleParams = imageView.layoutParams as LinearLayout.LayoutParams
    sampleParams.width = this.value * 2
    sampleParams.height = this.value * 2
    imageView.layoutParams = sampleParams

    seekBar.progress = this.value
    // Shown as a percentage of the maximum using integer division: value 15 of maximum 30 shows
    // 50.
    tv.text = String.format(view.itemView.context.getString(R.string.label_progress), value * 100 / maximum)

    seekBar.max = maximum
    seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        tv.text = String.format(seekBar.context.getString(R.string.label_progress), progress * 100 / maximum)

        sampleParams.width = progress * 2
        sampleParams.height = progress * 2
        imageView.layoutParams = sampleParams
      }

      override fun onStartTrackingTouch(seekBar: SeekBar) {}

      override fun onStopTrackingTouch(seekBar: SeekBar) {
        value = seekBar.progress
        persistInt(value)
        notifyChanged()
      }
    })
  }
}
