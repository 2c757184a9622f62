/*
 * Animation listener that acts only when the animation ends, hiding the view it was given.
 */
package com.mivorio.dev316020.app332983;

import android.view.View;
import android.view.animation.Animation;

/**
 * Stand-in for the ads (not rebuilt): hides the banner once it has slid out.
 */
final class SlideOutListener implements Animation.AnimationListener {
    private final View view;

    SlideOutListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the view also stops taking layout space once the slide
        // finishes.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
