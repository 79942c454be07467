/*
 * Supplies the rows of the about dialog's licence list. Each row gets its title and its
 * description from two arrays at the same index, and both texts are tinted with one colour. The
 * ArrayAdapter is backed by titles, so descriptions must be at least as long as titles.
 */
package app.gl.launcher

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class LicenseAdapter(private val titles: Array<String>, private val aboutDialog: AboutDialog,
                     private val descriptions: Array<String>, private val color: Int, context: Context)
    : ArrayAdapter<String>(context, R.layout.license_item, titles)
{
    /**
     * A scratch reference, reused inside getView for the description view and then the title view.
     */
    private var text: TextView? = null

    /**
     * Each position is its own view type, so a recycled row is only handed back for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Matches getItemViewType: one view type per row, count in all.
     */
    override fun getViewTypeCount(): Int {
        return count
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null)
            // Rows are inflated with the context held by aboutDialog.
            convertView = LayoutInflater.from(aboutDialog.context).inflate(R.layout.license_item, null, false)

        text = convertView!!.findViewById(R.id.licensedescription)
        (text as TextView).text = descriptions[position]
        (text as TextView).setTextColor(color)

        text = convertView.findViewById(R.id.licencetitleid)
        ( text as TextView).text = titles[position]
        (text as TextView).setTextColor(color)
        return convertView
    }
}
