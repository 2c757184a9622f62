/*
 * BannerAdView that shows nothing: every override reports disabled or failure, returning false, a
 * null view, or a layout and stub id of 0.
 */
package com.mivorio.dev316020.app332983;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdBanner extends BannerAdView {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    public final boolean showIn(Activity activity) {
        return false;
    }

    @Override
    public final boolean showAnimated(Activity activity, ViewGroup container, AdLayoutParams layoutParams) {
        return false;
    }

    @Override
    public final View inflateView(LayoutInflater inflater) {
        // Callers receive null here instead of an inflated view, so there is nothing to add to a
        // layout.
        return null;
    }

    @Override
    protected final boolean onViewInflated(View view) {
        return false;
    }

    @Override
    protected final int getLayoutId() {
        return 0;
    }

    @Override
    protected final int getStubId() {
        return 0;
    }
}
