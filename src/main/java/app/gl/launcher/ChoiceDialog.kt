/*
 * Builds list popups on top of an AlertDialog whose whole content is an inflated custom layout.
 * Each constructor picks a layout, reads the dialog colours from AppPrefs, attaches one of the
 * nested ArrayAdapter subclasses, wires row taps and the OK button, and finally stores the built
 * dialog. The adapters read row labels, colours and icon ids back from the owning ChoiceDialog
 * through the companion accessors, so those fields must be filled before the list first draws.
 * After construction the caller runs showDialog. A tap then either cancels the dialog and reports
 * through ChoiceDialogListener or SectionSelectionListener, or writes straight to AppPrefs or
 * BadgeStore and leaves the dialog open.
 */
package app.gl.launcher

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

/**
 * Holds the state that the constructors fill and the adapters later read. The adapters are nested
 * classes holding a reference to their dialog, and they reach that state only through the
 * companion accessors.
 */
class ChoiceDialog {

    /**
     * Row labels, which the adapters index by list position. The AppItem constructor leaves this
     * null, so its adapter takes labels from the AppItem list instead.
     */
    private var items: Array<String>? = null
    /**
     * Assigned as the last step of every constructor. showDialog and cancelDialog use !!, so they
     * rely on construction having finished.
     */
    private var dialog: AlertDialog? = null
    /**
     * Stays 0 until applyColors or the snapshot constructor reads DALERTTXTCLR. Every adapter uses
     * it for row text, and IconListAdapter also uses it to tint icons.
     */
    private var textColor: Int = 0
    /**
     * Drawable resource ids, one per row, parallel to items. Only the first, snapshot and
     * hidden-options constructors store it, and only the adapters those constructors use read it.
     */
    private var itemImages: IntArray? = null
    /**
     * Tint for row icons, read from DALERTICCLR. IconListAdapter ignores it and tints with
     * textColor.
     */
    private var iconColor: Int = 0
    /**
     * Only some constructors set this. The backup/restore and hidden-options constructors leave it
     * unset, so nothing reachable from those two may read it, or the lateinit access throws.
     */
    private lateinit var listener: ChoiceDialogListener

    /**
     * onItemChosen receives the tapped row position together with the menu tag given at
     * construction, so one listener can serve several menus. onActionRequested reports an OK press
     * with no row attached.
     */
    interface ChoiceDialogListener {
        fun onItemChosen(dialog: ChoiceDialog, index: Int, which: String)
        fun onActionRequested(dialog: ChoiceDialog)
    }

    /**
     * The nested adapters get a ChoiceDialog reference and read its private state through these
     * accessors. The values are read on each getView call, not copied when the adapter is built.
     */
    companion object {
        fun getTextColor(dialog: ChoiceDialog): Int = dialog.textColor
        fun getIconColor(dialog: ChoiceDialog): Int = dialog.iconColor
        fun getItemImages(dialog: ChoiceDialog): IntArray? = dialog.itemImages
        fun getItems(dialog: ChoiceDialog): Array<String>? = dialog.items
    }

    /**
     * Single-choice settings list. A row tap closes the dialog and reports the position with
     * `which` as its tag, and OK reports onActionRequested. hasIcon reaches SettingsListAdapter as
     * hasSelection: it only decides whether row selectedItem shows the check mark, while whether
     * icons show depends on `which`.
     */
    constructor(context: Context, listener: ChoiceDialogListener, title: String, hasIcon: Boolean,
                selectedItem: Int, options: Array<String>, icons: IntArray, which: String) {
        this.listener = listener
        items = options
        itemImages = icons
        // The view is inflated without a parent because AlertDialog.setView attaches it later in
        // createDialog.
        val view = LayoutInflater.from(context).inflate(R.layout.choice_dialog, null, false)
        (view.findViewById(R.id.title) as TextView).text = title
        // Must run before the dialog is shown, because it fills textColor and iconColor, which the
        // adapters read when they draw rows.
        applyColors(view)
        view.findViewById<View>(R.id.ok).setOnClickListener { onConfirmAndNotify(this, it) }
        setupWhichList(view, context, hasIcon, selectedItem, which)
        this.dialog?.cancel()
        this.dialog = createDialog(context, view)
    }

    /**
     * Account list for badges. Each option is an account name, and its check mark reflects and
     * toggles BadgeStore.isAccountEnabled directly on every tap.
     */
    constructor(context: Context, listener: ChoiceDialogListener, options: Array<String>) {
        this.listener = listener
        items = options
        val view = LayoutInflater.from(context).inflate(R.layout.choice_dialog, null, false)
        (view.findViewById(R.id.title) as TextView).setText(R.string.badge_gmail)
        (view.findViewById(R.id.titleAlert) as TextView).setText(R.string.dialogBadgeGmailTitle)
        applyColors(view)
        (view.findViewById<Button>(R.id.ok)).apply {
            text = context.getString(R.string.ok)
        }
        // OK only closes the dialog, because each account toggle has already been written to
        // BadgeStore when it was tapped.
        view.findViewById<View>(R.id.ok).setOnClickListener { onCancelClicked(this, it) }
        setupAccountList(view, context)
        this.dialog?.cancel()
        this.dialog = createDialog(context, view)
    }

