/*
 * Lets the user edit the launcher dock's background: stroke width, four corner radii, fill and
 * stroke colors, which sides get a margin, and whether the dock extends under the navigation bar.
 * onCreate applies the theme and window flags, then initViews loads saved values from AppPrefs
 * into seek bars, switches and color fields, attaches listeners and builds one GradientDrawable
 * preview. Listeners update the radius and color fields and change the shared previewDrawable in
 * place, then set changed. onStop writes every value back to AppPrefs under the DOCKBK keys.
 */
package g.app.gl.al.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import app.gl.launcher.AppPrefs
import app.gl.launcher.R
import g.app.gl.al.ThemeHelper
import g.app.gl.al.custom.MySwitch
import previewHost.ColorPickerDialog

class DockBackground : AppCompatActivity() {
    private lateinit var strokeSeek: SeekBar
    private lateinit var rightTopSeek: SeekBar
    private lateinit var rightBottomSeek: SeekBar
    private lateinit var leftTopSeek: SeekBar
    private lateinit var leftBottomSeek: SeekBar

    /**
     * Both limits are filled by loadDimens in pixels and must be set before initViews assigns them
     * as seek bar maximums.
     */
    private var strokeMax = 0
    private var cornerMax = 0

    private lateinit var topSwitch: MySwitch
    private lateinit var bottomSwitch: MySwitch
    private lateinit var rightSwitch: MySwitch
    private lateinit var leftSwitch: MySwitch
    private lateinit var navSwitch: MySwitch

    private var colorDialog: ColorPickerDialog? = null
    private var strokeColor = 0
    private var bkColor = 0
    private lateinit var strokeClrView: View
    private lateinit var bkClrView: View
    private lateinit var previewView: View

    /**
     * Never cleared once set, so after the first edit every later onStop also reaches the host
     * call in savePrefs.
     */
    private var changed = false

    /**
     * Pixel radii that mirror the corner seek bars. initViews reads them from prefs, and each
     * corner listener overwrites its own field.
     */
    private var leftTopRadius = 0
    private var rightTopRadius = 0
    private var leftBottomRadius = 0
    private var rightBottomRadius = 0

    /**
     * Stays null until createPreviewDrawable runs at the end of initViews, so the ?. calls made
     * before that do nothing.
     */
    private var previewDrawable: GradientDrawable? = null

    private fun getColorCompat(id: Int): Int {
    // Uses the theme-aware overload from API 23 on and the older single-argument form below that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return this.resources.getColor(id, null)
    return resources.getColor(id)
  }

    private fun getStatusHeight(): Int {
    return AppPrefs.prefs.getInt("STATUSHEIGHT", dpToPx(15))
  }

    private fun loadDimens() {
    // Half the dock height caps a corner radius at a fully rounded end. For example, a stored
    // height of 160 px gives a maximum of 80.
    cornerMax = AppPrefs.prefs.getInt("DOCKHEIGHT", dpToPx(80)) / 2
    strokeMax = dpToPx(3)
  }

    private fun savePrefs() {
    // Writes all values whether or not anything changed. Corners come from seek progress, which
    // matches the radius fields after edits.
    AppPrefs.prefs.edit()
        .putInt("DOCKBKstrokesize", strokeSeek.progress)
        .putInt("DOCKBKrighttop", rightTopSeek.progress)
        .putInt("DOCKBKrightbottom", rightBottomSeek.progress)
        .putInt("DOCKBKlefttop", leftTopSeek.progress)
        .putInt("DOCKBKleftbottom", leftBottomSeek.progress)
        .putInt("DOCKBKstrokeclr", strokeColor)
        .putInt("DOCKBKbkclr", bkColor)
        .putBoolean("DOCKBKmtop", topSwitch.isChecked)
        .putBoolean("DOCKBKmleft", leftSwitch.isChecked)
        .putBoolean("DOCKBKmright", rightSwitch.isChecked)
        .putBoolean("DOCKBKmbottom", bottomSwitch.isChecked)
        .putBoolean("DOCKBKdrawnavbar", navSwitch.isChecked)
        .apply()

    // changed is set only by user actions: finishing a drag, toggling a switch or picking a color.
    // The running launcher, if any, redraws its dock.
    if (changed) {
      AppPrefs.host?.setAnimated(false)
    }
  }

