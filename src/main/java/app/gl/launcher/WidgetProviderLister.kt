package app.gl.launcher

/** The packages that offer home-screen widgets, for the widget picker. */
object WidgetProviderLister {
    /** Each package with an installed widget provider, once. */
    fun listWidgetPackages(): MutableList<String> =
        AUGApplication.appWidgetManager.installedProviders.map { it.provider.packageName }.distinct().toMutableList()
}
