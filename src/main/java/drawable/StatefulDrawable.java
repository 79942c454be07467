package drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

/**
 * A drawable that can change its state and render according to that state.
 */
public abstract class StatefulDrawable extends ContainerDrawable {

    /**
     * State of a {@link StatefulDrawable}.
     */
    abstract static class StatefulState extends ContainerState {
        /**
         * One state set per child, indexed like the children; growArray keeps its length in step
         * with the child capacity.
         */
        int[][] stateSets;

        StatefulState(StatefulState orig, StatefulDrawable owner, Resources res) {
            super(orig, owner, res);

            if (orig != null) {
                // The array is shared with orig by reference, not copied, so both states see the
                // same entries.
                stateSets = orig.stateSets;
            } else {
                stateSets = new int[getCapacity()][];
            }
        }

        /**
         * Add a new drawable/state set to this state.
         *
         * @param stateSet an array of resource Ids to associate with the drawable
         * @param drawable the drawable to add
         *
         * @return the index of the newly added drawable
         */
        int addStateSet(int[] stateSet, Drawable drawable) {
            // pos comes from addChild, so stateSets must already have room at that index.
            final int pos = addChild(drawable);
            stateSets[pos] = stateSet;
            return pos;
        }

        /**
         * Returns the first match in insertion order, or -1 if none. An earlier, broader set (an
         * empty set matches any state) hides the sets after it.
         */
        int findStateIndex(int[] stateSet) {
            final int[][] stateSets = this.stateSets;
            final int N = getChildCount();
            for (int i = 0; i < N; i++) {
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void growArray(int oldSize, int newSize) {
            super.growArray(oldSize, newSize);
            final int[][] newStateSets = new int[newSize][];
            // Only the first oldSize entries carry over; the new slots stay null.
            System.arraycopy(stateSets, 0, newStateSets, 0, oldSize);
            stateSets = newStateSets;
        }

        @Override
        abstract void mutateState();
    }

    private StatefulState stateCache;
    private boolean mutated;

    /**
     * Constructor.
     *
     * @param state the constants for the StatefulDrawable
     */
    StatefulDrawable(StatefulState state) {
        super();
        if (state != null) {
            setConstantState(state);
        }
    }

    /**
     * Applies the specified theme to this Drawable and its children.
     */
    @Override
    public void applyTheme(Resources.Theme t) {
        // The base applies the theme to the children first, so the recompute sees the themed
        // children.
        super.applyTheme(t);

        // Apply theming to the child states sets and recompute.
        onStateChange(getState());
    }

    @Override
    void setConstantState(ContainerState state) {
        super.setConstantState(state);

        // Any other state type leaves stateCache at its earlier value.
        if (state instanceof StatefulState) {
            stateCache = (StatefulState) state;
        }
    }

    /**
     * Returns the set of states from the specified set of XML attributes.
     */
    int[] stateFromAttributes(AttributeSet attrs) {
        // Sized for every attribute and trimmed to the count of entries actually written.
        int[] states = new int[attrs.getAttributeCount()];
        int count = 0;
        for (int i = 0; i < states.length; i++) {
            final int attrResId = attrs.getAttributeNameResource(i);
            // Attributes with no resource id, plus id and drawable, are not states, so they are
            // skipped.
            if (attrResId == 0) {
                continue;
            } else if (attrResId == android.R.attr.id) {
                continue;
            } else if (attrResId == android.R.attr.drawable) {
                continue;
            }

            // True keeps the id and false negates it, which StateSet reads as "must not be set".
            // For example, a false flag with id 5 is stored as -5.
            states[count++] = attrs.getAttributeBooleanValue(i, false) ? attrResId : -attrResId;
        }
        states = StateSet.trimStateSet(states, count);
        return states;
    }

    @Override
    public Drawable mutate() {
        // The mutated flag makes mutateState run at most once, and only when the base mutate
        // returned this drawable.
        if (!mutated && super.mutate() == this) {
            stateCache.mutateState();
            mutated = true;
        }
        return this;
    }

    @Override
    protected abstract boolean onStateChange(int[] stateSet);
}