  private fun isNavInDisplay():Boolean {
    return AppPrefs.prefs.getBoolean("ISNAVINDISP", false)
  }

  /**
   * Called once. It builds the drawable from the loaded fields and the current stroke progress,
   * and later edits change this same instance.
   */
  private fun createPreviewDrawable() {
    previewDrawable = GradientDrawable()
    previewDrawable?.shape = GradientDrawable.RECTANGLE

    // Radii order: top-left, top-right, bottom-right, bottom-left (x and y each)
    previewDrawable?.cornerRadii = floatArrayOf(
      leftTopRadius.toFloat(), leftTopRadius.toFloat(),
      rightTopRadius.toFloat(), rightTopRadius.toFloat(),
      rightBottomRadius.toFloat(), rightBottomRadius.toFloat(),
      leftBottomRadius.toFloat(), leftBottomRadius.toFloat()
    )

    previewDrawable?.setColor(bkColor)
    // The width is the seek progress read as pixels, so it ranges from 0 to strokeMax.
    previewDrawable?.setStroke(strokeSeek.progress, strokeColor)
    previewView.background = previewDrawable
  }

  /**
   * Rebuilds all eight values from the four fields, so changing one corner reapplies every corner.
   */
  private fun applyPreviewCorners() {
    previewDrawable?.cornerRadii = floatArrayOf(
      leftTopRadius.toFloat(), leftTopRadius.toFloat(),
      rightTopRadius.toFloat(), rightTopRadius.toFloat(),
      rightBottomRadius.toFloat(), rightBottomRadius.toFloat(),
      leftBottomRadius.toFloat(), leftBottomRadius.toFloat()
    )
    previewView.background = previewDrawable
  }

  /**
   * Each checked side gets a 5 dp margin, and that margin is taken off the preview height.
   */
  private fun updateLayoutMargins() {
    val previewLayoutParams = previewView.layoutParams as RelativeLayout.LayoutParams
    val margin = dpToPx(5)
    val left = if (leftSwitch.isChecked) margin else 0
    val right = if (rightSwitch.isChecked) margin else 0
    val top = if (topSwitch.isChecked) margin else 0
    val bottom = if (bottomSwitch.isChecked) margin else 0
    // If the nav bar is not drawn, its height goes into the bottom margin. If it is drawn, the
    // height is added to the preview instead. Example: dock 160, top and bottom margins 10,
    // NAVHEIGHT 96. Nav off gives a bottom margin of 106 and a height of 140. Nav on gives a
    // bottom margin of 10 and a height of 236.
    val nav = if (navSwitch.isChecked) 0 else AppPrefs.prefs.getInt("NAVHEIGHT", 0)

    previewLayoutParams.setMargins(left, top, right, bottom + nav)
    previewLayoutParams.height = AppPrefs.prefs.getInt("DOCKHEIGHT", dpToPx(80)) - top - bottom + (if (navSwitch.isChecked) AppPrefs.prefs.getInt("NAVHEIGHT", 0) else 0)
    previewView.layoutParams = previewLayoutParams
  }

  /**
   * Shared by the stroke seek bar and the stroke color picker. The width comes from strokeSeek and
   * the color from strokeColor.
   */
  private fun updateStroke() {
    previewDrawable?.setStroke(strokeSeek.progress, strokeColor)
    applyPreviewCorners()
  }

  private fun applyLayoutPadding() {
    val padding = dpToPx(10)
    val doublePadding = padding * 2
    // The window lays out without limits, so the top padding adds the stored status bar height. At
    // 10 dp = 20 px, the top is the status height + 40 and the bottom is 40.
    findViewById<View>(R.id.rootLay).setPadding(padding, getStatusHeight() + doublePadding, padding, doublePadding)
    findViewById<View>(R.id.rootLay).setBackgroundColor(ThemeHelper.getThemeHighlightColor())
  }

  private fun setupActionBar() {
    supportActionBar?.hide()
  }

