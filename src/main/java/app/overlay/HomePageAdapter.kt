/*
 * Backs a RecyclerView of home-page thumbnails that the user can reorder by dragging, delete, mark
 * as the main page, or extend by tapping a trailing add entry. The PageHolder list is passed in by
 * the caller and edited in place. Each edit is also applied to ShortcutStore through createPage,
 * deletePage or swapPages. The main page's index is kept in AppPrefs under "MAINHOMEPAGE". Taps
 * reach removePage, selectMainPage or commitNewPage through PageClickListener, and a long press
 * starts a drag through the ItemTouchHelper, which must be set first with setItemTouchHelper.
 */
package app.overlay

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.dock.ShortcutStore
import app.gl.launcher.AppPrefs
import app.gl.launcher.ErrorLogger
import app.gl.launcher.R
import java.util.Collections

/**
 * The list may end in one placeholder holder (isPlaceholder = true) that stands for "add page". A
 * holder's position must match its list index.
 */
class HomePageAdapter(private val pages: MutableList<PageHolder>,
                      private val width: Int, private val height: Int) : RecyclerView.Adapter<HomePageAdapter.PageViewHolder>(), DragAdapter {

    /**
     * Set by committing, selecting, removing and moving pages. Nothing in this class clears it, so
     * isModified reports whether any change happened since construction.
     */
    private var modified = false
    /**
     * Stays null until setItemTouchHelper is called. PageLongClickListener dereferences it with
     * !!, so a long press on a real page before that call throws.
     */
    private var touchHelper: ItemTouchHelper? = null

    val isModified: Boolean
        get() = modified

    fun commitNewPage() {
        // Turns the trailing placeholder into a real page. This runs only while the list has at
        // most maxPages entries.
        if (pages.size <= AppPrefs.maxPages) {
            val pageHolder = pages[pages.size - 1]
            pageHolder.isPlaceholder = false
            pageHolder.updateIcons()
            // This must come after clearing isPlaceholder, because addAddPage appends only when the last
            // entry is a real page.
            addAddPage()
            pageHolder.pageId = ShortcutStore.INSTANCE.createPage()
            modified = true
        }
    }

    // Appends a placeholder entry at the end that turns into a new page when clicked
    private fun addAddPage() {
        val pageHolder = pages[pages.size - 1]
        // A placeholder is added only after a real page and only while the list is below
        // maxPages. So this call never grows the list past the limit. For example, with a
        // limit of 5, committing the fifth entry adds no new placeholder.
        if (!pageHolder.isPlaceholder && pages.size < AppPrefs.maxPages) {
            val newHolder = PageHolder()
            newHolder.isPlaceholder = true
            newHolder.setThumbnail(null)
            pages.add(newHolder)
            notifyItemInserted(pages.size - 1)
        }
    }

    /**
     * Stores the position of the selected holder, or of the last one in list order if several are
     * selected. If none is selected, the stored value is left as it is. It is called after
     * removals and moves, so the stored index follows the main page to its new place.
     */
    private fun saveMainPage() {
        for (holder in pages) {
            if (holder.selected) {
                AppPrefs.getPrefs().edit().putInt("MAINHOMEPAGE", holder.position).apply()
            }
        }
    }

    /**
     * Returns false only for the placeholder, which lets PageClickListener fall through to
     * commitNewPage. Tapping the page that is already main returns true and changes nothing.
     */
    private fun selectMainPage(holder: PageHolder): Boolean {
        if (holder.isPlaceholder) return false
        if (holder.selected) return true
        holder.selected = true
        modified = true
        val mainPage = AppPrefs.getPrefs().getInt("MAINHOMEPAGE", 0)
        // The saved index can be past the end after removals, so it is checked before it is
        // unselected. Its row may never have been bound, so it is redrawn by binding.
        if (pages.size > mainPage) {
            pages[mainPage].setSelectedQuietly(false)
            notifyItemChanged(mainPage)
        }
        // This stores holder.position rather than a list index, which is only correct while
        // positions match indices.
        AppPrefs.getPrefs().edit().putInt("MAINHOMEPAGE", holder.position).apply()
        return true
    }

    /**
     * Changes the existing LayoutParams object in place, so every row gets the width and height
     * passed to the constructor.
     */
    private fun applyItemSize(pageLayout: RelativeLayout) {
        val layoutParams = pageLayout.layoutParams
        layoutParams.height = height
        layoutParams.width = width
    }

    /**
     * The store entry is deleted before the list entry. addAddPage then appends a placeholder if
     * the list has dropped below maxPages and ends in a real page. Any exception is logged and not
     * rethrown.
     */
    fun removePage(position: Int) {
        try {
            modified = true
            val pageHolder = pages[position]
            ShortcutStore.INSTANCE.deletePage(pageHolder.pageId)
            pages.removeAt(position)
            notifyItemRemoved(position)
            addAddPage()
            // Shifts every later holder down by one so that position still equals index. For
            // example, removing index 1 from [A0, B1, C2, +3] leaves [A0, C2, +3], and this loop
            // makes them [A0, C1, +2]. saveMainPage runs after this so it reads the corrected
            // positions.
            for (holder in pages.subList(position, pages.size)) holder.position = holder.position - 1
            saveMainPage()
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    fun setItemTouchHelper(itemTouchHelper: ItemTouchHelper) {
        touchHelper = itemTouchHelper
    }

    /**
     * The view type is ignored because every row uses the same thumbnail layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): PageViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.page_thumbnail, viewGroup, false)
        return PageViewHolder(view)
    }

    /**
     * Each bind attaches new listeners. The remove icon and the photo share PageClickListener,
     * which tells them apart by view id. The long-click listener captures this view holder so that
     * the drag starts on the right row.
     */
    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        try {
            val pageHolder = pages[position]
            pageHolder.bind(holder.pageLayout, position)
            applyItemSize(holder.pageLayout)
            pageHolder.applyThumbnail()
            pageHolder.removeIcon!!.setOnClickListener(PageClickListener())
            pageHolder.photo!!.setOnClickListener(PageClickListener())
            pageHolder.updateIcons()
            pageHolder.photo!!.setOnLongClickListener(PageLongClickListener(holder))
            pageHolder.refreshBackground()
        } catch (e: Exception) {
        }
    }

    override fun getItemCount(): Int {
        return pages.size
    }

    /**
     * A move that starts or ends on the placeholder is refused, which keeps the add entry last.
     * Otherwise the page travels by adjacent swaps, and each swap is also applied to ShortcutStore
     * and to both positions. For example, moving 1 to 3 in [A, B, C, D] swaps (1,2) and then
     * (2,3), giving [A, C, D, B].
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        try {
            val fromHolder = pages[fromPosition]
            val destHolder = pages[toPosition]
            if (fromHolder.isPlaceholder || destHolder.isPlaceholder) return false
            modified = true
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    val pageHolder1 = pages[i]
                    val pageHolder2 = pages[i + 1]
                    ShortcutStore.INSTANCE.swapPages(pageHolder1.pageId, pageHolder2.pageId)
                    pageHolder1.position = i + 1
                    pageHolder2.position = i
                    Collections.swap(pages, i, i + 1)
                }
            } else {
                // This is the mirror case. Moving 3 to 1 in [A, B, C, D] swaps (3,2) and then
                // (2,1), giving [A, D, B, C].
                for (i in fromPosition downTo toPosition + 1) {
                    val pageHolder1 = pages[i]
                    val pageHolder2 = pages[i - 1]
                    ShortcutStore.INSTANCE.swapPages(pageHolder1.pageId, pageHolder2.pageId)
                    pageHolder1.position = i - 1
                    pageHolder2.position = i
                    Collections.swap(pages, i, i - 1)
                }
            }
            // A single notifyItemMoved covers the whole range, since the intermediate swaps are
            // never shown separately.
            notifyItemMoved(fromPosition, toPosition)
            // The swaps may have moved the main page, so its new position is saved again.
            saveMainPage()
            return true
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            return false
        }
    }

    /**
     * Kept empty at the adapter level. The visual feedback for drag start and end lives in
     * PageViewHolder.
     */
    override fun onItemClear(position: Int) {
    }

    override fun onItemSelected(position: Int) {
    }

    /**
     * Implements DragAdapter only for per-row drag feedback. onItemMove returns false here because
     * reordering is handled by the adapter.
     */
    inner class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), DragAdapter {

        val pageLayout: RelativeLayout = itemView.findViewById(R.id.page_layout)

        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            return false
        }

        /**
         * Enlarges the row to 110% over 200 ms when a drag picks it up. onItemClear returns it to
         * 100% over the same time.
         */
        override fun onItemSelected(position: Int) {
            val animatorSet = AnimatorSet()
            animatorSet.play(ObjectAnimator
                    .ofPropertyValuesHolder(itemView,
                            PropertyValuesHolder.ofFloat("scaleX", 1.1f),
                            PropertyValuesHolder.ofFloat("scaleY", 1.1f))
                    .setDuration(200))
            animatorSet.start()
        }

        override fun onItemClear(position: Int) {
            val animatorSet = AnimatorSet()
            animatorSet.play(ObjectAnimator
                    .ofPropertyValuesHolder(itemView,
                            PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                            PropertyValuesHolder.ofFloat("scaleY", 1.0f))
                    .setDuration(200))
            animatorSet.start()
        }
    }

    /**
     * Every view this listener is attached to must carry its PageHolder as its tag. The remove
     * checkbox deletes the page. Any other view first tries selectMainPage and commits a new page
     * only when that returns false, which happens only for the placeholder.
     */
    private inner class PageClickListener : View.OnClickListener {

        override fun onClick(view: View) {
            if (view.id == R.id.remove_checkbox) {
                val pageHolder = view.tag as PageHolder
                // Uses the holder's position as the list index, relying on the rule that the two
                // match.
                removePage(pageHolder.position)
                return
            }
            val pageHolder = view.tag as PageHolder
            if (!selectMainPage(pageHolder)) {
                commitNewPage()
            }
        }
    }

    /**
     * A long press on the placeholder is consumed without starting a drag, so it can never be
     * moved. Both branches return true.
     */
    private inner class PageLongClickListener(private val holder: PageViewHolder) : View.OnLongClickListener {

        override fun onLongClick(view: View): Boolean {
            val pageHolder = view.tag as PageHolder
            if (pageHolder.isPlaceholder) return true
            touchHelper!!.startDrag(holder)
            return true
        }
    }
}
