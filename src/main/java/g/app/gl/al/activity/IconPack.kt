/*
 * Lets the user pick an icon pack and an icon decode factor and turn dynamic icons on or off,
 * keeping every choice in AppPrefs.prefs. On creation it applies the theme and builds a one-row
 * preview grid of app icons from AppPrefs.allApps. It then lists the installed activities found
 * under themeCategories as packs, with the launcher's own entry first. Picking a pack or a factor
 * shows the loading view and writes prefs on a worker thread. Back on the UI thread,
 * Updater.finishRefresh rebuilds the preview icons and hides the loading view.
 */
package g.app.gl.al.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.gl.launcher.AppItem
import app.gl.launcher.AppPrefs
import app.gl.launcher.ChoiceDialog
import app.gl.launcher.R
import g.app.gl.al.ThemeHelper
import g.app.gl.al.custom.MySwitch
import app.setup.IconLoader

class IconPack : AppCompatActivity() {

    private var dynamicSwitch: MySwitch? = null
    private var labelView: TextView? = null
    private var factorView: TextView? = null

    private var loadingView: View? = null
    private var displayItems: MutableList<AppItem>? = null
    /**
     * Index into packs of the current pack. 0 is the built-in default entry, which loadPacks
     * always inserts first.
     */
    private var selectedIndex = 0
    /**
     * Filled in inflate order by IconAdapter.getView. updateIconImages pairs entry i with
     * displayItems[i].
     */
    private var iconViews: MutableList<ImageView>? = null
    /**
     * Set once by applyIconSize, then shared: every newly inflated cell gets these same two
     * instances.
     */
    private var iconLayoutParams: ViewGroup.LayoutParams? = null
    private var itemLayoutParams: FrameLayout.LayoutParams? = null

    private val packs = ArrayList<AppItem>()
    /**
     * True until the first inflated cell has computed the shared sizes. setupGrid sets it again so
     * a new adapter measures again.
     */
    private var layoutPending = true
    private val updater = Updater()

    /**
     * Reached through activity.updater by IconFactorListener, which is a nested class and not an
     * inner one.
     */
    inner class Updater {
        fun finishRefresh() {
            updateIconImages()
            loadingView!!.visibility = View.GONE
        }
    }


    /**
     * Each entry holds the package name in key, the activity class name in summary and the loaded
     * label. Packs are sorted by label, and the default entry is added after sorting so it stays
     * at index 0. selectedIndex then follows the stored ICONPACKPACKAGE. Its default is this app's
     * package, which matches entry 0. A stored package that is no longer installed leaves
     * selectedIndex unchanged.
     */
    private fun loadPacks() {
        val pm = packageManager
        val map = queryPackages(pm)
        val keys = map.keys
        for (packageName in keys) {
            val resInfo = map[packageName]
            val appItem = AppItem()
            appItem.key = resInfo!!.activityInfo.packageName
            appItem.summary = resInfo.activityInfo.name
            appItem.label = resInfo.activityInfo.loadLabel(pm).toString()

            try {
                // Failures are swallowed here, and a null icon falls through to loadIcon just
                // below.
                appItem.icon = pm.getDrawable(appItem.key!!, resInfo.activityInfo.iconResource, null)
            } catch (e: Exception) {
            }

            if (appItem.icon == null) {
                appItem.icon = resInfo.activityInfo.loadIcon(pm)
            }
            packs.add(appItem)
        }
        packs.sortWith(Comparator { first, second -> compareItems(first, second) })
        val homeItem = AppItem()
        homeItem.key = packageName
        homeItem.summary = HomeActivity::class.java.canonicalName
        homeItem.label = getString(R.string.default_dynamic)
        homeItem.icon = IconLoader(this).getIcon(R.mipmap.ic_default_round)
        packs.add(0, homeItem)


        val storedPackage = AppPrefs.prefs.getString("ICONPACKPACKAGE", packageName)
        for (item in packs) {
            if (storedPackage == item.key) {
                selectedIndex = packs.indexOf(item)
                break
            }
        }
    }


