/*
 * Bridges RecyclerView drag gestures to a DragAdapter. ItemTouchHelper asks for movement flags,
 * reports each swap through onMove to the stored adapter, and reports pick-up and release through
 * onSelectedChanged and clearView. Dragging is allowed in four directions and swipe is off.
 * Long-press dragging is also off, so a drag starts only when ItemTouchHelper.startDrag is called.
 */
package app.overlay;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public final class DragCallback extends ItemTouchHelper.Callback {

    /**
     * Shared instance of a holder class that has no members.
     */
    public static final Companion Companion = new Companion();
    private static final float ONE = 1F;
    private final DragAdapter adapter;

    public DragCallback(DragAdapter mAdapter) {
        super();
        adapter = mAdapter;
    }

    // Swiping is disabled, so there is nothing to do here.
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // drag up, down, start and end; no swipe
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    /**
     * Returns whatever the adapter reports; ItemTouchHelper treats true as a completed move and
     * then calls onMoved with both positions.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    public static final class Companion {

        private Companion() {
        }
    }

    /**
     * Keeps the default edge auto-scroll speed; this override changes nothing.
     */
    @Override
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
        return super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
    }

    /**
     * Adds no work beyond the default; the data move itself is left to onItemMove.
     */
    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int xpos, int ypos) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, xpos, ypos);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // onItemClear fires only when the view holder itself implements DragAdapter; the adapter
        // field is not used here. It runs after super, so the default view reset comes first.
        if (viewHolder instanceof DragAdapter) {
            ((DragAdapter) viewHolder).onItemClear(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // IDLE marks the end of a selection, so onItemSelected fires only when a drag begins and
        // the holder implements DragAdapter.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && (viewHolder instanceof DragAdapter)) {
            ((DragAdapter) viewHolder).onItemSelected(viewHolder.getAdapterPosition());
        }
        super.onSelectedChanged(viewHolder, actionState);
    }
}
