/*
 * Sets a day-of-month badge drawable on an AppItem from another app's resources, and loads mutable
 * drawables by resource id. loadAppIcon reads the item's sort order as the id of a typed array in
 * the package named by its resolved key, takes the entry for today's date, stores that day in
 * prefs under TODAY_DATE, and releases the array.
 */
package app.setup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import app.gl.launcher.AppItem;
import app.gl.launcher.ErrorLogger;
import app.gl.launcher.LauncherStore;

import java.util.Calendar;

public final class IconLoader {

    public static final Companion Companion = new Companion();

    private final Context context;

    // Constructor
    public IconLoader(Context context) {
        super();
        this.context = context;
    }

    /**
     * Loads the correct date badge for calendar apps
     */
    public boolean loadAppIcon(AppItem item) {
        // Values below 1 are treated as having no array, and no badge is set.
        if (item.getSortOrder() < 1) return false;

        TypedArray iconArray;
        try {
            PackageManager pm = context.getPackageManager();
            String resolvedKey = item.getResolvedKey();
            iconArray = pm.getResourcesForApplication(resolvedKey).obtainTypedArray(item.getSortOrder());
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e); // log error
            return false;
        }


        int date = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int storedDate = LauncherStore.INSTANCE.getPrefs().getInt("TODAY_DATE", -1);
        // Entries are zero-based, so the 15th of the month uses index 14.
        int index = date - 1;

        // Writes only when the stored day differs, which avoids a prefs edit on every call.
        if (storedDate != date) {
            LauncherStore.INSTANCE.getPrefs().edit().putInt("TODAY_DATE", date).apply();
        }

        try {
            Drawable d = iconArray.getDrawable(index);
            item.setBadgeIcon(d);
        }catch (Exception e){
            ErrorLogger.INSTANCE.logError(e);
            // Recycled on both paths so the array is given back before returning.
            iconArray.recycle();
            return false;
        }
        iconArray.recycle();

        return true;
    }

    /**
     * Companion object equivalent
     */
    public static final class Companion {

        private Companion() { }

        /**
         * Returns a mutable copy of the drawable
         */
        public final Drawable getMutableDrawable(Context ctx, int resId) {

        Drawable icon = ctx.getDrawable(resId);
            // mutate gives this drawable its own state, so changes such as tinting do not reach
            // other drawables loaded from the same resource.
            return icon.mutate();
        }
    }

    // Instance getter for icon
    public Drawable getIcon(int resId) {
        return Companion.getMutableDrawable(context, resId);
    }
}
