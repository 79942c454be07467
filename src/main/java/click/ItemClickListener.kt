/*
 * Forwards an AdapterView item click to an AppClickListener, passing the clicked AppDetail, its
 * view and a source string that is empty unless one is given.
 */
package click

import android.view.View
import android.widget.AdapterView
import app.gl.launcher.AppDetail
import app.gl.launcher.AppPrefs

class ItemClickListener : AdapterView.OnItemClickListener {

	private val listener: AppClickListener?
	private val source: String

	constructor(listener: AppClickListener) {
		this.listener = listener
		source = ""
	}

	constructor(source: String) {
		// AppPrefs.imageCallback is read once, at construction. Later changes to it do not reach
		// this listener.
		this.listener = AppPrefs.imageCallback
		this.source = source
	}

	override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int,
							 id: Long) {
		// Every adapter item must be an AppDetail, or this cast throws ClassCastException.
		val app = adapterView.adapter.getItem(position) as AppDetail
		listener!!.onAppSelected(app, view, source)
	}

	interface AppClickListener {
		fun onAppSelected(app: AppDetail, view: View, source: String)
	}

}
