/*
 * Turns pages around the Y axis by -90 times their position, shifts them half their width against
 * it and narrows them to 1 - |position|. Alpha and visibility are never set.
 */
package app.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;

/**
 * Rotates pages up to 90 degrees around the Y axis while squeezing
 * them horizontally.
 */
public final class RotateTransformer implements CustomViewPager.PageTransformer {
    private final float angle = -90F;
    
    @Override
    public void transformPage(View page, float pos) {
        int width = page.getWidth();
        // At or below -1, and at or above 1, no property is changed, so the view keeps the values
        // from its last call.
        if (pos <= -1.0F) return;
        if (pos <= 0F) {
            page.setRotationY(this.angle * pos);
            page.setTranslationX(((float) (width / 2)) * -pos);
            page.setScaleX(pos + 1F);
            page.setScaleY(1F);
        } else if (pos < 1F) {
            page.setRotationY(this.angle * pos);
            page.setTranslationX(((float) (width / 2)) * -pos);
            page.setScaleX(1F - pos);
            page.setScaleY(1F);
        }
    }
}
