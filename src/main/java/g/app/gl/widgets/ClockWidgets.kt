package g.app.gl.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import app.gl.launcher.R

/** The widget picker's clock (4x2): the time and date in TextClocks, aligned to the side. */
open class SideClockWidget(private val layout: Int = R.layout.widget_clock_side) : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
        appWidgetManager.updateAppWidget(appWidgetIds, RemoteViews(context.packageName, layout))
}

/** The centred clock (2x2). */
class CenterClockWidget : SideClockWidget(R.layout.widget_clock_center)
