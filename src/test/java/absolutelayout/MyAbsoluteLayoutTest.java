/*
 * Checks that MyAbsoluteLayout places a child at its layout_marginLeft and layout_marginTop and
 * keeps its declared width. The params are built from an attribute set, the way inflation builds
 * them, rather than constructed directly.
 */
package absolutelayout;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAbsoluteLayoutTest {
    /** As an inflater adds a child declared in XML: params from its attributes, then addView. */
    @Test
    public void childDeclaredWithMarginsSitsAtThem() {
        Context context = RuntimeEnvironment.getApplication();
        MyAbsoluteLayout layout = new MyAbsoluteLayout(context, null, 0);
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.layout_width, "20px").addAttribute(android.R.attr.layout_height, "10px")
            .addAttribute(android.R.attr.layout_marginLeft, "30px").addAttribute(android.R.attr.layout_marginTop, "40px").build();
        View child = new View(context);
        // The params come from generateLayoutParams(AttributeSet), so this also covers how the
        // layout reads the XML attributes.
        layout.addView(child, layout.generateLayoutParams(attrs));
        // An exact 200 by 200 measure and layout give the child a real frame; before layout,
        // getLeft and getTop would still be 0.
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 200);
        assertEquals(30, child.getLeft());
        assertEquals(40, child.getTop());
        assertEquals(20, child.getWidth());
    }
}
