/*
 * Runs as a foreground service that watches which app is in front and covers locked apps with a
 * pattern or PIN overlay window. onCreate checks two flag tables, then initialize loads the
 * password, view settings and locked-package list from two databases, builds one lock view,
 * registers a screen-off receiver and starts a 250 ms poll on MainHandlers.handler. Each poll asks
 * a PackageSupplier, chosen by API level, for the foreground package. When that package changes to
 * a locked one, lockCurrentApp runs; depending on the version it shows the overlay, starts the
 * FakeLock activity, or does both. The locker callback in the companion is the entry point for
 * showing or hiding the overlay.
 */
package g.app.gl.locker

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import app.gl.launcher.ErrorLogger
import app.gl.launcher.R
import app.gl.launcher.GridSizeCalculator
import g.app.gl.al.activity.LockActivity
import g.app.gl.al.activity.PasswordActivity
import g.app.gl.al.activity.locker.FakeLock
import g.app.gl.al.activity.locker.ForFinger
import app.lockscreen.LockCallback
import app.lockscreen.PatternLockLayout as PatternView
import app.lockscreen.PinKeypadView as PinView
import lockscreen.LockerCallback
import app.setup.DatabaseManager.instance as DatabaseManager
import app.setup.MainHandlers
import java.lang.reflect.Field
import java.util.ArrayList
import java.util.TreeMap

class Passwordservice : Service(), LockCallback {
	private val isOreoOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
	private val isPieOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
	/**
	 * True only on API 26–27, the one range where shouldLock checks the FakeLock flags.
	 */
	private val isOreoOnly = isOreoOrAbove && !isPieOrAbove
	/**
	 * Set by findForegroundAppFakeLock when the FakeLock activity is seen in front. Cleared by
	 * shouldLock.
	 */
	private var fakeLockOpened: Boolean = false
	/**
	 * Set by dismissFakeLock. Together with fakeLockOpened it lets shouldLock skip one lock when
	 * home is reached.
	 */
	private var fakeLockDismissed: Boolean = false

	/**
	 * True from showLockScreen until hideLockView. goHome and the poll's hide branch depend on it.
	 */
	private var lockViewShown = false
	/**
	 * Given to whichever lock view is built, so setPasswordActivity and resetLockView can find
	 * that view inside the overlay layout.
	 */
	private val lockViewId = R.id.ag
	/**
	 * Filled once in initialize. isPackageLocked dereferences it with !!, so it must not run
	 * before initialize.
	 */
	private var lockedApps: MutableList<String>? = null
	private var foregroundPackage: String? = null
	private var lockEnabled = true
	private var usePattern = false
	private var hasFingerprint = false

	private var windowManager: WindowManager? = null
	private var lockLayout: LinearLayout? = null
	/**
	 * Passed to the lock view and to FakeLock. It is empty when the password table has no rows.
	 */
	private var password: String? = null
	private var bottomMargin: Int = 0
	/**
	 * Read from the "statusHeight" row of augutils. bottomMargin comes from the theme table.
	 */
	private var topMargin: Int = 0
	private var defaultBackground: Int = 0
	private var screenWidth: Int = 0
	private var screenHeight: Int = 0
	private var screenOffReceiver: BroadcastReceiver? = null

	private var hidePath = false
	private var useFinger = false
	private var vibrate = false
	private var adaptiveIcon: Boolean = false
	private var lockTheme: Int = 0
	private var handler: Handler? = null
	private var pollRunnable: Runnable? = null
	/**
	 * Milliseconds between the end of one poll and the start of the next.
	 */
	private val pollInterval = 250
	/**
	 * Only one of patternView and pinView is created, depending on usePattern. The other stays
	 * null, so any !! on it throws.
	 */
	private var patternView: PatternView? = null
	private var pinView: PinView? = null
	private var layoutParams: WindowManager.LayoutParams? = null

	/**
	 * Created lazily and reused only by findForegroundAppCached.
	 */
	private var usageStatsManager: UsageStatsManager? = null
	private var packageSupplier: PackageSupplier? = null

	companion object {
		/**
		 * Set to true whenever the overlay is shown or dismissed, and to false just before a lock
		 * request.
		 */
		var suppressLock: Boolean = false
		/**
		 * Replaced on every poll that returns a non-null package.
		 */
		var currentPackage: String? = ""
		/**
		 * Starts as a non-empty marker, so the first detected package counts as a change.
		 */
		private var previousPackage: String? = "old"
		private var homePackage : String? = ""
		/**
		 * Assigned near the end of initialize. Reading it before that throws
		 * UninitializedPropertyAccessException.
		 */
		lateinit var locker : LockerCallback
	}

