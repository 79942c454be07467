/*
 * Holds the string keys under which gestures are stored and looked up, including alias getters for
 * the same keys. The two-finger variants are built by appending LauncherStore's suffix to the
 * one-finger keys. getDirection maps a fling to one of the four one-finger keys or to noswipe.
 */
package app.setup

import android.view.MotionEvent
import app.gl.launcher.LauncherStore
import kotlin.math.abs

/**
 * Gesture keys: each names a gesture's row in the swipe table (column type) and its preferences
 * (key = label, key + "cna" = action), as DbUpgrader writes them; and the direction of a fling.
 */
object SwipeDirections {
    @JvmField val instance = this

    val tap = "doubletap"
    val swipeUp = "swipeup"
    val swipeDown = "swipedown"
    val swipeLeft = "swipeleft"
    val swipeRight = "swiperight"
    /**
     * The short names are getters over the same strings, so either spelling finds the same row.
     */
    val up get() = swipeUp
    val down get() = swipeDown
    val left get() = swipeLeft
    val right get() = swipeRight

    /** Two-finger swipes: the one-finger key with LauncherStore's second-gesture suffix. */
    val swipeUpMulti get() = swipeUp + LauncherStore.secondTag
    val swipeDownMulti get() = swipeDown + LauncherStore.secondTag
    val swipeLeftMulti get() = swipeLeft + LauncherStore.secondTag
    val swipeRightMulti get() = swipeRight + LauncherStore.secondTag
    /** The two-finger swipes, deleted as one set by DbUpgrader. */
    val type1 get() = swipeUpMulti
    val type2 get() = swipeDownMulti
    val type3 get() = swipeLeftMulti
    val type4 get() = swipeRightMulti

    /** A one-finger swipe down that starts low on the screen while the status bar shows. */
    val swipeDownStatusBar = "swipedownstatusbar"
    /** A fling with no direction. */
    val noSwipe = "noswipe"

    /** The home screen and the user picture, as the "package" of the gestures made on them. */
    val home = "home"
    val userKey = "user"
    /** What a swipe of any direction on the user picture asks for. */
    val defaultAction = "default"

    /**
     * The swipe key of the fling from [e1] to [e2] along its dominant axis: the distance moved, or
     * the velocity when the pointer did not move; [noSwipe] when neither gives a direction.
     */
    fun getDirection(e1: MotionEvent, e2: MotionEvent, vx: Float, vy: Float): String {
        var dx = e2.x - e1.x
        var dy = e2.y - e1.y
        // A fling that ends where it started still carries a velocity, so the velocity decides the
        // direction instead.
        if (dx == 0f && dy == 0f) {
            dx = vx
            dy = vy
        }
        return when {
            dx == 0f && dy == 0f -> noSwipe
            // A tie between the axes goes to the vertical branch, and screen y grows downward. For
            // example, dx -30 and dy 10 give swipeleft, while dx 10 and dy -10 give swipeup.
            abs(dx) > abs(dy) -> if (dx > 0) swipeRight else swipeLeft
            else -> if (dy > 0) swipeDown else swipeUp
        }
    }
}