    /**
     * Compares case-insensitively, so "alpha" sorts before "Beta". A null label throws.
     */
    private fun compareItems(first: AppItem, second: AppItem) = first.label!!.compareTo(second.label!!, true)

    /**
     * A package matching more than one category keeps the ResolveInfo from the last category
     * queried in themeCategories order.
     */
    private fun queryPackages(pm: PackageManager): HashMap<String, ResolveInfo> {
        // Keyed by package name, so a package with several matching activities or categories
        // appears once.
        val returnMap = HashMap<String, ResolveInfo>()
        for (category in themeCategories) {
            val filter = Intent(Intent.ACTION_MAIN)
            filter.addCategory(category)
            val resInfo = pm.queryIntentActivities(filter, PackageManager.GET_META_DATA)
            for (ri in resInfo) {
                returnMap[ri.activityInfo.packageName] = ri
            }
        }
        return returnMap
    }


    /**
     * apply() updates the in-memory prefs at once and writes to disk in the background.
     */
    private fun saveDynamicIconPref(buttonView: CompoundButton, isChecked: Boolean) {
        AppPrefs.prefs.edit().putBoolean("SHOULDSHOWDYNAMICICON", isChecked).apply()
    }

    /**
     * The item count equals the column count, so the grid shows exactly one row as a preview.
     */
    private fun setupGrid() {
        val grid = findViewById<View>(R.id.gridView) as GridView
        layoutPending = true
        grid.numColumns = AppPrefs.prefs.getInt("COLUMNNO", 4)
        buildDisplayItems(AppPrefs.prefs.getInt("COLUMNNO", 4))
        grid.adapter = IconAdapter(this)
    }

    /**
     * Copies only the icon and label of apps, skipping entries whose summary is
     * AppPrefs.folderPackage, and stops once colNo are collected. It then pads with default
     * placeholders. Example: colNo 4 with 2 non-folder apps gives 2 copies and 2 placeholders. A
     * new list is assigned on each call, while IconAdapter keeps the list it was built with. Later
     * refreshes therefore reach the screen through updateIconImages.
     */
    private fun buildDisplayItems(colNo: Int) {
        displayItems = null
        displayItems = ArrayList()
        for (item in AppPrefs.allApps!!) {
            if (item.summary != AppPrefs.folderPackage) {
                val displayItem = AppItem()
                displayItem.icon = item.icon
                displayItem.label = item.label
                displayItems!!.add(displayItem)
            }
            // Checked after each entry, so folder entries that were skipped don't count toward
            // colNo.
            if (displayItems!!.size >= colNo)
                break
        }
        while (displayItems!!.size < colNo) {
            val iconItem = AppItem()
            iconItem.icon = IconLoader(this).getIcon(R.drawable.ic_app_default)
            iconItem.label = getString(R.string.lock_no_label)
            displayItems!!.add(iconItem)
        }
    }

