/*
 * Registers and unregisters the launcher's broadcast receivers and LauncherApps callback, all held
 * in LauncherStore. A static flag makes repeated registerReceivers calls do nothing until
 * unregisterReceivers clears it.
 */
package app.gl.launcher;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class ReceiverRegistry {

    /**
     * Shared single instance; the private constructor prevents creating others.
     */
    public static final ReceiverRegistry instance = new ReceiverRegistry();

    /**
     * Reset by unregisterReceivers, so the next registerReceivers registers again.
     */
    private static boolean receiversRegistered;

    private ReceiverRegistry() { }

    /**
     * Register all system receivers only once.
     */
    public final void registerReceivers(Application application) {
        if (receiversRegistered) return;

        registerScreenReceiver(application);
        registerBadgeReceiver(application);
        registerProfileReceiver(application);
        LauncherStore.INSTANCE.getLauncherApps().registerCallback(LauncherStore.INSTANCE.getLauncherCallback());

        // Set only after all four succeed; if one throws, the next call starts over from the
        // first.
        receiversRegistered = true;
    }

    /**
     * Unregister receivers.
     */
    public final void unregisterReceivers(Context context) {
        // The flag is cleared before the unregister calls, so the next registerReceivers registers
        // everything again; all four calls share one try, so the first that throws skips the rest.
        receiversRegistered = false;
        try {
            LauncherStore store = LauncherStore.INSTANCE;
            context.unregisterReceiver(store.getScreenOnReceiver());
            context.unregisterReceiver(store.getBadgeReceiver());
            context.unregisterReceiver(store.getServiceReceiver());
            store.getLauncherApps().unregisterCallback(store.getLauncherCallback());
        }
        catch (Exception unused) {
            // ignored
        }
    }

    private void registerScreenReceiver(Application application) {
        IntentFilter screenIntent = new IntentFilter();
        screenIntent.addAction(Intent.ACTION_SCREEN_ON);
        application.registerReceiver(LauncherStore.INSTANCE.getScreenOnReceiver(), screenIntent);
    }

    private void registerBadgeReceiver(Application application) {
        LauncherStore store = LauncherStore.INSTANCE;

        IntentFilter badgeIntent = new IntentFilter();
        badgeIntent.addAction("g.app.gl.al.NOTIFICATION_COUNT");
        badgeIntent.addAction("g.app.gl.al.NOTIFICATION_COUNT_REMOVED");
        badgeIntent.addAction("android.intent.action.BADGE_COUNT_UPDATE");
        // From API 33 the badge receiver is registered exported so broadcasts from other apps can
        // reach it; earlier levels use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(store.getBadgeReceiver(), badgeIntent, Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(store.getBadgeReceiver(), badgeIntent);
        }
    }

    private void registerProfileReceiver(Application application) {
        LauncherStore store = LauncherStore.INSTANCE;

        IntentFilter profileIntent = new IntentFilter();
        profileIntent.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
        profileIntent.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);

        // The available, unavailable and unlocked profile actions exist only from API 24; added
        // and removed are included on every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            profileIntent.addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE);
            profileIntent.addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE);
            profileIntent.addAction(Intent.ACTION_MANAGED_PROFILE_UNLOCKED);
        }
        // The screen and profile receivers use the two-argument registerReceiver on every API
        // level.
        application.registerReceiver(store.getServiceReceiver(), profileIntent);
    }
}
