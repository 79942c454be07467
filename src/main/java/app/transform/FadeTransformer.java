/*
 * Cross-fades pages while narrowing them: alpha and scaleX both equal 1 - |position|, and each
 * page is shifted by half its width against its position. Pages at or beyond ±1 are hidden.
 */
package app.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;

/**
 * Cross-fade between adjacent pages that also squeezes them horizontally.
 */
public final class FadeTransformer implements CustomViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        if (position <= -1.0F) {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        } else if (position <= 0F) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(position + 1F);
            // width / 2 is integer division done before the cast. Width 1080 at position -0.5
            // gives translationX 270, with alpha and scaleX 0.5.
            view.setTranslationX(((float) (width / 2)) * -position);
            view.setScaleX(position + 1F);
            view.setScaleY(1F);
        } else if (position < 1F) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1F - position);
            view.setTranslationX(((float) (width / 2)) * -position);
            view.setScaleX(1F - position);
            view.setScaleY(1F);
        } else {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        }
    }
}
