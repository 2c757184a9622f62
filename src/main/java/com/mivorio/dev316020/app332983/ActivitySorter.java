/*
 * A single sort over activities and history records; any result can only come back through the
 * passed list.
 */
package com.mivorio.dev316020.app332983;

import java.util.List;

/**
 * Orders the activities by the choice history.
 */
interface ActivitySorter {
    void sort(List<ResolvedActivity> activities, List<HistoryRecord> history);
}
