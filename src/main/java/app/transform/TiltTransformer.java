/*
 * Fades pages to 1 - |position| and shifts them by -position times their width. Only negative
 * positions also rotate, around the left edge, by 55 times the position.
 */
package app.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;

/**
 * Tilts the outgoing page like a flipping card.
 */
public final class TiltTransformer implements CustomViewPager.PageTransformer {
    private final float angle = 55.0F;
    
    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        if (position <= -1.0F) {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        } else if (position <= 0F) {
            view.setPivotX(0F);
            view.setPivotY((float) (view.getHeight() / 2));
            view.setVisibility(View.VISIBLE);
            // Example: position -0.5 gives rotationY -27.5 and alpha 0.5.
            view.setRotationY(this.angle * position);
            view.setAlpha(position + 1);
            view.setTranslationX(((float) width) * -position);
        } else if (position < 1.0F) {
            // Rotation and pivotX are not set here, so the view keeps the values from its last
            // call.
            view.setAlpha(1.0F - position);
            view.setPivotY((float) (view.getHeight() / 2));
            view.setVisibility(View.VISIBLE);
            view.setTranslationX(((float) width) * -position);
        } else {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        }
    }
}
