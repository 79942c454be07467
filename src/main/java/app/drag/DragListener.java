/*
 * Callbacks a DragController makes to its owner as a dragged view is attached, changes slot, times
 * out outside the grid, is dropped or is detached.
 */
package app.drag;

import app.gl.launcher.AppItem;

import android.view.View;

public interface DragListener {

    void onItemDropped(AppItem item, int position);

    void onViewAttached(View view);

    void onSlotChanged(int fromPosition, int toPosition);

    void onItemSelected(AppItem item);

    void onDragTimeout(DragController controller);

    void refreshFolderIcon(String folderId);

    void onViewDetached(View view);
}
