package g.app.gl.al.numberpicker

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/** The column picker: the platform's NumberPicker with the launcher's value-changed listener. */
class HorizontalNumberPicker(context: Context, attrs: AttributeSet?) : NumberPicker(context, attrs) {

    interface HorizontalOnValueChangedListener {
        fun onValueChanged(numberPicker: HorizontalNumberPicker, oldVal: Int, newVal: Int)
    }

    fun setOnValueChangedListener(listener: HorizontalOnValueChangedListener) =
        super.setOnValueChangedListener { _, old, new -> listener.onValueChanged(this, old, new) }
}
