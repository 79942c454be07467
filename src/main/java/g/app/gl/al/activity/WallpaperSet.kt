/*
 * Lets the user pick a gallery image, pan, pinch-zoom and rotate it in an ImageView, then save
 * what the view shows as the system wallpaper, as an owner or guest image file, or as a custom
 * launcher icon, depending on the "which" extra. onCreate checks the storage permission below API
 * 33, then setupLayout picks the layout and mode, waits for the first layout pass to measure the
 * view and opens the picker. onActivityResult decodes the picked image and updateMatrix fits it;
 * the gesture listeners change scale and offsets, which onTouch clamps and turns into the image
 * matrix. onCropImageButton snapshots the view on the UI thread, saves it on a worker thread and
 * reports through Callback.
 */
package g.app.gl.al.activity

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.shortcut.AppFileCache
import app.setup.DatabaseManager
import app.gl.launcher.ConfirmDialog
import app.gl.launcher.DragDropIconLoader
import app.gl.launcher.ErrorLogger
import app.gl.launcher.FolderIconLoader
import app.gl.launcher.LauncherStore
import app.gl.launcher.R
import gesture.MoveGestureDetector
import kotlin.math.max
import app.dock.ItemInfo
import g.app.gl.al.ThemeHelper

class WallpaperSet : AppCompatActivity(), View.OnTouchListener
{

	// Pan offset in pixels; onTouch keeps it between 0 and the negative amount by which the scaled
	// image overflows the view.
	private var offsetX: Float = 0f

	private var offsetY: Float = 0f

	// Bitmap size as shown after rotation: at 90 or 270 degrees height and width swap.
	private var displayHeight: Int = 0

	private var displayWidth: Int = 0

	private var scaleDetector: ScaleGestureDetector? = null

	private var moveDetector: MoveGestureDetector? = null

	@Suppress("DEPRECATION")
	private lateinit var progressDialog: ProgressDialog

	private lateinit var prefs: SharedPreferences

	// True at 90 or 270 degrees, where the rotated image needs the extra rotatedDx/rotatedDy
	// shift.
	private var isRotated: Boolean = false

	private var rotatedDy: Float = 0f

	private var rotatedDx: Float = 0f

	private lateinit var imageView: ImageView

	private var bitmapHeight: Int = 0

	private var bitmapWidth: Int = 0

	private var rotation: Float = 0f

	// Smallest scale at which the image still covers the whole view; set by updateMatrix.
	private var minScale: Float = 0f

	// Visible size of the image view, taken in the first layout pass.
	private var viewWidth: Int = 0

	private var viewHeight: Int = 0

	// Final translation passed to the matrix: the pan offset plus any rotation shift.
	private var drawX: Float = 0f

	private var drawY: Float = 0f

	// One of "owner", "guest", "DIY" or "wallpaper", set in setupLayout; it chooses what
	// saveWallpaper writes and what onSuccess notifies.
	private var wallpaperType: String = ""

	private var matrix: Matrix? = Matrix()

	private var scale: Float = 1f

	private var confirmDialog: ConfirmDialog? = null

	// Picker results use 1, the settings return uses 500, so onActivityResult can tell them apart.
	private val pickRequestCode = 1

	// Permission request code
	private val permissionRequestCode = 500

	override fun onCreate(savedInstanceState: Bundle?) {

		super.onCreate(savedInstanceState)

		hideActionBar()

		// The window draws under the status and navigation bars, which is why setupLayout pushes
		// the action bar down by the status bar height.
		@Suppress("DEPRECATION")
		window.setFlags(
			WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
			WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
		)

		@Suppress("DEPRECATION")
		window.setFlags(
			WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
			WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
		)

		// The loader layout stays up until setupLayout replaces it.
		setContentView(R.layout.loader)

		prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)

