/*
 * Turns an icon height and a size level into a badge radius in pixels, and the static overload
 * lets Java callers pick the default level through a bit mask. A 100 px icon at level 4 gives
 * 100*4/20 = 20 px, and the floor of 1 keeps very small icons at 1 px.
 */
package app.gl.launcher

import kotlin.math.max

/** Unread badge geometry: the badge radius for an icon of a given height. */
object UnreadBadgeStyle {
    /**
     * Exposes the object itself to Java callers as a plain static field.
     */
    @JvmField val instance = this

    /** The badge size level used when a caller gives none (DbUpgrader's UNREADBADGESIZE default). */
    private const val DEFAULT_SIZE = 4

    /** Radius in px of the badge on an icon [imageHeight] px high: size/20 of the height, at least 1. */
    fun calcRadius(imageHeight: Int, size: Int): Int = max(1, imageHeight * size / 20)

    /**
     * The form the Java callers use: (style, imageHeight, size, mask, unused); bit 2 of mask
     * means "no size given", so the default size is used.
     */
    @JvmStatic
    fun calcRadius(style: UnreadBadgeStyle, imageHeight: Int, size: Int, mask: Int, unused: Any?): Int =
        style.calcRadius(imageHeight, if (mask and 2 != 0) DEFAULT_SIZE else size)
}
