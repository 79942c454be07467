/*
 * Removes child from parent once the animation it listens to ends, so the view stays attached
 * while it animates; start and repeat events are ignored.
 */
package g.app.gl.al.activity

import android.view.ViewGroup
import android.view.animation.Animation

class ViewRemovalListener internal constructor(private val parent: ViewGroup, 
                                                private val child: ViewGroup) : 
                                                    Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation) { parent.removeView(child) }
    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationStart(animation: Animation) {}
}
