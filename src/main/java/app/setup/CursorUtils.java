/*
 * Answers whether a Cursor has rows: isEmpty is true when getCount is zero or below, or when
 * getCount throws, which is logged; isNotEmpty and hasRows both return its negation.
 */
package app.setup;

import android.database.Cursor;

import app.gl.launcher.ErrorLogger;

import org.jetbrains.annotations.NotNull;

public abstract class CursorUtils {
    public static boolean isEmpty(@NotNull Cursor cursor) {
        try {
            return cursor.getCount() <= 0;
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logError(e);
            return true;
        }
    }

    public static boolean isNotEmpty(@NotNull Cursor cursor) {
        return !isEmpty(cursor);
    }

    public static boolean hasRows(@NotNull Cursor cursor) {
        return isNotEmpty(cursor);
    }
}
