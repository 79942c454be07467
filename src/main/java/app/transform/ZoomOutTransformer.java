/*
 * Pages at negative positions down to -1 are shown unchanged. Pages at positive positions shift by
 * -position times their width, fade to 1 - position and shrink linearly toward 0.75.
 */
package app.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;

/**
 * Leaves the page on the left as is while the page on the right
 * fades and shrinks in place.
 */
public final class ZoomOutTransformer implements CustomViewPager.PageTransformer {

    public static final Companion Companion = new Companion();
    private static final float minScale = 0.75F;

    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        // The bound is strict, so exactly -1 falls into the next branch and is fully shown.
        if (position < -1.0F) {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        } else if (position <= 0F) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1F);
            // Translation and scale are reset so that values set in the positive branch do not
            // remain on the view.
            view.setTranslationX(0F);
            view.setScaleX(1F);
            view.setScaleY(1F);
        } else if (position < 1F) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1F - position);
            view.setTranslationX(((float) width) * -position);
            // Example: position 0.4 gives scale 0.75 + 0.25 * 0.6 = 0.9 and alpha 0.6.
            float scale = minScale + (1F - minScale) * (1F - Math.abs(position));
            view.setScaleX(scale);
            view.setScaleY(scale);
        } else {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static final class Companion {

        private Companion() {
        }
    }
}