	/**
	 * Returning null means clients cannot bind. The service is only started.
	 */
	override fun onBind(intent: Intent?): IBinder? {
		return null

	}

	/**
	 * startForeground is called first so the service is in the foreground before any database
	 * work. At this point lockLayout is still null, so hideLockView only clears lockViewShown.
	 */
	override fun onCreate() {
		startForegroundNotification()
		hideLockView(false)

		try {
			val db = DatabaseManager
			db.openLockDb(this)
			db.openPasswordDb(this)

			// Every row of "locked" must have 1 in its first column. The first row that doesn't
			// sets lockEnabled false, releases both databases and stops the service. An empty
			// table leaves the lock enabled.
			val cr = db.lockDb.rawQuery("SELECT * FROM locked",null)
			while(cr.moveToNext()){
				if(cr.getInt(0) == 1)
					lockEnabled=true
				else {
					lockEnabled=false
					cr.close()
					db.releaseLockDb()
					db.releasePasswordDb()
					stopSelf()
					return
				}
			}
			cr.close()

			// "owner" works the other way: any row with 1 in its first column stops the service.
			val cursor = db.lockDb.rawQuery("SELECT * FROM owner", null)
			while (cursor.moveToNext()) {
				if (cursor.getInt(0) == 1) {
					lockEnabled=false
					cursor.close()
					db.releaseLockDb()
					db.releasePasswordDb()
					stopSelf()
					return
				} else {
					lockEnabled=true
				}
			}
			cursor.close()

			// Reached only when neither table stopped the service. A failure inside initialize is
			// logged and also stops it.
			initialize()
		} catch(e : Exception){
			ErrorLogger.logError(e)
			stopSelf()
		}

	}

	/**
	 * If onCreate stopped before initialize, the receiver and handler were never set. The catch
	 * absorbs what the calls below then throw.
	 */
	override fun onDestroy() {
		suppressLock = true
		hideLockView(false)
		try {
			unregisterReceiver(screenOffReceiver)
			if (handler != null) {
				handler!!.removeCallbacks(pollRunnable!!)
			}
		} catch (e: Exception) {}
	}