  private fun initViews() {
    loadDimens()
    // The navigation-related row is shown only when ISNAVINDISP is true.
    findViewById<View>(R.id.makeSureNavRoot).visibility = if (isNavInDisplay()) View.VISIBLE else View.GONE

    strokeSeek = findViewById(R.id.strokeSeek)
    rightTopSeek = findViewById(R.id.rightTopSeek)
    rightBottomSeek = findViewById(R.id.rightBottomSeek)
    leftTopSeek = findViewById(R.id.leftTopSeek)
    leftBottomSeek = findViewById(R.id.leftBottomSeek)

    topSwitch = findViewById(R.id.topSwitch)
    leftSwitch = findViewById(R.id.leftSwitch)
    rightSwitch = findViewById(R.id.rightSwitch)
    bottomSwitch = findViewById(R.id.bottomSwitch)
    navSwitch = findViewById(R.id.navSwitch)

    strokeClrView = findViewById(R.id.strokeClr)
    bkClrView = findViewById(R.id.bkClr)
    previewView = findViewById(R.id.previewView)

    // Maximums are set before the progress values, so a stored value above the new maximum is
    // clamped by the SeekBar.
    strokeSeek.max = strokeMax
    rightTopSeek.max = cornerMax
    rightBottomSeek.max = cornerMax
    leftTopSeek.max = cornerMax
    leftBottomSeek.max = cornerMax

    rightTopRadius = AppPrefs.prefs.getInt("DOCKBKrighttop", 0)
    rightBottomRadius = AppPrefs.prefs.getInt("DOCKBKrightbottom", 0)
    leftTopRadius = AppPrefs.prefs.getInt("DOCKBKlefttop", 0)
    leftBottomRadius = AppPrefs.prefs.getInt("DOCKBKleftbottom", 0)

    // Progress is assigned before any listener is attached, so loading neither redraws the preview
    // nor sets changed.
    strokeSeek.progress = AppPrefs.prefs.getInt("DOCKBKstrokesize", 0)
    rightTopSeek.progress = rightTopRadius
    rightBottomSeek.progress = rightBottomRadius
    leftTopSeek.progress = leftTopRadius
    leftBottomSeek.progress = leftBottomRadius

    strokeColor = AppPrefs.prefs.getInt("DOCKBKstrokeclr", 0x10FFFFFF)
    bkColor = AppPrefs.prefs.getInt("DOCKBKbkclr", 0x10FFFFFF)
    strokeClrView.setBackgroundColor(strokeColor)
    bkClrView.setBackgroundColor(bkColor)

    // Switches are likewise set before checkListener exists, so restoring them does not mark the
    // screen as changed.
    topSwitch.isChecked = AppPrefs.prefs.getBoolean("DOCKBKmtop", false)
    leftSwitch.isChecked = AppPrefs.prefs.getBoolean("DOCKBKmleft", false)
    rightSwitch.isChecked = AppPrefs.prefs.getBoolean("DOCKBKmright", false)
    bottomSwitch.isChecked = AppPrefs.prefs.getBoolean("DOCKBKmbottom", false)
    // Unlike the side margins, drawing under the navigation bar defaults to on.
    navSwitch.isChecked = AppPrefs.prefs.getBoolean("DOCKBKdrawnavbar", true)

    strokeSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      // Runs on every step, whether from the user or set in code.
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        updateStroke()
      }
      override fun onStartTrackingTouch(seekBar: SeekBar) {}
      // changed is set on release rather than on each step.
      override fun onStopTrackingTouch(seekBar: SeekBar) {
        changed = true
      }
    })

    rightTopSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        rightTopRadius = progress
        applyPreviewCorners()
      }
      override fun onStartTrackingTouch(seekBar: SeekBar) {}
      override fun onStopTrackingTouch(seekBar: SeekBar) {
        changed = true
      }
    })

    rightBottomSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        rightBottomRadius = progress
        applyPreviewCorners()
      }
      override fun onStartTrackingTouch(seekBar: SeekBar) {}
      override fun onStopTrackingTouch(seekBar: SeekBar) {
        changed = true
      }
    })

    leftTopSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        leftTopRadius = progress
        applyPreviewCorners()
      }
      override fun onStartTrackingTouch(seekBar: SeekBar) {}
      override fun onStopTrackingTouch(seekBar: SeekBar) {
        changed = true
      }
    })

    leftBottomSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        leftBottomRadius = progress
        applyPreviewCorners()
      }
      override fun onStartTrackingTouch(seekBar: SeekBar) {}
      override fun onStopTrackingTouch(seekBar: SeekBar) {
        changed = true
      }
    })

    // One listener serves all five switches. Any toggle, including those made by the xxxOnOff
    // methods, recomputes the margins and marks the change.
    val checkListener = CompoundButton.OnCheckedChangeListener { _, _ ->
        updateLayoutMargins()
        changed = true
    }

    topSwitch.setOnCheckedChangeListener(checkListener)
    leftSwitch.setOnCheckedChangeListener(checkListener)
    rightSwitch.setOnCheckedChangeListener(checkListener)
    bottomSwitch.setOnCheckedChangeListener(checkListener)
    navSwitch.setOnCheckedChangeListener(checkListener)

    // Applies margins for the restored switch states, because no listener fired while they were
    // being set.
    updateLayoutMargins()
    createPreviewDrawable()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so that it governs the views inflated afterwards.
    setTheme(ThemeHelper.getThemeStyleRes())
    super.onCreate(savedInstanceState)

    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    // These calls are made only from API 30 on. On older versions the flags above are the only
    // window adjustments.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false)
      window.setNavigationBarColor(getColorCompat(R.color.black_t))
    }
    // A transparent window background lets FLAG_SHOW_WALLPAPER show the wallpaper behind the page.
    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    setContentView(R.layout.page_dock_background)
    findViewById<View>(R.id.backdrop).setBackgroundColor(ThemeHelper.getThemeBackgroundColor())
    findViewById<View>(R.id.statusHeightView).setBackgroundResource(ThemeHelper.getThemeIconRes())
    findViewById<View>(R.id.cancel).setBackgroundResource(ThemeHelper.getThemeIconRes())

    setupActionBar()
    applyLayoutPadding()
    // Must follow setContentView, because initViews resolves every view with findViewById.
    initViews()
  }

  /**
   * Dismisses any open picker first, then opens one seeded with the current fill. A selection
   * updates the swatch, the preview fill and changed.
   */
  fun backgroundClr(view:View) {
    colorDialog?.dismiss()
    colorDialog = ColorPickerDialog(this, bkColor, object : ColorPickerDialog.OnColorSelectedListener {
      override fun onColorSelected(dialog: ColorPickerDialog, color: Int) {
        bkColor = color
        bkClrView.setBackgroundColor(bkColor)
        previewDrawable?.setColor(bkColor)
        previewView.background = previewDrawable
        changed = true
      }
    })
    colorDialog!!.show()
  }

  /**
   * Flipping the switch fires checkListener, so margins and changed update the same way as a
   * direct tap.
   */
  fun bottomMOnOff(view:View) {
      bottomSwitch.isChecked = !bottomSwitch.isChecked
  }

  /**
   * Returns null if called before initViews has built the preview.
   */
  fun getPreviewDrawable():GradientDrawable? {
    return previewDrawable
  }

  fun leftMOnOff(view:View) {
      leftSwitch.isChecked = !leftSwitch.isChecked
  }

  fun navigationOnOff(view:View) {
      navSwitch.isChecked = !navSwitch.isChecked
  }

  /**
   * Saves on every stop, including when the page only goes to the background, not just when it
   * finishes.
   */
  override fun onStop() {
    savePrefs()
    super.onStop()
  }

  fun rightMOnOff(view:View) {
      rightSwitch.isChecked = !rightSwitch.isChecked
  }

  /**
   * Works like backgroundClr, but updateStroke redraws the border with the existing width.
   */
  fun strokeClr(view:View) {
    colorDialog?.dismiss()
    colorDialog = ColorPickerDialog(this, strokeColor, object : ColorPickerDialog.OnColorSelectedListener {
      override fun onColorSelected(dialog: ColorPickerDialog, color: Int) {
        strokeColor = color
        strokeClrView.setBackgroundColor(strokeColor)
        updateStroke()
        changed = true
      }
    })
    colorDialog!!.show()
  }

  fun topMOnOff(view:View) {
      topSwitch.isChecked = !topSwitch.isChecked
  }

  /**
   * toInt truncates toward zero. For example, 5 dp at density 2.625 gives 13.125, which becomes 13
   * px.
   */
  private fun dpToPx(dp: Int): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), this.resources.displayMetrics).toInt()
  }
}
