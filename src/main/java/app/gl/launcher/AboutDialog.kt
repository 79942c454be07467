/*
 * Builds and shows a dialog, as soon as an instance is constructed, that lists four libraries with
 * their descriptions, tinted to match the saved theme. The init block collects the title and
 * description strings, inflates the layout and hands both arrays to LicenseAdapter, which reads
 * the context back through this class. Tapping a row opens that library's web page in a viewer
 * activity, and the close button cancels the dialog. The titles array, the descriptions array and
 * the positions in openLinkAt are matched by index alone, so their order must stay in step.
 */
package app.gl.launcher

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

class AboutDialog(context: Context) {
    /**
     * Internal so that LicenseAdapter can inflate its rows with this same context.
     */
    internal val context: Context
    /**
     * Assigned at the end of init. dismissDialog relies on it being non-null, and that holds
     * because the close button can only be tapped after show.
     */
    private var dialog: AlertDialog? = null

    private fun dismissDialog(view: View?) {
        dialog!!.cancel()
    }

    /**
     * Position is the row index, so rows 0 to 3 follow the order of titles. Any other position
     * does nothing.
     */
    private fun openLinkAt(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (position) {
            0 -> openUrl("https://developer.android.com/topic/libraries/support-library/")
            1 -> openUrl("https://github.com/yukuku/ambilwarna")
            2 -> openUrl("https://github.com/aritraroy/PatternLockView")
            3 -> openUrl("https://github.com/google/material-design-icons")
        }
    }

    /**
     * The flags start the viewer as a new document task each time (MULTIPLE_TASK with
     * NEW_DOCUMENT) and drop it from history once the user leaves it (NO_HISTORY).
     */
    private fun openUrl(url: String) {// instantiate the url object
        val uri = Uri.parse(url)

        // instantiate the intent object
        val intent: Intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

        // try starting the intent, or show an error message
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Any failure to start the activity, such as no app handling the URI, is reported by a
            // long toast rather than thrown.
            Toast.makeText(context, R.string.cannot_open_url, Toast.LENGTH_LONG).show()
        }
    }

    init {
        this.context = context
        // Index i of titles pairs with index i of description in LicenseAdapter and with position
        // i in openLinkAt.
        val titles = arrayOf(context.getString(R.string.about_support_lirary), context.getString(R.string.obtain_dialog_library),
                context.getString(R.string.pattern_lock_view), context.getString(R.string.material_icons))

        val description = arrayOf(context.getString(R.string.about_support_lirary_details), context.getString(R.string.obtain_dialog_library_details),
                context.getString(R.string.pattern_lock_view_details), context.getString(R.string.about_material_icons_details))
        val v = LayoutInflater.from(context).inflate(R.layout.about_dialog, null, false)
        // A saved THEME of 0 gives black text here and the light dialog theme at the builder
        // below. Any other value gives white text and the dark theme.
        val color = if ((AppPrefs.prefs.getInt("THEME", 0) == 0)) Color.BLACK else Color.WHITE
        (v.findViewById<View>(R.id.about_app_ok) as Button).setTextColor(color)
        (v.findViewById<View>(R.id.about_app_ok) as Button).setText(R.string.close)
        (v.findViewById<View>(R.id.about_app_title) as TextView).setTextColor(color)
        (v.findViewById<View>(R.id.about_app_title) as TextView).setText(R.string.licences)

        // Only the licence list is shown, so the version row is hidden.
        v.findViewById<View>(R.id.launcher_version).visibility = View.GONE
        v.findViewById<View>(R.id.about_app_ok).setOnClickListener { view -> dismissDialog(view) }

        // Passing this lets the adapter reach the context when it inflates rows.
        val licenseAdapter = LicenseAdapter(titles, this, description, color, context)
        val licenseListView = v.findViewById<View>(R.id.licenses) as ListView
        licenseListView.setDivider(null)
        licenseListView.adapter = licenseAdapter
        licenseListView.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view, position, id -> openLinkAt(parent, view, position, id) }
        if (dialog != null)
            dialog!!.cancel()

        val theme = if ((AppPrefs.prefs.getInt("THEME", 0) == 0)) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK
        // The dialog is created and shown inside init, so constructing an AboutDialog is enough to
        // display it.
        dialog = AlertDialog.Builder(context, theme).setView(v).create()
        dialog!!.show()
    }
}
