/*
 * Widget host view that replaces the default error view with a layout inflated from a resource;
 * updateAppWidget only defers to the base class.
 */
package app.gl.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import kotlin.jvm.internal.Intrinsics;

public final class LauncherWidgetHostView extends AppWidgetHostView {
    /**
     * Kept for inflating the error layout in getErrorView.
     */
    private final Context context;

    public LauncherWidgetHostView(Context mContext) {
        super(mContext);
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        this.context = mContext;
    }

    @Override
    public void updateAppWidget(RemoteViews remoteViews) {
        super.updateAppWidget(remoteViews);
    }

    @Override
    protected View getErrorView() {
        // A new view is inflated on each call, so every failure gets a fresh error view.
        View view = View.inflate(this.context, 2131558629, null);
        Intrinsics.checkNotNullExpressionValue(view, "inflate(...)");
        return view;
    }
}
