package g.app.gl.al.numberpicker

import android.content.Context
import android.util.AttributeSet

/** The platform's NumberPicker with the launcher's value-changed listener. */
class NumberPicker(context: Context, attrs: AttributeSet?) : android.widget.NumberPicker(context, attrs) {

    interface OnValueChangedListener {
        fun onValueChanged(numberPicker: NumberPicker, oldVal: Int, newVal: Int)
    }

    fun setOnValueChangedListener(listener: OnValueChangedListener) =
        super.setOnValueChangedListener { _, old, new -> listener.onValueChanged(this, old, new) }
}
