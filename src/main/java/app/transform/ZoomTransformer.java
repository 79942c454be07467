/*
 * Fades pages to 1 - |position| and shifts them by -position times their width. Negative positions
 * scale up as 1 - position, and positive ones shrink linearly toward 0.75.
 */
package app.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;

/*
 * The page on the left grows while fading out; the page on the right
 * fades and shrinks toward the minimum scale.
 */
public final class ZoomTransformer implements CustomViewPager.PageTransformer {

    /**
     * Shared instance of a holder class that has no members.
     */
    public static final Companion Companion = new Companion();
    private static final float minScale = 0.75F;

    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        // The bound is inclusive, so -1 itself is hidden, unlike the strict check in
        // ZoomOutTransformer and ScaleCenterTransformer.
        if (position <= -1.0F) {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        } else if (position <= 0F) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(position + 1F);
            view.setTranslationX(((float) width) * -position);
            // Example: position -0.5 gives scale 1.5 and alpha 0.5.
            view.setScaleX(1.0F - position);
            view.setScaleY(1.0F - position);
        } else if (position < 1F) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1F - position);
            view.setTranslationX(((float) width) * -position);
            // Example: position 0.5 gives 0.75 + 0.25 * 0.5 = 0.875.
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
