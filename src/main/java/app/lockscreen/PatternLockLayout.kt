/*
 * A pattern lock screen view that inflates one layout, connects a MaterialLockView and a
 * fingerprint view to a LockCallback, and tints itself from a theme and a top colour. configure is
 * meant to run before any init method, because the init methods read the colours, flags and
 * password it stores. Each init method inflates the layout and sets margins, then calls
 * setupFingerprint, which attaches the pattern listener and the cancel button. A finished pattern
 * goes through patternListener into checkPattern, which either calls onUnlocked or shows the wrong
 * state and resets. A fingerprint match reaches onUnlocked through onSuccess.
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
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import app.gl.launcher.R
import g.app.gl.al.ThemeHelper as ThemeUtils
import g.app.gl.al.pattern.MaterialLockView
import app.setup.MainHandlers
import g.app.gl.fingerprint.FingerPrintView

class PatternLockLayout(context: Context) : LinearLayout(context), FingerPrintView.FingerPrintListener {

	private var color: Int = 0
	private var themeId: Int = 0
	private var backgroundColor: Int = 0
	private var fingerPrintView: FingerPrintView? = null
	private var messageView: TextView? = null
	private var enteredPattern: String? = null
	private lateinit var patternView: MaterialLockView
	private var fingerprintEnabled: Boolean = false
	/**
	 * Top colour of the gradient and the fallback whenever a sampled icon pixel is rejected;
	 * configure replaces it.
	 */
	private var fallbackColor = -0x8000
	private var listener: LockCallback? = null
	private var password: String? = null
	private var tactileFeedback: Boolean = false
	private var stealthMode: Boolean = false
	private lateinit var rootView: View

	init {
		orientation = LinearLayout.VERTICAL
		gravity = Gravity.CENTER
	}

	/**
	 * Only onPatternDetected adds behaviour: it stores the drawn pattern string and checks it at
	 * once. The other overrides just defer to the base class.
	 */
	internal var patternListener: MaterialLockView.PatternListener = object : MaterialLockView.PatternListener() {
		override fun onPatternStart(pattern: List<MaterialLockView.Cell>, patternString: String) {
			super.onPatternStart(pattern, patternString)
		}

		override fun onPatternCleared() {
			super.onPatternCleared()
		}

		override fun onPatternDetected(pattern: List<MaterialLockView.Cell>, patternString: String) {
			enteredPattern = patternString
			checkPattern()
			super.onPatternDetected(pattern, patternString)
		}

		override fun onPatternCellAdded() {
			super.onPatternCellAdded()
		}
	}

	/**
	 * Tints the fingerprint icon red over its existing pixels; it needs setupFingerprint to have
	 * run, or the non-null assertion throws.
	 */
	override fun showError() {
		fingerPrintView!!.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
	}

	override fun shake() {
		//Do some shake animation
		fingerPrintView!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
	}

	/**
	 * For the HELP code, the system text is replaced by a fixed hint string. A null message clears
	 * the text.
	 */
	override fun showMessage(error: Int, textErr: String?) {
		messageView!!.visibility = View.VISIBLE
		var message = textErr
		if (error == FingerPrintView.FingerPrintListener.HELP) {
			message = context.getString(R.string.fp_dont_record_all_fingerprints)
		}

		messageView!!.text = message ?: ""
	}

	/**
	 * Needs messageView, which setupFingerprint assigns, so every init method calls this after
	 * setupFingerprint.
	 */
	fun applyColors() {
		messageView!!.setTextColor(color)
		patternView.setCircleColor(color)
	}

	/**
	 * A plain string equality check against the configured password. The entered pattern is
	 * cleared on both branches, so a later call never reuses an old attempt.
	 */
	fun checkPattern() {
		if (enteredPattern == password) {
			enteredPattern = ""
			listener!!.onUnlocked()
		} else {
			patternView.displayMode = MaterialLockView.DisplayMode.Wrong
			// On a mismatch the phone vibrates for 200 ms, and the reset is posted 200 ms later so
			// the wrong state stays visible. If posting fails or anything throws, the grid resets
			// at once so it never stays stuck in the wrong state.
			try {
				if (tactileFeedback) {
					val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
					v.vibrate(200)
				}
				if (!MainHandlers.instance.handler().postDelayed({ patternView.reset() }, 200))
					patternView.reset()
			} catch (e: Exception) {
				patternView.reset()
			}

		}
		enteredPattern = ""

	}

	/**
	 * Paints lyt_drawable with a top-to-bottom fade from fallbackColor to transparent.
	 */
	fun applyGradient() {
		val colorsBackground = intArrayOf(fallbackColor, Color.TRANSPARENT)

		val gradientBackground = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsBackground)


		rootView.findViewById<View>(R.id.lyt_drawable).background = gradientBackground

		// On a strongly red top colour, the cancel text is set to opaque white.
		if (Color.red(fallbackColor) > 200 && Color.green(fallbackColor) < 90 &&
				Color.blue(fallbackColor) < 90)
			(rootView.findViewById<View>(R.id.cancel_button) as TextView).setTextColor(Color.WHITE)

	}

	/**
	 * setMargins gives the cancel button a top margin of 0 and the pattern view a bottom margin of
	 * 10dp. The background image is hidden.
	 */
	fun initDefault(activity: FragmentActivity) {
		rootView = LayoutInflater.from(context).inflate(R.layout.pattern_lock_layout, null, false)
		addView(rootView, LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT))
		patternView = rootView.findViewById(R.id.pattern_view)
		setMargins(patternView, 0, dpToPx(10))
		setBackgroundColor(backgroundColor)
		applyGradient()
		rootView.findViewById<View>(R.id.imageViewBackground).visibility = View.GONE

		setupFingerprint(activity, true)

		applyColors()
	}

	/**
	 * Same as initDefault, but the caller supplies both margins.
	 */
	fun initWithMargins(activity: FragmentActivity, topMargin: Int, bottomMargin: Int) {
		rootView = LayoutInflater.from(context).inflate(R.layout.pattern_lock_layout, null, false)
		addView(rootView, LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT))
		patternView = rootView.findViewById(R.id.pattern_view)
		setMargins(patternView, topMargin, bottomMargin)
		setBackgroundColor(backgroundColor)
		applyGradient()

		rootView.findViewById<View>(R.id.imageViewBackground).visibility = View.GONE
		setupFingerprint(activity, true)

		applyColors()
	}

	/**
	 * Only stores values; nothing visible changes until an init method or applyColors runs. Theme
	 * colour 0 becomes the view background and colour 1 the text and circle colour.
	 */
	fun configure(
			listener: LockCallback,
			password: String,
			themeId: Int,
			tactileFeedback: Boolean,
			stealthMode: Boolean,
			fingerprintEnabled: Boolean,
			fallbackColor: Int
	) {

		this.listener = listener
		this.password = password
		// Vibration on a wrong pattern and the pattern view's tactile feedback both follow this
		// flag.
		this.tactileFeedback = tactileFeedback
		this.themeId = themeId

		this.fallbackColor = fallbackColor

		val colors = ThemeUtils.getColorsForTheme(themeId)
		backgroundColor = colors[0]
		color = colors[1]

		this.stealthMode = stealthMode
		this.fingerprintEnabled = fingerprintEnabled
	}

	override fun onSuccess() {
		listener!!.onUnlocked()
	}

	/**
	 * Needs rootView and patternView to be assigned already. Fingerprint listening starts only
	 * when the caller asks for it and configure enabled it.
	 */
	fun setupFingerprint(activity: FragmentActivity?, startListening: Boolean) {

		messageView = rootView.findViewById(R.id.textMessage)
		patternView.setInStealthMode(stealthMode)
		patternView.setTactileFeedbackEnabled(tactileFeedback)
		patternView.setOnPatternListener(patternListener)

		val cancelButton = rootView.findViewById<View>(R.id.cancel_button)
		cancelButton.setOnClickListener { listener!!.onResetRequested() }


		fingerPrintView = rootView.findViewById(R.id.fingerprint_view)

		if (startListening && fingerprintEnabled) {
			fingerPrintView!!.startListening(activity, this, color)
		}
	}

	/**
	 * Only wires up the views: it sets no background, gradient or colours, and never starts
	 * fingerprint listening.
	 */
	fun initWithoutFingerprint(activity: FragmentActivity?, topMargin: Int, bottomMargin: Int) {
		rootView = LayoutInflater.from(context).inflate(R.layout.pattern_lock_layout, null, false)
		addView(rootView, LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT))
		patternView = rootView.findViewById(R.id.pattern_view)
		setMargins(patternView, topMargin, bottomMargin)
		setupFingerprint(activity, false)

	}

	/**
	 * Like initWithMargins, but it shows a fixed image resource instead of hiding the background
	 * view.
	 */
	fun initWithLogo(activity: FragmentActivity, topMargin: Int, bottomMargin: Int) {
		rootView = LayoutInflater.from(context).inflate(R.layout.pattern_lock_layout, null, false)
		addView(rootView, LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT))
		patternView = rootView.findViewById(R.id.pattern_view)
		setMargins(patternView, topMargin, bottomMargin)

		setBackgroundColor(backgroundColor)
		applyGradient()

		val backgroundView = rootView.findViewById<View>(R.id.imageViewBackground) as ImageView
		backgroundView.setImageResource(R.drawable.washington)

		setupFingerprint(activity, true)

		applyColors()

	}

	/**
	 * setupFingerprint must come first, because setIconDrawable ends in applyColors, which needs
	 * messageView.
	 */
	fun initWithDrawable(activity: FragmentActivity, samplePixels: Boolean, topMargin: Int, bottomMargin: Int, icon: Drawable) {

		rootView = LayoutInflater.from(context).inflate(R.layout.pattern_lock_layout, null, false)
		addView(rootView, LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT))
		patternView = rootView.findViewById(R.id.pattern_view)
		setMargins(patternView, topMargin, bottomMargin)

		setupFingerprint(activity, true)
		setIconDrawable(samplePixels, icon)
	}

	/**
	 * Resets the grid and clears the message, then picks the gradient's top colour by sampling the
	 * icon when samplePixels is set.
	 */
	fun setIconDrawable(samplePixels: Boolean, drawable: Drawable?) {
		patternView.reset()
		val backgroundView = rootView.findViewById<ImageView>(R.id.imageViewBackground)
		backgroundView.setImageDrawable(drawable)

		//empty the message
		if (messageView != null) messageView!!.text = ""

		if (samplePixels) {
			try {
				// A null drawable, or one with no intrinsic size (reported as -1), makes this
				// throw. The outer catch then falls back to applyGradient.
				val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
				val canvas = Canvas(bitmap)
				drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
				drawable.draw(canvas)
				canvas.save()
				var pixel = fallbackColor
				try {
					// Samples at a quarter of the width and height; for a 100×80 icon that is
					// pixel (25, 20). Pixels with alpha under 200 count as transparent.
					pixel = bitmap.getPixel(bitmap.width / 4, bitmap.height / 4)
					//check if its transparent
					if (Color.alpha(pixel) < 200) {
						pixel = fallbackColor
					}
				} catch (e: Exception) {
					pixel = fallbackColor
				}
				//check if its too dark or too light
				val sum = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)
				// The summed RGB ranges from 0 to 765. For example, (250, 250, 250) sums to 750
				// and is too light, and (20, 30, 40) sums to 90 and is too dark; both fall back.
				if (sum > 665 || sum < 100) {
					pixel = fallbackColor
				}

				val colorsBackground = intArrayOf(pixel, Color.TRANSPARENT)

				val gradientBackground = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsBackground)


				rootView.findViewById<View>(R.id.lyt_drawable).background = gradientBackground

				if (Color.red(pixel) > 200 && Color.green(pixel) < 90 &&
						Color.blue(pixel) < 90)
					(rootView.findViewById<View>(R.id.cancel_button) as TextView).setTextColor(Color.WHITE)


				setBackgroundColor(backgroundColor)
			} catch (e: Exception) {
				applyGradient()
				setBackgroundColor(backgroundColor)
			}

		} else {
			applyGradient()
			setBackgroundColor(backgroundColor)
		}

		applyColors()
	}

	/**
	 * top goes to the cancel button's top margin, and bottom to the pattern view's bottom margin.
	 * The casts require the pattern view to sit in a LinearLayout and the cancel button in a
	 * RelativeLayout.
	 */
	fun setMargins(view: View, top: Int, bottom: Int) {
		val params = view.layoutParams as LinearLayout.LayoutParams
		params.bottomMargin = bottom
		view.layoutParams = params

		val paramsFooter = rootView.findViewById<View>(R.id.cancel_button).layoutParams as RelativeLayout.LayoutParams
		paramsFooter.topMargin = top
		rootView.findViewById<View>(R.id.cancel_button).layoutParams = paramsFooter

	}

	/**
	 * A no-op click listener makes the parent consume taps so they don't reach views behind it.
	 * The call does nothing when the view is detached, and the parent must be a LinearLayout or
	 * the cast throws.
	 */
	fun consumeParentClicks() {
		if (parent == null) return
		val parent = parent as LinearLayout
		//hacky and ugly
		parent.setOnClickListener {
			//This is a dummy click listener to disable any clicks behind this view
		}
	}

	/**
	 * Restarts listening, for example after stopFingerprint. It does nothing before
	 * setupFingerprint or when fingerprint is disabled.
	 */
	fun startFingerprint(fragmentActivity: FragmentActivity) {
		if (fingerPrintView != null && fingerprintEnabled) {
			fingerPrintView!!.startListening(fragmentActivity, this, color)
		}
	}

	fun stopFingerprint() {
		if (fingerPrintView != null) fingerPrintView!!.stopListening()
	}

	/**
	 * Truncates toward zero; for example, 10dp at density 2.75 gives 27.5, which becomes 27.
	 */
	private fun dpToPx(dp: Int): Int {
		val displayMetrics = resources.displayMetrics
		val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics)
		return px.toInt()
	}

}
