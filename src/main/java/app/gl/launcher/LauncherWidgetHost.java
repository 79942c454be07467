/*
 * AppWidgetHost that makes every widget view a LauncherWidgetHostView; AUGApplication creates the
 * single instance and starts it listening.
 */
package app.gl.launcher;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class LauncherWidgetHost extends AppWidgetHost {
    public LauncherWidgetHost(Context context, int hostId) {
        super(context, hostId);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    protected LauncherWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new LauncherWidgetHostView(context);
    }
}