    /**
     * Menu shown under a snapshot bitmap, built from the item_view layout. It sets its colours
     * inline instead of calling applyColors, so no title or titleAlert view is coloured. OK closes
     * the dialog and reports onActionRequested, and a row tap reports its position with the `menu`
     * tag.
     */
    constructor(context: Context, listener: ChoiceDialogListener, options: Array<String>, icons: IntArray, snapShot: Bitmap, menu: String) {
        this.listener = listener
        items = options
        itemImages = icons
        val view = LayoutInflater.from(context).inflate(R.layout.item_view, null, false)
        (view.findViewById(R.id.snapShot) as ImageView).setImageBitmap(snapShot)
        textColor = AppPrefs.prefs.getInt("DALERTTXTCLR", Color.BLACK)
        iconColor = AppPrefs.prefs.getInt("DALERTICCLR", Color.BLACK)
        val btnColor = AppPrefs.prefs.getInt("DALERTBTNCLR", -15623962)
        view.setBackgroundColor(AppPrefs.prefs.getInt("DALERTBKCLR", Color.WHITE))
        (view.findViewById<Button>(R.id.ok)).apply {
            setTextColor(btnColor)
        }
        view.findViewById<View>(R.id.ok).setOnClickListener { onCancelAndNotify(this, it) }
        setupSimpleList(view, context, menu)
        this.dialog?.cancel()
        this.dialog = createDialog(context, view)
    }

    /**
     * Icon menu without the top and bottom bars, which leaves no OK button visible. The only way
     * out through this class is a row tap, which reports position and `menu`. The icons go
     * straight to the adapter, so itemImages stays null.
     */
    constructor(context: Context, listener: ChoiceDialogListener, options: Array<String>, icons: IntArray, menu: String) {
        this.listener = listener
        items = options
        val view = LayoutInflater.from(context).inflate(R.layout.choice_dialog, null, false)
        applyColors(view)
        view.findViewById<View>(R.id.topBar).visibility = View.GONE
        view.findViewById<View>(R.id.bottomBar).visibility = View.GONE
        // A non-null local shadows the nullable field so that the adapter receives an
        // Array<String>.
        val items = items!!
        val adapter = IconListAdapter(context, this, icons, items)
        (view.findViewById(R.id.list) as ListView).apply {
            setDivider(null)
            setAdapter(adapter)
            setOnItemClickListener { parent, row, position, id ->
                onSelectAndCloseC(this@ChoiceDialog, menu, parent, row, position, id)
            }
        }
        this.dialog?.cancel()
        this.dialog = createDialog(context, view)
    }

    /**
     * Lists ready-made Drawables under the custom_icons title. A row tap reports its position with
     * `menu`, and OK reports onActionRequested without a position.
     */
    constructor(context: Context, listener: ChoiceDialogListener, options: Array<String>, icons: Array<Drawable>, menu: String) {
        this.listener = listener
        items = options
        val view = LayoutInflater.from(context).inflate(R.layout.choice_dialog, null, false)
        applyColors(view)
        (view.findViewById(R.id.title) as TextView).setText(R.string.custom_icons)
        view.findViewById<View>(R.id.ok).setOnClickListener { onSaveAndNotify(this, it) }
        val items = items!!
        val adapter = DrawableListAdapter(context, this, icons, items)
        val list = view.findViewById(R.id.list) as ListView
        list.setAdapter(adapter)
        list.setOnItemClickListener { parent, row, position, id ->
            onSelectAndClose(this, menu, parent, row, position, id)
        }
        this.dialog?.cancel()
        this.dialog = createDialog(context, view)
    }

    /**
     * Lists AppItem rows, whose labels and icons come from the list itself, so `items` stays null.
     * selectedPositions is the single row index that gets the check mark.
     */
    constructor(context: Context, listener: ChoiceDialogListener, items: List<AppItem>, selectedPositions: Int, menu: String) {
        this.listener = listener
        val view = LayoutInflater.from(context).inflate(R.layout.choice_dialog, null, false)
        applyColors(view)
        (view.findViewById(R.id.title) as TextView).setText(R.string.gestureChoiceTitle)
        view.findViewById<View>(R.id.ok).setOnClickListener { onOkAndNotify(this, it) }
        val adapter = ItemListAdapter(context, items, this, selectedPositions)
        val list = view.findViewById(R.id.list) as ListView
        list.setAdapter(adapter)
        list.setOnItemClickListener { parent, row, position, id ->
            onSelectAndCloseB(this, menu, parent, row, position, id)
        }
        this.dialog?.cancel()
        this.dialog = createDialog(context, view)
    }

