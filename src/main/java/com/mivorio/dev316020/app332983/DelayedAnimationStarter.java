/*
 * Starts a stored animation on a stored view when run, so the start can be deferred by posting
 * this runnable; it runs on whichever thread executes it.
 */
package com.mivorio.dev316020.app332983;

import android.view.View;
import android.view.animation.Animation;

/**
 * Stand-in for the ads (not rebuilt): starts the banner's slide-out when posted.
 */
final class DelayedAnimationStarter implements Runnable {
    private final View view;
    private final Animation animation;

    DelayedAnimationStarter(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
