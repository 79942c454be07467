/*
 * Turns pages around the Y axis by 180 times their position and translates them by -position times
 * their width, with alpha 1 - |position|. scaleY is reset to 1, and outside (-1, 1) pages are
 * hidden.
 */
package app.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;

/**
 * Flips pages up to 180 degrees around the Y axis while fading them.
 */
public final class RotateSlideTransformer implements CustomViewPager.PageTransformer {
    
    private final float angle = 180F;
    
    @Override
    public void transformPage(View page, float pos) {
        int width = page.getWidth();
        if (pos <= -1.0F) {
            page.setAlpha(0F);
            page.setVisibility(View.INVISIBLE);
        } else if (pos <= 0F) {
            page.setVisibility(View.VISIBLE);
            page.setRotationY(this.angle * pos);
            page.setAlpha(1 + pos);
            // Example: width 1000 at position -0.3 gives translationX 300, rotationY -54 and alpha
            // 0.7.
            page.setTranslationX(((float) width) * -pos);
            page.setScaleY(1F);
        } else if (pos < 1F) {
            page.setAlpha(1 - pos);
            page.setVisibility(View.VISIBLE);
            page.setRotationY(this.angle * pos);
            page.setTranslationX(((float) width) * -pos);
            page.setScaleY(1F);
        } else {
            page.setAlpha(0F);
            page.setVisibility(View.INVISIBLE);
        }
    }
}
