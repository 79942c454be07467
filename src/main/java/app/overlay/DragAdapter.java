package app.overlay;

/**
 * Adapter interface for the RecyclerView used inside [OverlayPanel].
 * Implementations drive reordering via
 * [androidx.recyclerview.widget.ItemTouchHelper].
 */
public interface DragAdapter {

    /** Called when an item starts being dragged. */
    void onItemSelected(int position);

    /** Called when the user drops the item. */
    void onItemClear(int position);

    /** Called when one item is swapped with another. */
    boolean onItemMove(int fromPosition, int toPosition);
}