    /**
     * Gesture options without top or bottom bars. GestureChoiceAdapter draws radio icons only when
     * menu is "gesture_search_choice", and for that tag the tap handler also reverses its
     * notify/close order.
     */
    constructor(context: Context, listener: ChoiceDialogListener, items: Array<String>, selectedPositions: Int, menu: String) {
        this.listener = listener
        this.items = items
        val view = LayoutInflater.from(context).inflate(R.layout.choice_dialog, null, false)
        applyColors(view)
        view.findViewById<View>(R.id.topBar).visibility = View.GONE
        view.findViewById<View>(R.id.bottomBar).visibility = View.GONE
        val items = this.items!!
        val adapter = GestureChoiceAdapter(context, this, menu, selectedPositions, items)
        val list = view.findViewById(R.id.list) as ListView
        list.setDivider(null)
        list.setAdapter(adapter)
        list.setOnItemClickListener { parent, row, position, id ->
            onGestureItemSelected(menu, this, parent, row, position, id)
        }
        this.dialog?.cancel()
        this.dialog = createDialog(context, view)
    }

    /**
     * Multi-select for backup or restore. Rows toggle freely, and OK hands every toggled position
     * to selectionListener with mode "backup" when useBackup is true, otherwise "restore".
     */
    constructor(context: Context, options: Array<String>, useBackup: Boolean, selectionListener: SectionSelectionListener) {
        items = options
        val view = LayoutInflater.from(context).inflate(R.layout.choice_dialog, null, false)
        (view.findViewById(R.id.title) as TextView).text = if (useBackup) context.getString(R.string.backupTitle) else context.getString(R.string.restoreTitle)
        (view.findViewById(R.id.titleAlert) as TextView).text = if (useBackup) context.getString(R.string.dialogBackupTitle) else context.getString(R.string.dialogRestoreTitle)
        applyColors(view)
        (view.findViewById<Button>(R.id.ok)).apply {
            text = context.getString(R.string.ok)
        }
        // Replaces the OK click handler with its own, so this constructor attaches no other OK
        // action.
        setupSectionChooser(view, context, selectionListener, useBackup)
        this.dialog?.cancel()
        this.dialog = createDialog(context, view)
    }

    /**
     * Hidden-apps options. Each row writes its own AppPrefs flag as soon as it is tapped.
     * HiddenOptionsAdapter indexes a four-entry flag array by position, so items needs at most
     * four rows and icons needs one id per row.
     */
    constructor(context: Context, items: Array<String>, icons: IntArray) {
        this.items = items
        itemImages = icons
        val view = LayoutInflater.from(context).inflate(R.layout.choice_dialog, null, false)
        (view.findViewById(R.id.title) as TextView).setText(R.string.hidden_apps)
        (view.findViewById(R.id.titleAlert) as TextView).setText(R.string.availableDesc)
        applyColors(view)
        (view.findViewById<Button>(R.id.ok)).apply {
            text = context.getString(R.string.ok)
        }
        view.findViewById<View>(R.id.ok).setOnClickListener { onCancelClicked(this, it) }
        setupHiddenOptions(view, context)
        this.dialog?.cancel()
        this.dialog = createDialog(context, view)
    }

    /**
     * Dialog.cancel() ends in dismiss(), so this listener is reached by every close path in this
     * class, including the cancel-based ones.
     */
    fun setDismissListener(dismissListener: DialogInterface.OnDismissListener) {
        dialog?.setOnDismissListener(dismissListener)
    }

    /**
     * Must be called after construction completes. The constructors only build the dialog and
     * never show it.
     */
    fun showDialog() {
        dialog!!.show()
    }

    /**
     * Uses cancel rather than dismiss, so any OnCancelListener set on the underlying dialog would
     * also run. This class sets none.
     */
    fun cancelDialog() {
        dialog!!.cancel()
    }

    /**
     * The builder gets no title or buttons: the title, description and OK button all live in the
     * inflated view.
     */
    private fun createDialog(context: Context, view: View): AlertDialog {
        return AlertDialog.Builder(context)
                .setView(view)
                .create()

    }