    /**
     * Binds to displayItems as it is at construction. The init block starts a fresh iconViews so
     * that only this adapter's cells are collected.
     */
    private inner class IconAdapter(context: Context) : ArrayAdapter<AppItem>(context, R.layout.item_layout_2, displayItems!!) {

        private var iconView: ImageView? = null
        private var textView: TextView? = null
        private var itemLayout: LinearLayout? = null

        /**
         * Used as a pixel size, because getView passes COMPLEX_UNIT_PX.
         */
        private var textSize = AppPrefs.prefs.getInt("TXTSIZE", 10)
        private var textColor = AppPrefs.prefs.getInt("TXTCLR", Color.BLACK)

        init {
            iconViews = null
            iconViews = ArrayList()
        }

        /**
         * Sets up and fills a cell only when it inflates a new view. A recycled convertView is
         * returned as it is.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = layoutInflater.inflate(R.layout.item_layout_2, null, false)!!

                iconView = view.findViewById<View>(R.id.icon) as ImageView
                textView = view.findViewById<View>(R.id.label) as TextView
                itemLayout = view.findViewById<View>(R.id.iconLayout) as LinearLayout?

                if (layoutPending)
                    // The first inflated cell supplies its own icon params object, which then
                    // becomes the shared iconLayoutParams.
                    applyIconSize(iconView!!)

                iconView!!.layoutParams = iconLayoutParams
                textView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                textView!!.setTextColor(textColor)
                itemLayout!!.layoutParams = itemLayoutParams

                // A failure while setting the drawable falls back to the default lock icon, and a
                // failing label falls back to the no-label string.
                try {
                    iconView!!.setImageDrawable(displayItems!![position].icon)
                } catch (e: Exception) {
                    iconView!!.setImageResource(R.drawable.lock_app_default)
                }

                try {
                    textView!!.text = displayItems!![position].label
                } catch (e: Exception) {
                    textView!!.setText(R.string.lock_no_label)
                }

                iconViews!!.add(iconView!!)

            }
            return view
        }
    }

    /**
     * Precondition: iconViews must hold at least as many views as displayItems, which is one per
     * column.
     */
    private fun updateIconImages() {
        buildDisplayItems(AppPrefs.prefs.getInt("COLUMNNO", 4))
        var i = 0
        for (item in displayItems!!) {
            iconViews!![i].setImageDrawable(item.icon)
            i++
        }
    }

    /**
     * The icon is square, with both sides set to IMGHEIGHT. The cell height is IMGHEIGHT plus
     * TXTHEIGHT, which with the defaults is 50 + 20 = 70 px. The 50 passed to the constructor is
     * always overwritten.
     */
    private fun applyIconSize(icon: ImageView) {
        iconLayoutParams = icon.layoutParams
        itemLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50)
        iconLayoutParams!!.height = AppPrefs.prefs.getInt("IMGHEIGHT", 50)
        iconLayoutParams!!.width = AppPrefs.prefs.getInt("IMGHEIGHT", 50)
        itemLayoutParams!!.height = AppPrefs.prefs.getInt("IMGHEIGHT", 50) + AppPrefs.prefs.getInt("TXTHEIGHT", 20)
        layoutPending = false
    }

    /**
     * The switch listener is attached before isChecked is set, so the initial set also writes the
     * same value back to prefs. setupGrid runs before loadPacks, and both run synchronously on the
     * UI thread.
     */
    private fun initViews() {
        dynamicSwitch = findViewById<MySwitch>(R.id.isDynamic)
        dynamicSwitch!!.setOnCheckedChangeListener { buttonView, isChecked ->
            saveDynamicIconPref(buttonView, isChecked)
        }
        dynamicSwitch!!.isChecked = AppPrefs.prefs.getBoolean("SHOULDSHOWDYNAMICICON", false)
        labelView = findViewById<View>(R.id.selectedIconPack) as TextView
        labelView!!.text = AppPrefs.prefs.getString("ICONPACKPACKAGELABEL", getString(R.string.default_dynamic))

        factorView = findViewById<View>(R.id.factorLabel) as TextView
        val factorNames = resources.getStringArray(R.array.icon_factors)
        // ICONPACKICONFACTOR, default 1, is used as an index into the icon_factors array.
        factorView!!.text = factorNames[AppPrefs.prefs.getInt("ICONPACKICONFACTOR", 1)]

        loadingView = findViewById<View>(R.id.loadingLayout)

        findViewById<View>(R.id.customActionBar).setBackgroundResource(R.drawable.abc_ab_bottom_solid_dark_holo)
        setupGrid()
        loadPacks()
    }


