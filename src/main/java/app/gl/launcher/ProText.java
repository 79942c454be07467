package app.gl.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that stays visible unless the preferences cannot be read.
 */
public final class ProText extends TextView {
    public ProText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        refreshVisibility();
    }

    private final void refreshVisibility() {
        super.setVisibility(getVisibility());
    }

    @Override
    public int getVisibility() {
        try {
            // The stored flag is read, but its value does not change the result.
            LauncherStore.INSTANCE.getPrefs().getBoolean("ISPRO", false);
            return 0;
        }
        catch (Exception ee) {
        }
        return 8;
    }
}
