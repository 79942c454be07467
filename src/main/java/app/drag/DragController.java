/*
 * Moves a dragged item view over a scrolling grid inside a host layout and reports slot changes
 * and the drop to a DragListener. Setup order matters. setGridMetrics and setGridView come first,
 * setDragItem must run before startDrag, and setScrollBounds sets the host offset and the edges
 * that onTouchEvent tests. startDrag adds the view to the host. Each move event then repositions
 * it, may start or stop auto-scroll, and reports a new target slot after a 200 ms pause. Up or
 * cancel animates the view into its item's anchor slot, while 500 ms spent outside the grid drops
 * it at its original index without animation.
 */
package app.drag;

import app.gl.launcher.AppItem;
import app.setup.MainHandlers;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import g.app.gl.al.activity.HomeActivity;
import g.app.gl.al.drag.grid.DragGridView;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DragController {

    /**
     * Anchor of the dragged item when startDrag ran, or -1 before any drag. Every drop passes this
     * value to onItemDropped, whatever slot the item ends in.
     */
    private int originalIndex;

    private final Context context;
    private final DragListener listener;
    private final RelativeLayout host;
    /**
     * Entries of the grid's items. Only their count is read here: it sets rowCount and caps the
     * target index.
     */
    private List<ItemEntry> items;
    public DragGridView gridView;
    private View dragView;
    private int columns;
    private int cellWidth;
    private int cellHeight;
    private int gridWidth;
    private float startTranslationX;
    private float startTranslationY;
    private float offsetX, offsetY;
    /**
     * Latest raw touch point. On move events it is then shifted by the grab offset, so
     * updateTargetIndex sees the drag view's top-left corner, not the finger.
     */
    private float rawX;
    private float rawY;
    private final android.os.Handler handler;
    private final long outOfBoundsDelay = 500L;
    private final long slotChangeDelay = 200L;
    private Rect hostRect = new Rect();
    /**
     * leftEdge and gridWidth bound the drag horizontally, and exitTop and exitBottom bound it
     * vertically. Leaving those bounds arms the drop timer. topEdge and bottomEdge are the inner
     * lines that start auto-scroll.
     */
    private int topEdge, leftEdge, bottomEdge, exitTop, exitBottom;
    /**
     * targetIndex and targetRow are -1 at drag start, so the first move always counts as a change
     * and arms the slot timer.
     */
    private int rowCount, targetIndex, targetRow;
    private AppItem dragItem;
    /**
     * True between startDrag and endDrag; touch events and cancelDrag do nothing while it is
     * false.
     */
    private boolean dragging;
    private final ObjectAnimator scrollDownAnimator = new ObjectAnimator();
    private final ObjectAnimator scrollUpAnimator = new ObjectAnimator();
    private int maxScrollY;
    private boolean autoScrollEnabled;
    /**
     * Scroll duration is rows left / scrollRowsPerSecond * durationScale, with minScrollDuration
     * as the floor. Example: maxScrollY 1200, scrollY 0, cellHeight 100 gives 12 / 4 * 1000 = 3000
     * ms. With 200 px left it gives 500 ms.
     */
    private double durationScale = 1000.0;
    private double scrollRowsPerSecond = 4.0;
    private long minScrollDuration = 500L;
    private int margin = HomeActivity.Companion.dpToPx(2);
    
       
    /**
     * Throws UninitializedPropertyAccessException until setGridView has run; the return null after
     * that throw is never reached.
     */
    public final DragGridView getGridView() {
      
            DragGridView dragGridView = this.gridView;
            if (dragGridView != null) {
                return dragGridView;
            }
            Intrinsics.throwUninitializedPropertyAccessException("gridView");
            return null;
        }

    
    public final float getStartTranslationX() {
        return this.startTranslationX;
    }
    
    public final float getStartTranslationY() {
        return this.startTranslationY;
    }

    
    public final float getOffsetX() {
        return this.offsetX;
    }
    
    public final float getOffsetY() {
        return this.offsetY;
    }

    
    
    private final Runnable slotChangeTask = () -> notifySlotChange(this);
    private final Runnable outOfBoundsTask = () -> onOutOfBounds(this);

    /**
     * Runs when the drag has stayed outside the grid bounds for outOfBoundsDelay. It saves the
     * view's translation for the getters before endDrag(false) detaches the view. Then it tells
     * the listener about the timeout.
     */
    private static final void onOutOfBounds(DragController controller) {
        Intrinsics.checkNotNullParameter(controller, "controller");

        controller.startTranslationX = controller.dragView.getTranslationX();
        controller.startTranslationY = controller.dragView.getTranslationY();
        controller.endDrag(false);
        controller.listener.onDragTimeout(controller);
        // The item left its folder, so the folder's icon is drawn anew.
        controller.listener.refreshFolderIcon(String.valueOf(controller.dragItem.getParentId()));
    }
    
    /**
     * Reports the old anchor and the new target, then moves the item's anchor there. The next
     * report then starts from this slot, and a later drop animates into it.
     */
    private static final void notifySlotChange(DragController controller) {
        controller.listener.onSlotChanged(controller.dragItem.getAnchorId(), controller.targetIndex);
        controller.dragItem.setAnchorId(controller.targetIndex);
    }
    
    public final void setDragView(View view) {
        dragView = view;
    }
    
    /**
     * gridWidth is used as the right bound on raw x. Example: width 1080 with 20 dp equal to 60 px
     * leaves 1020, so the drag is outside when rawX is 60 or less or 1020 or more.
     */
    public final void setGridMetrics(int width, int cols, int cellHeight, int cellWidth) {
        this.columns = cols;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.gridWidth = width;
        this.leftEdge = HomeActivity.Companion.dpToPx(20);
        this.gridWidth -= this.leftEdge;

    }
    
    public final AppItem getDragItem() {
        return dragItem;
    }

    public final void setDragItem(AppItem appItem) {
        dragItem = appItem;
    }
    
    public final void setGridView(DragGridView view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        gridView = view;
    }
    
    /**
     * Adds a thin strip at each side of the host, 12 dp wide and pulled 3 dp past the edge,
     * spanning the height between the top inset and the nav height. endDrag removes them with
     * removeAllViews.
     */
    private final void addPageIndicators() {
        View leftIndicator = new View(context);
        leftIndicator.setBackgroundResource(2131231092);
        leftIndicator.setTag("leftPageIndicatorFolder");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(HomeActivity.Companion.dpToPx(12), RelativeLayout.LayoutParams.MATCH_PARENT);
        params.bottomMargin = HomeActivity.Companion.getNavHeightPref();
        params.leftMargin = -HomeActivity.Companion.dpToPx(3);
        params.topMargin = HomeActivity.Companion.getTopInset();
        params.addRule(RelativeLayout.ALIGN_PARENT_START);

        leftIndicator.setLayoutParams(params);
        host.addView(leftIndicator);

        View rightIndicator = new View(context);
        rightIndicator.setBackgroundResource(2131231092);
        rightIndicator.setTag("rightPageIndicatorFolder");

        params = new RelativeLayout.LayoutParams(HomeActivity.Companion.dpToPx(12), RelativeLayout.LayoutParams.MATCH_PARENT);
        params.bottomMargin = HomeActivity.Companion.getNavHeightPref();
        params.topMargin = HomeActivity.Companion.getTopInset();
        params.rightMargin = -HomeActivity.Companion.dpToPx(3);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);

        rightIndicator.setLayoutParams(params);
        host.addView(rightIndicator);
    }
    
    /**
     * Slot position is the cell size plus a 2 dp gap per column or row, shifted by the grid's
     * content offset and scroll. Example: col 2 and cellWidth 100 at density 2 gives 200 + 8 px,
     * plus the offset, minus scrollX.
     */
    private final void animateToSlot(AppItem itemInfo) {
        int anchorId = itemInfo.getAnchorId();
        int col = anchorId % columns;
        int row = anchorId / columns;

        // Java's % keeps the sign, so col can only be negative when anchorId is negative.
        if (col < 0) {
            row--;
            col = columns - 1;
        } else if (col >= columns) {
            row++;
            col = 0;
        }

        if (row < 0) {
            row = 0;
        }

        float startX = dragView.getTranslationX();
        float startY = dragView.getTranslationY();
        float targetX = col * (float) cellWidth + HomeActivity.Companion.dpToPx(col * 2)
                + getGridView().getContentOffsetX() - getGridView().getScrollX();
        float targetY = row * (float) cellHeight + HomeActivity.Companion.dpToPx(row * 2)
                + getGridView().getContentOffsetY() - getGridView().getScrollY();

        animateDragView(itemInfo, startX, startY, targetX, targetY);
    }
    
    /**
     * Slides the view to the slot in 200 ms. Only when the animation ends is the drop reported,
     * the host cleared, the view detached and dragView set to null.
     */
    private final void animateDragView(AppItem itemInfo, float startX, float startY, float endX, float endY) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                dragView,
                PropertyValuesHolder.ofFloat("translationX", startX, endX),
                PropertyValuesHolder.ofFloat("translationY", startY, endY)
        ).setDuration(200L);

        Intrinsics.checkNotNullExpressionValue(animator, "setDuration(...)");
        animator.addListener(new android.animation.Animator.AnimatorListener() {
            public void onAnimationCancel(android.animation.Animator animation) {
                Intrinsics.checkNotNullParameter(animation, "animation");
            }

            public void onAnimationEnd(android.animation.Animator animation) {
                Intrinsics.checkNotNullParameter(animation, "animation");
                animation.removeAllListeners();
                listener.onItemDropped(itemInfo, originalIndex);
                host.removeAllViews();
                listener.onViewDetached(dragView);
                dragView = null;
            }

            public void onAnimationRepeat(android.animation.Animator animation) {
                Intrinsics.checkNotNullParameter(animation, "animation");
            }

            public void onAnimationStart(android.animation.Animator animation) {
                Intrinsics.checkNotNullParameter(animation, "animation");
            }
        });
        animator.start();
    }
    
    /**
     * Returns true only when the index or the row differs from the last call. Rows are clamped to
     * 0..rowCount. The index is capped at items.size(), so one slot past the last item can be
     * targeted. Example: 4 columns, col 2, row 3 gives 14, which is capped to 10 when there are 10
     * items.
     */
    private final boolean updateTargetIndex() {
        // The corner snaps to the nearest cell by rounding. Example: a grid y of 240 with
        // cellHeight 100 gives row 2, and 260 gives row 3.
        int rowIndex = kotlin.math.MathKt.roundToInt(getGridView().toGridY(rawY) / cellHeight);
        if (rowIndex >= rowCount) {
            rowIndex = rowCount;
        }
        if (rowIndex < 0) {
            rowIndex = 0;
        }

        int colIndex = kotlin.math.MathKt.roundToInt(getGridView().toGridX(rawX) / cellWidth);
        if (colIndex >= columns) {
            colIndex = columns - 1;
        }
        if (colIndex < 0) {
            colIndex = 0;
        }
        if (colIndex + 1 > columns) {
            colIndex = columns - 1;
        }
        if (colIndex < 0) {
            colIndex = 0;
        }

        int newIndex = colIndex + rowIndex * columns;
        if (newIndex > items.size()) {
            newIndex = items.size();
        }

        if (newIndex == targetIndex && rowIndex == targetRow) {
            return false;
        }
        targetIndex = newIndex;
        targetRow = rowIndex;
        return true;
    }
    
    /**
     * setDragItem must come first, because the item's anchor is read here and stored as the tag.
     * The offset keeps the view under the same grab point. Example: x 300 and rect.left 260 give
     * offsetX 40, so translationX becomes 260 - hostRect.left.
     */
    public final void startDrag(View view, float x, float y, Rect rect) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(rect, "rect");

        dragging = true;
        targetIndex = targetRow = -1;
        dragView = view;
        dragView.setTag(dragItem);
        originalIndex = dragItem.getAnchorId();
        offsetX = (x - rect.left);
        offsetY = (y - rect.top);

        host.addView(dragView);
        listener.onViewAttached(dragView);
        dragView.setAlpha(1.0F);
        dragView.setTranslationX((x - offsetX) - hostRect.left);
        dragView.setTranslationY((y - offsetY) - hostRect.top);

        addPageIndicators();
    }
    
    /**
     * Clears the drag state, pending timers and scrolls before touching the view. A null dragView
     * means the view was already detached, so nothing more happens. With animate, the drop is
     * reported only after the slide ends; without it, the drop is reported at once.
     */
    private final void endDrag(boolean animate) {
        this.dragging = false;
        this.handler.removeCallbacks(this.outOfBoundsTask);
        this.handler.removeCallbacks(this.slotChangeTask);
        this.scrollDownAnimator.cancel();
        this.scrollUpAnimator.cancel();

        if (this.dragView == null) {
            return;
        }

        if (animate) {
            AppItem dragItemNonNull = this.dragItem;
            Intrinsics.checkNotNull(dragItemNonNull);
            animateToSlot(dragItemNonNull);
        } else {
            AppItem dragItemNonNull = this.dragItem;
            Intrinsics.checkNotNull(dragItemNonNull);
            this.listener.onItemDropped(dragItemNonNull, this.originalIndex);
            this.host.removeAllViews();
            this.listener.onViewDetached(this.dragView);
            this.dragView = null;
        }
    }
    
    /**
     * Removing an equal entry first moves it to the end instead of duplicating it. rowCount is
     * the ceiling of size / columns, so 10 items in 4 columns give 3. setGridMetrics must run
     * first, or the division by zero columns throws.
     */
    public final void addItem(AppItem itemInfo) {
        Intrinsics.checkNotNullParameter(itemInfo, "itemInfo");

        ItemEntry newEntry = new ItemEntry(itemInfo.getView(), itemInfo);
        this.items.remove(newEntry);
        this.items.add(newEntry);

        // Example: 8 items in 4 columns gives 2 rows, with no remainder added.
        this.rowCount = this.items.size() / this.columns;
        if (this.items.size() % this.columns != 0) {
            this.rowCount++;
        }
    }
    
    private final Rect getVisibleRect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }
    
    /**
     * Auto-scroll zones sit one cell inside rect, so with rect.top 200 and cellHeight 100,
     * scrolling up starts at raw y 300 or less. gridView and setGridMetrics are needed first.
     */
    public final void setScrollBounds(Rect rect, Rect exitRect) {
        Intrinsics.checkNotNullParameter(rect, "rect");
        Intrinsics.checkNotNullParameter(exitRect, "exitRect");

        this.hostRect = getVisibleRect(this.host);

        this.topEdge = this.cellHeight + rect.top;
        this.bottomEdge = rect.bottom - this.cellHeight;
        this.exitTop = exitRect.top;
        this.exitBottom = exitRect.bottom;

        prepareAutoScroll();
    }
    /**
     * Arms auto-scroll only if the grid can scroll down at this moment; otherwise
     * autoScrollEnabled keeps its old value. Only end values are set here. setupStartValues reads
     * the current scrollY each time a scroll starts.
     */
    private final void prepareAutoScroll() {
        if (!getGridView().canScrollVertically(1)) {
            return;
        }

        this.scrollDownAnimator.setTarget(getGridView());
        this.scrollDownAnimator.setPropertyName("scrollY");
        this.maxScrollY = getGridView().getMaxScrollY();
        this.scrollDownAnimator.setIntValues(this.maxScrollY);

        this.scrollUpAnimator.setTarget(getGridView());
        this.scrollUpAnimator.setPropertyName("scrollY");
        this.scrollUpAnimator.setIntValues(0);

        this.autoScrollEnabled = true;
    }
    
    /**
     * Matches on anchor id, not on equality. When several entries share the anchor, the last match
     * is the one removed, and nothing is removed when none match. rowCount is left unchanged.
     */
    public final void removeItem(AppItem itemInfo) {
        Intrinsics.checkNotNullParameter(itemInfo, "itemInfo");

        Iterator<ItemEntry> iterator = this.items.iterator();
        int index = 0;
        int foundIndex = -1;

        // Index loop with an overflow check that throws if the count passes Integer.MAX_VALUE.
        while (iterator.hasNext()) {
            ItemEntry entry = iterator.next();
            int i = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }

            AppItem currentItem = entry.getItemInfo();
            Intrinsics.checkNotNull(currentItem);
            if (currentItem.getAnchorId() == itemInfo.getAnchorId()) {
                foundIndex = index;
            }

            index = i;
        }

        if (foundIndex != -1) {
            this.items.remove(foundIndex);
        }
    }
    
    public final void clearItems() {
        this.items.clear();
    }
    
    /**
     * Animates the view back into its item's anchor slot, the same end as a finger lift.
     */
    public final void cancelDrag() {
        if (!this.dragging) {
            return;
        }
        endDrag(true);
    }

    
    public final void onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (!this.dragging) {
            return;
        }
    
        int action = event.getAction();
        rawX = event.getRawX();
        rawY = event.getRawY();

        // Cancel and up both fall through to endDrag(true); move is handled below, and any other
        // action is ignored.
        if (action != MotionEvent.ACTION_CANCEL) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    // Outside the grid: end the drag after a delay unless the finger comes back
                    if (rawX <= leftEdge || rawX >= gridWidth || rawY <= exitTop || rawY >= exitBottom) {
                        // Each move outside posts the task again. The removeCallbacks below clears
                        // every pending copy once the finger is back inside.
                        handler.postDelayed(outOfBoundsTask, outOfBoundsDelay);
                        rawX -= offsetX;
                        rawY -= offsetY;

                        dragView.setTranslationX(rawX - hostRect.left);
                        dragView.setTranslationY(rawY - hostRect.top);
                        return;
                    }
                    handler.removeCallbacks(outOfBoundsTask);
                    if (autoScrollEnabled) {
                        // A scroll runs until it reaches its end or the finger leaves the edge
                        // zone. Middle positions cancel both animators.
                        if (rawY >= bottomEdge) {
                            if (!scrollDownAnimator.isRunning() && getGridView().canScrollVertically(1)) {
                                // Duration grows with the number of rows left to scroll
                                long duration = (long) (((((double) maxScrollY - getGridView().getScrollY()) / cellHeight) / scrollRowsPerSecond) * durationScale);
                                scrollDownAnimator.setDuration(duration < minScrollDuration ? minScrollDuration : duration);
                                scrollDownAnimator.setupStartValues();
                                scrollDownAnimator.start();
                            }
                        } else if (rawY <= topEdge) {
                            if (!scrollUpAnimator.isRunning() && getGridView().canScrollVertically(-1)) {
                                long duration = (long) (((double) getGridView().getScrollY() / cellHeight / scrollRowsPerSecond) * durationScale);
                                scrollUpAnimator.setDuration(duration < minScrollDuration ? minScrollDuration : duration);
                                scrollUpAnimator.setupStartValues();
                                scrollUpAnimator.start();
                            }
                        } else {
                            scrollDownAnimator.cancel();
                            scrollUpAnimator.cancel();
                        }
                    }
                    rawX -= offsetX;
                    rawY -= offsetY;

                    dragView.setTranslationX(rawX - hostRect.left);
                    dragView.setTranslationY(rawY - hostRect.top);

                    // Each new target restarts the slot-change timer, which debounces rapid slot
                    // changes.
                    if (updateTargetIndex()) {
                        handler.removeCallbacks(slotChangeTask);
                        handler.postDelayed(slotChangeTask, slotChangeDelay);
                    }
                    return;
                } else {
                        return;
                }
            }
        }
    
        endDrag(true);
    }
    
    /**
     * List entry pairing an item with its view. equals and hashCode use both fields, so addItem's
     * remove finds an entry only when the view and the item both match.
     */
    public static final class ItemEntry {
        private final View view;
        private final AppItem itemInfo;

        public ItemEntry(View view, AppItem itemInfo) {
            this.view = view;
            this.itemInfo = itemInfo;
        }

        public final AppItem getItemInfo() {
            return itemInfo;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ItemEntry)) return false;
            ItemEntry that = (ItemEntry) other;

            if (!Intrinsics.areEqual(view, that.view)) return false;
            if (!Intrinsics.areEqual(itemInfo, that.itemInfo)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // View hash times 31 plus item hash, with 0 for null, consistent with equals.
            int result = (view == null ? 0 : view.hashCode()) * 31;
            result += (itemInfo == null ? 0 : itemInfo.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ControllerClass(view=" + view + ", itemInfo=" + itemInfo + ")";
        }
    }

    /**
     * items starts empty and originalIndex starts at -1. The handler comes from MainHandlers, and
     * it runs the slot and out-of-bounds timers.
     */
    public DragController(Context mContext, DragListener mListener, RelativeLayout host) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        Intrinsics.checkNotNullParameter(mListener, "mListener");
        Intrinsics.checkNotNullParameter(host, "host");

        this.context = mContext;
        this.listener = mListener;
        this.host = host;
        this.items = new ArrayList();
        this.handler = MainHandlers.instance.getHandler();
        this.originalIndex = -1;
    }

}
