/*
 * Samples each shared interpolator at a few inputs to pin its shape: identity for linear, t
 * squared for accelerate (0.5 gives 0.25), above the diagonal for decelerate, below zero early for
 * anticipate, and ending at 1 for anticipate and bounce.
 */
package ui.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterpolatorsTest {

    @Test
    public void eachCurveHasItsShape() {
        assertEquals(0.3f, Interpolators.linearInterpolator.getInterpolation(0.3f), 1e-6);
        assertEquals(0.25f, Interpolators.accelerateInterpolator.getInterpolation(0.5f), 1e-6);
        assertTrue(Interpolators.decelerateInterpolator.getInterpolation(0.5f) > 0.5f);
        assertTrue(Interpolators.anticipateInterpolator.getInterpolation(0.2f) < 0f);
        assertEquals(1f, Interpolators.anticipateInterpolator.getInterpolation(1f), 1e-6);
        assertEquals(1f, Interpolators.bounceInterpolator.getInterpolation(1f), 1e-3);
        // Bounce is lower at 0.5 than at 0.3, so the curve falls back between them instead of
        // climbing steadily.
        assertTrue(Interpolators.bounceInterpolator.getInterpolation(0.5f) < Interpolators.bounceInterpolator.getInterpolation(0.3f));
    }
}
