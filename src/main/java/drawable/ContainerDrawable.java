/*
 * Keeps its children in a ContainerState, which it also returns as its ConstantState, and tracks
 * one selected index. Drawing and opacity follow only the selected child, while alpha, colour
 * filter, theme and mutate go to every child. setConstantState has to run before the other
 * methods, because they all read that state.
 */
package drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable that holds child drawables in a shared state and draws the selected one; the base of
 * StatefulDrawable.
 */
public abstract class ContainerDrawable extends Drawable {

    abstract static class ContainerState extends ConstantState {
        final ContainerDrawable owner;
        Drawable[] children;
        int childCount;

        ContainerState(ContainerState orig, ContainerDrawable owner, Resources res) {
            this.owner = owner;
            // Copying clones the array, so adding to the copy leaves the original's slots alone,
            // though both share the same child drawables; a fresh state starts with room for ten.
            children = orig != null ? orig.children.clone() : new Drawable[10];
            childCount = orig != null ? orig.childCount : 0;
        }

        public final int addChild(Drawable dr) {
            // A full array grows by ten, so an eleventh child turns 10 slots into 20. The index
            // returned is the child's slot before the count goes up.
            if (childCount >= children.length) growArray(children.length, children.length + 10);
            children[childCount] = dr;
            return childCount++;
        }

        public final int getChildCount() {
            return childCount;
        }

        public final int getCapacity() {
            return children.length;
        }

        public void growArray(int oldSize, int newSize) {
            Drawable[] grown = new Drawable[newSize];
            System.arraycopy(children, 0, grown, 0, oldSize);
            children = grown;
        }

        abstract void mutateState();

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    }

    private ContainerState state;
    private int current = -1;

    void setConstantState(ContainerState state) {
        this.state = state;
    }

    /** Shows the child at index, or none for a negative index. */
    public boolean selectDrawable(int index) {
        // Selecting the current index again returns false and does not redraw. An index at or
        // beyond childCount clears the selection, just as a negative one does.
        if (index == current) return false;
        current = index < state.childCount ? index : -1;
        invalidateSelf();
        return true;
    }

    private Drawable currentChild() {
        return current >= 0 ? state.children[current] : null;
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable child = currentChild();
        if (child != null) {
            // The child takes this drawable's bounds at draw time, so children never need their
            // own bounds set.
            child.setBounds(getBounds());
            child.draw(canvas);
        }
    }

    @Override
    public void applyTheme(Resources.Theme t) {
        for (int i = 0; i < state.childCount; i++) {
            if (state.children[i].canApplyTheme()) state.children[i].applyTheme(t);
        }
    }

    @Override
    public Drawable mutate() {
        // Each slot is replaced by whatever mutate returns, because a child's mutate may hand back
        // a different drawable.
        for (int i = 0; i < state.childCount; i++) state.children[i] = state.children[i].mutate();
        return this;
    }

    @Override
    public void setAlpha(int alpha) {
        for (int i = 0; i < state.childCount; i++) state.children[i].setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (int i = 0; i < state.childCount; i++) state.children[i].setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        Drawable child = currentChild();
        return child != null ? child.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }
}
