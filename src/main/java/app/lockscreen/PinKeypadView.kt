/*
 * A four-digit PIN lock screen that inflates a keypad layout into itself, colours it and checks
 * typed digits against a stored PIN, with optional fingerprint unlock through FingerPrintView.
 * configure must run first, because it supplies the callback, the expected PIN and the colours
 * that the setup methods and checks read. One setup method then inflates the layout and sets
 * margins, background and icon, and bindViews wires the keys and may start fingerprint listening.
 * Each key press goes through onClick, which rebuilds the entered PIN from the display text and
 * calls verifyPin at four characters. A PIN match or a fingerprint success calls onUnlocked on the
 * LockCallback, and the back text calls onResetRequested.
 */
package app.lockscreen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Vibrator
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import app.gl.launcher.R
import g.app.gl.al.ThemeHelper
import app.setup.MainHandlers
import g.app.gl.fingerprint.FingerPrintView

/**
 * One instance is the click listener for every key and also the fingerprint callback, so both
 * unlock paths end in the same listener.
 */
class PinKeypadView(context: Context) : LinearLayout(context), View.OnClickListener, FingerPrintView.FingerPrintListener {

    /**
     * Holds the inflated keypad layout. It is null until a setup method runs, and most methods
     * dereference it with !!, so they need a setup call first.
     */
    private var rootView: View? = null
    private var pinDisplay: TextView? = null
    /**
     * Mirrors the display text after each key press; verifyPin compares it and then clears it.
     */
    private var enteredPin: String? = null

    private var errorText: TextView? = null
    private var listener: LockCallback? = null
    private var expectedPin: String? = null
    private var vibrateOnError = false

    private var fingerPrintView: FingerPrintView? = null
    private var fingerPrintEnabled = false

    /**
     * Set by configure; until then the two colours stay 0.
     */
    private var themeIndex = 0
    private var backgroundColor = 0
    private var textColor = 0

