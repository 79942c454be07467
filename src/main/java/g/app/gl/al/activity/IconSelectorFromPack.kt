/*
 * Lets the user replace one launcher entry's icon with a drawable from an installed icon pack, or
 * with an image returned by the pack's own picker. onCreate reads the target entry and the pack
 * package from the intent and loads the pack's Resources. setupViews then builds the grid and
 * starts loadIconPack, which parses the pack's drawable or appfilter XML on an IO coroutine and
 * passes batches of IconHolder entries to the main thread. allItems keeps every parsed entry,
 * while filteredItems is what the adapter shows; the search box rebuilds it, and batches that
 * arrive during a search are filtered as they are added. A tap or a picked image goes through
 * applyIcon, which persists the icon, notifies AppPrefs.host and finishes the activity.
 */
package g.app.gl.al.activity

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dock.ItemInfo
import app.gl.launcher.AppPrefs
import app.gl.launcher.DragDropIconLoader
import app.gl.launcher.ErrorLogger
import app.gl.launcher.FolderIconLoader
import app.gl.launcher.R
import app.setup.DatabaseManager
import app.shortcut.AppFileCache
import g.app.gl.al.ThemeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * setupViews must run before loadIconPack, because addIcons calls notify on myAdapter, a lateinit
 * that setupViews assigns. Drawables are looked up by name with getIdentifier throughout, which
 * the suppressed lint check flags.
 */
@SuppressLint("DiscouragedApi")
class IconSelectorFromPack : AppCompatActivity() {

    private lateinit var myAdapter: IconAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * Resources of the icon pack, set in onCreate; lookups below dereference it with !!, so
     * nothing may run before that assignment succeeds.
     */
    private var packResources: Resources? = null
    private lateinit var loadingTextView: TextView
    private lateinit var openExternalPicker: ImageView

    private lateinit var editText: EditText
    private lateinit var clearButton: ImageView

    /**
     * Passed to AppPrefs.getUserHandle when a chosen icon is badged.
     */
    private var userSerial: Long? = null
    /**
     * Null when the pack offers no image picker, which hides openExternalPicker.
     */
    private var pickIntent: Intent? = null
    private var iconPackageName = ""
    /**
     * Compared with AppPrefs.homeTag to choose between a drag-drop entry stored by id and an app
     * stored by package and class.
     */
    private var fromSource: String? = ""
    /**
     * Saved as the drawer label together with the icon; onCreate replaces this default with the
     * "label" extra, which may be null.
     */
    private var shortcutLabel: String? = AppPrefs.bracketBang

    /**
     * While true, filterIcons searches allItems every time.
     */
    private var showAllItems = true
    /**
     * When set, addIcons filters incoming batches against searchQuery instead of appending them
     * whole.
     */
    private var isFiltering = false

    /**
     * Lowercase text of the last search, empty when no search is active.
     */
    private var searchQuery = ""

    /**
     * The entry whose icon is being replaced, filled from the intent extras.
     */
    private val shortcutState = ItemInfo()
    /**
     * filteredItems is the same list instance the adapter reads, so it is only cleared and
     * refilled, never reassigned.
     */
    private val allItems = ArrayList<IconHolder>()
    private val filteredItems = ArrayList<IconHolder>()
    /**
     * Maps a drawable name to its resource id, including 0 for names the pack lacks, so each name
     * is resolved at most once.
     */
    private val drawableIdCache = java.util.LinkedHashMap<String, Int>()

    /**
     * These values must match the constants in IconAdapter, which picks the layout from
     * IconHolder.type.
     */
    private val headerType = 1
    private val itemType = 2
    /**
     * Serves both as the parsing batch threshold and as the RecyclerView view cache size.
     */
    private val itemCacheSize = 50

