/*
 * Builds the shared folder icon bitmap each time it is constructed. It loads a drawable through
 * IconLoader and tints it with the FOLDERICCLR colour preference. It then draws it at its
 * intrinsic size into a new bitmap stored in LauncherStore, replacing any earlier bitmap.
 */
package app.gl.launcher;

import app.setup.IconLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class FolderIconRenderer {
    // Draws the folder icon, tinted with the folder colour preference, into the shared folder bitmap
    public FolderIconRenderer(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Drawable drawable = IconLoader.Companion.getMutableDrawable(context, 2131230897);
        LauncherStore launcherStore = LauncherStore.INSTANCE;
        // The preference colour's alpha channel becomes the drawable's alpha, with the same
        // default as the tint when the key is unset.
        drawable.setAlpha(Color.alpha(launcherStore.getPrefs().getInt("FOLDERICCLR", -1761607681)));
        // SRC_ATOP paints the colour only where the drawable already has pixels, so its shape is
        // kept.
        drawable.setColorFilter(launcherStore.getPrefs().getInt("FOLDERICCLR", -1761607681), PorterDuff.Mode.SRC_ATOP);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // ARGB_8888 keeps the transparency around the shape, and the bitmap matches the drawable's
        // intrinsic size exactly.
        launcherStore.setFolderIconBitmap(Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888));
        Bitmap bitmap = launcherStore.getFolderIconBitmap();
        Intrinsics.checkNotNull(bitmap);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        drawable.draw(canvas);
        canvas.save();
    }
}
