/*
 * Recomputes every activity's weight from scratch on each sort. It walks the history from its end,
 * so the last records get the largest multiplier. The ordering itself comes from
 * ResolvedActivity's own comparison through Collections.sort.
 */
package com.mivorio.dev316020.app332983;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weighs each activity by the records of its package, the newest counting most (each older
 * matching record counts 0.95 times the one after it), and sorts the heaviest first.
 */
final class DefaultActivitySorter implements ActivitySorter {
    /**
     * Reused between calls and cleared at the start of each sort. When two activities share a
     * package, the later one in the list replaces the earlier, and only that one gains weight.
     */
    private final Map<String, ResolvedActivity> packageNameToActivity = new HashMap<String, ResolvedActivity>();

    DefaultActivitySorter(ChooserHistoryModel model, byte unused) {
    }

    @Override
    public void sort(List<ResolvedActivity> activities, List<HistoryRecord> history) {
        packageNameToActivity.clear();
        for (ResolvedActivity activity : activities) {
            activity.weight = 0.0f;
            packageNameToActivity.put(activity.resolveInfo.activityInfo.packageName, activity);
        }

        float multiplier = 1.0f;
        // Example: three matching records of weight 1, newest last, add 1, 0.95 and 0.9025.
        // Records whose package is not in the list are skipped and do not shrink the multiplier.
        for (int i = history.size() - 1; i >= 0; i--) {
            HistoryRecord record = history.get(i);
            ResolvedActivity activity = packageNameToActivity.get(record.activity.getPackageName());
            if (activity != null) {
                activity.weight += record.weight * multiplier;
                multiplier *= 0.95f;
            }
        }

        Collections.sort(activities);
    }
}
