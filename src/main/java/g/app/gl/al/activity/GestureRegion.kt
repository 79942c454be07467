/*
 * Lets the user choose where a home-screen gesture area sits (top half, bottom half or the whole
 * region) and how far it is inset, and previews the choice as padding on a container. After the
 * first layout pass, initViews measures the container, reads the stored choices from AppPrefs,
 * finds the option buttons by tag and calls computePadding. Each public method that takes a View
 * stores the clicked view's tag in one of three strings, clears the highlight of the buttons it
 * replaces and calls computePadding again. onStop compares the three strings and the switch with
 * the stored values and, only if one differs, commits them and calls onClearAll on the host.
 */
package g.app.gl.al.activity

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.gl.launcher.AppPrefs
import app.gl.launcher.R
import g.app.gl.al.ThemeHelper
import g.app.gl.al.custom.MySwitch

class GestureRegion : AppCompatActivity() {

    /**
     * Filled by computePadding and applied to the container in updateHighlights; they hold pixels,
     * not fractions.
     */
    private var paddingTop: Int = 0
    private var paddingBottom: Int = 0

    private var paddingLeft: Int = 0
    private var paddingRight: Int = 0

    /**
     * These hold the tag strings of the selected buttons. The same strings are stored in prefs and
     * passed to findViewWithTag, so tags, stored values and the comparisons below must stay
     * identical.
     */
    private var position: String? = null
    private var verticalSize: String? = null
    private var horizontalSize: String? = null

    /**
     * Measured once in initViews; every inset is a whole number of eighths of these sizes.
     */
    private var regionHeight: Int = 0
    private var regionWidth: Int = 0

    /**
     * These views are assigned in initViews, not onCreate, so they are only usable after the first
     * layout pass.
     */
    private lateinit var homeOnlySwitch: MySwitch

    private lateinit var container: ViewGroup
    private lateinit var options: ViewGroup

    private lateinit var topBtn: TextView
    private lateinit var bottomBtn: TextView
    private lateinit var fillBtn: TextView

    private lateinit var noneVerticalBtn: TextView
    private lateinit var smallVerticalBtn: TextView
    private lateinit var mediumVerticalBtn: TextView
    private lateinit var largeVerticalBtn: TextView

    private lateinit var noneHorizontalBtn: TextView
    private lateinit var smallHorizontalBtn: TextView
    private lateinit var mediumHorizontalBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so that it applies to the views inflated
        // next.
        setTheme(ThemeHelper.getThemeStyleRes())
        super.onCreate(savedInstanceState)
        hideActionBar()
        setContentView(R.layout.gesture_region)

        container = findViewById(R.id.main)
        options = findViewById(R.id.grid)

        findViewById<View>(R.id.selection_top).setBackgroundResource(ThemeHelper.getThemeIconRes())
        findViewById<View>(R.id.selection_bottom).setBackgroundResource(ThemeHelper.getThemeIconRes())
        findViewById<View>(R.id.interceptor).setBackgroundResource(ThemeHelper.getThemeIconRes())

