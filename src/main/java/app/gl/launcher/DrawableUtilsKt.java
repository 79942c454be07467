/*
 * Copies a drawable through its constant state, so later mutation and bounds changes leave the
 * original instance alone; it mutates the original when no copy can be made.
 */
package app.gl.launcher;

import android.graphics.drawable.Drawable;

/**
 * Helper for safely converting a drawable to a mutable drawable.
 */
public abstract class DrawableUtilsKt {

    public static final Drawable toMutableDrawable(Drawable drawable) {
        try {
            Drawable.ConstantState constantState = drawable.getConstantState();
            Drawable newDrawable;
            Drawable mutate;
            // A null constant state, copy or mutate result falls back to mutating the original.
            if (constantState == null || (newDrawable = constantState.newDrawable()) == null
                    || (mutate = newDrawable.mutate()) == null) {
                mutate = drawable.mutate();
            }
            return mutate;
        }
        catch (Exception unused) {
            return drawable.mutate();
        }
    }
}
