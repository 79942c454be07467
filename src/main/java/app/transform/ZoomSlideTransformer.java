/*
 * Fades pages to 1 - |position| and shifts them by -position times their width, scaling both axes
 * by 1 + position. Negative positions shrink toward 0 and positive ones grow toward 2.
 */
package app.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;

/**
 * Fades pages in place; the page on the left shrinks and the page on
 * the right grows as they move away.
 */
public final class ZoomSlideTransformer implements CustomViewPager.PageTransformer {

    /**
     * Shared instance of a holder class that has no members.
     */
    public static final Companion Companion = new Companion();
    private static final float minScale = 0.75F;

    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        if (position <= -1.0F) {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        } else if (position <= 0F) {
            view.setVisibility(View.VISIBLE);
            // Example: position -0.5 gives scale 0.5 and alpha 0.5.
            float scale = 1 + position;
            view.setAlpha(scale);
            view.setTranslationX(((float) width) * -position);
            view.setScaleX(scale);
            view.setScaleY(scale);
        } else if (position < 1F) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1F - position);
            view.setTranslationX(((float) width) * -position);
            // Example: position 0.5 gives scale 1.5 with alpha 0.5, so the page grows as it fades.
            float scale = 1 + position;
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
