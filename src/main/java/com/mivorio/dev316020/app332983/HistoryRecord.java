/*
 * An immutable value holding one chosen activity, its time and its weight. Two records are equal
 * only when all three fields match, and weights are compared by bit pattern so that equals and
 * hashCode agree.
 */
package com.mivorio.dev316020.app332983;

import android.content.ComponentName;

/**
 * One choice of an activity: which one, when, and how much it counts.
 */
final class HistoryRecord {
    final ComponentName activity;
    final long time;
    final float weight;

    HistoryRecord(ComponentName activity, long time, float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HistoryRecord)) {
            return false;
        }
        HistoryRecord other = (HistoryRecord) obj;
        return EqualityUtils.areObjectsEqual(activity, other.activity) && EqualityUtils.areLongsEqual(time, other.time)
                && Float.floatToIntBits(weight) == Float.floatToIntBits(other.weight);
    }

    @Override
    public int hashCode() {
        int result = activity == null ? 0 : activity.hashCode();
        // The 64-bit time is folded into 32 bits by XOR-ing its two halves. The weight is hashed
        // by the same bits equals compares, so NaN equals NaN but 0.0f differs from -0.0f.
        result = 31 * result + (int) (time ^ (time >>> 32));
        return 31 * result + Float.floatToIntBits(weight);
    }
}
