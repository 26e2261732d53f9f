/*
 * Creates the error shake from one shared instance. Each call returns a new animation, so two
 * views never share one animation object.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public final class ShakeAnimations {
    public static final ShakeAnimations instance = new ShakeAnimations();

    private ShakeAnimations() {
    }

    /** A short horizontal shake that marks a field in error. */
    public Animation getShakeAnimation(Context context) {
        float distance = 8 * context.getResources().getDisplayMetrics().density;
        TranslateAnimation shake = new TranslateAnimation(0, distance, 0, 0);
        shake.setDuration(400);
        // Four sine cycles in 400 ms, 100 ms each, swing the view out to +8 dp and -8 dp around
        // its resting place.
        shake.setInterpolator(new CycleInterpolator(4));
        return shake;
    }
}
