package interpolators;

import android.view.animation.AnticipateInterpolator;

/**
 * Moves back a little first, then forward to the end.
 */
public class AnticipateCurveInterpolator extends AnticipateInterpolator {
}