		// The storage permission is only requested below API 33.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				) != PackageManager.PERMISSION_GRANTED
			) {
				// Request permission
				if (ActivityCompat.shouldShowRequestPermissionRationale(
						this, Manifest.permission.WRITE_EXTERNAL_STORAGE
					)
				) {
					// Show an explanation to the user
					val message = getString(R.string.permission_function_impact)
					showPermissionDialog(
						String.format(message, getString(R.string.storage_permission)),
						getString(R.string.permission_not_granted), "wallpaper_permission"
					)
				} else {
					// No explanation needed; request the permission
					requestStoragePermission()
				}
				// Leaves the loader showing; setupLayout runs later from
				// onRequestPermissionsResult or onActivityResult.
				return
			}
		}
		setupLayout()
	}

	private fun hideActionBar(){

		supportActionBar?.hide()
	}

	fun onCropImageButton(v: View) {

		// Built before the worker starts, since the worker calls it when the save finishes.
		callback = object : Callback {

			override fun onError() {

				runOnUiThread {
					progressDialog.dismiss()
					showMessageDialog(R.string.crop_image_wrong)
				}
			}

			override fun onSuccess() {

				runOnUiThread {
					progressDialog.dismiss()
					// The DIY path tells the launcher host about the new icon: home items by id,
					// drawer items by package and class.
					if(wallpaperType == "DIY"){
						// Remove old icons

						if (hasFolderPackage()){

							if (isFromHome())
								DragDropIconLoader().removeDragDropEntry(itemInfo.packageName!!)
							else
								FolderIconLoader().removeFolder(itemInfo.packageName!!)
						}
						if (isFromHome())
							LauncherStore.getHost()!!.onIconLoaded(itemInfo.id,itemInfo.currentIcon,itemInfo.label!!,true)
						else
							LauncherStore.getHost()!!.onAppAdded(itemInfo.packageName!!,itemInfo.className!!,ThemeHelper.decodeDrawable(this@WallpaperSet, itemInfo.currentIcon),itemInfo.label!!,true)

					}
					else if (wallpaperType == "owner" || wallpaperType == "guest") {
						// Owner and guest images make the host rebuild its items.
						LauncherStore.getHost()!!.onCreateItems()
					}
					finish()
				}
			}

		}

		@Suppress("DEPRECATION")
		progressDialog = ProgressDialog(v.context)

		progressDialog.setCancelable(false)

		@Suppress("DEPRECATION")
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)

		progressDialog.setMessage(getString(R.string.processing_image))

		progressDialog.show()

		imageView.buildDrawingCache(true)

		imageView.isDrawingCacheEnabled = true

		// Captures what the view shows, so the saved image keeps the user's pan, zoom and
		// rotation. Read here on the UI thread; the worker only saves it.
		wallpaperBitmap = imageView.getDrawingCache(true)

		// The save runs off the UI thread because PNG compression and setBitmap can be slow; any
		// exception ends in onError, which dismisses the spinner and shows a message.
		Thread {

			try {

				saveWallpaper()

				runOnUiThread { imageView.isDrawingCacheEnabled = false }

				wallpaperBitmap = null

				callback.onSuccess()

			} catch (e: Exception) {

				ErrorLogger.logError(e)

				callback.onError()
			}

		}.start()
	}

	// Steps the rotation by 90 degrees and wraps 360 back to 0, so updateMatrix only sees 0, 90,
	// 180 or 270. updateMatrix also resets scale and pan.
	fun rotateImage(view: View) {

		if (wallpaperBitmap == null) return

		rotation += 90

		rotation = if (rotation >= 360f) 0f else rotation

		updateMatrix()
	}

	// Drops the shared bitmap so the companion field does not keep it after the activity ends.
	override fun onDestroy() {

		wallpaperBitmap = null

		scaleDetector = null

		moveDetector = null

		matrix = null

		super.onDestroy()
	}

	// Stores the new intent so later reads of intent.extras see it; setupLayout is not rerun here.
	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		setIntent(intent)
	}

	// Chooses the database path for home items and the drawer cache path for everything else.
	private fun isFromHome(): Boolean = (from == LauncherStore.homeTag)

	private fun hasFolderPackage(): Boolean = (itemInfo.className == LauncherStore.folderPackage)

	private var from: String? = ""

	private val itemInfo = ItemInfo()

	private var labelText: String? = LauncherStore.bracketBang

	// The answer arrives in onRequestPermissionsResult with code 500.
	private fun requestStoragePermission() {
		ActivityCompat.requestPermissions(
			this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode
		)
	}

	// A grant sets up the layout; a denial shows a dialog tagged "wallpaper_permission_allow",
	// whose confirm opens the settings page.
	override fun onRequestPermissionsResult(
		requestCode: Int, permissions: Array<out String>, grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		if (requestCode == permissionRequestCode) {
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setupLayout()
			} else {
				val message = getString(R.string.permission_required_storage)
				val reject = getString(R.string.reject)
				showPermissionDialog(message, reject, "wallpaper_permission_allow")
			}
		}
	}

	// Dismisses any open dialog so only one shows. The which tag comes back as whichone:
	// "wallpaper_permission" asks again, any other tag opens settings, and a refusal backs out.
	private fun showPermissionDialog(description: String, title: String, which: String) {
		confirmDialog?.dismiss()

		val handler = object : ConfirmDialog.ConfirmDialogCallback {
			override fun onResult(dialog: ConfirmDialog, confirmed: Boolean, whichone: String) {
				if (confirmed) {
					if (whichone == "wallpaper_permission") {
						requestStoragePermission()
					} else {
						// Reached after a denial, where only the app's system settings page can
						// grant the permission; onActivityResult checks it on return.
						val intent = Intent(
							Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(
								"package:$packageName"
							)
						)
							startActivityForResult(intent, permissionRequestCode)
					}
				} else {
					onBackPressed()
				}
			}
		}

		confirmDialog = ConfirmDialog(
			this@WallpaperSet, handler, title, description, which
		)
		confirmDialog?.setCancelable(false)
		confirmDialog?.show()
	}

	// Stops with a dialog unless external storage is mounted. OWNER, GUEST and DIYicon use the
	// settings layout; any other value, or no extras, uses plain wallpaper mode. DIY also hides
	// crop_imageS and copies the item's fields from the extras.
	private fun setupLayout() {

		if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
			showMessageDialog(R.string.sd_card_error_read_only)
			return
		}

		val extras = intent.extras
		if (extras != null) {
			if (extras.getString("which") == "OWNER") {
				setContentView(R.layout.wallpaper_setting)
				wallpaperType = "owner"
			}else if (extras.getString("which") == "GUEST") {
				setContentView(R.layout.wallpaper_setting)
				wallpaperType = "guest"
			}else if (extras.getString("which") == "DIYicon"){
				setContentView(R.layout.wallpaper_setting)
				findViewById<View>(R.id.crop_imageS).visibility = View.GONE
				wallpaperType = "DIY"

				itemInfo.packageName = extras.getString("packageName")
				itemInfo.className = extras.getString("className")
				itemInfo.label = extras.getString("currentLabel")

				from = extras.getString("from")

				labelText = extras.getString("label")
				itemInfo.id = extras.getInt("id")

			}
			else {
				setContentView(R.layout.activity_wallpaper)
				wallpaperType = "wallpaper"
			}
		}
		else {
			setContentView(R.layout.activity_wallpaper)
			wallpaperType = "wallpaper"
		}

		// Hardcode layout margin to fill status bar space

		val statusHeight = resources.run {
			// The system status bar dimen; 0 if it is not found. For example, a 63 px status bar
			// gives a 68 px top margin.
			val id = getIdentifier("status_bar_height", "dimen", "android")
			if (id > 0) getDimensionPixelSize(id) else 0
		}
		val rl = findViewById<RelativeLayout>(R.id.bottm_action_bar)
		val rlp = rl.layoutParams as RelativeLayout.LayoutParams
		rlp.setMargins(0, statusHeight + 5, 0, 0)
		rl.layoutParams = rlp

		imageView = findViewById(R.id.image)

		val vto = imageView.viewTreeObserver

		// Waits for the first layout so the view has a size before the picker opens and the image
		// is fitted to it.
		vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

			override fun onGlobalLayout() {

				val rect = getVisibleRect(imageView)

				setViewSize(rect.height(), rect.width())


				// hasFreeSpace returns a string: "true" opens the picker, "false" means less than
				// 5 MiB is free, and any other value counts as an access failure.
				val sdCardWritable = LauncherStore.hasFreeSpace(this@WallpaperSet, 5 * 1024 * 1024)

				when(sdCardWritable) {

					"true" -> onChangeImageButton(null)

					"false" -> {
						showMessageDialog(R.string.no_free_space)
					}

					else -> {
						showMessageDialog(R.string.sd_card_access_fail)
					}
				}

				// Removed after one run; otherwise every relayout would open the picker again.
				imageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
			}
		})

		imageView.setOnTouchListener(this)

		val listener = ScaleListener()

		scaleDetector = ScaleGestureDetector(applicationContext, listener)

		moveDetector = MoveGestureDetector(applicationContext, DragListener())
	}

	private fun getVisibleRect(view: View): Rect {
		val rect = Rect()
		view.getGlobalVisibleRect(rect)
		return rect
	}

	// Opens the MediaStore image picker; the result comes back with request code 1. If no activity
	// can handle the pick, the exception shows a toast.
	fun onChangeImageButton(view: View?) {
		try {
			val intent = Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI
			)
			intent.type = "image/*"
			startActivityForResult(intent, pickRequestCode)
		} catch (e: Exception) {
			Toast.makeText(this, R.string.change_image_error, Toast.LENGTH_SHORT)
				.show()
		}
	}

	// Decodes at about the view's size to limit memory, then fits the image with updateMatrix.
	private fun loadImage(uri: Uri) {
		// Target display size
		val reqW = imageView.width
		val reqH = imageView.height

		// Decode scaled bitmap from content:// URI
		wallpaperBitmap = decodeSampledBitmap(uri, reqW, reqH)

		if (wallpaperBitmap == null) {
			showMessageDialog(R.string.load_image_fail)
			return
		}

		imageView.setImageBitmap(wallpaperBitmap)
		updateMatrix()
	}

	// Halves until a further halving would drop either side below the request. Example: a 3000
	// wide by 4000 high image for a 1080x1920 view gives half 1500x2000; halving once more passes,
	// twice gives 750x1000, which fails, so the result is 2.
	private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
		val (height: Int, width: Int) = options.run {
			outHeight to outWidth
		}
		var inSampleSize = 1

		if (height > reqHeight || width > reqWidth) {
			val halfHeight: Int = height / 2
			val halfWidth: Int = width / 2

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
				&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2
			}
		}

		return inSampleSize
	}

	// Opens the stream twice because the bounds-only pass consumes it. Returns null when the image
	// cannot be decoded; exceptions from opening the stream reach onActivityResult.
	private fun decodeSampledBitmap(uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
		// First decode with inJustDecodeBounds=true to check dimensions
		val options = BitmapFactory.Options().apply {
			inJustDecodeBounds = true
		}
		var input = contentResolver.openInputStream(uri)
		BitmapFactory.decodeStream(input, null, options)
		input?.close()

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false
		input = contentResolver.openInputStream(uri)
		val bitmap = BitmapFactory.decodeStream(input, null, options)
		input?.close()
		return bitmap
	}

	// Runs on the worker thread. Owner and guest write a private PNG and set their preference flag
	// once; wallpaper mode suggests the view size, then sets the bitmap.
	private fun saveWallpaper() {

		when (wallpaperType) {

			"DIY" -> {

				applyDiyIcon()
			}

			"guest" -> {

				saveImageFile("guestimg")

				if (!prefs.getBoolean("GUESTIMG", false)) {

					prefs.edit().putBoolean("GUESTIMG", true).apply()
				}
			}

			"owner" -> {

				saveImageFile("ownerimg")

				if (!prefs.getBoolean("OWNERIMG", false)) {

					prefs.edit().putBoolean("OWNERIMG", true).apply()
				}
			}

			"wallpaper" -> {

				val wallpaperManager = WallpaperManager.getInstance(applicationContext)
				wallpaperManager.suggestDesiredDimensions(viewWidth, viewHeight)
				wallpaperManager.setBitmap(wallpaperBitmap)
			}
		}
	}

	// Null when no bitmap is held.
	private val wallpaperDrawable: Drawable?
		get() {
			if (wallpaperBitmap == null) return null
			return ThemeHelper.bitmapToDrawable(this, wallpaperBitmap!!)
		}

	// Badges the snapshot for the user from itemInfo.userSerial and stores its PNG bytes. Home
	// items update current_icon in drag_drop_table by id; drawer items save the label and icon in
	// the file cache.
	private fun applyDiyIcon() {

		val diyDrawable = wallpaperDrawable

		// Apply the user badge to the icon
		val badgedIcon = diyDrawable?.run {

			packageManager.getUserBadgedIcon(

				this,

				LauncherStore.getUserHandle(itemInfo.userSerial)
			)

		} ?: diyDrawable

		itemInfo.currentIcon = ThemeHelper.drawableToPngBytes(badgedIcon)

		badgedIcon ?: return

		if (isFromHome()){

			val contentValues = ContentValues()
			contentValues.put("current_icon", itemInfo.currentIcon)
			DatabaseManager.viewDb.update("drag_drop_table", contentValues, "id=?", arrayOf(itemInfo.id.toString()))
		}
		else{

			AppFileCache.instance.saveDrawerLabel(itemInfo.packageName!!,itemInfo.className!!, labelText)

			AppFileCache.instance.saveDrawerIcon(itemInfo.packageName!!,itemInfo.className!!,badgedIcon)
		}
	}

	// MODE_PRIVATE replaces any earlier file of the same name; PNG is lossless, so the quality
	// value is ignored.
	private fun saveImageFile(fileName: String) {

		val stream = openFileOutput(fileName, Context.MODE_PRIVATE)

		wallpaperBitmap!!.compress(
			Bitmap.CompressFormat.PNG,
			100,
			stream
		)

		stream.flush()

		stream.close()
	}

	// Confirming closes the activity for every message except load_image_fail, whose tag leaves it
	// open.
	@Suppress("FunctionName")
	private fun showMessageDialog(messageId: Int) {

		val description: String = getString(messageId)

		val exitCode: String = if (messageId == R.string.load_image_fail) {

			// loading image is regarded as fail
			"wallpaper_not_exit"
		}
		else {

			"wallpaper_exit"
		}

		confirmDialog?.dismiss()

		val handler = object : ConfirmDialog.ConfirmDialogCallback {

			override fun onResult(dialog: ConfirmDialog, confirmed: Boolean, whichone: String) {

				if(confirmed && (whichone == "wallpaper_exit")) {

					finish()
				}
			}
		}

		confirmDialog = ConfirmDialog(
			this@WallpaperSet,
			handler,
			getString(R.string.alert),
			description,
			exitCode
		)

		confirmDialog?.show()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

		super.onActivityResult(requestCode, resultCode, data)

		// Back from the settings page with the permission granted there: the layout is set up.
		if (requestCode == permissionRequestCode && ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			setupLayout()
			return
		}

		// A cancel closes the activity.
		if (resultCode != Activity.RESULT_OK) {
			// if cancel or fail, exit activity
			finish()
			return
		}

		// Any Throwable, including a missing data URI, shows image_load_error, whose confirm
		// closes the activity.
		if (requestCode == pickRequestCode) {
			try {
				// Get the URI of selected image
				val uri = data!!.data!!
				loadImage(uri)
			} catch (e: Throwable) {
				// fail to load image
				ErrorLogger.logError(e)
				showMessageDialog(R.string.image_load_error)
			}
		}
	}

	// The detectors first change scale and offsets; then scale is held to at most 10 and at least
	// minScale, with minScale winning when it is larger. Each offset is held in [dx, 0]. Example:
	// view 1080, display width 2000, scale 1 gives dx -920, so offsetX -1000 becomes -920.
	override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {

		if (motionEvent == null) {
			return false
		}
		scaleDetector!!.onTouchEvent(motionEvent)
		moveDetector!!.onTouchEvent(motionEvent)

		scale = if (scale > 10) 10f else scale
		scale = max(minScale, scale)

		var dx = viewWidth - (displayWidth * scale).toInt()
		var dy = viewHeight - (displayHeight * scale).toInt()
		dx = if (dx > 0) 0 else dx
		dy = if (dy > 0) 0 else dy
		offsetX = if (offsetX < dx) dx.toFloat() else offsetX
		offsetX = if (offsetX > 0f) 0f else offsetX
		offsetY = if (offsetY < dy) dy.toFloat() else offsetY
		offsetY = if (offsetY > 0f) 0f else offsetY

		if (isRotated) {

			// Rotating about the scaled centre moves the top-left corner. Example: 1000 wide by
			// 2000 high at scale 1 gives rotatedDy 500 and rotatedDx -500; after 90 degrees the
			// image spans x -500..1500 and y 500..1500, so +500 and -500 bring it to the origin.
			rotatedDy = ((bitmapHeight.toDouble()*scale.toDouble() - bitmapWidth.toDouble()*scale.toDouble())/2.toDouble()).toFloat()

			rotatedDx = -rotatedDy

			drawX = offsetX - rotatedDx

			drawY = offsetY - rotatedDy
		}
		else {

			drawX = offsetX

			drawY = offsetY
		}

		// Same order as updateMatrix: scale, rotate about the scaled centre, then translate.
		matrix!!.reset()

		matrix!!.postScale(scale, scale)

		matrix!!.postRotate(rotation, scale*bitmapWidth.toFloat()/2, scale*bitmapHeight.toFloat()/2)

		matrix!!.postTranslate(drawX, drawY)

		imageView.imageMatrix = matrix

		return true
	}

	// Multiplies the pinch factor into scale; onTouch clamps it once the detector returns.
	private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

		override fun onScale(detector: ScaleGestureDetector): Boolean {

			scale *= detector.scaleFactor

			return true
		}
	}

	// Adds the finger movement to the offsets, which onTouch then clamps.
	private inner class DragListener : MoveGestureDetector.SimpleOnMoveGestureListener() {

		override fun onMove(detector: MoveGestureDetector): Boolean {

			val distance = detector.focusDelta

			offsetX += distance.x

			offsetY += distance.y

			return true
		}
	}

	@Suppress("PrivatePropertyName")
	companion object {

		/**
		 * Shared by every instance; it holds the picked image, then the view snapshot while
		 * saving.
		 */
		private var wallpaperBitmap: Bitmap? = null
	}


	private lateinit var callback: Callback


	// (view - display) / display + 1 is view / display, so minScale is the larger of the width and
	// height ratios: the image covers the view. Example: view 1080x1920 and bitmap 2000x1500 give
	// max(0.54, 1.28) = 1.28. Offsets reset to 0, so the image starts at the top-left corner.
	private fun updateMatrix() {

		bitmapHeight = wallpaperBitmap!!.height

		bitmapWidth = wallpaperBitmap!!.width

		isRotated = ((rotation == 90f) || (rotation == 270f))

		displayHeight = if(isRotated) bitmapWidth else bitmapHeight

		displayWidth = if(isRotated) bitmapHeight else bitmapWidth

		val priorityWidth = viewWidth - displayWidth

		val priorityHeight = viewHeight - displayHeight

		minScale = ((priorityWidth.toDouble() / (displayWidth.toDouble() / 100.toDouble()) / 100.toDouble())

				.coerceAtLeast((priorityHeight.toDouble() / (displayHeight.toDouble() / 100.toDouble()) / 100.toDouble())) + 1.toDouble())

			.toFloat()

		scale = minScale

		matrix!!.reset()

		matrix!!.postScale(scale, scale)

		matrix!!.postRotate(rotation, scale*bitmapWidth.toFloat()/2, scale*bitmapHeight.toFloat()/2)

		offsetX = 0f

		offsetY = 0f

		if (isRotated) {

			rotatedDy = (bitmapHeight * scale - bitmapWidth * scale) / 2

			rotatedDx = -rotatedDy

			matrix!!.postTranslate(
				-rotatedDx, -rotatedDy
			)
		}
		else{

			matrix!!.postTranslate(
				offsetX,
				offsetY
			)
		}

		imageView.imageMatrix = matrix
	}


	// Takes height first, then width.
	private fun setViewSize(height: Int, width: Int) {

		viewHeight = height
		viewWidth = width
	}


	// Called from the worker thread; the implementation in onCropImageButton moves its work onto
	// the UI thread.
	interface Callback {

		fun onSuccess()

		fun onError()
	}
}
