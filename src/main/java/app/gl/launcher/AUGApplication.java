/*
 * Sets up the process when the application starts. Error logging and the shared LauncherStore come
 * first; then one LauncherWidgetHost with a fixed host id and the system AppWidgetManager are
 * created and kept in static fields. Other code reaches both through the Companion getters, which
 * throw an uninitialized-property exception if read before onCreate has stored them. The host
 * starts listening last, after it has been stored, because startHostListening reads it back
 * through that getter.
 */
package app.gl.launcher;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AUGApplication extends Application {
    /**
     * Static, so every component in the process shares one host and one manager; each is null
     * until onCreate assigns it.
     */
    public static LauncherWidgetHost appWidgetHost;
    public static AppWidgetManager appWidgetManager;
    public static final Companion companion = new Companion(null);

    public AUGApplication() {
    }

    private final void startHostListening() {
        try {
            companion.getAppWidgetHost().startListening();
        } catch (Exception e) {
            // A failure to start listening is logged instead of thrown, so application startup
            // still completes.
            ErrorLogger.INSTANCE.logError(e);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        ErrorLogger.INSTANCE.init(this);
        LauncherStore.initialize(this);
        Context appContext = this.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        // Must be stored before startHostListening runs, since that method reads the host through
        // the throwing getter.
        companion.setAppWidgetHost(new LauncherWidgetHost(appContext, 2131361793));
        AppWidgetManager manager = AppWidgetManager.getInstance(this.getApplicationContext());
        Intrinsics.checkNotNullExpressionValue(manager, "getInstance(...)");
        companion.setAppWidgetManager(manager);
        this.startHostListening();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final LauncherWidgetHost getAppWidgetHost() {
            LauncherWidgetHost host = AUGApplication.appWidgetHost;
            if (host != null) {
                return host;
            } else {
                // The helper always throws, so the null return is never reached.
                Intrinsics.throwUninitializedPropertyAccessException("mAppWidgetHost");
                return null;
            }
        }

        public final AppWidgetManager getAppWidgetManager() {
            AppWidgetManager manager = AUGApplication.appWidgetManager;
            if (manager != null) {
                return manager;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mAppWidgetManager");
                return null;
            }
        }

        public final void setAppWidgetHost(LauncherWidgetHost host) {
            // Null is rejected here, so once set the fields stay non-null.
            Intrinsics.checkNotNullParameter(host, "<set-?>");
            AUGApplication.appWidgetHost = host;
        }

        public final void setAppWidgetManager(AppWidgetManager manager) {
            Intrinsics.checkNotNullParameter(manager, "<set-?>");
            AUGApplication.appWidgetManager = manager;
        }
    }
}