        // The region's size is only known after the first layout pass
        container.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        initViews()
                        // Removing the listener makes initViews run once. Otherwise every later
                        // layout pass, including those caused by setPadding, would re-read prefs
                        // and discard the user's unsaved choices.
                        container.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
        )
    }

    /**
     * getGlobalVisibleRect gives the container's on-screen visible size, which is the space the
     * padding divides.
     */
    private fun initViews() {
        val rect = Rect()
        container.getGlobalVisibleRect(rect)
        regionHeight = rect.height()
        regionWidth = rect.width()

        // These defaults match those in hasChanges, so if nothing is stored and nothing is
        // touched, onStop saves nothing.
        val currentPosition = AppPrefs.getPrefs().getString("HOMEGESPOSITION", "fill")
        val currentVertical = AppPrefs.getPrefs().getString("HOMEGESVERTICALSIZE", "smallVertical")
        val currentHorizontal = AppPrefs.getPrefs().getString("HOMEGESHORIZONTALSIZE", "smallHorizontal")

        position = currentPosition
        verticalSize = currentVertical
        horizontalSize = currentHorizontal

        // The casts throw if a tag is missing from the options layout or belongs to a view that is
        // not a TextView.
        topBtn = options.findViewWithTag<View>("top") as TextView
        bottomBtn = options.findViewWithTag<View>("bottom") as TextView
        fillBtn = options.findViewWithTag<View>("fill") as TextView

        noneVerticalBtn = options.findViewWithTag<View>("noneVertical") as TextView
        smallVerticalBtn = options.findViewWithTag<View>("smallVertical") as TextView
        mediumVerticalBtn = options.findViewWithTag<View>("mediumVertical") as TextView
        largeVerticalBtn = options.findViewWithTag<View>("largeVertical") as TextView

        noneHorizontalBtn = options.findViewWithTag<View>("noneHorizontal") as TextView
        smallHorizontalBtn = options.findViewWithTag<View>("smallHorizontal") as TextView
        mediumHorizontalBtn = options.findViewWithTag<View>("mediumHorizontal") as TextView

        homeOnlySwitch = findViewById(R.id.home_only)
        homeOnlySwitch.setChecked(AppPrefs.getPrefs().getBoolean("HOMEGESONMAINHONLY", false))

        // Top and bottom fix the vertical inset at half the height, so the vertical-size buttons
        // are disabled. Fill disables only the "none" horizontal option.
        if (position != "fill") {
            setVerticalButtonsEnabled(false)
        } else {
            setNoneHorizontalState(false)
        }
        computePadding()
    }

    /**
     * Clearing the background removes any highlight. When the option is disabled it is also dimmed
     * to half alpha.
     */
    private fun setNoneHorizontalState(enabled: Boolean) {
        noneHorizontalBtn.background = null
        noneHorizontalBtn.alpha = (if (enabled) 1f else 0.5f)
        noneHorizontalBtn.isEnabled = enabled
    }

    /**
     * selection_bottom is dimmed and enabled together with the vertical-size buttons.
     */
    private fun setVerticalButtonsEnabled(enabled: Boolean) {
        findViewById<View>(R.id.selection_bottom).isEnabled = enabled
        findViewById<View>(R.id.selection_bottom).alpha = (if (enabled) 1f else 0.5f)
        noneVerticalBtn.isEnabled = enabled
        smallVerticalBtn.isEnabled = enabled
        mediumVerticalBtn.isEnabled = enabled
        largeVerticalBtn.isEnabled = enabled
    }

    /**
     * Example with width 1080 and height 1920. smallHorizontal gives 1080/8 = 135 on each side.
     * Any other non-none value gives 270. Top gives paddingBottom 960, which leaves only the top
     * half. With fill, mediumVertical gives (1920/8)*2 = 480 at top and bottom. Division happens
     * before multiplication, so a height of 1000 with a large size gives 125*3 = 375.
     */
    private fun computePadding() {
        if (horizontalSize == "noneHorizontal") {
            paddingLeft = 0
            paddingRight = 0
        } else if (horizontalSize == "smallHorizontal") {
            paddingLeft = (regionWidth / 8) * 1
            paddingRight = paddingLeft
        } else {
            paddingLeft = (regionWidth / 8) * 2
            paddingRight = paddingLeft
        }

        if (position == "top") {
            paddingTop = 0
            paddingBottom = regionHeight / 2
        } else if (position == "bottom") {
            paddingBottom = 0
            paddingTop = regionHeight / 2
        } else {
            // A null or unrecognised vertical size gets the largest inset, three eighths.
            if (verticalSize != null) {
                when (verticalSize) {
                    "noneVertical" -> {
                        paddingTop = 0
                        paddingBottom = 0
                    }
                    "smallVertical" -> {
                        paddingTop = (regionHeight / 8) * 1
                        paddingBottom = paddingTop
                    }
                    "mediumVertical" -> {
                        paddingTop = (regionHeight / 8) * 2
                        paddingBottom = paddingTop
                    }
                    else -> {
                        paddingTop = (regionHeight / 8) * 3
                        paddingBottom = paddingTop
                    }
                }
            } else {
                paddingTop = (regionHeight / 8) * 3
                paddingBottom = paddingTop
            }
        }
        // Every path through here ends by refreshing the highlights and the preview padding.
        updateHighlights()
    }

    /**
     * Marks all three current selections but clears none; each handler clears its siblings first.
     * Each string must match a tag under options, because the lookup result is used without a null
     * check.
     */
    private fun updateHighlights() {
        val selectedBackground = R.drawable.selected_background
        options.findViewWithTag<View>(verticalSize).setBackgroundResource(selectedBackground)
        options.findViewWithTag<View>(horizontalSize).setBackgroundResource(selectedBackground)
        options.findViewWithTag<View>(position).setBackgroundResource(selectedBackground)
        this.container.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }

    /**
     * The vertical handlers differ only in which three siblings they clear; the clicked button is
     * highlighted by computePadding.
     */
    fun smallVertical(view: View) {
        verticalSize = view.tag as String
        noneVerticalBtn.background = null
        mediumVerticalBtn.background = null
        largeVerticalBtn.background = null
        computePadding()
    }

    fun mediumVertical(view: View) {
        verticalSize = view.tag as String
        smallVerticalBtn.background = null
        noneVerticalBtn.background = null
        largeVerticalBtn.background = null
        computePadding()
    }

    fun largeVertical(view: View) {
        verticalSize = view.tag as String
        smallVerticalBtn.background = null
        mediumVerticalBtn.background = null
        noneVerticalBtn.background = null
        computePadding()
    }

    fun noneVertical(view: View) {
        verticalSize = view.tag as String
        smallVerticalBtn.background = null
        mediumVerticalBtn.background = null
        largeVerticalBtn.background = null
        computePadding()
    }

    /**
     * The horizontal handlers clear the other two options in the same way.
     */
    fun smallHorizontal(view: View) {
        horizontalSize = view.tag as String
        mediumHorizontalBtn.background = null
        noneHorizontalBtn.background = null
        computePadding()
    }

    fun mediumHorizontal(view: View) {
        horizontalSize = view.tag as String
        smallHorizontalBtn.background = null
        noneHorizontalBtn.background = null
        computePadding()
    }

    fun noneHorizontal(view: View) {
        horizontalSize = view.tag as String
        smallHorizontalBtn.background = null
        mediumHorizontalBtn.background = null
        computePadding()
    }

    /**
     * Fill does not allow a zero side inset, so a stored noneHorizontal becomes smallHorizontal.
     * Example: bottom with no side inset becomes fill with one eighth of the width on each side.
     */
    fun fillPosition(view: View) {
        position = view.tag as String
        bottomBtn.background = null
        topBtn.background = null
        setVerticalButtonsEnabled(true)
        setNoneHorizontalState(false)
        if (horizontalSize == "noneHorizontal") {
            horizontalSize = "smallHorizontal"
        }
        computePadding()
    }

    /**
     * verticalSize keeps its value and highlight while disabled. It is saved unchanged, but
     * computePadding ignores it for top and bottom.
     */
    fun bottomPosition(view: View) {
        position = view.tag as String
        topBtn.background = null
        fillBtn.background = null
        setNoneHorizontalState(true)
        setVerticalButtonsEnabled(false)
        computePadding()
    }

    fun topPosition(view: View) {
        position = view.tag as String
        bottomBtn.background = null
        fillBtn.background = null
        setNoneHorizontalState(true)
        setVerticalButtonsEnabled(false)
        computePadding()
    }

    /**
     * Only flips the switch; its state is read when onStop compares and saves.
     */
    fun gestureOnHomeOnly(view: View) {
        homeOnlySwitch.setChecked(!homeOnlySwitch.isChecked)
    }

    private fun hideActionBar() {
        supportActionBar?.hide()
    }

    /**
     * commit writes synchronously, so the new values are stored before onStop calls onClearAll.
     */
    private fun saveSettings() {
        AppPrefs.getPrefs().edit()
                .putString("HOMEGESPOSITION", position)
                .putString("HOMEGESVERTICALSIZE", verticalSize)
                .putString("HOMEGESHORIZONTALSIZE", horizontalSize)
                .putBoolean("HOMEGESONMAINHONLY", homeOnlySwitch.isChecked)
                .commit()
    }

    /**
     * Returns false only when all four values equal the stored ones, read with the same defaults
     * as initViews.
     */
    private fun hasChanges(): Boolean {
        if (AppPrefs.getPrefs().getString("HOMEGESPOSITION", "fill")
                        == position
                && AppPrefs.getPrefs().getString("HOMEGESVERTICALSIZE", "smallVertical")
                        == verticalSize
                && AppPrefs.getPrefs().getString("HOMEGESHORIZONTALSIZE", "smallHorizontal")
                        == horizontalSize
                && AppPrefs.getPrefs().getBoolean("HOMEGESONMAINHONLY", false)
                        == homeOnlySwitch.isChecked) {
            return false
        }
        return true
    }

    override fun onStop() {
        if (hasChanges()) {
            saveSettings()
            // The host may be absent; in that case only the save happens.
            AppPrefs.getHost()?.onClearAll()
        }
        super.onStop()
    }
}
