package interpolators;

import android.view.animation.AccelerateInterpolator;

/**
 * Starts slowly and speeds up: t squared.
 */
public class AccelerateCurveInterpolator extends AccelerateInterpolator {
}
