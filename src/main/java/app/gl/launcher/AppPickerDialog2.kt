/*
 * Shows a dark-themed dialog listing launchable shortcuts in a grid, sorted by label ignoring
 * case. It reports the tapped entry to the listener together with the mWhich string given at
 * construction. Construction does all the work: init loads the hidden package names first, because
 * showPicker filters against them while it builds the grid. AppGridAdapter binds each AppInfo's
 * icon and label into a cell, and a tap cancels the dialog before the callback runs.
 */
package app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

class AppPickerDialog2(private val mContext: Context, private val mlistener: AppPickedListener, private val mWhich: String) {

    private var dialog: AlertDialog? = null
    /**
     * Package names are copied once from AppPrefs at construction, so later changes to that
     * preference are not seen by this dialog.
     */
    private val hiddenPackageList = ArrayList<String>()

    init {
        loadHiddenPackages()
        showPicker()
    }

    private fun loadHiddenPackages() {
        // Throws if AppPrefs.hiddenPackages is null.
        hiddenPackageList.addAll(AppPrefs.hiddenPackages!!)
    }

    private fun showPicker() {
        // Cancels any dialog this instance already showed. On the call from init, dialog is still
        // null, so nothing happens.
        dialog?.cancel()
        val builder = AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        LayoutInflater.from(mContext).inflate(R.layout.app_picker, null, false).apply {
            isClickable = false
            findViewById<TextView>(R.id.app_picker_title).setText(R.string.widget)
            builder.setView(this)
            findViewById<GridView>(R.id.app_picker_grid).apply {

                val allApps = ShortcutCollector.getAllShortcuts(mContext.packageManager)
                if (!AppPrefs.hiddenAppsListed) {
                    val hiddenApps = ArrayList<AppInfo>()
                    for (app in allApps) {
                        val info = app.getComponent()!!
                        // Apps are matched by package name, so every entry from a hidden package
                        // is removed. This filter runs only while AppPrefs.hiddenAppsListed is false.
                        if (hiddenPackageList.contains(info.packageName)) hiddenApps.add(app)
                    }
                    // Matches are gathered first and removed after the loop ends, so the list is
                    // not changed while it is being iterated.
                    allApps.removeAll(hiddenApps)
                }
                // Labels are compared ignoring case, so "camera" sorts before "Clock". A null
                // label throws.
                allApps.sortWith(Comparator { a, b -> LabelComparator.compareNames(a!!, b!!) })
                adapter = AppGridAdapter(allApps, this@AppPickerDialog2, mContext)

                onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
                    dialog!!.cancel()
                    // position indexes the sorted, filtered list handed to the adapter, so the
                    // item is the AppInfo the user saw in that cell.
                    mlistener.onAppPicked(parent.adapter.getItem(position) as AppInfo, mWhich)
                }
            }

        }

        dialog = builder.create()
        dialog!!.show()
    }

    private object LabelComparator {
        fun compareNames(a: AppInfo, b: AppInfo): Int {
            val l1 = a.label!!
            val l2 = b.label!!

            return l1.compareTo(l2, ignoreCase = true)
        }
    }

    class AppGridAdapter(val items: List<AppInfo>, val picker: AppPickerDialog2, context: Context) : ArrayAdapter<AppInfo>(context, R.layout.app_list_item, items) {

        override fun getItemViewType(position: Int): Int {
            // Each position is its own view type, so the grid only passes back a convertView that
            // was last used for the same position.
            return position
        }

        /**
         * Taken from count when the adapter is set, which must be at least one type per item for
         * the per-position types above; an empty list still has one type, as the grid needs.
         */
        override fun getViewTypeCount(): Int {
            return maxOf(count, 1)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The layout is inflated without a parent. A recycled view is bound again anyway, so
            // the icon and label always match items[position].
            val v = convertView ?: LayoutInflater.from(picker.mContext).inflate(R.layout.app_list_item, null, false)

            val icon = v.findViewById<ImageView>(R.id.app_list_item_icon)
            val label = v.findViewById<TextView>(R.id.app_list_item_name)
            icon.setImageDrawable(items[position].icon)
            label.text = items[position].label
            return v
        }
    }

    interface AppPickedListener {
        fun onAppPicked(app: AppInfo, type: String)
    }
}
