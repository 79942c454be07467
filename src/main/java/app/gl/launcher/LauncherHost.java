/*
 * An interface that supplies a Context plus row and column counts.
 */
package app.gl.launcher;

import android.content.Context;

public interface LauncherHost {
    int getRowCount();

    Context getContext();

    int getColumnCount();
}
