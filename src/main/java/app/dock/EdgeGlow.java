/*
 * Draws and animates an overscroll glow: a clipped, semi-transparent disc segment whose opacity
 * follows currentDistance and whose height follows currentPull. onPull and onRelease set a state,
 * a start time, a duration and start/target pairs for distance and pull. Each draw calls
 * updateAnimation, which blends between those pairs and moves the state on when the time runs out:
 * pull to decay to recede to idle, and absorb to recede. Until setSize runs, the bounds are empty
 * and the scale is zero, so nothing shows.
 */
package app.dock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public final class EdgeGlow {
    public static final Companion Companion = new Companion();
    private static final float MIN_PULL = 0.0f;
    private static final int RECEDE_TIME_MS = 600;
    private static final int PULL_TIME_MS = 167;
    private static final int PULL_DECAY_TIME_MS = 2000;
    private static final float MAX_ALPHA = 0.5f;
    private static final float EPSILON = 0.001f;
    private static final double ANGLE_RAD = 0.6283185307179586;
    private static final float ANGLE_SIN = (float) Math.sin(ANGLE_RAD);
    private static final float ANGLE_COS = (float) Math.cos(ANGLE_RAD);
    private static final float RADIUS_FACTOR = 0.5f;
    private static final int MAX_ABSORB_COUNT = 6;
    private static final float PULL_GAIN = 0.8f;
    private static final int STATE_ABSORB = 2;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_PULL_DECAY = 4;
    private static final int STATE_RECEDE = 3;
    /**
     * Signed sum of deltaDistance since the last onRelease; its magnitude drives the glow height.
     */
    private float accumulatedPull;
    /**
     * Length in milliseconds of the current phase; updateAnimation divides the elapsed time by it.
     */
    private float duration;
    private int state = STATE_IDLE;
    private float pullOffset = 0.5f;
    private float pullCenter = 0.5f;
    private final Rect bounds = new Rect();
    private final Paint paint = new Paint();
    private final Interpolator interpolator = new DecelerateInterpolator();
    private float startDistance;
    private float targetDistance;
    private float startPull;
    private float targetPull;
    private long startTime;
    private float currentDistance;
    private float currentPull;
    /**
     * Both are set by setSize: targetRadius is the disc radius, and baseGlowScale is the vertical
     * scale at full pull.
     */
    private float targetRadius;
    private float baseGlowScale;

    public static final class Companion {
        private Companion() {
        }
    }

    public EdgeGlow(Context context) {
        this.paint.setAntiAlias(true);
        // Each draw replaces the alpha with 255 * currentDistance, so only the RGB part of this
        // color lasts.
        this.paint.setColor(16777215);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    public static void onPullDefault(EdgeGlow edgeGlow, float deltaDistance, float displacement, int mask, Object unused) {
        // When mask has the 2 bit set, the displacement is forced to the centre, 0.5; otherwise
        // the given value goes through.
        if ((mask & 2) != 0) {
            displacement = 0.5f;
        }
        edgeGlow.onPull(deltaDistance, displacement);
    }

    private final void updateAnimation() {
        // Elapsed fraction of the phase, capped at 1. For example, 84 ms into a 167 ms pull gives
        // about 0.503, which the decelerate curve 1 - (1 - t)^2 turns into about 0.753.
        float progress = Math.min((AnimationUtils.currentAnimationTimeMillis() - this.startTime) / this.duration, 1.0f);
        float interpolation = this.interpolator.getInterpolation(progress);
        float distanceStart = this.startDistance;
        // Linear blend from start to target by the eased value; going from 0.5 toward 0 at 0.753
        // gives about 0.124.
        this.currentDistance = distanceStart + ((this.targetDistance - distanceStart) * interpolation);
        float pullStart = this.startPull;
        this.currentPull = pullStart + ((this.targetPull - pullStart) * interpolation);
        // Halves the gap to pullCenter on each call: from 0.5 toward 0.9 it goes to 0.7, then 0.8.
        this.pullOffset = (this.pullOffset + this.pullCenter) / 2;
        // The small tolerance lets a phase end even when the float division stops just short of 1.
        if (progress >= 1.0f - EPSILON) {
            int currentState = this.state;
            // Absorb and pull each chain into a new timed phase that runs from the current values
            // down to zero, with the clock restarted.
            if (currentState == STATE_ABSORB) {
                this.state = STATE_RECEDE;
                this.startTime = AnimationUtils.currentAnimationTimeMillis();
                this.duration = RECEDE_TIME_MS;
                this.startDistance = this.currentDistance;
                this.startPull = this.currentPull;
                this.targetDistance = 0.0f;
                this.targetPull = 0.0f;
                return;
            }
            if (currentState == STATE_PULL) {
                this.state = STATE_PULL_DECAY;
                this.startTime = AnimationUtils.currentAnimationTimeMillis();
                this.duration = PULL_DECAY_TIME_MS;
                this.startDistance = this.currentDistance;
                this.startPull = this.currentPull;
                this.targetDistance = 0.0f;
                this.targetPull = 0.0f;
                return;
            }
            // Decay moves to recede without restarting the clock, so progress is still 1 on the
            // next call and recede then drops to idle.
            if (currentState == STATE_PULL_DECAY) {
                this.state = STATE_RECEDE;
            } else if (currentState == STATE_RECEDE) {
                this.state = STATE_IDLE;
            }
        }
    }

    public final boolean draw(Canvas canvas) {
        // Advances the animation first, so each frame reads fresh values.
        updateAnimation();
        boolean finished = false;
        int saveCount = canvas.save();
        float cx = this.bounds.centerX();
        // bounds.height() is at most r(1 - cos), which is below targetRadius. That puts the centre
        // above the top edge, so only the disc's lower cap falls inside the clip.
        float cy = this.bounds.height() - this.targetRadius;
        // Squashes the glow vertically about the top edge. A pull above 1 is capped, and a zero
        // pull or zero scale flattens it to nothing.
        canvas.scale(1.0f, Math.min(this.currentPull, 1.0f) * this.baseGlowScale, cx, 0.0f);
        canvas.clipRect(this.bounds);
        // onPull caps currentDistance at 0.5, so a pull-driven alpha tops out at 127.
        this.paint.setAlpha((int) (255 * this.currentDistance));
        canvas.drawCircle(cx, cy, this.targetRadius, this.paint);
        // Restores the matrix and clip so the scale and clip do not leak into later drawing.
        canvas.restoreToCount(saveCount);
        // Recede ends once the pull is exactly zero; this final frame still reports true.
        if (this.state == STATE_RECEDE && this.currentPull == 0.0f) {
            this.state = STATE_IDLE;
            finished = true;
        }
        // True while any phase runs; false only when idle and nothing finished this frame.
        return this.state != STATE_IDLE || finished;
    }

    public final void reset() {
        // Only the state changes. Distance, pull and timing stay as they are, and the next onPull
        // builds on currentDistance.
        this.state = STATE_IDLE;
    }

    public final boolean isFinished() {
        return this.state == STATE_IDLE;
    }

    public final void onPull(float deltaDistance, float displacement) {
        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        this.pullCenter = displacement;
        int currentState = this.state;
        // During decay, pulls are ignored until its 2000 ms run out; pullCenter has already been
        // updated.
        if (currentState == STATE_PULL_DECAY && currentAnimationTimeMillis - this.startTime < this.duration) {
            return;
        }
        if (currentState != STATE_PULL) {
            this.currentPull = Math.max(MIN_PULL, this.currentPull);
        }
        this.state = STATE_PULL;
        this.startTime = currentAnimationTimeMillis;
        this.duration = PULL_TIME_MS;
        // Deltas of opposite sign cancel here, so pulling back shrinks the height while the
        // opacity below still grows by the absolute delta.
        this.accumulatedPull += deltaDistance;
        float abs = Math.abs(deltaDistance);
        // Opacity rises by 0.8 of each delta, capped at 0.5: from 0.1, a delta of 0.2 gives 0.26.
        this.currentDistance = this.startDistance = Math.min(MAX_ALPHA, this.currentDistance + (abs * PULL_GAIN));
        float pull = this.accumulatedPull;
        if (pull == 0.0f) {
            this.startPull = 0.0f;
            this.currentPull = 0.0f;
        } else {
            // Height comes from the accumulated pull and the bounds height: 0.05 with height 100
            // gives 1/sqrt(5) ≈ 0.447, then (1 - 0.447 - 0.3) / 0.7 ≈ 0.361. A zero height makes
            // the root zero and the reciprocal infinite, so the max yields 0.
            this.currentPull = this.startPull = (float) (Math.max(0.0d, 1.0d - (1 / Math.sqrt(Math.abs(pull) * this.bounds.height())) - 0.3d) / 0.7d);
        }
        // Targets equal the current values, so the pull phase holds steady for 167 ms before
        // updateAnimation starts the decay.
        this.targetDistance = this.currentDistance;
        this.targetPull = this.currentPull;
    }

    public final void onRelease() {
        // The accumulator always clears, so the next gesture's height starts from zero.
        this.accumulatedPull = 0.0f;
        int currentState = this.state;
        // Only an active or decaying pull recedes; idle, absorb and an already receding glow are
        // left alone.
        if (currentState == STATE_PULL || currentState == STATE_PULL_DECAY) {
            this.state = STATE_RECEDE;
            this.startDistance = this.currentDistance;
            this.startPull = this.currentPull;
            this.targetDistance = 0.0f;
            this.targetPull = 0.0f;
            this.startTime = AnimationUtils.currentAnimationTimeMillis();
            this.duration = RECEDE_TIME_MS;
        }
    }

    public final void setSize(int width, int height) {
        // This radius makes a chord at the fixed angle span exactly width; glowHeight is that
        // circle's cap height, r(1 - cos).
        float radius = width * RADIUS_FACTOR / ANGLE_SIN;
        float glowHeight = radius - (ANGLE_COS * radius);
        float heightF = height;
        float heightRadius = RADIUS_FACTOR * heightF / ANGLE_SIN;
        this.targetRadius = radius;
        // Both caps scale linearly with their side, so this works out to min(height / width, 1).
        // Width 1000 and height 200 give radius ≈ 850.6, cap ≈ 162.5 and scale 0.2. A width of
        // zero or less leaves the scale at 1.
        this.baseGlowScale = glowHeight > 0.0f ? Math.min((heightRadius - (ANGLE_COS * heightRadius)) / glowHeight, 1.0f) : 1.0f;
        Rect rect = this.bounds;
        // Left and top stay as they are; the bottom is the smaller of height and cap height, 162
        // in that example.
        rect.set(rect.left, rect.top, width, (int) Math.min(heightF, glowHeight));
    }
}
