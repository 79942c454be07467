/*
 * Shrinks and dims pages as they leave the centre, with scale clamped at 0.85 and alpha at 0.5.
 * Pages are also nudged sideways by a margin derived from both dimensions.
 */
package app.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;

/**
 * Scales pages down toward a minimum size and fades them as they move
 * away from the center.
 */
public final class ScaleCenterTransformer implements CustomViewPager.PageTransformer {

    public static final Companion Companion = new Companion();
    private static final float minScale = 0.85F;
    private static final float minAlpha = 0.5F;

    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        int height = view.getHeight();
        // The bounds are strict, so exactly -1 is still drawn, at minimum scale and alpha.
        if (position < -1.0F) {
            view.setAlpha(0.0F);
            view.setVisibility(View.INVISIBLE);
        } else if (position < 1.0F) {
            view.setVisibility(View.VISIBLE);
            // Example: position 0.1 gives scale 0.9; from |position| 0.15 on, the floor of 0.85
            // applies.
            float scale = Math.max(minScale, 1.0F - Math.abs(position));
            float vertMargin = (height * (1.0F - scale)) / 2;
            float horzMargin = (width * (1.0F - scale)) / 2;
            if (position < 0.0F) {
                view.setTranslationX(horzMargin - (vertMargin / 2));
            } else {
                view.setTranslationX(-horzMargin + (vertMargin / 2));
            }
            view.setScaleX(scale);
            view.setScaleY(scale);
            // Maps scale 0.85..1 linearly onto alpha 0.5..1, so scale 0.9 gives alpha of about
            // 0.667.
            view.setAlpha(minAlpha + (((scale - minScale) / (1 - minScale)) * (1 - minAlpha)));
        } else {
            view.setAlpha(0.0F);
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
