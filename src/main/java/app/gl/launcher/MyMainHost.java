/*
 * A FrameLayout that hands the same window insets to each child and returns them unconsumed;
 * fitSystemWindows only calls the FrameLayout behaviour.
 */
package app.gl.launcher;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MyMainHost extends FrameLayout {
    /**
     * Mask bit 2 sets the attribute set to null and bit 4 sets defStyleAttr to 0; the two-argument
     * constructor passes mask 4, ending in super(context, attributeSet, 0).
     */
    public MyMainHost(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public MyMainHost(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public MyMainHost(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets windowInsets) {
        int childCount = getChildCount();
        // Every child receives the original insets whatever earlier children return, and the value
        // each child returns is discarded.
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).dispatchApplyWindowInsets(windowInsets);
        }
        return windowInsets;
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        return super.fitSystemWindows(rect);
    }
}
