/*
 * Decides where a dragged item lands in a dock grid, whose row count loadPreferences sets to one,
 * and which items must step aside. A drag starts with beginDrag, which records the item's
 * footprint. onDragTo and dropAt then test the target column against the entries list, and either
 * move the dragged item through the Listener or call shiftItems. shiftItems collects the
 * overlapping entries. It either hands one to the Listener as a drop target or searches a nearby
 * column for each via findFreeSlot, and commits only if all succeed. Tentative moves live in each
 * ItemInfo's pendingCellX and committed ones in targetCellX, and canPlaceAt reads both so items
 * moved in one shift do not collide.
 */
package app.dock;

import android.graphics.Rect;

import app.gl.launcher.LauncherStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DockPlacer {
    private final Listener listener;
    /**
     * Items currently in the dock. List order matters: shiftItems lets the first overlapping entry
     * decide about drop targets, and earlier entries get free slots first.
     */
    private List<HomeDragController.DragEntry> entries;
    private ItemInfo draggedItem;
    /**
     * Column count of the dock, read in loadPreferences. Until then it and maxRows are 0, so
     * onDragTo returns early for any item at least one cell tall, and collectCandidates yields no
     * cells.
     */
    private int dockItemsNo;
    /**
     * Footprint of the dragged item in cells, set by beginDrag; dropAt replaces the width only.
     */
    private int itemWidth;
    private int itemHeight;
    private int maxRows;
    /**
     * Column the dragged item is currently over. -1 means none yet, so the next onDragTo is never
     * skipped as a repeat.
     */
    private int dragX;
    private int dragY;
    private boolean dockEnabled;

    public DockPlacer(Listener listener) {
        this.listener = listener;
        entries = new ArrayList<>();
        dockEnabled = true;
    }

    private boolean isWithin(int aCoord, int aLimit) {
        return aCoord >= 0 && aCoord <= aLimit;
    }

    /**
     * True when the dragged footprint placed at the given cell hits no entry other than the
     * dragged item itself, matched by id. Only current cells are compared; pending and target
     * positions are ignored.
     */
    private boolean isPlaceFree(int aCellX, int aCellY) {
        Rect lookArea = new Rect();
        Rect compareArea = new Rect();
        lookArea.left = aCellX;
        lookArea.top = aCellY;
        lookArea.right = aCellX + itemWidth - 1;
        lookArea.bottom = aCellY + itemHeight - 1;

        boolean columnFree = true;
        for (HomeDragController.DragEntry entry : entries) {
            if (draggedItem.getId() == entry.getItemInfo().getId()) {
                continue;
            }
            compareArea.left = entry.getItemInfo().getCellX();
            compareArea.top = entry.getItemInfo().getCellY();
            compareArea.right = compareArea.left + entry.getItemInfo().getSpanX() - 1;
            compareArea.bottom = compareArea.top + entry.getItemInfo().getSpanY() - 1;
            if (rectsOverlap(compareArea, lookArea)) {
                columnFree = false;
                break;
            }
        }
        return columnFree;
    }

    /**
     * Unlike isPlaceFree, this tests every entry, including the dragged item if it is in the list,
     * and takes the span from the arguments.
     */
    private boolean isAreaFree(int aX, int aY, int aSpanX, int aSpanY) {
        Rect lookArea = new Rect();
        lookArea.left = aX;
        lookArea.top = aY;
        lookArea.right = lookArea.left + aSpanX - 1;
        lookArea.bottom = lookArea.top + aSpanY - 1;

        boolean columnFree = true;
        for (HomeDragController.DragEntry entry : entries) {
            Rect tmp = new Rect();
            tmp.left = entry.getItemInfo().getCellX();
            tmp.top = entry.getItemInfo().getCellY();
            tmp.right = tmp.left + entry.getItemInfo().getSpanX() - 1;
            tmp.bottom = tmp.top + entry.getItemInfo().getSpanY() - 1;
            if (rectsOverlap(tmp, lookArea)) {
                columnFree = false;
                break;
            }
        }
        return columnFree;
    }

    /**
     * Checks whether requesterInfo could move to the given cell without colliding with another
     * entry. For each neighbour, a pending cell set earlier in the same shift blocks. A relocated
     * neighbour's target cell always blocks. Its current cell blocks only when the dragged
     * footprint does not cover it. Stops at the first collision.
     */
    private boolean canPlaceAt(int lookCellX, int lookCellY, ItemInfo requesterInfo) {
        Rect lookArea = new Rect();

        lookArea.left = lookCellX;
        lookArea.top = lookCellY;
        lookArea.right = lookCellX + requesterInfo.getSpanX() - 1;
        lookArea.bottom = lookCellY + requesterInfo.getSpanY() - 1;

        boolean columnFree = true;
        for (HomeDragController.DragEntry entry : entries) {
            if (requesterInfo.getId() == entry.getItemInfo().getId()) {
                continue;
            }

            Rect tmp = new Rect();
            // A neighbour with a pending position (pendingCellX, pendingCellY) that differs from its cell
            // blocks the candidate there as well.
            if (entry.getItemInfo().getCellX() != entry.getItemInfo().getPendingCellX() || entry.getItemInfo().getCellY() != entry.getItemInfo().getPendingCellY()) {
                if (overlapsAt(
                    lookCellX,
                    lookCellY,
                    requesterInfo.getSpanX(),
                    requesterInfo.getSpanY(),
                    entry.getItemInfo().getPendingCellX(),
                    entry.getItemInfo().getPendingCellY(),
                    entry.getItemInfo().getSpanX(),
                    entry.getItemInfo().getSpanY())) {
                    return false;
                }
            }

            // Both paths end up blocking the target. If the candidate overlaps it and the dragged
            // item covers the old cell, tmp is set to the target below and the overlap test
            // rejects it.
            if (isRelocated(entry.getItemInfo())) {
                if (overlapsAt(lookCellX, lookCellY, requesterInfo.getSpanX(), requesterInfo.getSpanY(),
                    entry.getItemInfo().getTargetCellX(), entry.getItemInfo().getTargetCellY(), entry.getItemInfo().getSpanX(), entry.getItemInfo().getSpanY())) {
                    if (!fitsWithin(dragX, dragY, entry.getItemInfo().getCellX(), entry.getItemInfo().getCellY(), entry.getItemInfo().getSpanX(), entry.getItemInfo().getSpanY())) {
                        return false;
                    }
                }
                // When the dragged footprint covers the neighbour's old cell, that cell is being
                // taken over, so only the target is compared. Otherwise the old cell still counts
                // as occupied.
                if (!fitsWithin(dragX, dragY, entry.getItemInfo().getCellX(), entry.getItemInfo().getCellY(), entry.getItemInfo().getSpanX(), entry.getItemInfo().getSpanY())) {
                    tmp.left = entry.getItemInfo().getTargetCellX();
                    tmp.top = entry.getItemInfo().getTargetCellY();
                } else {
                    tmp.left = entry.getItemInfo().getCellX();
                    tmp.top = entry.getItemInfo().getCellY();
                }
            } else {
                tmp.left = entry.getItemInfo().getCellX();
                tmp.top = entry.getItemInfo().getCellY();
            }

            tmp.right = tmp.left + entry.getItemInfo().getSpanX() - 1;
            tmp.bottom = tmp.top + entry.getItemInfo().getSpanY() - 1;
            if (rectsOverlap(tmp, lookArea)) {
                columnFree = false;
                break;
            }
        }
        return columnFree;
    }

    /**
     * Relocated means a committed shift left targetCellX/targetCellY different from the current
     * cell.
     */
    private boolean isRelocated(ItemInfo item) {
        return item.getCellX() != item.getTargetCellX() || item.getCellY() != item.getTargetCellY();
    }

    /**
     * True when the dragged footprint (itemWidth by itemHeight) at (x, y) does not overlap the aW
     * by aH rect at (aX, aY). Adjacent cells do not overlap, since bounds are inclusive.
     */
    private boolean fitsWithin(int x, int y, int aX, int aY, int aW, int aH) {
        Rect rA = new Rect();
        Rect rB = new Rect();
        rA.left = x;
        rA.top = y;
        rA.right = x + itemWidth - 1;
        rA.bottom = y + itemHeight - 1;
        rB.left = aX;
        rB.top = aY;
        rB.right = aX + aW - 1;
        rB.bottom = aY + aH - 1;
        return !rectsOverlap(rA, rB);
    }

    private boolean overlapsAt(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        Rect rA = new Rect();
        Rect rB = new Rect();
        rA.left = ax;
        rA.top = ay;
        rA.right = ax + aw - 1;
        rA.bottom = ay + ah - 1;
        rB.left = bx;
        rB.top = by;
        rB.right = bx + bw - 1;
        rB.bottom = by + bh - 1;
        return rectsOverlap(rA, rB);
    }

    // Rects use inclusive cell bounds on both ends.
    private boolean rectsOverlap(Rect rA, Rect rB) {
        // Two intervals intersect when an endpoint of one lies inside the other; this is checked
        // for X, then for Y. Example: columns 1..2 and 2..3 share column 2 and overlap, while 1..1
        // and 2..3 do not.
        if ((rA.left >= rB.left && rA.left <= rB.right) ||
            (rA.right >= rB.left && rA.right <= rB.right) ||
            (rB.left >= rA.left && rB.left <= rA.right) ||
            (rB.right >= rA.left && rB.right <= rA.right)) {
            if ((rA.top >= rB.top && rA.top <= rB.bottom) ||
                (rA.bottom >= rB.top && rA.bottom <= rB.bottom) ||
                (rB.top >= rA.top && rB.top <= rA.bottom) ||
                (rB.bottom >= rA.top && rB.bottom <= rA.bottom)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries to clear the given area by moving every other entry it overlaps. Returns false when an
     * entry becomes the drop target, when any entry finds no slot, or when the listener rejects
     * the dragged item's move. Returns true only when the move was committed.
     */
    private boolean shiftItems(int aCellX, int aCellY, int aSpanX, int aSpanY) {
        ArrayList<ItemInfo> jobs = new ArrayList<>();
        Rect requesterArea = new Rect();
        requesterArea.left = aCellX;
        requesterArea.top = aCellY;
        requesterArea.right = aCellX + aSpanX - 1;
        requesterArea.bottom = aCellY + aSpanY - 1;
        for (HomeDragController.DragEntry entry : entries) {
            if (draggedItem.getId() == entry.getItemInfo().getId()) {
                continue;
            }
            Rect tmp = new Rect();
            tmp.left = entry.getItemInfo().getCellX();
            tmp.top = entry.getItemInfo().getCellY();
            tmp.right = tmp.left + entry.getItemInfo().getSpanX() - 1;
            tmp.bottom = tmp.top + entry.getItemInfo().getSpanY() - 1;
            if (!rectsOverlap(tmp, requesterArea)) {
                continue;
            }
            // The first overlapping entry in list order decides. If drops onto items are allowed
            // and the dragged class name lacks the widget prefix, a folder or non-widget item
            // becomes the drop target and nothing shifts. Otherwise the item is queued to move
            // away.
            if (listener.canDropOnItem()) {
                String draggedName = draggedItem.getClassName();
                if (!draggedName.startsWith(LauncherStore.INSTANCE.getWidgetPrefix())) {
                    // Dropping onto this item: undo pending moves and mark it as the drop target.
                    if (Objects.equals(entry.getItemInfo().getClassName(), LauncherStore.INSTANCE.getFolderPackage())) {
                        // pendingCellX/pendingCellY of items queued so far are reset to their
                        // current cell before giving up on shifting.
                        for (ItemInfo job : jobs) {
                            job.setPendingCellX(job.getCellX());
                            job.setPendingCellY(job.getCellY());
                        }
                        listener.setDropTarget(entry.getItemInfo());
                        return false;
                    }
                    String className = entry.getItemInfo().getClassName();
                    if (!className.startsWith(LauncherStore.INSTANCE.getWidgetPrefix())) {
                        for (ItemInfo job : jobs) {
                            job.setPendingCellX(job.getCellX());
                            job.setPendingCellY(job.getCellY());
                        }
                        listener.setDropTarget(entry.getItemInfo());
                        return false;
                    }
                }
            } else {
                // With drops onto items disabled, any earlier drop target is cleared and the
                // overlapping item is always queued to move.
                listener.setDropTarget(null);
            }
            jobs.add(entry.getItemInfo());
        }
        int jobsnr = jobs.size();
        ArrayList<ItemInfo> doneJobs = new ArrayList<>();
        // Each job's new X goes into pendingCellX right away, so canPlaceAt steers later jobs away
        // from it. Only X is stored; any Y returned by findFreeSlot is dropped.
        for (ItemInfo job : jobs) {
            int[] xy = findFreeSlot(job);
            if (xy != null) {
                job.setPendingCellX(xy[0]);
                doneJobs.add(job);
            }
        }
        // Commits only if every overlapping item found a slot and the listener accepted the move;
        // one item without a slot fails the whole shift. The new X then moves from pendingCellX into
        // targetCellX, and pendingCellX goes back to cellX.
        if (jobsnr == doneJobs.size() && listener.moveDraggedItem(dragX)) {
            for (ItemInfo job : doneJobs) {
                job.setTargetCellX(job.getPendingCellX());
                job.setPendingCellX(job.getCellX());
                listener.onItemShifted(job);
            }
            return true;
        } else {
            // Rollback: the tentative X in pendingCellX is reset to cellX for every queued item,
            // including those that got a slot.
            for (ItemInfo job : jobs) {
                job.setPendingCellX(job.getCellX());
            }
        }
        return false;
    }

    /**
     * Picks a column for an item being pushed aside. An already relocated item keeps its target if
     * the dragged footprint does not cover it. Otherwise candidates are tried nearest first. The
     * first one clear of the dragged footprint and accepted by canPlaceAt wins, always on row 0.
     * Returns null when none fits.
     */
    private int[] findFreeSlot(ItemInfo userItem) {
        int spanX = userItem.getSpanX();
        int spanY = userItem.getSpanY();

        if (isRelocated(userItem)) {
            if (fitsWithin(dragX, dragY, userItem.getTargetCellX(), userItem.getTargetCellY(), spanX, spanY)) {
                return new int[]{userItem.getTargetCellX(), userItem.getTargetCellY()};
            }
        }

        List<List<Integer>> poss = collectCandidates(userItem);

        for (List<Integer> l : poss) {
            // Only the candidate's X is used and Y is forced to 0, so candidates that differ only
            // in Y repeat the same test.
            if (fitsWithin(dragX, dragY, l.get(0), 0, spanX, spanY)) {
                if (canPlaceAt(l.get(0), 0, userItem)) {
                    return new int[]{l.get(0), 0};
                }
            }
        }

        return null;
    }

    // Cells around the item's position, in rings of growing distance.
    private List<List<Integer>> collectCandidates(ItemInfo userItem) {
        List<List<Integer>> poss = new ArrayList<>();
        int startX = userItem.getCellX();
        int startY = userItem.getCellY();
        int lastX = dockItemsNo - userItem.getSpanX();
        int lastY = maxRows - userItem.getSpanY();
        // Example: a dock of 5 columns, maxRows 1, and an item of span 1 at (2, 0) give lastX 4,
        // lastY 0 and radius 4. Ring 1 adds (2,0), (3,0), (1,0); ring 2 adds (4,0), (0,0); later
        // rings add nothing new. At each distance the right side comes before the left.
        int radius = Math.max(Math.max(startX, lastX), Math.max(startY, lastY));
        for (int rad = 1; rad <= radius; rad++) {
            for (int rx = 0; rx <= rad; rx++) {
                int sx = startX + rx;
                if (isWithin(sx, lastX)) {
                    for (int ry = 0; ry <= rad; ry++) {
                        int sy = startY + ry;
                        if (isWithin(sy, lastY)) {
                            // Arrays.asList pairs compare by content, so the contains check drops
                            // cells that outer rings revisit.
                            List<Integer> ll = Arrays.asList(sx, sy);
                            if (!poss.contains(ll)) {
                                poss.add(ll);
                            }
                        }
                        if (ry != 0) {
                            int sy2 = startY - ry;
                            if (isWithin(sy2, lastY)) {
                                List<Integer> ll = Arrays.asList(sx, sy2);
                                if (!poss.contains(ll)) {
                                    poss.add(ll);
                                }
                            }
                        }
                    }
                }
                if (rx != 0) {
                    int sx2 = startX - rx;
                    if (isWithin(sx2, lastX)) {
                        for (int ry = 0; ry <= rad; ry++) {
                            int sy = startY + ry;
                            if (isWithin(sy, lastY)) {
                                List<Integer> ll = Arrays.asList(sx2, sy);
                                if (!poss.contains(ll)) {
                                    poss.add(ll);
                                }
                            }
                            if (ry != 0) {
                                int sy2 = startY - ry;
                                if (isWithin(sy2, lastY)) {
                                    List<Integer> ll = Arrays.asList(sx2, sy2);
                                    if (!poss.contains(ll)) {
                                        poss.add(ll);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The item's own cell and the cell under the drag are never offered. Continuing the
        // example with dragX 3, the result is (1,0), (4,0), (0,0).
        poss.remove(Arrays.asList(startX, startY));
        poss.remove(Arrays.asList(dragX, dragY));
        return poss;
    }

    /**
     * Puts the entry last, so shiftItems and canPlaceAt examine it after all others.
     */
    public void moveToEnd(HomeDragController.DragEntry entry) {
        entries.remove(entry);
        entries.add(entry);
    }

    /**
     * Resetting dragX lets the next onDragTo act even if it reports the same column as before.
     */
    public void clearSelection() {
        dragX = -1;
    }

    /**
     * Handles the drag passing over column aCellX. A disabled dock, a repeat of the current column
     * and items taller than maxRows are ignored; the last case returns without updating dragX. The
     * result of shiftItems is not used here.
     */
    public void onDragTo(int aCellX) {
        if (!dockEnabled || dragX == aCellX) {
            return;
        }

        if (itemHeight > maxRows) {
            return;
        }

        dragX = aCellX;

        int aCellY = 0;
        // In a free area the dragged item moves and any drop target is cleared. Otherwise
        // neighbours are pushed aside, or one becomes the drop target.
        if (isAreaFree(aCellX, aCellY, itemWidth, itemHeight)) {
            listener.setDropTarget(null);
            listener.moveDraggedItem(dragX);
        } else {
            shiftItems(dragX, aCellY, itemWidth, itemHeight);
        }
    }

    public void clearItems() {
        entries = new ArrayList<>();
    }

    public void removeEntry(HomeDragController.DragEntry entry) {
        entries.remove(entry);
    }

    /**
     * Must run before a drag. The dock width defaults to 5 and the enabled flag to true when the
     * keys are absent, and maxRows is fixed at one row.
     */
    public void loadPreferences() {
        dockItemsNo = LauncherStore.INSTANCE.getPrefs().getInt("DOCKITEMSNO", 5);
        dockEnabled = LauncherStore.INSTANCE.getPrefs().getBoolean("DOCK", true);
        maxRows = 1;
    }

    /**
     * Must precede onDragTo and dropAt, which read draggedItem and the footprint. Setting dragX to
     * -1 means the first onDragTo is never skipped.
     */
    public void beginDrag(ItemInfo itemInfo) {
        dragX = -1;
        dragY = 0;
        itemWidth = itemInfo.getSpanX();
        itemHeight = itemInfo.getSpanY();
        draggedItem = itemInfo;
    }

    /**
     * Final placement at column cellX with width spanX. A free place moves the dragged item and
     * returns the listener's answer; otherwise the result of shiftItems is returned.
     */
    public boolean dropAt(int spanX, int cellX) {
        itemWidth = spanX;
        // dragY keeps the value set by beginDrag.
        dragX = cellX;

        if (isPlaceFree(dragX, dragY)) {
            return listener.moveDraggedItem(dragX);
        }
        return shiftItems(dragX, dragY, itemWidth, itemHeight);
    }

    /**
     * The return value of moveDraggedItem gates commits in shiftItems, and setDropTarget receives
     * null to clear the target.
     */
    public interface Listener {
        void onItemShifted(ItemInfo item);
        boolean canDropOnItem();
        boolean moveDraggedItem(int cellX);
        void setDropTarget(ItemInfo item);
    }
}
