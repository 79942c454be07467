/*
 * A Switch that, on construction, clears its on and off text and its thumb padding and sets fixed
 * thumb and track drawables, overriding whatever the layout gave for these.
 */
package g.app.gl.al.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public final class MySwitch extends Switch {
    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.applyCustomStyle();
    }

    private final void applyCustomStyle() {
        this.setTextOff("");
        this.setTextOn("");
        this.setThumbTextPadding(0);
        this.setThumbResource(2131231098);
        this.setTrackResource(2131231129);
    }
}
