/*
 * Turns a gesture command, made of an event name plus an action word ("toggle", "on", "off") or a
 * contact name, into a device action: torch, Wi-Fi, hotspot, mobile data, Bluetooth or a phone
 * call. handleEvent stores the action word in the public `action` field and checks the needed API
 * level and runtime permission. It then either asks the ActionListener to show a rationale or
 * request a permission, or calls the matching apply method, which reads `action` again. Calling an
 * apply method later without handleEvent therefore repeats the last stored command. Torch state
 * and the legacy camera handle live in the companion object, so every instance shares them.
 * Hotspot and mobile-data state are read through reflection on hidden framework methods and count
 * as off when that fails.
 */
package app.gl.launcher

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import java.util.Locale

/**
 * Holds the host Activity for system services, strings and intent launches; every user-facing text
 * goes out through the listener.
 */
class QuickActions(context: Activity, onEventListener: ActionListener) {

    private val activity: Activity = context
    private val listener: ActionListener = onEventListener
    /**
     * Results of the latest contact search; null until the first search, then replaced with a
     * fresh list on each search.
     */
    private var contacts: MutableList<AppDetail>? = null
    /**
     * Last action word or contact name from handleEvent; placeCall overwrites it with the encoded
     * phone number it is about to dial.
     */
    var action: String = ""

    /**
     * Host callbacks: requestPermission receives one of the companion request codes, and
     * showPermissionRationale gets either a permission name or, for the hotspot, a localized text.
     */
    interface ActionListener {
        fun showMessage(message: String)
        fun showPermissionRationale(permission: String)
        fun requestPermission(requestCode: Int)
    }