    /**
     * `selected` holds the toggled row positions in tap order. Because ArrayList<Int>.remove(Int)
     * removes by value, tapping rows 2, 0 and 2 leaves [0].
     */
    private fun setupSectionChooser(view: View, context: Context, selectionListener: SectionSelectionListener, useBackup: Boolean) {
        val selected = ArrayList<Int>()
        val items = items!!
        val adapter = TextOnlyAdapter(context, this, items)
        val list = view.findViewById(R.id.list) as ListView
        list.setAdapter(adapter)
        list.setOnItemClickListener { parent, row, position, id ->
            if (row.findViewById<ImageView>(R.id.selected).drawable != null) {
                row.findViewById<ImageView>(R.id.selected).setImageDrawable(null)
                selected.remove(position)
            } else {
                row.findViewById<ImageView>(R.id.selected).setImageResource(R.drawable.remove_item)
                selected.add(position)
            }
        }
        // The dialog is cancelled before the listener runs. The list passed on is the live one
        // that this click handler keeps updating.
        view.findViewById<View>(R.id.ok).setOnClickListener {
            this.dialog!!.cancel()
            selectionListener.onSectionsSelected(this, selected, if (useBackup) "backup" else "restore")
        }
    }

    /**
     * checked is filled from BadgeStore once, when the dialog opens. Later taps change BadgeStore
     * and the row image but not this array.
     */
    private fun setupAccountList(view: View, context: Context) {
        val checked = BooleanArray(items!!.size)
        items!!.forEachIndexed { index, item ->
            checked[index] = BadgeStore.isAccountEnabled(item)
        }
        val items = items!!
        val adapter = CheckListAdapter(context, this, checked, items)
        val list = view.findViewById(R.id.list) as ListView
        list.setAdapter(adapter)
        list.setOnItemClickListener { parent, row, position, id ->
            if (items[position] == context.getString(R.string.addAnotherAccount)) {
                cancelDialog()
                listener.onItemChosen(this@ChoiceDialog, position, "chooseAccount")
                return@setOnItemClickListener
            }
            // Flips the row image and writes the matching enabled flag to BadgeStore for that
            // account name.
            if (row.findViewById<ImageView>(R.id.selected).drawable != null) {
                row.findViewById<ImageView>(R.id.selected).setImageDrawable(null)
                BadgeStore.setAccountEnabled(items[position], false)
            } else {
                row.findViewById<ImageView>(R.id.selected).setImageResource(R.drawable.remove_item)
                BadgeStore.setAccountEnabled(items[position], true)
            }
        }
    }

