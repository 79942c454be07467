/*
 * Draws a saturation/value picker as one rectangle filled with two gradients multiplied together.
 * The vertical white-to-black gradient is built once, on the first draw, from the measured height.
 * The horizontal white-to-hue gradient is rebuilt on every draw from the current hue. setHue
 * writes into the shared hsv array and invalidates the view, so the next onDraw shows the new hue.
 */
package g.app.gl.al.clrpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Saturation/value square drawn for the current hue.
 */
public final class SelectColourSqure extends View {
    // hue, saturation, value; only the hue is changed from outside
    private final float[] hsv;
    private Paint paint;
    /**
     * Cached vertical gradient; it is created only while paint is null, so a later change in the
     * view's height does not resize it.
     */
    private Shader shader;

    public SelectColourSqure(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts at hue 1 degree with full saturation and value; this class writes only index 0
        // afterwards.
        this.hsv = new float[]{1.0F, 1.0F, 1.0F};
    }

    /**
     * Returns the live array rather than a copy, so a caller that writes into it changes the next
     * draw without triggering one.
     */
    public final float[] getHsv() {
        return this.hsv;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.paint == null) {
            this.paint = new Paint();
            float height = this.getMeasuredHeight();
            float top = 0.0F;
            // white at the top fading to black at the bottom
            this.shader = new LinearGradient(0.0F, top, 0.0F, height, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        }

        int color = Color.HSVToColor(this.hsv);
        float width = this.getMeasuredWidth();
        float top = 0.0F;
        // white on the left to the full hue on the right
        Shader horizontalShader = new LinearGradient(0.0F, top, width, 0.0F, Color.WHITE, color, Shader.TileMode.CLAMP);

        // MULTIPLY combines the two gradients channel by channel. The top-left pixel is white
        // times white, which is white, and the top-right pixel is the pure hue. The bottom row is
        // always black, so value falls downward and saturation rises to the right.
        ComposeShader cs = new ComposeShader(this.shader, horizontalShader, PorterDuff.Mode.MULTIPLY);
        this.paint.setShader(cs);
        float right = this.getMeasuredWidth();
        canvas.drawRect(0.0F, 0.0F, right, this.getMeasuredHeight(), this.paint);
    }

    public final void setHue(float hue) {
        this.hsv[0] = hue;
        this.invalidate();
    }
}