	//Handle initialization
	private fun initialize(){
		//Receiver when screen is off
		screenOffReceiver = object : BroadcastReceiver () {
			override fun onReceive(context: Context?, intent: Intent?) {
				if (intent != null) {
					// Only ACTION_SCREEN_OFF is registered, and only it leads to onScreenOff.
					if (intent.action == Intent.ACTION_SCREEN_OFF) {
						onScreenOff()
					}
				}
			}
		}
		var intentFilter = IntentFilter()
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
		registerReceiver(screenOffReceiver, intentFilter)

		// Get password config
		val cursor = DatabaseManager.passwordDb.rawQuery("SELECT * FROM password",null)
		// With no password row the locker is disabled. stopSelf does not end this method, so the
		// rest of initialize still runs with an empty password.
		if(cursor.count == 0) {
			password = ""
			disableAndStop()
		}
		else{
			while (cursor.moveToNext()) {
				// When there are several rows, the last one wins. A nonzero first column selects
				// the pattern view instead of the PIN keypad.
				usePattern = (cursor.getInt(0) != 0)
				password = cursor.getString(1)
			}
		}
		cursor.close()

		// Pattern view configuration
		val cr = DatabaseManager.passwordDb.rawQuery("SELECT * FROM passwordpattern",null)
		while(cr.moveToNext()){
			hidePath = (cr.getInt(0) == 1)
			vibrate = (cr.getInt(1) == 1)
		}
		cr.close()

		// Get the Utils config
		val c = DatabaseManager.passwordDb.rawQuery("SELECT * FROM augutils",null)
		// Rows are key/value pairs, and unknown keys are ignored. A non-numeric value for the two
		// numeric keys makes parseInt throw, which onCreate logs before stopping the service.
		while(c.moveToNext()){
			if(c.getString(0) == "finger")
				useFinger = c.getString(1) == "true"
			else if(c.getString(0) == "statusHeight")
				topMargin = Integer.parseInt(c.getString(1))
			else if(c.getString(0) == "defaultLockerBk")
				defaultBackground = Integer.parseInt(c.getString(1))
		}
		c.close()

		// 0 means no stored background, so a fixed fallback value is used instead.
		if(defaultBackground == 0)
			defaultBackground = -32768

		//get Window Manager object
		windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

		//find screen size
		val windowSize= GridSizeCalculator.getMaxWindowSize(this)
		screenWidth = windowSize.x
		screenHeight = windowSize.y

		// Theme configuration
		val themeCursor = DatabaseManager.passwordDb.rawQuery("SELECT * FROM theme",null)
		while(themeCursor.moveToNext()){
			adaptiveIcon = themeCursor.getInt(0) == 1
			lockTheme = themeCursor.getInt(1)
			bottomMargin = themeCursor.getInt(2)
		}
		themeCursor.close()

		//apps to lock
		lockedApps = ArrayList()

		val lockedCursor = DatabaseManager.lockDb.rawQuery("SELECT * FROM lockedapps", null)
		// Each row's first column is a package name. Duplicates do no harm because the list is
		// only searched with contains.
		if(lockedCursor.count != 0) {
			while (lockedCursor.moveToNext()) {
				lockedApps!!.add(lockedCursor.getString(0))
			}
		}
		lockedCursor.close()

		// All settings are now in fields, so both databases are released before polling starts.
		DatabaseManager.releaseLockDb()
		DatabaseManager.releasePasswordDb()
		loadHomePackage()

		hasFingerprint = hasFingerprintHardware()

		// The overlay window type depends on the API level: TYPE_APPLICATION_OVERLAY from API 26,
		// TYPE_SYSTEM_ALERT below. FLAG_NOT_FOCUSABLE keeps key focus away from the overlay. The
		// other flags let it extend over the status and navigation bars.
		if(isOreoOrAbove) {
			layoutParams = WindowManager.LayoutParams(
					screenWidth,
					screenHeight,
					0,
					0,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_FULLSCREEN
							or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
							or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					PixelFormat.TRANSLUCENT
			)
			if(isPieOrAbove)
				layoutParams!!.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
		} else {
			layoutParams = WindowManager.LayoutParams(
					screenWidth,
					screenHeight,
					0,
					0,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_FULLSCREEN
							or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
							or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					PixelFormat.TRANSLUCENT
			)
		}

		// With a top-start gravity and screen-sized width and height, the overlay covers the whole
		// display from its origin.
		layoutParams!!.gravity = Gravity.TOP or Gravity.START

		layoutParams!!.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

		val inflater = LayoutInflater.from(applicationContext)
		// showPatternLock and showPinLock inflate a fresh layout each time, so this one is used
		// only until the first lock.
		lockLayout = inflater.inflate(R.layout.utils, null, false) as LinearLayout

		// Only the chosen view is built and configured. The pattern view receives hidePath, while
		// the PIN view always receives false in that position.
		if(usePattern) {
			// Uses the pattern view
			patternView = PatternView(this)
			patternView!!.id=lockViewId
			patternView!!.configure(this,password!!,lockTheme,vibrate,hidePath,useFinger,defaultBackground)
			patternView!!.initWithoutFingerprint(null,topMargin,bottomMargin)
		} else {
			// Uses Pin Keypad
			pinView = PinView(this)
			pinView!!.id = lockViewId
			pinView!!.configure(this,password!!,lockTheme,vibrate,false,useFinger,defaultBackground)
			pinView!!.setupWithoutFingerprint(null,topMargin,bottomMargin)
		}

		locker = object : LockerCallback {
			// Only fingerprint activities trigger wiring into the view that is currently in
			// lockLayout. A failure, for example when no lock view is present, is ignored.
			override fun attachActivity(act: FragmentActivity, fingerprintActivity: Boolean) {
				try {
					if (fingerprintActivity) setPasswordActivity(act)
				} catch (e: Exception){}
			}

			override fun showLock() {
				lockAndShow()
			}

			override fun dismissFakeLock(animate: Boolean) {
				// Recorded before hiding so that shouldLock can end the FakeLock state once home
				// is reached.
				fakeLockDismissed = true
				hideLock(animate)
			}

			override fun hideLock(animate: Boolean) {
				try {
					// Hides the overlay and, when FakeLock has registered a callback, closes
					// FakeLock with the same animation choice.
					suppressLock = true
					hideLockView(animate)
					FakeLock.getCallback()?.onClose(animate)
				} catch (e: Exception){}
			}
		}

		// The supplier must exist before the first poll calls it.
		initPackageSupplier()
		startPolling()
	}