    /**
     * Each branch repeats one pattern: if permission is missing, show a rationale when the system
     * suggests one, otherwise request it; if granted, run the apply method.
     */
    fun handleEvent(event: String, action: String) {
        this.action = action
        when (event) {
            "torch" -> {
                // Without CAMERA the torch is neither opened nor toggled; the request goes out
                // with code 300.
                if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                        listener.showPermissionRationale(Manifest.permission.CAMERA)
                    } else {
                        requestCameraPermission()
                    }
                } else {
                    applyTorchAction()
                }
            }
            "wifi" -> {
                // From Android 10 (Q) the Wi-Fi branch only opens the Wi-Fi settings screen,
                // ignoring the action word; older versions toggle directly after a
                // CHANGE_WIFI_STATE check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    openWifiSettings()
                } else {
                    if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.CHANGE_WIFI_STATE) != PermissionChecker.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CHANGE_WIFI_STATE)) {
                            listener.showPermissionRationale(Manifest.permission.CHANGE_WIFI_STATE)
                        } else {
                            requestWifiPermission()
                        }
                    } else {
                        applyWifiAction()
                    }
                }
            }
            "hotspot" -> {
                // From Oreo only the tethering settings screen opens; on Marshmallow to Nougat the
                // app must be allowed to write system settings (canWrite), and below Marshmallow
                // the hotspot is switched without any check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    openHotspotSettings()
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        if (!Settings.System.canWrite(activity)) {
                            listener.showPermissionRationale(activity.getString(R.string.req_setting_runtime_xml))
                        } else {
                            applyHotspotAction()
                        }
                    } catch (ex: Exception) {
                        // Any failure while checking or switching the hotspot here ends in the
                        // generic hotspot error message.
                        listener.showMessage(activity.getString(R.string.err_hotspot))
                    }
                } else {
                    applyHotspotAction()
                }
            }
            "data" -> {
                // Mobile data is never switched; the boolean only picks the on/off message before
                // the data usage screen opens. Because isMobileDataOn reports false on reflection
                // failure, "toggle" then shows the "on" message.
                when (action) {
                    "toggle" -> openDataUsageSettings(!isMobileDataOn)
                    "on" -> openDataUsageSettings(true)
                    "off" -> openDataUsageSettings(false)
                }
            }
            "bluetooth" -> {
                // Bluetooth switching is gated on BLUETOOTH_ADMIN, with request code 400.
                if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN) != PermissionChecker.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_ADMIN)) {
                        listener.showPermissionRationale(Manifest.permission.BLUETOOTH_ADMIN)
                    } else {
                        requestBluetoothPermission()
                    }
                } else {
                    applyBluetoothAction()
                }
            }
            "call" -> {
                // For "call" the action string is the contact name, not an on/off word;
                // READ_CONTACTS uses request code 100.
                if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PermissionChecker.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                        listener.showPermissionRationale(Manifest.permission.READ_CONTACTS)
                    } else {
                        requestContactsPermission()
                    }
                } else {
                    callContactByName(action)
                }
            }
            else -> listener.showMessage(activity.getString(R.string.err_invalid_gesture_command))
        }
    }

    /**
     * Toggle flips the remembered torchOn flag rather than reading the hardware, so a torch
     * changed outside this class can make "toggle" repeat the current state. Action words other
     * than the three listed do nothing.
     */
    fun applyTorchAction() {
        when (action) {
            "toggle" -> { torchOn = !torchOn; setFlashlight(torchOn) }
            "on" -> { torchOn = true; setFlashlight(true) }
            "off" -> { torchOn = false; setFlashlight(false) }
        }
    }

    /**
     * Toggle reads the live WifiManager state, unlike the torch.
     */
    fun applyWifiAction() {
        when (action) {
            "toggle" -> setWifi(!isWifiOn())
            "on" -> setWifi(true)
            "off" -> setWifi(false)
        }
    }

    /**
     * Toggle uses the adapter's live enabled flag; with no adapter it reads as off, so
     * enableBluetooth runs and reports that no adapter was found.
     */
    fun applyBluetoothAction() {
        when (action) {
            "toggle" -> if (isBluetoothOn) disableBluetooth() else enableBluetooth()
            "on" -> enableBluetooth()
            "off" -> disableBluetooth()
        }
    }

    /**
     * Toggle reads the hotspot state through reflection, which reports off on failure, so "toggle"
     * then tries to switch it on.
     */
    fun applyHotspotAction() {
        when (action) {
            "toggle" -> setHotspot(!isHotspotOn())
            "on" -> setHotspot(true)
            "off" -> setHotspot(false)
        }
    }

    /**
     * Acts only while torchOn is set and either the activity is finishing or the screen is
     * interactive. On Marshmallow and later this turns the torch off, with its message; earlier
     * versions just release the legacy camera.
     */
    fun releaseTorchIfFinishing() {
        if (torchOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.isFinishing || isScreenOn) setTorchCamera2(false)
            } else {
                if (camera != null && (activity.isFinishing || isScreenOn)) releaseCamera()
            }
        }
    }

    /**
     * Pre-Marshmallow path: keeps a legacy Camera open with flash mode TORCH and a running preview
     * for as long as the torch should stay lit. The handle is stored in the companion object so
     * the off call can reach it, and any failure past opening is silently ignored.
     */
    private fun setFlashlight(status: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTorchCamera2(status)
        } else {
            try {
                if (status) {
                    // isTorchOn is false when no camera is held, so a fresh open happens; an
                    // already lit torch is left as is without a message.
                    if (!isTorchOn) {
                        try {
                            camera = Camera.open()
                            cameraParams = camera!!.parameters
                        } catch (e: Exception) {
                            // No camera to light: no message, and the torch counts as off.
                            torchOn = false
                            return
                        }
                        cameraParams?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                        camera?.parameters = cameraParams
                        camera?.startPreview()
                        listener.showMessage(activity.getString(R.string.torch_on_msg))
                        torchOn = true
                    }
                } else {
                    // Switching off only acts when the held camera's flash mode is not OFF.
                    if (isTorchOn) {
                        cameraParams?.flashMode = Camera.Parameters.FLASH_MODE_OFF
                        camera!!.parameters = cameraParams
                        camera!!.stopPreview()
                        camera!!.release()
                        listener.showMessage(activity.getString(R.string.torch_off_msg))
                        torchOn = false
                    }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Uses the first id in cameraIdList as the flash camera. Only CameraAccessException is caught,
     * and then torchOn and the message are left unchanged.
     */
    private fun setTorchCamera2(status: Boolean) {
        val camManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraId = camManager.cameraIdList[0]
            camManager.setTorchMode(cameraId, status)
            if (status) {
                torchOn = true
                listener.showMessage(activity.getString(R.string.torch_on_msg))
            } else {
                torchOn = false
                listener.showMessage(activity.getString(R.string.torch_off_msg))
            }
        } catch (ex: CameraAccessException) {}
    }

    /**
     * The message is shown before the change is attempted, whatever the outcome. Switching on
     * flips an active hotspot off first; switching off sets the flag without checking the current
     * state.
     */
    private fun setWifi(status: Boolean) {
        if (status) {
            listener.showMessage(activity.getString(R.string.wifi_on_msg))
            if (!isWifiOn()) {
                if (isHotspotOn()) toggleHotspot()
                val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiManager.isWifiEnabled = true
            }
        } else {
            listener.showMessage(activity.getString(R.string.wifi_off_msg))
            val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled = false
        }
    }

    /**
     * Switching on turns Wi-Fi off before flipping the hotspot; toggleHotspot repeats that check
     * itself.
     */
    private fun setHotspot(status: Boolean) {
        if (status) {
            listener.showMessage(activity.getString(R.string.hotspot_on_msg))
            if (!isHotspotOn()) {
                if (isWifiOn()) {
                    val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    wifiManager.isWifiEnabled = false
                }
                toggleHotspot()
            }
        } else {
            listener.showMessage(activity.getString(R.string.hotspot_off_msg))
            if (isHotspotOn()) toggleHotspot()
        }
    }

    // Flips the hotspot state through the hidden WifiManager API
    private fun toggleHotspot(): Boolean {
        // Calls the hidden setWifiApEnabled with a null configuration. The target state is the
        // inverse of isHotspotOn at the moment of the call. It returns true if the call did not
        // throw, but every caller ignores the result.
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        try {
            if (isWifiOn()) wifiManager.isWifiEnabled = false
            val method = wifiManager.javaClass.getMethod("setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.javaPrimitiveType)
            method.invoke(wifiManager, null, !isHotspotOn())
            return true
        } catch (e: Exception) { return false }
    }

    /**
     * The off message goes out before the adapter lookup, so a device without Bluetooth shows two
     * messages. The elvis return works because showMessage returns Unit.
     */
    private fun disableBluetooth() {
        listener.showMessage(activity.getString(R.string.bluetooth_off_msg))
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return listener.showMessage(activity.getString(R.string.bluetooth_not_found_msg))
        if (bluetoothAdapter.isEnabled) bluetoothAdapter.disable()
    }

    private fun enableBluetooth() {
        listener.showMessage(activity.getString(R.string.bluetooth_on_msg))
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return listener.showMessage(activity.getString(R.string.bluetooth_not_found_msg))
        if (!bluetoothAdapter.isEnabled) bluetoothAdapter.enable()
    }

    /**
     * Finds phone rows in visible groups whose display name starts with the given text (LIKE
     * "name%"), sorted by name. SQLite LIKE ignores ASCII case, so "ann" matches "Anna" and
     * "Annie". Each phone number is a separate row, so a contact with two numbers gives two
     * entries.
     */
    private fun searchContacts(name: String) {
        try {
            contacts = mutableListOf()
            val cursor = activity.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                "${ContactsContract.Data.DISPLAY_NAME} LIKE ? AND ${ContactsContract.Data.IN_VISIBLE_GROUP}=1", arrayOf("$name%"),
                "${ContactsContract.Data.DISPLAY_NAME} ASC "
            )

            if (cursor == null) {
                // The list stays empty, so callContactByName also shows its own no-contact message
                // afterwards.
                listener.showMessage(activity.getString(R.string.no_contact_found_msg))
                return
            }

            while (cursor.moveToNext()) {
                val detail = AppDetail()
                detail.label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME))
                detail.key = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                // Tags every entry with a fixed summary string.
                detail.summary = "g.gl.contactsearch"
                contacts?.add(detail)
            }
            cursor.close()

            // Drop entries repeating the previous one's number and name
            contacts?.let { contactList ->
                if (contactList.size > 1) {
                    // Only adjacent repeats are found, which works because rows come sorted by
                    // name; indices refer to the list before removal.
                    val size = contactList.size
                    val indicesToRemove = mutableListOf<Int>()
                    for (i in 1 until size) {
                        if (contactList[i].key == contactList[i - 1].key && contactList[i].label == contactList[i - 1].label) {
                            indicesToRemove.add(i)
                        }
                    }
                    for (i in indicesToRemove.indices) {
                        // Each earlier removal shifts later items left by one, hence the minus i.
                        // For A,A,A the indices are [1,2]; removing 1 and then 2-1=1 leaves a
                        // single A.
                        contactList.removeAt(indicesToRemove[i] - i)
                    }
                }
            }
        } catch (ex: Exception) {
            // A failing query or read is only logged; contacts keeps whatever entries were added
            // before the error.
            ErrorLogger.logError(ex)
        }
    }

    /**
     * The name is lowercased and trimmed before searching. With one match it dials at once. With
     * several it dials the first entry whose name equals the input ignoring case: "ann" against
     * "Ann" and "Anna" calls Ann. Otherwise it reports the count and the name.
     */
    private fun callContactByName(contactName: String) {
        val trimmedContactName = contactName.lowercase(Locale.ROOT).trim()
        searchContacts(trimmedContactName)
        val size = contacts?.size ?: 0

        if (size <= 0) {
            listener.showMessage(activity.getString(R.string.no_contact_found) + trimmedContactName)
        } else if (size == 1) {
            placeCall(contacts!![0].key!!)
        } else {
            for (contact in contacts!!) {
                if (contact.label!!.lowercase(Locale.ROOT).trim() == trimmedContactName) {
                    placeCall(contact.key!!)
                    return
                }
            }
            // The count is passed as text, together with the normalized name, into the format
            // string.
            listener.showMessage(String.format(activity.getString(R.string.toast_multiple_contact_msg), size.toString(), trimmedContactName))
        }
    }

    /**
     * '*' and '#' are percent-encoded because a raw '#' in a tel: URI would start a fragment and
     * cut off the number.
     */
    private fun placeCall(number: String) {
        var phNumber = number.trim()
        if (phNumber.isEmpty()) {
            listener.showMessage(activity.getString(R.string.contact_number_not_found))
            return
        }
        if (phNumber.contains("*")) phNumber = phNumber.replace("*", Uri.encode("*"))
        if (phNumber.contains("#")) phNumber = phNumber.replace("#", Uri.encode("#"))

        action = phNumber
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:$phNumber")

        // Without CALL_PHONE nothing is dialed; the request uses code 200, and the encoded number
        // stays in action.
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PermissionChecker.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                listener.showPermissionRationale(Manifest.permission.CALL_PHONE)
            } else {
                requestCallPermission()
            }
        } else {
            // A failure to start the call is ignored without a message.
            try { activity.startActivity(callIntent) } catch (e: Exception) {}
        }
    }

    /**
     * Interactive means the device is awake for user input, as reported by PowerManager.
     */
    private val isScreenOn: Boolean
        get() {
            val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            return powerManager.isInteractive
        }

    /**
     * Reads false when the device has no Bluetooth adapter.
     */
    private val isBluetoothOn: Boolean get() = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
    /**
     * Uses the hidden isWifiApEnabled; any Throwable, including a missing method, reads as off.
     */
    private fun isHotspotOn(): Boolean {
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return try {
            val method = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
            method.isAccessible = true
            method.invoke(wifiManager) as Boolean
        } catch (ignored: Throwable) { false }
    }

    /**
     * Looks up the hidden getMobileDataEnabled on the runtime class of the connectivity service;
     * any failure reads as off.
     */
    private val isMobileDataOn: Boolean
        get() {
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return try {
                val method = Class.forName(cm.javaClass.name).getDeclaredMethod("getMobileDataEnabled")
                method.isAccessible = true
                method.invoke(cm) as Boolean
            } catch (e: Exception) { false }
        }

    // Reads the flash mode of the legacy camera; false when no camera is open
    private val isTorchOn: Boolean
        get() {
            return try {
                // Also refreshes the shared cameraParams as a side effect; with no camera the null
                // assertion throws and the catch returns false.
                cameraParams = camera!!.parameters
                cameraParams?.flashMode != Camera.Parameters.FLASH_MODE_OFF
            } catch (e: Exception) { false }
        }

    private fun isWifiOn(): Boolean {
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }

    /**
     * The message is shown before the launch, so it appears even when the settings activity is
     * missing and the exception is swallowed.
     */
    private fun openDataUsageSettings(status: Boolean) {
        listener.showMessage(activity.getString(if (status) R.string.data_on_msg else R.string.data_off_msg))
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.component = ComponentName("com.android.settings", "com.android.settings.Settings\$DataUsageSummaryActivity")
            activity.startActivity(intent)
        } catch (e: Exception) {}
    }

    /**
     * Clears the shared handle so the next switch-on opens a fresh camera; no flash-mode reset or
     * message here.
     */
    private fun releaseCamera() {
        camera?.release()
        torchOn = false
        camera = null
    }

    // --- Permission Requests ---
    private fun requestContactsPermission() { listener.requestPermission(CONTACTS_REQUEST_CODE) }
    /**
     * Each helper only forwards a fixed code, so the listener can tell which command was waiting
     * for the permission.
     */
    private fun requestBluetoothPermission() { listener.requestPermission(BLUETOOTH_REQUEST_CODE) }
    private fun requestCallPermission() { listener.requestPermission(CALL_REQUEST_CODE) }
    private fun requestCameraPermission() { listener.requestPermission(CAMERA_REQUEST_CODE) }
    private fun requestWifiPermission() { listener.requestPermission(WIFI_REQUEST_CODE) }

    // --- Settings Helpers ---
    fun openHotspotSettings() {
        // Opens the tethering screen by its explicit settings component in a new task; below
        // Marshmallow it does nothing, and handleEvent calls it only from Oreo on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.component = ComponentName("com.android.settings", "com.android.settings.TetherSettings")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }

    fun openWifiSettings() {
        // Below Android 10 this does nothing; handleEvent calls it only from Q on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }

    /**
     * Companion state is shared by every QuickActions instance, so the torch flag and legacy
     * camera handle outlive any single instance. The request codes are distinct so permission
     * results can be told apart.
     */
    companion object {
        private var camera: Camera? = null
        private var cameraParams: Camera.Parameters? = null
        private var torchOn = false
        private const val CONTACTS_REQUEST_CODE = 100
        private const val CALL_REQUEST_CODE = 200
        private const val CAMERA_REQUEST_CODE = 300
        private const val BLUETOOTH_REQUEST_CODE = 400
        private const val WIFI_REQUEST_CODE = 500
    }
}
