/*
 * Pairs a ResolveInfo with a mutable weight; sorting looks only at the weight.
 */
package com.mivorio.dev316020.app332983;

import android.content.pm.ResolveInfo;

/**
 * An activity that can handle the model's intent, with the weight its choice history gives it.
 */
final class ResolvedActivity implements Comparable<ResolvedActivity> {
    final ResolveInfo resolveInfo;
    float weight;

    ResolvedActivity(ChooserHistoryModel model, ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    /** Heavier activities sort first. */
    @Override
    public int compareTo(ResolvedActivity another) {
        // Example: weights 2.0 and 0.5 give Float.compare(0.5, 2.0) < 0, so the 2.0 entry sorts
        // first.
        return Float.compare(another.weight, weight);
    }
}
