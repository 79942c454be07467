/*
 * Rotates each page around the Y axis by -90 times its position. The pivot is the right edge for
 * negative positions and the left edge for positive ones. Alpha falls to 1 - |position| and height
 * dips between pages. Pages at or beyond ±1 are hidden.
 */
package app.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;

/**
 * 3D cube rotation transformer.
 */
public final class CubeTransformer implements CustomViewPager.PageTransformer {
    private final float angle = -90F;
    
    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        float scale;
        if (position <= -1.0F) {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        } else if (position <= -0.5d) {
            view.setVisibility(View.VISIBLE);
            view.setPivotX((float) width);
            view.setPivotY((float) (view.getHeight() / 2));
            view.setRotationY(this.angle * position);
            view.setAlpha(position + 1);
            scale = ((-position * 0.5F) + 0.5F);
            view.setScaleY(scale);
        } else if (position < 0F) {
            view.setPivotX((float) width);
            view.setPivotY((float) (view.getHeight() / 2));
            view.setVisibility(View.VISIBLE);
            view.setRotationY(this.angle * position);
            scale = (1 - (-position * 0.5F));
            view.setScaleY(scale);
            view.setAlpha(position + 1);
        } else if (position == 0F) {
            view.setVisibility(View.VISIBLE);
            view.setPivotX((float) width);
            view.setPivotY((float) (view.getHeight() / 2));
            view.setRotationY(0F);
            view.setScaleY(1F);
            view.setAlpha(1F);
        } else if (position <= 0.5D) {
            view.setPivotX(0F);
            view.setPivotY((float) (view.getHeight() / 2));
            view.setVisibility(View.VISIBLE);
            view.setRotationY(this.angle * position);
            view.setAlpha(1F - position);
            scale = (1 - (position * 0.5F));
            view.setScaleY(scale);
        } else if (position < 1F) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1F - position);
            view.setPivotX(0F);
            view.setPivotY((float) (view.getHeight() / 2));
            view.setRotationY(this.angle * position);
            scale = ((0.5F * position) + 0.5F);
            view.setScaleY(scale);
        } else {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        }
    }
}