    fun Nothing(view: View) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme must precede super.onCreate for the theme to take effect on this activity's
        // views.
        setTheme(ThemeHelper.getThemeStyleRes())
        super.onCreate(savedInstanceState)
        // Together with the transparent window background, this lets the wallpaper show behind the
        // layout.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.activity_iconpack)
        findViewById<View>(R.id.backgroundLayout).setBackgroundColor(ThemeHelper.getThemeBackgroundColor())
        ThemeHelper.setupCustomActionBar(this)
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's home/up button simply closes this screen.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * The icons array runs parallel to factorNames, one icon per choice. The listener receives the
     * factor that was stored when the dialog opened.
     */
    fun showDecode(view: View) {
        val factorNames = resources.getStringArray(R.array.icon_factors)
        val selectedFactor = AppPrefs.prefs.getInt("ICONPACKICONFACTOR", 1)
        val icons = intArrayOf(R.drawable.ic_autorenew_white_24dp, R.drawable.ic_one_m_white_24dp, R.drawable.ic_one_m_white_24dp)
        val listener = IconFactorListener(selectedFactor, this, factorNames)
        val label = getString(R.string.androiddecodefactor)
        val dialog = ChoiceDialog(this, listener, label, true, selectedFactor, factorNames, icons, "icon_clarity")
        dialog.showDialog()
    }

    fun showSelector(v: View) {
        val listener = object : ChoiceDialog.ChoiceDialogListener {
            override fun onActionRequested(dialog: ChoiceDialog) {}
            override fun onItemChosen(dialog: ChoiceDialog, which: Int, whichone: String) {
                // Picking the pack that is already selected changes nothing.
                if (selectedIndex == which)
                    return
                selectedIndex = which
                loadingView!!.visibility = View.VISIBLE
                labelView!!.text = packs[which].label

                // Prefs are written off the UI thread. Hiding the loading view must go back to the
                // UI thread through finishRefresh, after the home has loaded the apps with the pack.
                Thread {
                    AppPrefs.prefs.edit()
                            .putString("ICONPACKPACKAGELABEL", packs[which].label)
                            .putString("ICONPACKPACKAGE", packs[which].key)
                            .putBoolean("ICONPACK", packs[which].key != packageName)
                            .apply()
                    // If AppPrefs.host is null, the reload is skipped, but the preview still
                    // refreshes and the loading view hides.
                    runOnUiThread { AppPrefs.host?.onReload(); updater.finishRefresh() }
                }.start()
            }
        }

        val dialog = ChoiceDialog(this, listener, packs, selectedIndex, "ICONPACKPACKAGELABEL")
        dialog.showDialog()
    }

    fun toggleForceDynamic(view: View) {
        dynamicSwitch!!.isChecked = !AppPrefs.prefs.getBoolean("SHOULDSHOWDYNAMICICON", false)
    }

    /**
     * Holds an explicit activity reference. Being nested in IconPack, it may read the private
     * loadingView, factorView and updater.
     */
    class IconFactorListener : ChoiceDialog.ChoiceDialogListener {

        private val currentFactor: Int
        private val activity: IconPack
        private val factorNames: Array<String>

        constructor(initialFactor: Int, context: IconPack, factorNames: Array<String>) {
            this.currentFactor = initialFactor
            this.activity = context
            this.factorNames = factorNames
        }

        override fun onItemChosen(dialog: ChoiceDialog, which: Int, whichone: String) {
            // Compared with the factor stored when the dialog opened, so picking that same entry
            // does nothing.
            if (which == currentFactor)
                return
            activity.loadingView!!.visibility = View.VISIBLE
            activity.factorView!!.text = factorNames[which]

            Thread {
                saveIconFactor(which, activity)
            }.start()
        }

        override fun onActionRequested(dialog: ChoiceDialog) {

        }

        /**
         * Runs on the worker thread started in onItemChosen. Only the UI refresh is posted back to
         * the main thread.
         */
        private fun saveIconFactor(which: Int, activity: IconPack) {
            AppPrefs.prefs.edit().putInt("ICONPACKICONFACTOR", which).apply()
            activity.runOnUiThread { activity.updater.finishRefresh() }
        }
    }

    companion object {
        // Launcher theme categories under which icon packs declare their activities; IconEdit
        // looks for packs under the same ones.
        val themeCategories = arrayOf("com.anddoes.launcher.THEME", "com.teslacoilsw.launcher.THEME", "com.gau.go.launcherex.theme", "org.adw.launcher.THEMES", "org.adw.launcher.icons.ACTION_PICK_ICON")
    }
}
