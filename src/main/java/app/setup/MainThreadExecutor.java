/*
 * Runs submitted tasks on the main thread by posting them to a Handler on the main looper; execute
 * returns at once, and Companion.getInstance creates one shared executor the first time it is
 * asked.
 */
package app.setup;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {

    private final Handler handler;

    public MainThreadExecutor() {
        super();
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void execute(Runnable r) {

        // Posted even when called from the main thread, so the task runs later.
        handler.post(r);
    }

    // ------------------------ Companion ------------------------
    private static MainThreadExecutor instance;  // static instance

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() { }

        public final MainThreadExecutor getInstance() {
            if (instance == null) {
                instance = new MainThreadExecutor();
            }
            return instance;
        }
    }
}
