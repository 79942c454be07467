/*
 * Shifts each page by -position times its width, fades it to 1 - |position| and resets both scales
 * to 1. Pages at or beyond ±1 are made transparent and hidden.
 */
package app.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;

/**
 * Keeps pages in place and cross-fades between them.
 */
public final class SlideTransformer implements CustomViewPager.PageTransformer {
    
    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        if (position <= -1.0F) {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        } else if (position <= 0F) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(position + 1F);
            // Example: width 1080 at position -0.25 gives translationX 270 and alpha 0.75. Both
            // visible branches use the same formulas, split only at 0.
            view.setTranslationX(((float) width) * -position);
            view.setScaleX(1F);
            view.setScaleY(1F);
        } else if (position < 1F) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1F - position);
            view.setTranslationX(((float) width) * -position);
            view.setScaleX(1F);
            view.setScaleY(1F);
        } else {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        }
    }
}
