/*
 * Lets the user tune icon size, label size, label and background colors and grid dimensions for
 * one launcher surface, chosen by the "TYPE" intent extra ("home", "view", "viewges", "dock" or
 * "folder"). onCreate binds the views and calls loadPreferences, which picks the per-type
 * preference keys and starting values and snapshots them in saveInitialValues. recalculateSizes
 * then derives cell dimensions through GridSizeCalculator, and updateSeekBars rebuilds the preview
 * grid and writes the settings. Seek bar, switch, color picker and grid dialog callbacks change
 * the shared size and color fields, reapply them to the preview through the ItemHolder list and
 * write the matching preferences at once. On destroy the snapshot is compared with the current
 * values to pick which host call to make.
 */
package g.app.gl.al.activity

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import previewHost.ColorPickerDialog
import app.gl.launcher.AppDetail
import app.gl.launcher.ErrorLogger
import app.gl.launcher.GridSizeCalculator
import app.gl.launcher.GridSizeDialog
import app.gl.launcher.LauncherStore
import g.app.gl.al.ThemeHelper
import g.app.gl.al.custom.MySwitch
import app.setup.IconLoader

class SizeSettings : AppCompatActivity(), ColorPickerDialog.OnColorSelectedListener {

    /**
     * Non-null while a grid-size dialog is open; screengrid will not open a second one, and the
     * dialog listener sets it back to null.
     */
    private var gridDialog: GridSizeDialog? = null
    /**
     * Cell height in pixels, set by recalculateSizes; resizeImage copies it into
     * itemLayoutParams.height.
     */
    private var itemSize: Int = 0
    private var type: String? = null
    /**
     * Starts from the stored WIDTH/HEIGHT; loadPreferences then subtracts the bars and margins
     * that apply to the chosen type.
     */
    private var availableHeight: Int = 0
    private var availableWidth: Int = 0
    /**
     * Icon side in pixels, used for both width and height; it is 0 while images are hidden.
     */
    private var imageSize: Int = 0
    private var textHeight: Int = 0
    private var textWidth: Int = 0
    private var textColorView: View? = null
    private var backColorView: View? = null
    private var infoText: TextView? = null
    private var imageSeekBar: SeekBar? = null
    private var textSeekBar: SeekBar? = null
    private var rowCount: Int = 0
    private var columnCount: Int = 0
    private var imageLayoutParams: ViewGroup.LayoutParams? = null
    private var textSize: Int = 0
    private var gridView: GridView? = null
    private var imageSwitch: MySwitch? = null
    private var textSwitch: MySwitch? = null
    private lateinit var adapterItems: MutableList<AppDetail>
    /**
     * Tells onColorSelected whether the picked color is for the background or the labels; it is
     * set just before each picker is shown.
     */
    private var pickingBackground: Boolean = false
    private var textColor: Int = 0
    /**
     * After recalculateSizes halves it, this is both the image seek bar's max and the offset added
     * to its progress: imageSize = progress + maxBarProgress.
     */
    private var maxBarProgress: Int = 0
    /**
     * Both the offset and the max of the text seek bar; updateSeekBars switches it between
     * halfMaxTextSize and doubleMaxTextSize.
     */
    private var maxTextSize: Int = 0
    private var backColor: Int = 0
    /**
     * When true, the next cell that is laid out recomputes the shared layout params through
     * resizeImage, and every later cell reuses them.
     */
    private var needsResize = true
    /**
     * Views of each inflated preview cell, so size and color changes reach the grid without a
     * rebuild; each new GridAdapter replaces the list.
     */
    private var itemHolders: MutableList<ItemHolder>? = null
    private var dockItemSize: Int = 0
    private var dpUnit: Int = 0
    /**
     * The per-type preference keys below are set only by a matching branch of loadPreferences; for
     * any other type they stay null.
     */
    private var textVisiblePrefKey: String? = null
    private var imageVisiblePrefKey: String? = null
    private var textSizeCurrentPrefKey: String? = null
    private var imageHeightCurrentPrefKey: String? = null
    private var imageHeightPrefKey: String? = null
    private var textHeightPrefKey: String? = null
    private var textSizePrefKey: String? = null
    /**
     * Snapshot taken by saveInitialValues; onDestroy compares it with the live values.
     */
    private var initialImageSize: Int = 0
    private var initialTextHeight: Int = 0
    private var initialTextSize: Int = 0
    private var initialTextColor: Int = 0
    private var initialBackColor: Int = 0
    private var initialColumnCount: Int = 0
    private var initialRowCount: Int = 0
    private var doubleMaxTextSize: Int = 0
    private var halfMaxTextSize: Int = 0
    /**
     * One params object shared by every preview cell; its height becomes itemSize on the first
     * resize, so the 50 only holds until then.
     */
    private val itemLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 50)

    /**
     * Builds preview cells from adapterItems. Creating it starts a fresh itemHolders list, so only
     * cells of the current adapter are tracked.
     */
    private inner class GridAdapter(context: Context) :
        ArrayAdapter<AppDetail>(context, 2131558500, adapterItems) {
        private var image: ImageView? = null
        private var layout: LinearLayout? = null
        private var text: TextView? = null
        private var textSizeValue: Int = 0

        init {
            itemHolders = null
            itemHolders = ArrayList<ItemHolder>()
            // Captured once here; later text size changes reach the cells through applyTextSize
            // instead.
            textSizeValue = if (isTextVisible) textSize else 0
        }

        // Fills a view only when convertView is null. Recycled views are returned unchanged, so
        // each inflated view adds exactly one holder.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = layoutInflater.inflate(2131558500, null, false)
                image = view!!.findViewById<View>(2131362205) as ImageView
                text = view.findViewById<View>(2131362207) as TextView
                layout = view.findViewById<View>(2131362204) as LinearLayout
                // Only the first cell after a size change computes the params; the following cells
                // reuse the same objects.
                if (needsResize) {
                    resizeImage(image!!)
                }
                // Every image gets the same LayoutParams object, so resizeImage changing its
                // height and width affects all cells at the next layout.
                image!!.layoutParams = imageLayoutParams
                layout!!.layoutParams = itemLayoutParams
                // If the icon cannot be set, the cell falls back to a fixed drawable; the label
                // below falls back to a fixed string the same way.
                try {
                    image!!.setImageDrawable(adapterItems[position].icon)
                } catch (e: Exception) {
                    image!!.setImageResource(2131230845)
                }

                // The size is in raw pixels; it is 0 when labels are hidden, which collapses the
                // text.
                text!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeValue.toFloat())
                text!!.setTextColor(textColor)
                try {
                    text!!.text = adapterItems[position].label
                } catch (e: Exception) {
                    text!!.setText(2131951677)
                }

                val holder = ItemHolder()
                holder.image = image
                holder.layout = layout
                holder.text = text
                itemHolders!!.add(holder)
            }

            return view
        }
    }

    private class ItemHolder {
        var image: ImageView? = null
        var layout: LinearLayout? = null
        var text: TextView? = null
    }

    /**
     * The theme is set before super.onCreate so that it applies to the views inflated afterwards.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeHelper.getThemeStyleRes())
        super.onCreate(savedInstanceState)
        // A transparent window background together with FLAG_SHOW_WALLPAPER shows the wallpaper
        // behind the preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        type = intent.getStringExtra("TYPE")
        setContentView(2131558613)
        findViewById<View>(2131361982)
            .setBackgroundColor(ThemeHelper.getThemeBackgroundColor())
        availableWidth = LauncherStore.getPrefs().getInt("WIDTH", GridSizeCalculator.getReferenceWidth())
        availableHeight = LauncherStore.getPrefs().getInt("HEIGHT", GridSizeCalculator.getReferenceHeight())
        textColorView = findViewById<View>(2131361950)
        backColorView = findViewById<View>(2131361948)
        gridView = findViewById<View>(2131362486) as GridView
        infoText = findViewById<View>(2131362134) as TextView
        imageSeekBar = findViewById<View>(2131362195) as SeekBar
        textSeekBar = findViewById<View>(2131362592) as SeekBar
        imageSwitch = findViewById<View>(2131362186) as MySwitch
        textSwitch = findViewById<View>(2131362212) as MySwitch
        // Runs after every view is found, because it writes to those views and ends by calling
        // recalculateSizes.
        loadPreferences()
        ThemeHelper.setupCustomActionBar(this)
    }

    /**
     * If any size, count or text color changed, the host is notified according to the type; "home"
     * passes whether the row or column count changed. If only the background color changed, only
     * "viewges" and "folder" notify. The !! throws if no host is set.
     */
    override fun onDestroy() {
        if (hasChanges()) {
            when (type) {
                "home" -> LauncherStore.getHost()!!
                    .setVisible(initialRowCount != rowCount || initialColumnCount != columnCount)
                "view" -> LauncherStore.getHost()!!.onRefresh()
                "viewges" -> LauncherStore.getHost()!!.setHidden(true)
                "dock" -> LauncherStore.getHost()!!.setAnimated(true)
                "folder" -> LauncherStore.getHost()!!.onRestore()
            }

        } else if (isColorChanged()) {
            when (type) {
                "viewges" -> LauncherStore.getHost()!!.setHidden(false)
                "folder" -> LauncherStore.getHost()!!.onRestore()
            }
        }

        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Background colors are stored only for "viewges" and "folder"; for any other type the method
     * returns before touching the preview. A label color is stored under the type's key and then
     * pushed to the swatch and to every tracked label.
     */
    override fun onColorSelected(dialog: ColorPickerDialog, selectedColor: Int) {
        if (pickingBackground) {
            var selectedColor = selectedColor
            when (type) {
                "viewges" -> {
                    LauncherStore.getPrefs().edit().putInt("HOMEGESBACK", selectedColor).apply()
                }
                "folder" -> {
                    // Folder backgrounds keep an alpha of at least 100 while their RGB is
                    // unchanged: argb(40, 255, 0, 0) becomes argb(100, 255, 0, 0).
                    if (Color.alpha(selectedColor) < 100) {
                        selectedColor = Color.argb(
                            100, Color.red(selectedColor), Color.green(
                                selectedColor
                            ), Color.blue(selectedColor)
                        )
                    }
                    LauncherStore.getPrefs().edit().putInt("FOLDERBACKCLR", selectedColor).apply()
                }
                else -> return
            }
            gridView!!.setBackgroundColor(selectedColor)
            backColorView!!.setBackgroundColor(selectedColor)
            backColor = selectedColor
            return
        }
        when (type) {
            "home" -> LauncherStore.getPrefs().edit().putInt("HOMETXTCLR", selectedColor).apply()
            "view" -> LauncherStore.getPrefs().edit().putInt("TXTCLR", selectedColor).apply()
            "viewges" -> LauncherStore.getPrefs().edit().putInt("GESTXTCLR", selectedColor).apply()
            "dock" -> LauncherStore.getPrefs().edit().putInt("DOCKTXTCLR", selectedColor).apply()
            "folder" -> LauncherStore.getPrefs().edit().putInt("FOLDERTXTCLR", selectedColor)
                .apply()
        }
        textColorView!!.setBackgroundColor(selectedColor)
        textColor = selectedColor
        updateTextColors()
    }

    /**
     * Opens the picker seeded with the current background color; the flag sends the result to the
     * background branch of onColorSelected.
     */
    fun changebkclr(view: View) {
        pickingBackground = true
        ColorPickerDialog(this, backColor, this).show()

    }

    fun changetxtclr(view: View) {
        showTextColorDialog()
    }

    /**
     * Setting the flag makes the first holder recompute the shared params from the current
     * imageSize and itemSize. Any exception, for example when no adapter has been built yet, is
     * logged and not thrown.
     */
    private fun applyImageSizes() {
        needsResize = true
        try {
            for (holder in itemHolders!!) {
                if (needsResize) {
                    resizeImage(holder.image!!)
                }
                holder.image!!.layoutParams = imageLayoutParams
                holder.layout!!.layoutParams = itemLayoutParams
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }

    }

    /**
     * Works like applyImageSizes and also resets each label's pixel size (0 when labels are
     * hidden). It relies on itemHolders existing already; the first updateGrid call creates it
     * before the seek bar listeners are attached.
     */
    private fun applyTextSize() {
        needsResize = true
        val currentTextSize = if (isTextVisible) textSize else 0
        itemHolders!!.forEach {
            if (needsResize) {
                resizeImage(it.image!!)
            }
            it.text!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize.toFloat())
            it.layout!!.layoutParams = itemLayoutParams
        }
    }

    /**
     * Copies the icon and label of each app whose summary is not the folder package, stopping once
     * count entries exist. For example, with count 4 and only 2 usable apps, 2 placeholders are
     * added below. The !! throws if allApps is null.
     */
    private fun buildAdapterItems(count: Int) {
        adapterItems = ArrayList<AppDetail>()
        for (app in LauncherStore.allApps!!) {
            if (app.summary != LauncherStore.folderPackage) {
                val appDetail = AppDetail()
                appDetail.icon = app.icon
                appDetail.label = app.label
                adapterItems.add(appDetail)
            }
            if (adapterItems.size >= count) {
                break
            }
        }

        // Fill the remaining cells with placeholder entries
        while (adapterItems.size < count) {
            val appDetail = AppDetail()
            appDetail.icon = IconLoader(this).getIcon(2131230847)
            appDetail.label = getString(2131951677)
            adapterItems.add(appDetail)
        }
    }

    /**
     * The result is truncated: at density 2.75, 8dp gives 22 px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Stored text size for the current type, defaulting to 10.
     */
    private fun getDefaultTextSize(): Int {
        return LauncherStore.getPrefs().getInt(textSizePrefKey, 10)
    }

    /**
     * -10 is a sentinel for no stored height. The system dimen comes next, and the last fallback
     * is 24dp (API 23+) or 25dp rounded up; for example, 24 × 3.0 density gives 72.
     */
    private fun getStatusBarHeight(): Int {
        val barHeight = LauncherStore.getPrefs().getInt("STATUSHEIGHT", -10)
        if (barHeight != -10) {
            return barHeight
        }
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else Math.ceil(
            ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 24 else 25) * resources.displayMetrics.density).toDouble()
        ).toInt()
    }

    private fun getTextColorValue(): Int {
        return textColor
    }

    /**
     * Compares only the background color; label color changes count in hasChanges.
     */
    private fun isColorChanged(): Boolean {
        return initialBackColor != backColor
    }

    private val isImageVisible: Boolean
        get() = imageSwitch!!.isChecked

    private val isTextVisible: Boolean
        get() = textSwitch!!.isChecked

    /**
     * For the chosen type, sets the keys, title, hidden views, counts, colors and available space;
     * then it sets up the switches and seek bars. saveInitialValues must run before
     * recalculateSizes because it loads imageSize and textSize, which the calculators use. The
     * listeners are attached last, so setting the initial progress triggers no save.
     */
    private fun loadPreferences() {
        dpUnit = dpToPx(1)

        when (type) {
            "home" -> {
                imageVisiblePrefKey = "HOMEIMGVISIBLE"
                textVisiblePrefKey = "HOMETXTVISIBLE"
                imageHeightCurrentPrefKey = "HOMEIMGHEIGHTCURRENT"
                imageHeightPrefKey = "HOMEIMGHEIGHT"
                textSizePrefKey = "HOMETXTSIZE"
                textSizeCurrentPrefKey = "HOMETXTSIZECURRENT"
                textHeightPrefKey = "HOMETXTHEIGHT"
                findViewById<View>(2131361914).setVisibility(View.GONE)
                setTitle(2131952008)
                // Space taken by the dock, the status bar and the bottom margin
                availableHeight -= (if (LauncherStore.getPrefs().getBoolean(
                        "DOCK",
                        true
                    )
                ) LauncherStore.getPrefs().getInt("DOCKHEIGHT", dpToPx(80)) else 0) +
                        getStatusBarHeight() +
                        dpToPx(LauncherStore.pageIndicatorHeight)
                // availableHeight is already reduced here; for example, a HEIGHT of 2000 minus a
                // 220 px dock, a 66 px status bar and a 33 px indicator leaves 1681.
                rowCount = LauncherStore.getPrefs().getInt("HOMEROWNO", 5)
                columnCount = LauncherStore.getPrefs().getInt("HOMECOLUMNNO", 4)
                textColor = LauncherStore.getPrefs().getInt("HOMETXTCLR", Color.WHITE)
                textColorView!!.setBackgroundColor(textColor)
            }
            "viewges" -> {
                imageVisiblePrefKey = "GESIMGVISIBLE"
                textVisiblePrefKey = "GESTXTVISIBLE"
                imageHeightCurrentPrefKey = "GESIMGHEIGHTCURRENT"
                imageHeightPrefKey = "GESIMGHEIGHT"
                textSizePrefKey = "GESTXTSIZE"
                textSizeCurrentPrefKey = "GESTXTSIZECURRENT"
                textHeightPrefKey = "GESTXTHEIGHT"
                setTitle( 2131952007)
                backColor = LauncherStore.getPrefs().getInt("HOMEGESBACK", 805306368)
                gridView!!.setBackgroundColor(backColor)
                columnCount = LauncherStore.getPrefs().getInt("GESCOLUMNNO", 2)
                textColor = LauncherStore.getPrefs().getInt("GESTXTCLR", Color.WHITE)
                textColorView!!.setBackgroundColor(textColor)
                backColorView!!.setBackgroundColor(backColor)
                itemSize = (availableWidth - dpToPx(8)) / 5
            }
            "view" -> {
                imageVisiblePrefKey = "IMGVISIBLE"
                textVisiblePrefKey = "TXTVISIBLE"
                imageHeightCurrentPrefKey = "IMGHEIGHTCURRENT"
                imageHeightPrefKey = "IMGHEIGHT"
                textSizePrefKey = "TXTSIZE"
                textSizeCurrentPrefKey = "TXTSIZECURRENT"
                textHeightPrefKey = "TXTHEIGHT"
                // The 16dp taken from the width matches the 8dp left and right margins set on the
                // grid below.
                availableHeight -= getStatusBarHeight() + dpToPx(LauncherStore.searchBarHeight)
                availableWidth -= dpToPx(16)
                findViewById<View>(2131361914).setVisibility(View.GONE)
                (gridView!!.layoutParams as LinearLayout.LayoutParams).run {
                    leftMargin = dpToPx(8)
                    rightMargin = dpToPx(8)
                    gridView!!.layoutParams = this
                }
                setTitle(2131951680)
                updateCardBackground()
                rowCount = LauncherStore.getPrefs().getInt("ROWNO", 5)
                columnCount = LauncherStore.getPrefs().getInt("COLUMNNO", 4)
                textColor = LauncherStore.getPrefs().getInt("TXTCLR", Color.BLACK)
                textColorView!!.setBackgroundColor(textColor)
                // The stored alpha (0–255, default 50) is applied to a black drawable behind the
                // chart layout.
                val alpha = LauncherStore.getPrefs().getInt("BACKALPHAWALL", 50)
                val chartLayout = findViewById<RelativeLayout>(2131362396)
                val quickSearch = findViewById<ImageView>(2131361868)
                val colorDrawable = ColorDrawable(Color.BLACK)
                colorDrawable.alpha = alpha
                chartLayout.background = colorDrawable
                quickSearch.setBackgroundColor(LauncherStore.getPrefs().getInt("DRAWERCLR", Color.WHITE))
            }
            "dock" -> {
                imageVisiblePrefKey = "DOCKIMGVISIBLE"
                textVisiblePrefKey = "DOCKTXTVISIBLE"
                imageHeightCurrentPrefKey = "DOCKIMGHEIGHTCURRENT"
                imageHeightPrefKey = "DOCKIMGHEIGHT"
                textSizePrefKey = "DOCKTXTSIZE"
                textSizeCurrentPrefKey = "DOCKTXTSIZECURRENT"
                textHeightPrefKey = "DOCKTXTHEIGHT"
                setTitle(2131951886)
                findViewById<View>(2131361914).setVisibility(View.GONE)
                gridView!!.setPadding(0, dpToPx(5), 0, dpToPx(5))
                backColor = LauncherStore.getPrefs().getInt("DOCKBKbkclr", 16777215)
                gridView!!.setBackgroundColor(backColor)
                columnCount = LauncherStore.getPrefs().getInt("DOCKITEMSNO", 5)
                textColor = LauncherStore.getPrefs().getInt("DOCKTXTCLR", Color.WHITE)
                textColorView!!.setBackgroundColor(textColor)
                // The fixed 90dp is passed to calcCellSizes as the dock item size.
                dockItemSize = dpToPx(90)
            }
            "folder" -> {
                imageVisiblePrefKey = "FOLDERIMGVISIBLE"
                textVisiblePrefKey = "FOLDERTXTVISIBLE"
                imageHeightCurrentPrefKey = "FOLDERIMGHEIGHTCURRENT"
                imageHeightPrefKey = "FOLDERIMGHEIGHT"
                textSizePrefKey = "FOLDERTXTSIZE"
                textSizeCurrentPrefKey = "FOLDERTXTSIZECURRENT"
                textHeightPrefKey = "FOLDERTXTHEIGHT"
                availableWidth -= dpToPx(16)
                setTitle(2131951942)
                backColor = LauncherStore.getPrefs().getInt("FOLDERBACKCLR", Color.WHITE)
                gridView!!.setBackgroundColor(backColor)
                columnCount = LauncherStore.getPrefs().getInt("FOLDERCLNNO", 3)
                textColor = LauncherStore.getPrefs().getInt("FOLDERTXTCLR", Color.BLACK)
                textColorView!!.setBackgroundColor(textColor)
                backColorView!!.setBackgroundColor(backColor)
            }
        }

        // Both switches default to visible when nothing is stored.
        imageSwitch!!.isChecked = LauncherStore.getPrefs().getBoolean(imageVisiblePrefKey, true)
        imageSeekBar!!.isEnabled = isImageVisible
        textSwitch!!.isChecked = LauncherStore.getPrefs().getBoolean(textVisiblePrefKey, true)
        textSeekBar!!.isEnabled = isTextVisible
        findViewById<View>(2131362211).setEnabled(isTextVisible)
        // The listeners are attached after the initial isChecked calls, so loading does not write
        // the same values back.
        imageSwitch!!.setOnCheckedChangeListener { buttonView, isChecked ->
            setImageVisible(isChecked)
        }
        textSwitch!!.setOnCheckedChangeListener { buttonView, isChecked ->
            setTextVisible(isChecked)
        }
        saveInitialValues()
        imageSeekBar!!.progress = imageSize
        textSeekBar!!.progress = textSize
        recalculateSizes()
        textSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress maps to pixels with the offset: if maxTextSize is 12 and progress is 5,
                // textSize is 17.
                textSize = progress + maxTextSize
                applyTextSize()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Settings are written only when a drag ends, not on every step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                saveAllSettings()
            }
        })
        imageSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The label gets the rest of the cell: with itemSize 150 and imageSize 100,
                // textHeight is 50.
                imageSize = progress + maxBarProgress
                textHeight = itemSize - imageSize
                applyImageSizes()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                saveAllSettings()
            }
        })
    }

    /**
     * The loaders below default to 20 for text height and 50 for image height. The "current" keys
     * fall back to the main keys and hold the last size used while that part was visible.
     */
    private fun loadTextHeight(): Int {
        return LauncherStore.getPrefs().getInt(textHeightPrefKey, 20)
    }

    private fun loadTextSizeCurrent(): Int {
        return LauncherStore.getPrefs().getInt(textSizeCurrentPrefKey, getDefaultTextSize())
    }

    private fun loadImageHeight(): Int {
        return LauncherStore.getPrefs().getInt(imageHeightPrefKey, 50)
    }

    private fun loadImageHeightCurrent(): Int {
        return LauncherStore.getPrefs().getInt(imageHeightCurrentPrefKey, loadImageHeight())
    }

    /**
     * initialTextSize is compared with the stored text size, which saveAllSettings keeps in step
     * with textSize.
     */
    private fun hasChanges(): Boolean {
        return initialImageSize != imageSize || initialTextHeight != textHeight || initialTextSize != getDefaultTextSize() || initialRowCount != rowCount || initialColumnCount != columnCount || initialTextColor != textColor
    }

    private fun updateCardBackground() {
        gridView!!.setBackground(cardBackground(this))
    }

    companion object {
        /** The drawer's card, or null: a disabled card ends up with none. */
        @JvmStatic
        fun cardBackground(context: Context): Drawable? {
            // The card drawable is used only when the card is enabled and its color's alpha exceeds 5.
            if (LauncherStore.getPrefs().getBoolean("CARDBKGRND", false)
                && Color.alpha(
                    LauncherStore.getPrefs().getInt(
                        "CARDBKGRNDCLR", Color.WHITE
                    )
                ) > 5
            ) {
                // The drawable's alpha is taken from the stored color's alpha (0x80FFFFFF gives
                // 128), and SRC_ATOP tints its opaque pixels with that color.
                val drawable = IconLoader(context).getIcon(2131230870)
                drawable.alpha = Color.alpha(LauncherStore.getPrefs().getInt("CARDBKGRNDCLR", Color.WHITE))
                drawable.setColorFilter(
                    LauncherStore.getPrefs().getInt("CARDBKGRNDCLR", Color.WHITE),
                    PorterDuff.Mode.SRC_ATOP
                )
                return drawable
            }
            return null
        }
    }

    /**
     * Each type uses its own calculator, and the result order differs: for "viewges", index 1 is
     * the text range and index 2 the image range, the reverse of the others. "viewges" sets no
     * textWidth.
     */
    private fun recalculateSizes() {
        when (type) {
            "view" -> {
                val results = GridSizeCalculator.calcCellSizesWithPadding(
                    availableHeight,
                    availableWidth,
                    rowCount,
                    columnCount,
                    imageSize
                )
                itemSize = results[0]
                maxBarProgress = results[1]
                maxTextSize = results[2]
                imageSize = results[3]
                textHeight = results[4]
                textWidth = results[5]
                infoText!!.text = String.format(getString(2131952177), rowCount, columnCount)
            }
            "viewges" -> {
                val results = GridSizeCalculator.calcListCellSizes(availableWidth, imageSize)
                itemSize = results[0]
                maxTextSize = results[1]
                maxBarProgress = results[2]
                imageSize = results[3]
                textHeight = results[4]
                infoText!!.text = String.format(getString(2131952176), columnCount)
            }
            "dock" -> {
                val dockResults = GridSizeCalculator.calcCellSizes(availableWidth, columnCount, dockItemSize, imageSize)
                itemSize = dockResults[0]
                maxBarProgress = dockResults[1]
                maxTextSize = dockResults[2]
                imageSize = dockResults[3]
                textHeight = dockResults[4]
                textWidth = dockResults[5]
                infoText!!.text = String.format(getString(2131952176), columnCount)
            }
            "folder" -> {
                val folderResults = GridSizeCalculator.calcHomeCellSizes(availableWidth, columnCount, imageSize)
                itemSize = folderResults[0]
                maxBarProgress = folderResults[1]
                maxTextSize = folderResults[2]
                imageSize = folderResults[3]
                textHeight = folderResults[4]
                textWidth = folderResults[5]
                infoText!!.text = String.format(getString(2131952176), columnCount)
            }
            "home" -> {
                val homeResults = GridSizeCalculator.calcCellSizesByCount(availableHeight, availableWidth, rowCount, columnCount, imageSize)
                itemSize = homeResults[0]
                maxBarProgress = homeResults[1]
                maxTextSize = homeResults[2]
                imageSize = homeResults[3]
                textHeight = homeResults[4]
                textWidth = homeResults[5]
                infoText!!.text = String.format(getString(2131952177), rowCount, columnCount)
            }
        }

        // Both ranges are halved to serve as offset and max: a result of 40 gives 20, so the image
        // bar covers sizes 20 to 40. For a text result of 25, halfMaxTextSize is 12 and
        // doubleMaxTextSize is 24.
        maxBarProgress /= 2
        maxTextSize /= 2
        halfMaxTextSize = maxTextSize
        doubleMaxTextSize = halfMaxTextSize * 2
        updateSeekBars()

    }

    /**
     * Takes this image's params as the shared imageLayoutParams and changes them in place, so
     * later cells assigned the same object follow. It also clears needsResize.
     */
    private fun resizeImage(itemImage: ImageView) {
        imageLayoutParams = itemImage.layoutParams
        imageLayoutParams!!.height = imageSize
        imageLayoutParams!!.width = imageSize
        itemLayoutParams.height = itemSize
        needsResize = false
    }

    /**
     * Only one dialog at a time. The listener acts only when the size really changed: it stores
     * rows for "view" and "home" only, stores columns for every type and recomputes the sizes. Its
     * type parameter hides the local one, so the type the dialog reports chooses the keys.
     */
    fun screengrid(view: View) {
        if (gridDialog != null) {
            return
        }
        val type = type!!
        val previousRowCount = rowCount
        val previousColumnCount = columnCount
        val listener = object : GridSizeDialog.OnSizeChosenListener {
            override fun onSizeSelected(
                prevColumns: Int,
                prevRows: Int,
                newColumns: Int,
                newRows: Int,
                type: String?
            ) {
                gridDialog = null;
                if (prevRows != newRows || prevColumns != newColumns) {
                    columnCount = newColumns
                    rowCount = newRows
                    val editor = LauncherStore.getPrefs().edit()
                    if (type == "view") {
                        editor.putInt("ROWNO", rowCount)
                    } else if (type == "home") {
                        editor.putInt("HOMEROWNO", rowCount)
                    }

                    when (type) {
                        "dock" -> editor.putInt("DOCKITEMSNO", columnCount)
                        "folder" -> editor.putInt("FOLDERCLNNO", columnCount)
                        "home" -> editor.putInt("HOMECOLUMNNO", columnCount)
                        "view" -> editor.putInt("COLUMNNO", columnCount)
                        "viewges" -> editor.putInt("GESCOLUMNNO", columnCount)
                    }
                    editor.apply()
                    recalculateSizes()
                }
            }
        }
        gridDialog = GridSizeDialog(
            this,
            type,
            previousRowCount,
            previousColumnCount,
            listener
        )
    }

    /**
     * textHeight is recomputed as the remainder before saving. The "current" keys are written only
     * while that part is visible, so a hidden size of 0 never overwrites the remembered one.
     */
    private fun saveAllSettings() {
        textHeight = itemSize - imageSize
        saveImageHeight(imageSize)
        saveTextHeight(textHeight)
        saveTextSize(textSize)
        saveTextWidth(textWidth)
        saveImageHeightCurrent()
        saveTextSizeCurrent()
    }

    /**
     * Loads the stored image height and text size into both the snapshot and the working fields.
     * It must run after the per-type keys are set.
     */
    private fun saveInitialValues() {
        initialImageSize = loadImageHeight()
        initialTextSize = getDefaultTextSize()
        initialTextColor = getTextColorValue()
        initialBackColor = backColor
        initialColumnCount = columnCount
        initialRowCount = rowCount
        textHeight = loadTextHeight()
        initialTextHeight = textHeight
        imageSize = initialImageSize
        textSize = initialTextSize
    }

    private fun saveImageHeight(imageHeight: Int) {
        LauncherStore.getPrefs().edit().putInt(imageHeightPrefKey, imageHeight).apply()
    }

    private fun saveImageHeightCurrent() {
        if (isImageVisible) {
            LauncherStore.getPrefs().edit().putInt(imageHeightCurrentPrefKey, imageSize).apply()
        }
    }

    private fun saveTextHeight(textHeight: Int) {
        LauncherStore.getPrefs().edit().putInt(textHeightPrefKey, textHeight).apply()
    }

    private fun saveTextSizeCurrent() {
        if (isTextVisible) {
            LauncherStore.getPrefs().edit().putInt(textSizeCurrentPrefKey, textSize).apply()
        }
    }

    private fun saveTextSize(textSize: Int) {
        LauncherStore.getPrefs().edit().putInt(textSizePrefKey, textSize).apply()
    }

    /**
     * "viewges" has no width key, so nothing is written for it.
     */
    private fun saveTextWidth(textWidth: Int) {
        when (type) {
            "home" -> LauncherStore.getPrefs().edit().putInt("HOMETXTWIDTH", textWidth).apply()
            "view" -> LauncherStore.getPrefs().edit().putInt("TXTWIDTH", textWidth).apply()
            "dock" -> LauncherStore.getPrefs().edit().putInt("DOCKTXTWIDTH", textWidth).apply()
            "folder" -> LauncherStore.getPrefs().edit().putInt("FOLDERTXTWIDTH", textWidth)
                .apply()
        }
    }

    /**
     * Turning images on restores the last visible size; turning them off sets it to 0. In that
     * case, if labels are also off, checking the text switch runs setTextVisible(true) through its
     * listener. updateSeekBars then rebuilds the preview and saves.
     */
    private fun setImageVisible(visible: Boolean) {
        LauncherStore.getPrefs().edit().putBoolean(imageVisiblePrefKey, visible).apply()
        imageSeekBar!!.isEnabled = visible
        if (visible) {
            imageSize = loadImageHeightCurrent()
        } else {
            imageSize = 0
            // Images and labels cannot both be hidden
            if (!isTextVisible) {
                textSwitch!!.isChecked = true
            }
        }
        updateSeekBars()
    }

    /**
     * Mirrors setImageVisible for labels. The extra view is enabled or disabled together with the
     * text seek bar.
     */
    private fun setTextVisible(visible: Boolean) {
        LauncherStore.getPrefs().edit().putBoolean(textVisiblePrefKey, visible).apply()
        textSeekBar!!.isEnabled = visible
        findViewById<View>(2131362211).setEnabled(visible)
        if (visible) {
            textSize = loadTextSizeCurrent()
        } else {
            textSize = 0
            // Images and labels cannot both be hidden
            if (!isImageVisible) {
                imageSwitch!!.isChecked = true
            }
        }
        updateSeekBars()
    }

    private fun showTextColorDialog() {
        pickingBackground = false
        ColorPickerDialog(this, textColor, this).show()

    }

    /**
     * A new adapter replaces itemHolders. For "viewges" the grid width is a fifth of
     * availableWidth per column: 1080 with 2 columns gives 432.
     */
    private fun updateGrid() {
        needsResize = true
        gridView!!.setNumColumns(columnCount)
        if (type == "viewges") {
            val params = gridView!!.layoutParams as LinearLayout.LayoutParams
            params.width = (availableWidth / 5) * columnCount
            gridView!!.setLayoutParams(params)
        }
        gridView!!.setAdapter(GridAdapter(this))

    }

    /**
     * When icons are hidden, the text range doubles, so labels can grow larger. Progress is set
     * only when it differs, because setting a new progress runs the listeners. Each call rebuilds
     * the preview from columnCount entries and writes every setting.
     */
    private fun updateSeekBars() {
        maxTextSize = if (isImageVisible) halfMaxTextSize else doubleMaxTextSize
        imageSeekBar!!.max = maxBarProgress
        textSeekBar!!.max = maxTextSize
        if (isImageVisible) {
            // A size below the offset maps to 0: imageSize 15 with offset 20 gives progress 0.
            var progress = imageSize - maxBarProgress
            if (progress < 0) {
                progress = 0
            }
            if (imageSeekBar!!.progress != progress) {
                imageSeekBar!!.progress = progress
            }
        }
        if (isTextVisible) {
            // Keep the text size within the seek bar's range
            if (maxTextSize <= textSize - maxTextSize) {
                // This runs when textSize ≥ 2 × maxTextSize. With max 12 and textSize 30, it
                // becomes 24, which is progress 12, the top of the bar.
                textSize = maxTextSize * 2
            }
            val progress = textSize - maxTextSize
            if (textSeekBar!!.progress != progress) {
                textSeekBar!!.progress = progress
            }
        }
        buildAdapterItems(columnCount)
        updateGrid()
        saveAllSettings()
    }

    /**
     * Only cells inflated by the current adapter are recolored; new cells take textColor when they
     * are created.
     */
    private fun updateTextColors() {
        itemHolders!!.forEach {
            it.text!!.setTextColor(textColor)
        }
    }
}