	/**
	 * On API 26 and later, the channel "noti.augl" is created before the builder uses it. Its
	 * importance is set to MIN and then raised to LOW before creation, so it is created as LOW.
	 * Notification id 1337 belongs to this persistent notice. showNotification uses 1338.
	 */
	private fun startForegroundNotification(){
		if (isOreoOrAbove) {
			val id= "noti.augl"
			val name=getString(R.string.a4)
			val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_MIN)
			channel.enableLights(false)
			channel.enableVibration(false)
			channel.setSound(null, null)
			channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
			channel.setShowBadge(false)
			channel.importance = NotificationManager.IMPORTANCE_LOW
			val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.createNotificationChannel(channel)
		}

		val builder = NotificationCompat.Builder(this, "noti.augl")
		builder.setSmallIcon(R.drawable.icon)
		builder.setContentTitle(getString(R.string.a3))
		builder.setPriority(NotificationCompat.PRIORITY_MIN)
		builder.setVisibility(NotificationCompat.VISIBILITY_SECRET)
		builder.setContentIntent(null)
		startForeground(1337,builder.build())
	}

	// Check if fingerprint hardware available
	private fun hasFingerprintHardware() : Boolean {
		// API 28 and later report true without asking any manager. API 23–27 ask
		// FingerprintManager. Older versions report false. The result is used only by
		// startFingerActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				return true
			} else {
				//Used just to check is supported or not
				val fingerprintManager = applicationContext.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?

				return fingerprintManager?.isHardwareDetected == true
			}
		} else {
			return false
		}
	}

	/**
	 * Finds the package in front using usage statistics. It collects statistics for the last 10 s,
	 * keyed by lastTimeUsed, so the TreeMap's last key is the most recent package; equal times
	 * overwrite each other. It then reads every event from 10 s ago to 30 s ahead, keeping only
	 * the last one. For example, if the stats place B after A and the last event is B's
	 * MOVE_TO_FOREGROUND, it returns B. Any other last event gives null, which the poll treats as
	 * "no change".
	 */
	private fun findForegroundApp(): String? {
		var foregroundApp: String? = null
		val mUsageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
		val endTime = System.currentTimeMillis()
		val startTime = endTime - 10000
		val usageStatses = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
				startTime, endTime + 1000)
		if (usageStatses == null || usageStatses.isEmpty()) return null
		val sortedMap = TreeMap<Long, UsageStats>()
		for (usageStats in usageStatses) {
			sortedMap[usageStats.lastTimeUsed] = usageStats
		}
		if (!sortedMap.isEmpty()) {
			val recentStats = sortedMap[sortedMap.lastKey()]
			val recentPackage = recentStats!!.packageName
			try {
				val evts = mUsageStatsManager.queryEvents(startTime, endTime + 30000)
				val e = UsageEvents.Event()
				if (evts != null) {
					while (evts.hasNextEvent()) {
						evts.getNextEvent(e)
					} 
					if (e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND)
						if (recentPackage==e.packageName) {
							// This service's own ForFinger activity gives null, so opening the
							// fingerprint screen is never seen as leaving the locked app.
							foregroundApp = if(recentPackage==packageName&&e.className==ForFinger::class.java.name) null
							else recentPackage
						}

				}
			}
			catch (e: Exception) {}
		}
		return foregroundApp
	}

	/**
	 * Works like findForegroundApp, and also treats this package's FakeLock activity in front as a
	 * fresh FakeLock session. It sets fakeLockOpened, clears fakeLockDismissed, and returns this
	 * app's package.
	 */
	private fun findForegroundAppFakeLock(): String? {
		var foregroundApp: String? = null
		val mUsageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
		val endTime = System.currentTimeMillis()
		val startTime = endTime - 10000
		val usageStatses = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
				startTime, endTime + 1000)
		if (usageStatses == null || usageStatses.isEmpty()) return null
		val sortedMap = TreeMap<Long, UsageStats>()
		for (usageStats in usageStatses) {
			sortedMap[usageStats.lastTimeUsed] = usageStats
		}
		if (!sortedMap.isEmpty()) {
			val recentStats = sortedMap[sortedMap.lastKey()]
			val recentPackage = recentStats!!.packageName
			try {
				val evts = mUsageStatsManager.queryEvents(startTime, endTime + 30000)
				val e = UsageEvents.Event()
				if (evts != null) {
					while (evts.hasNextEvent()) {
						evts.getNextEvent(e)
					}
					if (e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND)
						if (recentPackage==e.packageName) {
							if(recentPackage==packageName) {
								if(e.className==ForFinger::class.java.name) {
									foregroundApp = null
								} else if (e.className==FakeLock::class.java.name){
									foregroundApp = recentPackage
									fakeLockOpened = true
									fakeLockDismissed = false
								} else
									foregroundApp = recentPackage
							}
							else
								foregroundApp = recentPackage
						}

				}
			}
			catch (e: Exception) {}
		}
		return foregroundApp
	}

	/**
	 * Works like findForegroundApp but reuses one UsageStatsManager, with a symmetric ±10 s
	 * statistics window. In this app's own package, FakeLock gives null, while any other activity,
	 * ForFinger included, gives this package.
	 */
	private fun findForegroundAppCached(): String? {
		var foregroundApp: String? = null
		val now = System.currentTimeMillis()
		if(usageStatsManager==null)
			usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
		val usageStatsList = usageStatsManager!!.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 10000, now + 10000)
		if (usageStatsList == null || usageStatsList.isEmpty()) return null
		val sortedMap = TreeMap<Long, UsageStats>()
		for (usageStats in usageStatsList) {
			sortedMap[usageStats.lastTimeUsed] = usageStats
		}
		// The list was checked to be non-empty, so the map has at least one key.
		val recentStats = sortedMap[sortedMap.lastKey()]
		try {
			val recentPackage = recentStats!!.packageName
			val evts = usageStatsManager!!.queryEvents(now - 10000, now + 30000)
			val e = UsageEvents.Event()

			if (evts != null) {
				while (evts.hasNextEvent()) {
					evts.getNextEvent(e)
				}
				if (e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND)
					if (recentPackage==e.packageName) {
						if (recentPackage==packageName) {
							if(e.className==FakeLock::class.java.name)
								foregroundApp=null
							else
								foregroundApp=recentPackage
						} else
							foregroundApp=recentPackage
					}
			}
		} catch (e: Exception) {
			ErrorLogger.logError(e)
		}
		return foregroundApp
	}

	/**
	 * Reads the non-public processState field of RunningAppProcessInfo through reflection. It
	 * returns the first package of the first process that has foreground importance, a zero reason
	 * code and a state value of 2. If the field cannot be found, the loop breaks at the first
	 * candidate and the result is null.
	 */
	private fun findForegroundProcess(): String? {
		var foregroundProcess: String? = null
		var processState: Field? = null
		try {
			processState = RunningAppProcessInfo::class.java.getDeclaredField("processState")
		} catch (e: Exception) {
		}

		val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
		for (process in manager.runningAppProcesses) {
			if (process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) continue
			if (process.importanceReasonCode != 0) continue
			var state: Int? = null
			try {
				if (processState == null) break
				state = processState.getInt(process)
			} catch (e: Exception) {
			}

			if (state != null && state == 2) {
				foregroundProcess = process.pkgList[0]
				break
			}
		}
		return foregroundProcess
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
	 * and its checks again.
	 */
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		return START_STICKY
	}

	private fun loadHomePackage(){
		homePackage = MainHandlers.getHomePackage(packageManager)
	}

	/**
	 * Posted when the overlay cannot be added. Tapping it opens LockActivity through a fresh
	 * PendingIntent, and the notification clears itself.
	 */
	private fun showNotification(){
		val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
		if (manager == null) return
		val builder : Notification.Builder
		if (isOreoOrAbove) {
			val notificationChannel = NotificationChannel("aug l", getString(R.string.a177), NotificationManager.IMPORTANCE_HIGH)
			manager.createNotificationChannel(notificationChannel)
			builder = Notification.Builder(this, "aug l")
					.setContentTitle(getString(R.string.a177))
					.setContentText(getString(R.string.a161))
		} else {
			builder = Notification.Builder(this)
					.setContentTitle(getString(R.string.a177))
					.setContentText(getString(R.string.a161))
		}
		builder.setSmallIcon(R.drawable.ic_access_alarm_white_24dp)
		builder.setContentIntent(createLockPendingIntent())
		builder.setAutoCancel(true)
		manager.notify(1338,builder.build())
	}

	private fun isPackageLocked(packageName : String): Boolean {
		// Do not lock if the current application is the locker application
		if (!lockEnabled) return false
		// This service's own package is never locked, whatever the list contains.
		return if (packageName == this.packageName) false else lockedApps!!.contains(packageName)
	}

	/**
	 * Returns false only once, on API 26–27, when a FakeLock session has been dismissed and the
	 * home package is in front; it also ends the session. For example, FakeLock is seen, then
	 * dismissFakeLock runs, then the poll sees home: that poll does not lock, and both flags
	 * reset.
	 */
	private fun shouldLock(): Boolean{
		if (isOreoOnly&&fakeLockOpened){
			if(currentPackage==homePackage&&fakeLockDismissed){
				fakeLockOpened=false
				fakeLockDismissed=false
				return false
			}
		}

		return true
	}

	private fun goHome(){
		// Without a visible overlay there is nothing to leave, so home is not launched.
		if(!lockViewShown)
			return
		val startMain = Intent(Intent.ACTION_MAIN)
		startMain.addCategory(Intent.CATEGORY_HOME)
		startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
		startActivity(startMain)
	}

	/**
	 * FakeLock is a separate activity, so it gets the whole lock configuration, plus the package
	 * being locked, as extras. NO_HISTORY keeps it out of the back stack.
	 */
	private fun startFakeLock(){
		val fakeLockIntent = Intent(this, FakeLock::class.java)
		fakeLockIntent.putExtra("Adaptive", adaptiveIcon)
		fakeLockIntent.putExtra("Hipdep", hidePath)
		fakeLockIntent.putExtra("theme", lockTheme)
		fakeLockIntent.putExtra("password", password)
		fakeLockIntent.putExtra("pattern", usePattern)
		fakeLockIntent.putExtra("useFinger", useFinger)
		fakeLockIntent.putExtra("defBkClr", defaultBackground)
		fakeLockIntent.putExtra("vibrate", vibrate)
		fakeLockIntent.putExtra("pname", currentPackage)
		fakeLockIntent.putExtra("bottomM", bottomMargin)
		fakeLockIntent.putExtra("topM", topMargin)
		fakeLockIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
		startActivity(fakeLockIntent)
	}

	// Opens the fingerprint activity when fingerprint hardware is available
	private fun startFingerActivity(){
		// Does nothing without fingerprint hardware. Callers reach this only below API 28.
		if(hasFingerprint) {
			val fingerIntent = Intent(this, ForFinger::class.java)
			fingerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			startActivity(fingerIntent)
		}
	}

	private fun startPasswordActivity(){
		val passwordIntent=Intent(this, PasswordActivity::class.java)
		val bundle=Bundle()
		bundle.putString("forgotted","fromService")
		// The "forgotted" extra carries "fromService". The overlay is removed right after the
		// activity starts.
		passwordIntent.putExtras(bundle)
		passwordIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
		startActivity(passwordIntent)
		removeLockView()
	}

	//Show the pattern lock
	private fun showPatternLock(){
		// The lock view may still sit in the previous layout. Android lets a view have only one
		// parent, so it must be detached before it is added again.
		if(lockLayout!=null) lockLayout!!.removeAllViews()

		val inflater = LayoutInflater.from(applicationContext)
		lockLayout = inflater.inflate(R.layout.utils,null,false) as LinearLayout

		val pm = packageManager

		// Load the locked app's icon for the overlay
		var dr: Drawable? = null
		// The icon is looked up in three ways: the package's declared icon resource, then
		// getApplicationIcon, then the system default activity icon.
		try {
			val packageInfo = pm.getPackageInfo(currentPackage!!,0)
			dr = pm.getDrawable(currentPackage!!, packageInfo.applicationInfo!!.icon, null)
		}
		catch (e: Exception) {
			try { dr = pm.getApplicationIcon(currentPackage!!) } 
			catch (e1: Exception) { dr = pm.getDefaultActivityIcon() }
		}

		patternView!!.setIconDrawable(adaptiveIcon,dr)

		lockLayout!!.addView(patternView, LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT))
		patternView!!.consumeParentClicks()

		try{
			// If the overlay cannot be added, for example without overlay permission, the user is
			// notified and the locker disables itself.
			windowManager!!.addView(lockLayout,layoutParams)
		}catch (e : Exception){
			showNotificationAndStop()
		}
	}

	// Show the Pin keypad for passcode unlock
	private fun showPinLock(){
		if(lockLayout!=null) lockLayout!!.removeAllViews()

		val inflater = LayoutInflater.from(applicationContext)
		lockLayout = inflater.inflate(R.layout.utils,null,false) as LinearLayout

		val pm = packageManager

		// Load the locked app's icon for the overlay
		var dr: Drawable? = null
		try {
			val packageInfo = pm.getPackageInfo(currentPackage!!,0)
			dr = pm.getDrawable(currentPackage!!, packageInfo.applicationInfo!!.icon, null)
		}
		catch (e: Exception) {
			try { dr = pm.getApplicationIcon(currentPackage!!) } 
			catch (e1: Exception) { dr = pm.getDefaultActivityIcon() }
		}

		pinView!!.applyIcon(adaptiveIcon,dr)

		lockLayout!!.addView(pinView, LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT))
		pinView!!.bindParentClick()

		try{
			windowManager!!.addView(lockLayout,layoutParams)
		}catch (e : Exception){
			showNotificationAndStop()
		}
	}

	private fun hideLockView(animate:Boolean){
		// Cleared at once, even when the actual removal is delayed. Nothing happens unless the
		// layout is attached to a window.
		lockViewShown = false
		if(lockLayout != null && lockLayout!!.parent != null){
				if(animate) {
					try {
						// The fade starts at 200 ms and lasts 300 ms. The removal at 500 ms (200 +
						// 300) runs just as the fade finishes. Both act on the overlay shown now: a
						// lock shown again meanwhile has a new layout, which stays.
						val layout = lockLayout
						MainHandlers.handler.postDelayed({
							ObjectAnimator.ofPropertyValuesHolder(layout, PropertyValuesHolder.ofFloat("Alpha", 0f))
									.setDuration(300).start()
						}, 200)
						val posted = MainHandlers.handler.postDelayed({
							if (layout === lockLayout) removeLockView()
						}, 500)
						// postDelayed returns false when the handler's looper is exiting, so the
						// overlay is removed immediately instead.
						if(!posted){
							removeLockView()
						}
					}
					catch (e : Exception) {
						ErrorLogger.logError(e)
						removeLockView()
					}
				} else removeLockView()
		}
	}

	/**
	 * Detaches the overlay and then stops fingerprint listening on its view. Any failure is logged
	 * and not rethrown.
	 */
	private fun removeLockView(){
		try {
			if (lockLayout != null && lockLayout!!.parent != null) {
				windowManager!!.removeView(lockLayout)
				resetLockView()
			}
		}catch (e: Exception){
			ErrorLogger.logError(e)
		}
	}

	/**
	 * One strategy per API level. get() returns null when the foreground package cannot be
	 * determined.
	 */
	private interface PackageSupplier {
		fun get() : String?
	}

	/**
	 * API 21 uses process state. API 22–25 use findForegroundApp, 26–28 use the FakeLock-aware
	 * version, and 29 and later use the cached manager.
	 */
	private fun initPackageSupplier(){
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
			packageSupplier = object:PackageSupplier{
				override fun get(): String? {
					return findForegroundProcess()
				}
			}
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			packageSupplier = object:PackageSupplier{
				override fun get(): String? {
					return findForegroundApp()
				}
			}
		} else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
			packageSupplier = object:PackageSupplier{
				override fun get(): String? {
					return findForegroundAppFakeLock()
				}
			}
		} else {
			packageSupplier = object:PackageSupplier{
				override fun get(): String? {
					return findForegroundAppCached()
				}
			}
		}
	}

	private fun setPasswordActivity(act: FragmentActivity){
		// The lock view is found by lockViewId inside R.id.ag_layout, and usePattern decides which
		// cast applies.
		val view = lockLayout!!.findViewById<View>(R.id.ag_layout).findViewById<View>(this.lockViewId)
		if(usePattern) (view as PatternView).setupFingerprint(act, true) else (view as PinView).bindViews(act, true)
	}

	private fun lockAndShow() {
		suppressLock = true
		showLockScreen()
	}

	private fun showLockScreen() {
		// lockViewShown is set only after the view was requested, even when adding the window
		// failed.
		if (usePattern) showPatternLock() else showPinLock()
		lockViewShown=true
		if (!isPieOrAbove) startFingerActivity()
	}

	/**
	 * Returns true when it has handled the request itself. On API 28 and later, this app's own
	 * package is left alone. Any other non-home package without fingerprint use gets the overlay
	 * through locker. Every other case gets both the overlay and FakeLock; for example, a locked
	 * app with useFinger on API 29 gets both.
	 */
	private fun handleLockRequest(): Boolean {
		if (isPieOrAbove) {
			if (currentPackage == packageName) {
				return true
			} else if(currentPackage != homePackage && !useFinger) {
				locker.showLock()
				return true
			} else {
				showLockScreen()
				startFakeLock()
				return true
			}
		} else {
			if (isOreoOrAbove && currentPackage == homePackage) {
				startFakeLock()
				return true
			}
			// false tells lockCurrentApp() to show the overlay itself. On API 26–27 the home
			// package uses FakeLock instead.
			return false
		}
	}

	/**
	 * Throws if the layout holds no matching view. Its only caller catches that.
	 */
	private fun resetLockView() {
		if (usePattern) 
			(lockLayout!!.findViewById<View>(R.id.ag_layout).findViewById<View>(this.lockViewId) as PatternView).stopFingerprint()
		 else 
			(lockLayout!!.findViewById<View>(R.id.ag_layout).findViewById<View>(this.lockViewId) as PinView).stopFingerPrint()
	}

	private fun showNotificationAndStop(){
		showNotification()
		disableAndStop()
	}

	// Disables the locker and stops the service
	private fun disableAndStop(){
		try{
			val db = DatabaseManager
			db.openLockDb(this)
			db.lockDb.execSQL("UPDATE locked SET no=0")
			db.releaseLockDb()
			stopSelf()
		}catch (e : Exception){
		}
	}

	/**
	 * Locks the app in front as soon as the screen goes off, so returning to it needs an unlock.
	 * Setting previousPackage keeps the next poll from locking it again.
	 */
	private fun onScreenOff(){
		if(currentPackage != null && isPackageLocked(currentPackage!!)) {
			previousPackage = currentPackage
			lockCurrentApp()
		}
	}

	private fun lockCurrentApp(){
		// Any current overlay is removed without animation before the new lock is requested. A
		// false result from handleLockRequest means the overlay is shown through locker.
		locker.hideLock(false)
		suppressLock=false
		val handled=handleLockRequest()
		if(handled) return else locker.showLock()
	}

	private fun goHomeAndFinish(){
		// goHome acts only while the overlay is visible. The password activity then removes the
		// overlay.
		goHome()
		startPasswordActivity()
	}

	private fun createLockPendingIntent(): PendingIntent {
		val lockIntent = Intent(this, LockActivity::class.java)
		lockIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
		// The request code comes from the current time cut to Int, so each notification gets its
		// own PendingIntent.
		return PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), lockIntent, PendingIntent.FLAG_IMMUTABLE)
	}

	override fun onUnlocked() {
		// The unlock closes the overlay, and FakeLock when present, with animation.
		suppressLock = true
		locker.hideLock(true)
	}

	override fun onResetRequested() {
		//Send the home intent
		goHomeAndFinish()
	}

	/**
	 * Each run posts itself again on MainHandlers.handler, so polling goes on until onDestroy
	 * removes the runnable. A null result skips every check and leaves previousPackage unchanged.
	 * For example, going from A to a locked B calls lockCurrentApp; B seen again does nothing; an
	 * unlocked C while the overlay is shown hides it with animation.
	 */
	private fun startPolling() {
		handler = MainHandlers.handler
		pollRunnable = object :Runnable {
			override fun run() {
				foregroundPackage = packageSupplier!!.get()
				if (foregroundPackage != null) {
					currentPackage = foregroundPackage

					if ((currentPackage != previousPackage) && shouldLock()) {
						if (isPackageLocked(currentPackage!!)) {
							previousPackage = currentPackage
							//start the lock screen
							lockCurrentApp()
						}
						else if(lockViewShown) {
							//remove the lock screen
							locker.hideLock(true)
						}
					}
				// Updated on every non-null result, so each package change is acted on only once.
				previousPackage = currentPackage
				}
				// Posting again after the work is done measures the 250 ms from the end of each
				// run.
				handler!!.postDelayed(this, pollInterval.toLong())
			}
		}

		handler!!.postDelayed(pollRunnable!!, pollInterval.toLong())
	}
}