    /**
     * Prefers the pack's "drawable" list, which can carry category tags, and falls back to
     * "appfilter"; hasDrawable records which was opened and selects the parsing mode in loadIcons.
     */
    private fun loadIconPack() {
        try {
            val drawableParser = openPackXml(packageManager, iconPackageName, "drawable")
            val hasDrawable = drawableParser != null

            // If neither file is found, the user is told and the loading text is hidden at once.
            val parser = drawableParser ?: openPackXml(packageManager, iconPackageName, "appfilter") ?: run {
                showToast(getString(R.string.no_icon));
                hideLoading();
                return
            }
            // Parsing and id lookups run on IO. hideLoading runs only after every batch has been
            // posted, or after a malformed file stopped the parsing.
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        loadIcons(parser, hasDrawable)
                    }
                } catch (e: XmlPullParserException) {
                    showToast(getString(R.string.no_icon))
                    ErrorLogger.logError(e)
                }
                withContext(Dispatchers.Main) {
                    hideLoading()
                }
            }
        } catch (e: Exception) {
            showToast(getString(R.string.no_icon))
            ErrorLogger.logError(e)
        }
    }

    /**
     * Collects icons into tempItems and hands them to the main thread in batches, so the grid
     * fills while parsing continues. Only names that resolve to a nonzero id are kept.
     */
    private suspend fun loadIcons(parser: XmlPullParser, hasDrawable: Boolean) {
        val unknownCategory = getString(R.string.unknown)
        // The category being buffered; it starts as the localized unknown label, so items before
        // any category tag, and every appfilter icon, fall under it.
        var currentCategory: String? = unknownCategory
        // The category whose header was emitted last; null means no header yet.
        var previousCategory: String? = null

        val tempItems = ArrayList<IconHolder>()

        // Hands the buffered icons to the UI, led by a header when the category changed
        // or when nothing has been shown yet.
        suspend fun flush(headerTitle: String?) {
            // Because an empty buffer emits nothing and leaves previousCategory unchanged, a
            // category tag with no items before the next tag gets no header.
            if (tempItems.isEmpty()) return

            // && binds tighter than ||, so a header is added when, in drawable mode, the category
            // changed since the last header, or when nothing has been added yet. Example: tag A
            // with 60 items, then tag B. The flush at 51 items emits header A, the flush at tag B
            // posts the other 9 without a header, and B's first batch gets header B.
            val shouldAddHeader = hasDrawable && currentCategory != previousCategory || allItems.isEmpty()
            // Headers carry resId 0, headerType and the category title as name.
            val header = if (shouldAddHeader) IconHolder(0, headerTitle ?: unknownCategory, headerType) else null
            previousCategory = currentCategory

            // addIcons touches the adapter, so it runs on Main; withContext waits for it, and
            // tempItems is cleared only after addIcons has copied the items.
            withContext(Dispatchers.Main) {
                addIcons(header, tempItems)
            }
            tempItems.clear()
        }

        if (hasDrawable) {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags matter; text, end tags and other events are skipped.
                if (parser.eventType != XmlPullParser.START_TAG) continue

                when (parser.name) {
                    "category" -> {
                        // A category tag without a title is ignored, so the items after it join
                        // the previous category.
                        val newTitle = getXmlAttribute(parser, "title") ?: continue
                        // Posts the previous category's buffer before switching, so those icons
                        // land under their own header.
                        flush(currentCategory)
                        currentCategory = newTitle
                    }

                    "item" -> {
                        val iconName = getXmlAttribute(parser, "drawable") ?: continue
                        // A repeated name reuses its cached nonzero id, so duplicates are kept in
                        // drawable mode.
                        val resId = getDrawableId(iconName)
                        if (resId != 0) {
                            tempItems.add(IconHolder(resId, iconName, itemType))
                            // Each batch holds 51 icons, since the flush happens only once the
                            // size exceeds 50.
                            if (tempItems.size > itemCacheSize) flush(currentCategory)
                        }
                    }
                }
            }
        }
        else {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // appfilter entries are item tags; any other tag is skipped.
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "item") continue
                val iconName = getXmlAttribute(parser, "drawable") ?: continue
                // A name seen before yields 0 and is dropped, so a drawable shared by several
                // components appears only once.
                val resId = cacheDrawableId(iconName)
                if (resId != 0) {
                    tempItems.add(IconHolder(resId, iconName, itemType))
                    if (tempItems.size > itemCacheSize) flush(currentCategory)
                }
            }
        }
        // Posts whatever remains; if nothing resolved, nothing is added and the grid stays empty.
        flush(currentCategory)
    }

    /**
     * Reads the attribute with no namespace and returns null when it is absent.
     */
    private fun getXmlAttribute(parser: XmlPullParser, attributeName: String): String? {
        return parser.getAttributeValue(null, attributeName)
    }

    /**
     * getOrPut also stores a 0 result, so a missing name is not looked up again.
     */
    private fun getDrawableId(name: String): Int {
        return drawableIdCache.getOrPut(name) {
            packResources!!.getIdentifier(name, "drawable", iconPackageName)
        }
    }

    // Returns 0 for names seen before, so repeated appfilter entries are skipped.
    private fun cacheDrawableId(name: String): Int {
        if (drawableIdCache[name] == null) {
            val drawableId = packResources!!.getIdentifier(name, "drawable", iconPackageName)
            drawableIdCache[name] = drawableId
            return drawableId
        }
        return 0
    }

    /**
     * Runs on Main for each batch. The header and the items always go into allItems; what reaches
     * filteredItems depends on whether a search is active.
     */
    private fun addIcons(
        header: IconHolder?,
        items: List<IconHolder>
    ) {
        if (header != null) allItems.add(header)
        allItems.addAll(items)

        // Batches only append, so the inserted range starts at the old end of filteredItems.
        val startPosition = filteredItems.size

        if (!isFiltering) {
            if (header != null) filteredItems.add(header)
            filteredItems.addAll(items)
            myAdapter.notifyItemRangeInserted(startPosition, filteredItems.size - startPosition)
            return
        }
        // During a search the header goes in only when at least one item of the batch matches,
        // right before the first match; a batch without a header appends its matches after
        // whatever header is already shown.
        var headerAdded = false
        items.forEach {
            if (it.lowerName.contains(searchQuery)) {
                if (!headerAdded) {
                    header?.let(filteredItems::add);
                    headerAdded = true
                }
                filteredItems.add(it)
            }
        }
        // A batch with no matches sends no notification.
        if (filteredItems.size != startPosition) {
            myAdapter.notifyItemRangeInserted(startPosition, filteredItems.size - startPosition)
        }
    }

    /**
     * Resolves the id again by name instead of using the holder's resId, and returns null when the
     * pack lacks the drawable.
     */
    private fun loadDrawable(name: String): Drawable? {
        val resId = packResources!!.getIdentifier(name, "drawable", iconPackageName)
        return if (resId != 0) packageManager.getDrawable(iconPackageName, resId, null) else null
    }

    /**
     * Applies the badge for the user that AppPrefs.getUserHandle derives from userSerial.
     */
    private fun badgeDrawable(drawable: Drawable): Drawable =
        packageManager.getUserBadgedIcon(drawable, AppPrefs.getUserHandle(userSerial))

    /**
     * Loads the full drawable from the pack rather than reusing the grid's cached bitmap.
     */
    private fun handleItemClick(item: IconHolder) {
        val drawable = loadDrawable(item.name)?.let { badgeDrawable(it) } ?: run {
            showToast(getString(R.string.load_failed)); return
        }
        applyIcon(drawable)
    }

    /**
     * The whole list changes, so a full data-set notification is used.
     */
    private fun resetFilter() {
        isFiltering = false
        searchQuery = ""
        filteredItems.clear()
        filteredItems.addAll(allItems)
        myAdapter.notifyDataSetChanged()
    }

    /**
     * Receives lowercase text. A header is kept only when an icon under it matches, and header
     * titles are not searched. Example: [A, clock, calendar, B, camera] with "cal" gives [A,
     * calendar].
     */
    private fun filterIcons(searchText: String) {
        isFiltering = true
        // A query that extends the previous one is narrowed from the current results.
        val source = when {
            showAllItems -> allItems
            searchText.length == 1 || searchQuery.isEmpty() || !searchText.startsWith(searchQuery) -> allItems
            else -> filteredItems
        }
        searchQuery = searchText

        val newList = ArrayList<IconHolder>()
        var lastHeader: IconHolder? = null

        // lastHeader holds the latest header not yet emitted, and it is cleared once emitted so it
        // appears only once.
        source.forEach { item ->
            if (item.type == headerType) {
                lastHeader = item
            }
            else if (item.lowerName.contains(searchText)) {
                lastHeader?.let {
                    newList.add(it)
                    lastHeader = null
                }
                newList.add(item)
            }
        }

        filteredItems.clear()
        filteredItems.addAll(newList)
        myAdapter.notifyDataSetChanged()
    }

    private fun launchExternalPicker() {
        try {
            // onActivityResult does not check this request code; it treats any OK result as a
            // picked image.
            pickIntent?.let { startActivityForResult(it, 10) }
        } catch (e: Exception) {
            showToast(getString(R.string.cannot_load_icon)); ErrorLogger.logError(e)
        }
    }

    /**
     * Called from both a grid tap and a picked image; it persists the icon, notifies the host and
     * then closes the activity.
     */
    private fun applyIcon(drawable: Drawable) {
        shortcutState.apply {
            this.drawable = drawable;
            // The PNG bytes are what gets stored and passed on; the app path below decodes them
            // back into a drawable.
            currentIcon = ThemeHelper.drawableToPngBytes(drawable)
        }

        // Drag-drop entries are rows of drag_drop_table keyed by id, and only their current_icon
        // column changes.
        if (isFromDragDrop()) {
            val values = ContentValues().apply {
                put("current_icon", shortcutState.currentIcon)
            }
            DatabaseManager.viewDb
                .update("drag_drop_table", values, "id=?", arrayOf(shortcutState.id.toString()))
        }
        else {
            // Other entries keep their label and icon in AppFileCache under package and class;
            // both must be non-null or !! throws.
            AppFileCache.instance.run {
                val pkg = shortcutState.packageName!!
                val cls = shortcutState.className!!

                saveDrawerLabel(pkg, cls, shortcutLabel)
                saveDrawerIcon(pkg, cls, drawable)
            }
        }
        // For a folder, its entry keyed by package name is removed from the store that matches the
        // source.
        if (isFolder()) {
            val pkg = shortcutState.packageName!!

            if (isFromDragDrop()) {
                DragDropIconLoader().removeDragDropEntry(pkg)
            } else {
                FolderIconLoader().removeFolder(pkg)
            }
        }

        // AppPrefs.host must be set and the label must be non-null, or !! throws before finish is
        // reached.
        if (isFromDragDrop()) {
            val id = shortcutState.id
            val iconBytes = shortcutState.currentIcon
            val label = shortcutState.label!!
            AppPrefs.host!!.onIconLoaded(id, iconBytes, label, true)
        } else {
            val pkg = shortcutState.packageName!!
            val cls = shortcutState.className!!
            // Decoding the stored bytes means the host receives the same image that was persisted.
            val drawable = ThemeHelper.decodeDrawable(this, shortcutState.currentIcon)
            val label = shortcutState.label!!
            AppPrefs.host!!.onAppAdded(pkg, cls, drawable, label, true)
        }

        finish()
    }

    /**
     * A folder is recognized by its className equalling AppPrefs.folderPackage.
     */
    private fun isFolder()
            = shortcutState.className == AppPrefs.folderPackage

    private fun isFromDragDrop() = fromSource == AppPrefs.homeTag

    private fun dpToPx(dp: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
    ).toInt()

    /**
     * Runs after onCreate has set packResources, recyclerView and openExternalPicker, and starts
     * loading only once the adapter exists.
     */
    private fun setupViews() {
        // Example: with "WIDTH" absent at density 2, 1024 minus 40 gives 984 px, and 984 / 120
        // gives 8 columns of 123 px each.
        val screenWidthPx = AppPrefs.prefs
            .getInt("WIDTH", 1024) - dpToPx(20)
        val totalSpans = screenWidthPx / dpToPx(60)
        // Integer division leaves any remainder smaller than one column unused.
        val itemWidthPx = screenWidthPx / totalSpans

        // The adapter reads filteredItems directly, so later in-place edits appear through the
        // notify calls.
        myAdapter = IconAdapter(
            this, filteredItems, packageManager, iconPackageName, packResources!!, itemWidthPx,
            ::handleItemClick
        )

        val layoutManager = GridLayoutManager(this, totalSpans)

        // Headers take the whole row, icons one cell.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads filteredItems, so positions must match what the adapter was last notified
                // about.
                return if (filteredItems[position].type == itemType) 1 else totalSpans
            }
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.setItemViewCacheSize(itemCacheSize)
        recyclerView.adapter = myAdapter

        editText = findViewById(R.id.edit_text)
        clearButton = findViewById(R.id.clear_btn)

        // Both icons are tinted with the theme's text color.
        clearButton.setColorFilter(ThemeHelper.getThemeTextColor(), PorterDuff.Mode.SRC_ATOP)
        openExternalPicker.setColorFilter(ThemeHelper.getThemeTextColor(), PorterDuff.Mode.SRC_ATOP)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // Emptying the text, by hand or with clearButton, ends the search and hides the
                // button.
                if (editable.isNullOrEmpty()) {
                    clearButton.visibility = View.GONE
                    resetFilter()
                }
                else {
                    clearButton.visibility = View.VISIBLE
                    // Lowercased so it can be matched against lowerName.
                    filterIcons(editable.toString().lowercase())
                }
            }
        })


        clearButton.setOnClickListener { clearSearchText(it) }

        // Parsing begins only here, once the adapter and the search UI exist.
        loadIconPack()
    }

    /**
     * Clearing the text fires afterTextChanged, which resets the filter.
     */
    private fun clearSearchText(view: View?) {
        editText.text.clear()
    }

    private fun hideLoading() {
        loadingTextView.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the window and to every inflated
        // view.
        setTheme(ThemeHelper.getThemeStyleRes())

        super.onCreate(savedInstanceState)

        with(intent) {
            // A missing extra leaves an empty pack name or a null target field.
            iconPackageName = getStringExtra("iconPackageName") ?: ""
            shortcutState.run {
                packageName = getStringExtra("packageName")
                className = getStringExtra("className")
                label = getStringExtra("currentLabel")
            }
            fromSource = getStringExtra("from")
            shortcutLabel = getStringExtra("label")
            // Defaults to 0 when absent; only the drag-drop path uses the id.
            shortcutState.id = getIntExtra("id", 0)
        }

        userSerial = shortcutState.userSerial
        // Built before the layout so the picker button can be hidden when no picker resolves.
        pickIntent = createPickerIntent()

        // Without the pack's resources there is nothing to show, so the activity closes early.
        try {
            packResources = packageManager.getResourcesForApplication(iconPackageName)
        } catch (e: PackageManager.NameNotFoundException) {
            showToast(getString(R.string.no_icon)); finish()
            return
        }

        val pkg = shortcutState.packageName;
        val cls = shortcutState.className

        if (pkg.isNullOrEmpty() || cls.isNullOrEmpty()) {
            showToast(getString(R.string.no_icon)); finish()
        }

        setContentView(R.layout.layout_icon_selector)
        ThemeHelper.setupCustomActionBar(this)

        recyclerView = findViewById(R.id.recycler_view)
        loadingTextView = findViewById(R.id.loading_view)
        openExternalPicker = findViewById(R.id.open_external_picker)

        openExternalPicker.setOnClickListener { onOpenPickerClick(it) }

        if (pickIntent == null) openExternalPicker.visibility = View.GONE

        setupViews()
    }

    private fun onOpenPickerClick(view: View?) = launchExternalPicker()

    /**
     * Asks the pack's own app for an image, first with ACTION_PICK and then with
     * ACTION_GET_CONTENT; returns null when neither resolves.
     */
    private fun createPickerIntent(): Intent? {
        val intent =
            Intent(Intent.ACTION_PICK).apply {
                type = "image/*"
                setPackage(iconPackageName)
            }
        if (intent.resolveActivity(packageManager) != null) return intent

        val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            setPackage(iconPackageName)
        }
        if (fallbackIntent.resolveActivity(packageManager) != null) return fallbackIntent

        return null
    }

    private fun showToast(message: String) =
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * getBitmap and onActivityResult are deprecated, hence the suppression.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick does nothing and leaves the grid open.
        if (resultCode == RESULT_OK) {
            try {
                // Any failure, such as missing data or an image that cannot be decoded, is logged
                // and the activity stays open.
                val uri = data!!.data
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                applyIcon(badgeDrawable(ThemeHelper.bitmapToDrawable(this, bitmap!!)))
            } catch (e: Exception) {
                ErrorLogger.logError(e)
            }
        }
    }


    /**
     * Shows headers and icon cells. Icon bitmaps are drawn lazily on the first bind and kept on
     * the holder, so scrolling back or refiltering reuses them.
     */
    class IconAdapter(
        context: Context,
        private val dataItems: List<IconHolder>,
        private val packageManager: PackageManager,
        private val mPackageName: String,
        private val mResources: Resources,
        private val iconSize: Int,
        private val onItemClickListener: (IconHolder) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Pixel size of each rendered bitmap, taken from the intrinsic height of this app's
         * icon_test_frame mipmap; the ImageView then scales it to iconSize.
         */
        private val itemHeight: Int

        init {
            val drawable =
                packageManager.getDrawable(context.packageName, R.mipmap.icon_test_frame, null)!!
            itemHeight = drawable.intrinsicHeight
        }

        companion object {
            /**
             * Must equal the activity's headerType and itemType.
             */
            private const val headerType = 1
            private const val itemType = 2
        }

        // Renders the pack drawable into a square bitmap cached on the holder.
        private fun loadIconBitmap(it: IconHolder) {
            // If the pack drawable cannot be loaded, bitmap stays null and the next bind tries
            // again.
            val bmp = getDrawableFor(it.resId)?.let {
                Bitmap.createBitmap(itemHeight, itemHeight, Bitmap.Config.ARGB_8888)
                    .also { bmp -> it.setBounds(0, 0, itemHeight, itemHeight);it.draw(Canvas(bmp)) }
            } ?: return

            it.bitmap = bmp
        }

        inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.image_view)

            init {
                imageView.layoutParams.apply {
                    height = iconSize
                    width = iconSize
                }
                itemView.setOnClickListener {
                    // adapterPosition is read at click time against the shared list, so the click
                    // maps to the entry shown now.
                    onItemClickListener(dataItems[adapterPosition])
                }
            }
        }

        inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.tv)
        }

        /**
         * A null resId yields no drawable.
         */
        private fun getDrawableFor(resId: Int?): Drawable? {
            return if (resId == null) {
                null
            } else {
                packageManager.getDrawable(mPackageName, resId, null)
            }
        }

        override fun getItemCount(): Int = dataItems.size

        override fun getItemViewType(position: Int): Int {
            return dataItems[position].type
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = dataItems[position]
            item.apply {
                // Headers carry resId 0, not null, so they bind as well; only a null resId skips
                // binding.
                resId?.let {
                    when (holder) {
                        is TextViewHolder -> {
                            holder.textView.text = name
                        }

                        is ImageViewHolder -> {
                            // The bitmap is drawn only when this holder has none yet.
                            bitmap ?: loadIconBitmap(this)
                            holder.imageView.setImageBitmap(bitmap)
                        }
                    }
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // Any other type throws, so IconHolder.type must be one of the two constants.
            return when (viewType) {
                headerType -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_drawer_category, parent, false)
                    TextViewHolder(view)
                }

                itemType -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.layout_icon_selector_item, parent, false)
                    ImageViewHolder(view)
                }

                else -> throw IllegalArgumentException("Invalid view type")
            }
        }
    }


    companion object {
        @JvmStatic
        fun openPackXml(packageManager: PackageManager, iconPackageName: String, name: String): XmlPullParser? {
            return try {
                val res = packageManager.getResourcesForApplication(iconPackageName)
                val xmlId = res.getIdentifier(name, "xml", iconPackageName)
                if (xmlId != 0) {
                    res.getXml(xmlId)
                } else {
                    XmlPullParserFactory.newInstance().newPullParser().apply {
                        setInput(res.assets.open("$name.xml"), "UTF-8")
                    }
                }
            } catch (_: Exception) {
                null
            }
        }

        /** The pack's appfilter as IconPack's choice applies it (HomeActivity.loadApps): each item's component ("ComponentInfo{package/class}") and its drawable's name. */
        @JvmStatic
        fun readAppFilter(packageManager: PackageManager, iconPackageName: String): Map<String, String> {
            val parser = openPackXml(packageManager, iconPackageName, "appfilter") ?: return emptyMap()
            val map = HashMap<String, String>()
            // A malformed file keeps the items read before the fault.
            try {
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG || parser.name != "item") continue
                    // An item missing either attribute is skipped, and a repeated component keeps
                    // the drawable of its last item.
                    map[parser.getAttributeValue(null, "component") ?: continue] = parser.getAttributeValue(null, "drawable") ?: continue
                }
            } catch (e: XmlPullParserException) {
                ErrorLogger.logError(e)
            }
            return map
        }
    }

    /**
     * One grid entry: either an icon with its drawable name, or a header with resId 0 and a
     * category title.
     */
    class IconHolder(
        val resId: Int?,
        val name: String,
        val type: Int,
    ) {
        /**
         * Rendering filled in by the adapter; it is left out of equals and hashCode.
         */
        var bitmap: Bitmap? = null
        /**
         * Computed once, so each search compares against a lowercase name without converting it
         * again.
         */
        val lowerName = name.lowercase()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IconHolder) return false

            if (resId != other.resId) return false
            if (name != other.name) return false
            if (type != other.type) return false

            return true
        }

        override fun hashCode(): Int {
            // A null resId hashes the same as 0.
            var result = resId ?: 0
            result = 31 * result + name.hashCode()
            result = 31 * result + type
            return result
        }

        override fun toString(): String {
            return "IconHolder(id=$resId, name=$name, type=$type)"
        }
    }

}