    /**
     * The array order must match the positions handled in the click handler below: 0
     * HIDEDOPENGEST, 1 HIDEDOPENSWIPE, 2 HIDEDSHOWWIDGET, 3 HIDEDHIDEMENU. The adapter uses it
     * only to draw the initial marks.
     */
    private fun setupHiddenOptions(view: View, context: Context) {
        val checked = booleanArrayOf(
                AppPrefs.prefs.getBoolean("HIDEDOPENGEST", false),
                AppPrefs.prefs.getBoolean("HIDEDOPENSWIPE", false),
                AppPrefs.prefs.getBoolean("HIDEDSHOWWIDGET", false),
                AppPrefs.prefs.getBoolean("HIDEDHIDEMENU", false)
        )
        val items = items!!
        val adapter = HiddenOptionsAdapter(context, this, checked, items)
        val list = view.findViewById(R.id.list) as ListView
        list.setAdapter(adapter)
        // Each row toggles its preference and its check mark immediately
        list.setOnItemClickListener { parent, row, position, id ->
            val prefsEdit = AppPrefs.prefs.edit()
            // Each branch reads the stored preference rather than the checked array, so repeated
            // taps keep toggling correctly. Positions above 3 fall through without any change.
            when (position) {
                0 -> {
                    if (AppPrefs.prefs.getBoolean("HIDEDOPENGEST", false)) {
                        row.findViewById<ImageView>(R.id.selected).setImageDrawable(null)
                        prefsEdit.putBoolean("HIDEDOPENGEST", false)
                    } else {
                        row.findViewById<ImageView>(R.id.selected).setImageResource(R.drawable.remove_item)
                        prefsEdit.putBoolean("HIDEDOPENGEST", true)
                    }
                }
                1 -> {
                    if (AppPrefs.prefs.getBoolean("HIDEDOPENSWIPE", false)) {
                        row.findViewById<ImageView>(R.id.selected).setImageDrawable(null)
                        prefsEdit.putBoolean("HIDEDOPENSWIPE", false)
                    } else {
                        row.findViewById<ImageView>(R.id.selected).setImageResource(R.drawable.remove_item)
                        prefsEdit.putBoolean("HIDEDOPENSWIPE", true)
                    }
                }
                2 -> {
                    if (AppPrefs.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {
                        row.findViewById<ImageView>(R.id.selected).setImageDrawable(null)
                        prefsEdit.putBoolean("HIDEDSHOWWIDGET", false)
                    } else {
                        row.findViewById<ImageView>(R.id.selected).setImageResource(R.drawable.remove_item)
                        prefsEdit.putBoolean("HIDEDSHOWWIDGET", true)
                    }
                }
                3 -> {
                    if (AppPrefs.prefs.getBoolean("HIDEDHIDEMENU", false)) {
                        row.findViewById<ImageView>(R.id.selected).setImageDrawable(null)
                        prefsEdit.putBoolean("HIDEDHIDEMENU", false)
                    } else {
                        row.findViewById<ImageView>(R.id.selected).setImageResource(R.drawable.remove_item)
                        prefsEdit.putBoolean("HIDEDHIDEMENU", true)
                    }
                }
            }
            // SharedPreferences.apply updates the in-memory values at once and writes to disk in
            // the background, so the next tap already reads the new value.
            prefsEdit.apply()
        }
    }

    /**
     * IconTextAdapter reads itemImages and iconColor from the dialog. The snapshot constructor,
     * the only caller, sets both before this runs.
     */
    private fun setupSimpleList(view: View, context: Context, menu: String) {
        val items = items!!
        val adapter = IconTextAdapter(context, this, items)
        val list = view.findViewById(R.id.list) as ListView
        list.setAdapter(adapter)
        list.setOnItemClickListener { parent, row, position, id ->
            onSimpleItemSelected(this, menu, parent, row, position, id)
        }
    }

    /**
     * hasSelection only controls the check mark on selectedIndex, both when rows are drawn and
     * when a row is tapped.
     */
    private fun setupWhichList(view: View, context: Context, hasSelection: Boolean, selectedIndex: Int, menuType: String) {
        val items = items!!
        val adapter = SettingsListAdapter(context, this, menuType, hasSelection, selectedIndex, items)
        val list = view.findViewById(R.id.list) as ListView
        list.setAdapter(adapter)
        list.setOnItemClickListener { parent, row, position, id ->
            onWhichItemSelected(hasSelection, this, menuType, parent, row, position, id)
        }
    }

    // Reads the user's dialog colours from the preferences and applies them to the shared layout
    private fun applyColors(root: View) {
        // textColor and iconColor are stored in fields because the adapters read them later. The
        // button, title and background colours are applied here and not kept.
        textColor = AppPrefs.prefs.getInt("DALERTTXTCLR", Color.BLACK)
        iconColor = AppPrefs.prefs.getInt("DALERTICCLR", Color.BLACK)
        val btnColor = AppPrefs.prefs.getInt("DALERTBTNCLR", -15623962)
        val titleColor = AppPrefs.prefs.getInt("DALERTTITLECLR", -32768)
        root.setBackgroundColor(AppPrefs.prefs.getInt("DALERTBKCLR", Color.WHITE))
        (root.findViewById<Button>(R.id.ok)).apply {
            setTextColor(btnColor)
        }
        (root.findViewById<TextView>(R.id.titleAlert)).apply {
            setTextColor(textColor)
        }
        (root.findViewById<TextView>(R.id.title)).apply {
            setTextColor(titleColor)
        }
    }

    /**
     * mode is "backup" or "restore", and selectedIndices are row positions in the order they were
     * toggled on.
     */
    interface SectionSelectionListener {
        fun onSectionsSelected(dialog: ChoiceDialog, selectedIndices: List<Int>, mode: String)
    }

    /**
     * Shows the given Drawables by position. Only row 0 has its icon tinted with iconColor, and
     * every other icon keeps its own colours.
     */
    class DrawableListAdapter(private val context: Context, private val dialog: ChoiceDialog,
                              private val icons: Array<Drawable>, strings: Array<String>) :
            ArrayAdapter<String>(context, R.layout.item_row, strings) {
        /**
         * These are scratch references, reassigned on every getView call. They hold no per-row
         * state.
         */
        private lateinit var text: TextView
        private lateinit var imgView: ImageView

        // One view type per row, so a row view is never reused for another position
        override fun getItemViewType(position: Int): Int = position

        /**
         * ListView reads this value when the adapter is set, so it is fixed by the item count at
         * that moment. An empty items array gives a count of 0, and ListView refuses a view-type
         * count below 1.
         */
        override fun getViewTypeCount(): Int = count

        override fun getView(position: Int, currentView: View?, parent: ViewGroup?): View {
            val view = currentView ?: LayoutInflater.from(context).inflate(R.layout.item_row, null, false)
            text = view.findViewById(R.id.text) as TextView
            imgView = view.findViewById(R.id.icon) as ImageView
            // The label comes from the dialog's items array, the same array passed to this adapter
            // as strings.
            text.setText(getItems(dialog)!![position])
            text.setTextColor(getTextColor(dialog))
            imgView.setImageDrawable(icons[position])
            if (position == 0) {
                imgView.setColorFilter(getIconColor(dialog), PorterDuff.Mode.SRC_ATOP)
            }
            return view
        }
    }

    /**
     * `position` here is the selected row index. Inside getView the parameter of the same name
     * shadows it, so the field is reached as this.position.
     */
    class GestureChoiceAdapter(private val context: Context, private val dialog: ChoiceDialog,
                               private val menu: String, private val position: Int,
                               strings: Array<String>) :
            ArrayAdapter<String>(context, R.layout.item_view_row, strings) {
        private lateinit var text: TextView
        private lateinit var imgView: ImageView

        override fun getItemViewType(position: Int): Int = position

        override fun getViewTypeCount(): Int = count

        override fun getView(position: Int, currentView: View?, parent: ViewGroup?): View {
            val view = currentView ?: LayoutInflater.from(context).inflate(R.layout.item_view_row, null, false)
            text = view.findViewById(R.id.text) as TextView
            imgView = view.findViewById(R.id.icon) as ImageView
            text.setText(getItems(dialog)!![position])
            text.setTextColor(getTextColor(dialog))
            // Only this tag gets radio icons, with a fixed tint and the checked radio on the
            // selected row. For every other menu the icon view is hidden.
            if (menu == "gesture_search_choice") {
                imgView.setColorFilter(-32768)
                if (position == this.position) {
                    imgView.setImageResource(R.drawable.radio_checked)
                } else {
                    imgView.setImageResource(R.drawable.radio_unchecked)
                }
            } else {
                imgView.setVisibility(View.GONE)
            }
            return view
        }
    }

    /**
     * Icons are resource ids passed straight in, not taken from itemImages, and they are tinted
     * with textColor rather than iconColor.
     */
    class IconListAdapter(private val c: Context, private val dialog: ChoiceDialog,
                          private val icons: IntArray, strings: Array<String>) :
            ArrayAdapter<String>(c, R.layout.item_view_row, strings) {
        private val context: Context = c
        private lateinit var text: TextView
        private lateinit var imgView: ImageView

        override fun getItemViewType(position: Int): Int = position

        override fun getViewTypeCount(): Int = count

        override fun getView(position: Int, currentView: View?, parent: ViewGroup?): View {
            val view = currentView ?: LayoutInflater.from(context).inflate(R.layout.item_view_row, null, false)
            text = view.findViewById(R.id.text) as TextView
            imgView = view.findViewById(R.id.icon) as ImageView
            text.setText(getItems(dialog)!![position])
            text.setTextColor(getTextColor(dialog))
            imgView.setImageResource(icons[position])
            imgView.setColorFilter(getTextColor(dialog), PorterDuff.Mode.SRC_ATOP)
            return view
        }
    }

    /**
     * Reads label and icon from each AppItem, so it never touches the dialog's items. Only the row
     * equal to `position` gets the check mark, and no row has it cleared.
     */
    class ItemListAdapter(private val c: Context, private val items: List<AppItem>,
                          private val dialog: ChoiceDialog, private val position: Int) :
            ArrayAdapter<AppItem>(c, R.layout.item_row, items) {
        private val context: Context = c
        private lateinit var text: TextView
        private lateinit var imgView: ImageView
        private lateinit var onImgView: ImageView

        override fun getItemViewType(position: Int): Int = position

        override fun getViewTypeCount(): Int = count

        override fun getView(position: Int, currentView: View?, parent: ViewGroup?): View {
            val view = currentView ?: LayoutInflater.from(context).inflate(R.layout.item_row, null, false)
            text = view.findViewById(R.id.text) as TextView
            imgView = view.findViewById(R.id.icon) as ImageView
            onImgView = view.findViewById(R.id.selected) as ImageView
            text.setText(items[position].label)
            text.setTextColor(getTextColor(dialog))
            imgView.setImageDrawable(items[position].icon)
            if (position == this.position) {
                onImgView.setImageResource(R.drawable.remove_item)
            }
            return view
        }
    }

    /**
     * Shows no icon, and the `selected` image starts empty. Selection lives only in the row
     * drawables and in the list kept by setupSectionChooser.
     */
    class TextOnlyAdapter(private val c: Context, private val dialog: ChoiceDialog,
                          strings: Array<String>) :
            ArrayAdapter<String>(c, R.layout.item_row, strings) {
        private val context: Context = c
        private lateinit var text: TextView
        private lateinit var imgView: ImageView

        override fun getItemViewType(position: Int): Int = position

        override fun getViewTypeCount(): Int = count

        override fun getView(position: Int, currentView: View?, parent: ViewGroup?): View {
            val view = currentView ?: LayoutInflater.from(context).inflate(R.layout.item_row, null, false)
            text = view.findViewById(R.id.text) as TextView
            (view.findViewById(R.id.icon) as ImageView).visibility = View.GONE
            imgView = view.findViewById(R.id.selected) as ImageView
            text.setText(getItems(dialog)!![position])
            text.setTextColor(getTextColor(dialog))
            return view
        }
    }

    /**
     * checked is a snapshot of BadgeStore taken when the dialog opened. Taps in setupAccountList
     * change the row image directly and never update this array.
     */
    class CheckListAdapter(private val c: Context, private val dialog: ChoiceDialog,
                           private val checked: BooleanArray, strings: Array<String>) :
            ArrayAdapter<String>(c, R.layout.item_row, strings) {
        private val context: Context = c
        private lateinit var text: TextView
        private lateinit var imgView: ImageView

        override fun getItemViewType(position: Int): Int = position

        override fun getViewTypeCount(): Int = count

        override fun getView(position: Int, currentView: View?, parent: ViewGroup?): View {
            val view = currentView ?: LayoutInflater.from(context).inflate(R.layout.item_row, null, false)
            text = view.findViewById(R.id.text) as TextView
            (view.findViewById(R.id.icon) as ImageView).visibility = View.GONE
            imgView = view.findViewById(R.id.selected) as ImageView
            text.setText(getItems(dialog)!![position])
            text.setTextColor(getTextColor(dialog))
            if (checked[position]) {
                imgView.setImageResource(R.drawable.remove_item)
            }
            return view
        }
    }

    /**
     * Each row shows its itemImages icon tinted with iconColor, and shows the check mark when its
     * preference was true at open time.
     */
    class HiddenOptionsAdapter(private val c: Context, private val dialog: ChoiceDialog,
                               private val checked: BooleanArray, strings: Array<String>) :
            ArrayAdapter<String>(c, R.layout.item_row, strings) {
        private val context: Context = c
        private lateinit var text: TextView
        private lateinit var imgView: ImageView
        private lateinit var onImgView: ImageView

        override fun getItemViewType(position: Int): Int = position

        override fun getViewTypeCount(): Int = count

        override fun getView(position: Int, currentView: View?, parent: ViewGroup?): View {
            val view = currentView ?: LayoutInflater.from(context).inflate(R.layout.item_row, null, false)
            text = view.findViewById(R.id.text) as TextView
            imgView = view.findViewById(R.id.icon) as ImageView
            onImgView = view.findViewById(R.id.selected) as ImageView
            text.setText(getItems(dialog)!![position])
            text.setTextColor(getTextColor(dialog))
            // Requires itemImages to have an entry for every row. The hidden-options constructor
            // sets it from its icons argument.
            imgView.setImageResource(getItemImages(dialog)!![position])
            imgView.setColorFilter(getIconColor(dialog), PorterDuff.Mode.SRC_ATOP)
            if (checked[position]) {
                onImgView.setImageResource(R.drawable.remove_item)
            }
            return view
        }
    }

    class IconTextAdapter(private val c: Context, private val dialog: ChoiceDialog,
                          strings: Array<String>) :
            ArrayAdapter<String>(c, R.layout.item_row, strings) {
        private val context: Context = c
        private lateinit var text: TextView
        private lateinit var imgView: ImageView

        override fun getItemViewType(position: Int): Int = position

        override fun getViewTypeCount(): Int = count

        override fun getView(position: Int, currentView: View?, parent: ViewGroup?): View {
            val view = currentView ?: LayoutInflater.from(context).inflate(R.layout.item_row, null, false)
            text = view.findViewById(R.id.text) as TextView
            imgView = view.findViewById(R.id.icon) as ImageView
            text.setText(getItems(dialog)!![position])
            text.setTextColor(getTextColor(dialog))
            imgView.setImageResource(getItemImages(dialog)!![position])
            imgView.setColorFilter(getIconColor(dialog), PorterDuff.Mode.SRC_ATOP)
            return view
        }
    }

    /**
     * Icon rules keyed by menu: "icon_clarity", "position" and "dock_item" hide the icon. "theme"
     * and "foldericno" show it untinted, and every other tag shows it tinted with iconColor.
     */
    class SettingsListAdapter(private val c: Context, private val dialog: ChoiceDialog,
                              private val menu: String, private val hasSelection: Boolean,
                              private val selectedIndex: Int, strings: Array<String>) :
            ArrayAdapter<String>(c, R.layout.item_row, strings) {
        private val context: Context = c
        private lateinit var text: TextView
        private lateinit var imgView: ImageView
        private lateinit var selectedImg: ImageView

        override fun getItemViewType(position: Int): Int = position

        override fun getViewTypeCount(): Int = count

        override fun getView(position: Int, currentView: View?, parent: ViewGroup?): View {
            val view = currentView ?: LayoutInflater.from(context).inflate(R.layout.item_row, null, false)
            text = view.findViewById(R.id.text) as TextView
            imgView = view.findViewById(R.id.icon) as ImageView
            selectedImg = view.findViewById(R.id.selected) as ImageView
            text.setText(getItems(dialog)!![position])
            text.setTextColor(getTextColor(dialog))
            // For the three hiding tags, itemImages is never read, so it may have fewer entries
            // than items.
            if (menu == "icon_clarity" || menu == "position" || menu == "dock_item") {
                imgView.setVisibility(View.GONE)
            } else {
                imgView.setImageResource(getItemImages(dialog)!![position])
            }
            // The tint is also applied to hidden icons. That has no visible effect.
            if (menu != "theme" && menu != "foldericno") {
                imgView.setColorFilter(getIconColor(dialog), PorterDuff.Mode.SRC_ATOP)
            }
            // For example, hasSelection true with selectedIndex 2 marks only the third row, and
            // hasSelection false marks none.
            if (hasSelection && position == selectedIndex) {
                selectedImg.setImageResource(R.drawable.remove_item)
            }
            return view
        }
    }

    /**
     * Closes the dialog first, then reports OK to the listener. The listener is lateinit, so this
     * handler belongs only to constructors that set it.
     */
    private fun onConfirmAndNotify(dialog: ChoiceDialog, view: View) {
        dialog.dialog!!.cancel()
        dialog.listener.onActionRequested(dialog)
    }

    /**
     * The check mark is set on the tapped row just before the dialog closes, so it is seen at most
     * briefly. The position is then reported with the menu tag.
     */
    private fun onWhichItemSelected(hasSelection: Boolean, dialog: ChoiceDialog, menu: String, parent: AdapterView<*>, row: View, position: Int, id: Long) {
        if (hasSelection) {
            row.findViewById<ImageView>(R.id.selected).setImageResource(R.drawable.remove_item)
        }
        dialog.cancelDialog()
        dialog.listener.onItemChosen(dialog, position, menu)
    }

    /**
     * Cancels, then reports the tapped position with the menu tag.
     */
    private fun onSimpleItemSelected(dialog: ChoiceDialog, menu: String, parent: AdapterView<*>, row: View, position: Int, id: Long) {
        dialog.cancelDialog()
        dialog.listener.onItemChosen(dialog, position, menu)
    }

    /**
     * Closes the dialog without calling any listener, which is why the account and hidden-options
     * OK buttons can use it.
     */
    private fun onCancelClicked(dialog: ChoiceDialog, view: View) {
        dialog.dialog!!.cancel()
    }

    /**
     * Same sequence as onConfirmAndNotify: cancel, then onActionRequested.
     */
    private fun onCancelAndNotify(dialog: ChoiceDialog, view: View) {
        dialog.dialog!!.cancel()
        dialog.listener.onActionRequested(dialog)
    }

    /**
     * Same sequence as onConfirmAndNotify: cancel, then onActionRequested.
     */
    private fun onSaveAndNotify(dialog: ChoiceDialog, view: View) {
        dialog.dialog!!.cancel()
        dialog.listener.onActionRequested(dialog)
    }

    /**
     * Cancels, then reports the tapped position with the menu tag.
     */
    private fun onSelectAndClose(dialog: ChoiceDialog, menu: String, parent: AdapterView<*>, row: View, position: Int, id: Long) {
        dialog.cancelDialog()
        dialog.listener.onItemChosen(dialog, position, menu)
    }

    /**
     * For "gesture_search_choice" the listener runs while the dialog is still showing and the
     * dialog is cancelled afterwards. For every other tag the dialog is cancelled first.
     */
    private fun onGestureItemSelected(menu: String, dialog: ChoiceDialog, parent: AdapterView<*>, row: View, position: Int, id: Long) {
        if (menu == "gesture_search_choice") {
            dialog.listener.onItemChosen(dialog, position, menu)
            dialog.cancelDialog()
        } else {
            dialog.cancelDialog()
            dialog.listener.onItemChosen(dialog, position, menu)
        }
    }

    /**
     * Same sequence as onConfirmAndNotify: cancel, then onActionRequested.
     */
    private fun onOkAndNotify(dialog: ChoiceDialog, view: View) {
        dialog.dialog!!.cancel()
        dialog.listener.onActionRequested(dialog)
    }

    /**
     * Cancels, then reports the tapped position with the menu tag.
     */
    private fun onSelectAndCloseB(dialog: ChoiceDialog, menu: String, parent: AdapterView<*>, row: View, position: Int, id: Long) {
        dialog.cancelDialog()
        dialog.listener.onItemChosen(dialog, position, menu)
    }

    /**
     * Cancels, then reports the tapped position with the menu tag.
     */
    private fun onSelectAndCloseC(dialog: ChoiceDialog, menu: String, parent: AdapterView<*>, row: View, position: Int, id: Long) {
        dialog.cancelDialog()
        dialog.listener.onItemChosen(dialog, position, menu)
    }
}
