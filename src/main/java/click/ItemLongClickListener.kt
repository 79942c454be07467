/*
 * Forwards an item long press to an AppLongClickListener along with the AppDetail at that position
 * and the fixed source "hide". The listener's result is returned as whether the long press was
 * consumed.
 */
package click

import android.view.View
import android.widget.AdapterView
import app.gl.launcher.AppDetail

class ItemLongClickListener(private val longClickListener: AppLongClickListener) : AdapterView.OnItemLongClickListener {

	private val source = "hide"

	override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int,
								 id: Long): Boolean {
		val app = adapterView.adapter.getItem(position) as AppDetail
		return longClickListener.onAppLongSelected(app, view, source)
	}

	interface AppLongClickListener {
		fun onAppLongSelected(app: AppDetail, view: View, source: String): Boolean
	}

}
