/*
 * Factory methods that return new alpha animations fading a view fully out or fully in over 500
 * ms. Each call returns a separate Animation instance.
 */
package qa.isc.ISCDispatcher.helpers;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationHelper {

    private static final float VISIBLE = 1.0f;
    private static final float INVISIBLE = 0.0f;
    private static final int HALF_A_SECOND = 500;

    /**
     * Creates a half-second fade-out animation.
     */
    public static Animation createFadeoutAnimation() {

        Animation anim = new AlphaAnimation(VISIBLE, INVISIBLE);

        anim.setDuration(HALF_A_SECOND);

        return anim;
    }

    /**
     * Mirror of the fade-out: alpha goes from 0 to 1 over the same half second.
     */
    public static Animation createFadeInAnimation() {

        Animation anim = new AlphaAnimation(INVISIBLE, VISIBLE);

        anim.setDuration(HALF_A_SECOND);

        return anim;
    }

}
