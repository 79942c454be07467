/*
 * Turns pages around the Y axis by 90 times their position, pivoting on the right edge for
 * negative positions and the left edge for positive ones. Outside (-1, 1) pages are only hidden,
 * and alpha is never set.
 */
package app.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;

/**
 * Rotate each page by up to 90 degrees around the Y axis.
 */
public final class Rotate90Transformer implements CustomViewPager.PageTransformer {
    
    private final float angle = 90F;
    
    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        if (position <= -1.0F) {
            view.setVisibility(View.INVISIBLE);
        } else if (position <= 0F) {
            view.setVisibility(View.VISIBLE);
            view.setPivotX((float) width);
            view.setPivotY((float) (view.getHeight() / 2));
            // Example: position -0.5 gives rotationY -45.
            view.setRotationY(this.angle * position);
        } else if (position < 1F) {
            view.setPivotX(0F);
            view.setPivotY((float) (view.getHeight() / 2));
            view.setVisibility(View.VISIBLE);
            view.setRotationY(this.angle * position);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }
}
