/*
 * Shares one instance each of five standard Android time interpolators as static constants, built
 * once at class initialization so animations can reuse them.
 */
package ui.animation;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public abstract class Interpolators {

    public static final TimeInterpolator accelerateInterpolator;
    public static final TimeInterpolator anticipateInterpolator;
    public static final TimeInterpolator bounceInterpolator;
    public static final TimeInterpolator decelerateInterpolator;
    public static final TimeInterpolator linearInterpolator;

    static {
        // All use default constructors, so default factors apply: at input 0.5 the accelerate one
        // returns 0.25 and the decelerate one returns 0.75.
        linearInterpolator = new LinearInterpolator();
        bounceInterpolator = new BounceInterpolator();
        anticipateInterpolator = new AnticipateInterpolator();
        accelerateInterpolator = new AccelerateInterpolator();
        decelerateInterpolator = new DecelerateInterpolator();
    }

}
