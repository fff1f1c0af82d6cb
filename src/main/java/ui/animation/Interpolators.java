package ui.animation;

import interpolators.AccelerateCurveInterpolator;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * One shared instance per curve, created when the class loads, so every caller gets the same
 * object.
 */
public abstract class Interpolators {

    public static final TimeInterpolator accelerateInterpolator;
    public static final TimeInterpolator anticipateInterpolator;
    public static final TimeInterpolator bounceInterpolator;
    public static final TimeInterpolator decelerateInterpolator;
    public static final TimeInterpolator linearInterpolator;

    static {
        // Linear and decelerate come from the platform; the other three are custom curve classes.
        linearInterpolator = new LinearInterpolator();
        bounceInterpolator = new interpolators.BounceCurveInterpolator();
        anticipateInterpolator = new interpolators.AnticipateCurveInterpolator();
        accelerateInterpolator = new AccelerateCurveInterpolator();
        decelerateInterpolator = new DecelerateInterpolator();
    }

}