    /**
     * Used for the top of the background gradient and as the fallback when a sampled icon pixel is
     * rejected; configure replaces this starting value.
     */
    private var gradientColor = -32768

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    /**
     * Uses the caller's margins, fills the background and gradient, hides the app icon, then binds
     * keys with fingerprint allowed and applies text colours.
     */
    fun setupLayoutHideIcon(activity: FragmentActivity, topMargin: Int, bottomMargin: Int) {
        rootView = LayoutInflater.from(context).inflate(R.layout.view_keypad, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val container = rootView?.findViewById<View>(R.id.view_keypad_container)
        applyMargins(container!!, topMargin, bottomMargin)
        setBackgroundColor(backgroundColor)
        applyBackgroundGradient()
        rootView!!.findViewById<View>(R.id.iv_app_icon).visibility = View.GONE
        bindViews(activity, true)
        applyTheme()
    }

    fun setupDefaultLayout(activity: FragmentActivity) {
        rootView = LayoutInflater.from(context).inflate(R.layout.view_keypad, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val container = rootView?.findViewById<View>(R.id.view_keypad_container)
        // These 10 dp go to the bottom margin and the top margin is 0. The value is truncated, so
        // at density 2.625 it is 26.25, which becomes 26 px.
        val fallbackBottomMargin = dpToPx(10)
        applyMargins(container!!, 0, fallbackBottomMargin)
        setBackgroundColor(backgroundColor)
        applyBackgroundGradient()
        bindViews(activity, true)
        applyTheme()
    }

    /**
     * Takes a nullable activity and sets no background, gradient or text colours. Passing false to
     * bindViews keeps fingerprint off here, though startFingerPrint can still start it later.
     */
    fun setupWithoutFingerprint(activity: FragmentActivity?, topMargin: Int, bottomMargin: Int) {
        rootView = LayoutInflater.from(context).inflate(R.layout.view_keypad, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val container = rootView?.findViewById<View>(R.id.view_keypad_container)
        applyMargins(container!!, topMargin, bottomMargin)
        bindViews(activity, false)
    }

    /**
     * Same steps as setupLayoutHideIcon, but the icon view shows the lock drawable instead of
     * being hidden.
     */
    fun setupWithIconResource(
        activity: FragmentActivity,
        topMargin: Int,
        bottomMargin: Int
    ) {
        rootView = LayoutInflater.from(context).inflate(R.layout.view_keypad, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val container = rootView?.findViewById<View>(R.id.view_keypad_container)
        applyMargins(container!!, topMargin, bottomMargin)
        setBackgroundColor(backgroundColor)
        applyBackgroundGradient()
        rootView!!.findViewById<ImageView>(R.id.iv_app_icon)
            .setImageResource(R.drawable.ic_app_lock)
        bindViews(activity, true)
        applyTheme()
    }
    /**
     * Leaves background and theming to applyIcon, which dereferences pinDisplay, so bindViews has
     * to run before it.
     */
    fun setupWithDrawable(
        activity: FragmentActivity,
        samplePixels: Boolean,
        topMargin: Int,
        bottomMargin: Int,
        icon: Drawable
    ) {
        rootView = LayoutInflater.from(context).inflate(R.layout.view_keypad, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val container = rootView?.findViewById<View>(R.id.view_keypad_container)
        applyMargins(container!!, topMargin, bottomMargin)
        bindViews(activity, true)
        applyIcon(samplePixels,icon)
    }

    /**
     * Clears the display and error text, shows the drawable, and when samplePixels is set tints
     * the top gradient with a colour taken from the icon. Any failure falls back to the plain
     * gradient from applyBackgroundGradient.
     */
    fun applyIcon(samplePixels: Boolean, drawable: Drawable?) {
        pinDisplay!!.text = ""
        rootView!!.findViewById<ImageView>(R.id.iv_app_icon).setImageDrawable(drawable)
        errorText?.text = ""
        if (samplePixels) {
            try {
                // createBitmap throws for drawables with no intrinsic size (reported as -1), and
                // the outer catch then applies the default gradient.
                val bitmap = Bitmap.createBitmap(
                    drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                drawable.draw(canvas)
                canvas.save()

                // Sample a point in the upper-left area of the icon
                var pixel = gradientColor
                try {
                    pixel = bitmap.getPixel(bitmap.width / 4, bitmap.height / 4)
                    // Mostly transparent pixels would give a washed-out gradient, so anything with
                    // alpha below 200 uses gradientColor instead.
                    if (Color.alpha(pixel) < 200) {
                        pixel = gradientColor
                    }
                } catch (e: Exception) {
                    pixel = gradientColor
                }
                // The channel sum ranges from 0 to 765. A near-white pixel (250, 250, 250) sums to
                // 750 and a near-black one (20, 20, 20) to 60, and both fall back to
                // gradientColor.
                val brightness =
                    Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)
                if (brightness > 665 || brightness < 100) {
                    pixel = gradientColor
                }
                val iconGradient = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(pixel, Color.TRANSPARENT)
                )
                rootView!!.findViewById<View>(R.id.iparent).background = iconGradient

                // For a strong red with little green or blue, such as (220, 40, 40), the back text
                // turns white.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 90 && Color.blue(pixel) < 90) {
                    rootView!!.findViewById<TextView>(R.id.tv_back).setTextColor(Color.WHITE)
                }
                setBackgroundColor(backgroundColor)
            } catch (e: Exception) {
                applyBackgroundGradient()
                setBackgroundColor(backgroundColor)
            }
        } else {
            applyBackgroundGradient()
            setBackgroundColor(backgroundColor)
        }
        applyTheme()
    }

    /**
     * Must run before any setup method, because those read the colours and fingerPrintEnabled
     * stored here. onBackClicked and verifyPin also need the listener set here.
     */
    fun configure(
        listener: LockCallback,
        password: String,
        themeIndex: Int,
        vibrateOnError: Boolean,
        isErrorTextEnabled: Boolean,
        fingerPrintEnabled: Boolean,
        gradientColor: Int
    ) {
        this.listener = listener
        this.expectedPin = password
        this.vibrateOnError = vibrateOnError
        this.themeIndex = themeIndex
        this.gradientColor = gradientColor
        // Index 0 of the theme colours is the background and index 1 is the colour for text and
        // icons.
        val colors = ThemeHelper.getColorsForTheme(themeIndex)
        this.backgroundColor = colors[0]
        this.textColor = colors[1]
        this.fingerPrintEnabled = fingerPrintEnabled
    }

    /**
     * Paints iparent from gradientColor at the top to transparent at the bottom.
     */
    fun applyBackgroundGradient() {
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(gradientColor, Color.TRANSPARENT)
        )
        rootView!!.findViewById<View>(R.id.iparent).background = gradient
        // Same red test as in applyIcon: red above 200 with green and blue below 90 makes the back
        // text white.
        if ((Color.red(gradientColor) > 200 && Color.green(gradientColor) < 90 && Color.blue(
                gradientColor
            ) < 90)
        ) {
            rootView!!.findViewById<TextView>(R.id.tv_back).setTextColor(Color.WHITE)
        }
    }

    /**
     * Needs bindViews to have run, since pinDisplay and errorText are dereferenced with !!.
     */
    fun applyTheme() {
        pinDisplay!!.setTextColor(textColor)
        errorText!!.setTextColor(textColor)
        rootView!!.let {
            it.findViewById<Button>(R.id.btn_0).setTextColor(textColor)
            it.findViewById<Button>(R.id.btn_1).setTextColor(textColor)
            it.findViewById<Button>(R.id.btn_2).setTextColor(textColor)
            it.findViewById<Button>(R.id.btn_3).setTextColor(textColor)
            it.findViewById<Button>(R.id.btn_4).setTextColor(textColor)
            it.findViewById<Button>(R.id.btn_5).setTextColor(textColor)
            it.findViewById<Button>(R.id.btn_6).setTextColor(textColor)
            it.findViewById<Button>(R.id.btn_7).setTextColor(textColor)
            it.findViewById<Button>(R.id.btn_8).setTextColor(textColor)
            it.findViewById<Button>(R.id.btn_9).setTextColor(textColor)
            // SRC_ATOP keeps each icon's shape and replaces its colour with textColor.
            it.findViewById<ImageButton>(R.id.btn_back).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
            it.findViewById<ImageButton>(R.id.btn_clear).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Digit Buttons, clear and back all go to onClick. The fingerprint view is looked up each
     * time, but it only starts listening here when both the caller flag and the configured flag
     * are true.
     */
    fun bindViews(activity: FragmentActivity?, isFingerPrintEnabled: Boolean) {
        rootView!!.apply {
            pinDisplay = findViewById(R.id.pin_display)
            errorText = findViewById(R.id.tv_error_msg)
            findViewById<View>(R.id.btn_0).setOnClickListener(this@PinKeypadView)
            findViewById<View>(R.id.btn_1).setOnClickListener(this@PinKeypadView)
            findViewById<View>(R.id.btn_2).setOnClickListener(this@PinKeypadView)
            findViewById<View>(R.id.btn_3).setOnClickListener(this@PinKeypadView)
            findViewById<View>(R.id.btn_4).setOnClickListener(this@PinKeypadView)
            findViewById<View>(R.id.btn_5).setOnClickListener(this@PinKeypadView)
            findViewById<View>(R.id.btn_6).setOnClickListener(this@PinKeypadView)
            findViewById<View>(R.id.btn_7).setOnClickListener(this@PinKeypadView)
            findViewById<View>(R.id.btn_8).setOnClickListener(this@PinKeypadView)
            findViewById<View>(R.id.btn_9).setOnClickListener(this@PinKeypadView)
            findViewById<View>(R.id.btn_clear).setOnClickListener(this@PinKeypadView)
            findViewById<View>(R.id.btn_back).setOnClickListener(this@PinKeypadView)
            // The back text has its own handler, so its taps never reach the PIN logic.
            findViewById<TextView>(R.id.tv_back).setOnClickListener { v -> onBackClicked(v) }

            fingerPrintView = findViewById<FingerPrintView>(R.id.fingerprint_view)
            if (isFingerPrintEnabled && fingerPrintEnabled) fingerPrintView!!.startListening(
                activity,
                this@PinKeypadView,
                textColor
            )
        }
    }

    /**
     * Three key kinds share this handler: digits append, clear empties the display, and back
     * removes the last character.
     */
    override fun onClick(v: View) {
        // Four digits still shown are a refused PIN waiting for its delayed clear: a key starts
        // a new PIN.
        if (pinDisplay!!.length() == 4) pinDisplay!!.text = ""
        enteredPin = pinDisplay!!.text.toString()
        var value: String? = null
        // Digit Buttons supply their label, and the image buttons supply their tag, which is
        // compared with "clear" and "back".
        value = if (v is Button) {
            v.text.toString()
        } else {
            v.tag.toString()
        }
        if (value == "clear") {
            pinDisplay!!.text = ""
            enteredPin = ""
        } else if (value == "back") {
            // Works on enteredPin taken from the display above: "123" becomes "12". An empty
            // display is left as it is.
            if (pinDisplay!!.text.toString() != "") {
                pinDisplay!!.text = enteredPin!!.substring(0, enteredPin!!.length - 1)
            }
        } else {
            pinDisplay!!.append(value)
        }
        enteredPin = pinDisplay!!.text.toString()
        // Typing "4" after "123" gives "1234", which is checked at once.
        if (enteredPin!!.length == 4) {
            verifyPin()
        }
    }

    private fun onBackClicked(v: View) {
        listener!!.onResetRequested()
    }

    /**
     * onClick calls this only at four characters, so a stored PIN of any other length is never
     * matched from the keypad.
     */
    fun verifyPin() {
        if (expectedPin == enteredPin) {
            pinDisplay!!.text = ""
            enteredPin = ""
            listener!!.onUnlocked()
        } else {
            // On a wrong PIN the display turns red and shakes, and the device vibrates for 200 ms
            // if that is enabled.
            pinDisplay!!.setTextColor(Color.RED)
            val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
            pinDisplay!!.startAnimation(shake)
            try {
                if (vibrateOnError) {
                    val vibrator =
                        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    vibrator.vibrate(200L)
                }
                // Any exception from the vibrator or the handler lands in the catch, which clears
                // and recolours the display at once.
                val handler = MainHandlers.handler
                // postDelayed returns false when the handler's looper is exiting. In that case the
                // display is reset at once, so it does not stay red. The delayed clear leaves keys
                // typed meanwhile.
                if (!handler.postDelayed({
                        if (pinDisplay!!.length() == 4) pinDisplay!!.text = ""
                        pinDisplay!!.setTextColor(textColor)

                    }, 200)) {
                    pinDisplay!!.text = ""
                    pinDisplay!!.setTextColor(textColor)
                }
            } catch (ignored: Exception) {
                pinDisplay!!.text = ""
                pinDisplay!!.setTextColor(textColor)
            }
            // enteredPin is cleared now, while the four red digits may stay on screen until the
            // delayed clear or the next key press.
            enteredPin = ""
        }
    }


    private fun dpToPx(dp: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
    ).toInt()

    /**
     * The bottom margin goes to the keypad container, which must sit in a LinearLayout. The top
     * margin goes to the back text, which must sit in a RelativeLayout. Setting layoutParams again
     * makes each change take effect.
     */
    fun applyMargins(view: View, topMargin: Int, bottomMargin: Int) {
        val lp = view.layoutParams as LayoutParams
        lp.bottomMargin = bottomMargin
        view.layoutParams = lp
        val backParams = rootView!!.findViewById<View>(R.id.tv_back).layoutParams as RelativeLayout.LayoutParams
        backParams.topMargin = topMargin
        rootView!!.findViewById<View>(R.id.tv_back).layoutParams = backParams
    }

    /**
     * Does nothing before bindViews has found the fingerprint view or when fingerprint is disabled
     * in configure.
     */
    fun startFingerPrint(fragmentActivity: FragmentActivity) {
        fingerPrintView?.takeIf { fingerPrintEnabled }?.startListening(
            fragmentActivity,
            this,
            textColor
        )
    }

    fun stopFingerPrint() {
        fingerPrintView?.stopListening()
    }

    /**
     * The lockout code is replaced by a local string, and other codes show the given message or an
     * empty text when it is null.
     */
    override fun showMessage(code: Int, message: String?) {
        errorText!!.visibility = VISIBLE
        val msg = when (code) {
            FingerPrintView.FingerPrintListener.LOCKOUT.code() -> context.getString(R.string.fingerprint_lockout)
            else -> message
        }
        errorText!!.text = msg ?: ""
    }

    /**
     * Fingerprint success unlocks through the same callback as a correct PIN.
     */
    override fun onSuccess() {
        listener!!.onUnlocked()
    }

    /**
     * Tints the fingerprint icon red through the same SRC_ATOP filter used for the keypad icons.
     */
    override fun showError() {
        fingerPrintView!!.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
    }

    override fun shake() {
        fingerPrintView!!.startAnimation(
            AnimationUtils.loadAnimation(
                context, R.anim.shake
            )
        )
    }

    /**
     * An empty click listener makes the parent clickable, so it takes taps itself. The parent must
     * be a LinearLayout or the cast throws.
     */
    fun bindParentClick() {
        if(parent==null) return
        (parent as LinearLayout).setOnClickListener {}
    }
}
