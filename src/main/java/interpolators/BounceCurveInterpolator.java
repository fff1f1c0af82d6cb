package interpolators;

import android.view.animation.BounceInterpolator;

/**
 * Reaches the end and bounces back against it a few times before settling.
 */
public class BounceCurveInterpolator extends BounceInterpolator {
}
