/*
 * Callbacks a drag-and-drop item grid uses to ask its owner about pages and to report clicks,
 * selections, moves, removals, drag state and view highlighting.
 */
package app.dock;

import android.view.View;

public interface ShortcutListener {
    boolean canDropOnPage(int pageId);

    int findPageIndex(int pageId, boolean updateScroll);

    void onDragStateChanged(boolean isDragging, ItemInfo startedItem, boolean isInvalidLocation, int dropTargetPageIndex);

    void onItemClicked(ItemInfo itemInfo);

    void onItemMoved(ItemInfo itemInfo, ItemInfo targetItem, int position);

    void onItemRemoved(ItemInfo itemInfo, boolean isRemoved, boolean fromFolder, boolean isWidget);

    void onItemSelected(ItemInfo itemInfo);

    void setViewHighlight(View view, boolean on);
}
