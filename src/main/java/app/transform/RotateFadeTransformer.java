/*
 * Uses setRotation, the in-plane angle, and never changes the pivot, so the view's current pivot
 * is kept. Outside (-1, 1) pages are made transparent and hidden.
 */
package app.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;

/*
 * Spins pages up to 180 degrees in the screen plane while fading them.
 */
public final class RotateFadeTransformer implements CustomViewPager.PageTransformer {
    private final float angle = 180F;
    
    @Override
    public void transformPage(View page, float pos) {
        if (pos <= -1.0F) {
            page.setAlpha(0F);
            page.setVisibility(View.INVISIBLE);
        } else if (pos <= 0F) {
            page.setVisibility(View.VISIBLE);
            // Example: position -0.25 gives rotation -45 and alpha 0.75.
            page.setRotation(this.angle * pos);
            page.setAlpha(1 + pos);
        } else if (pos < 1F) {
            page.setAlpha(1 - pos);
            page.setVisibility(View.VISIBLE);
            page.setRotation(this.angle * pos);
        } else {
            page.setAlpha(0F);
            page.setVisibility(View.INVISIBLE);
        }
    }
}
