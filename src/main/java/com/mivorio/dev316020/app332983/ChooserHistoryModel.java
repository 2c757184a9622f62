/*
 * Lists the activities that resolve a given intent and orders them by a weighted record of past
 * choices, with one shared model per history file name. get creates or reuses the model and queues
 * a history read on a single background thread. setIntent loads activities from the package
 * manager. chooseActivity and setDefaultActivity append a HistoryRecord, which trims the history,
 * queues a write and re-sorts. Observers registered on this DataSetObservable hear of list
 * changes, and lock guards the lists and the read/write flags.
 */
package com.mivorio.dev316020.app332983;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ChooserHistoryModel extends DataSetObservable {
    static final String TAG = ChooserHistoryModel.class.getSimpleName();
    private static final Object INSTANCES_LOCK = new Object();
    /**
     * Keyed by the name exactly as passed to get, before any .xml suffix is added.
     */
    private static final Map<String, ChooserHistoryModel> INSTANCES = new HashMap();
    /**
     * A single thread, so queued reads and writes run one at a time in submission order.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    final Object lock = new Object();
    final Handler handler;
    final Context context;
    final String historyFileName;
    private final List<ResolvedActivity> activities = new ArrayList();
    final List<HistoryRecord> history = new ArrayList();
    private Intent intent;
    private ActivitySorter sorter = new DefaultActivitySorter(this, (byte) 0);
    private ChooseActivityListener listener;
    private int maxHistorySize = 50;
    private boolean canReadHistory = true;
    private boolean readHistoryCalled = false;
    boolean historyChanged = true;

    private ChooserHistoryModel(Context context, String fileName) {
        this.handler = new Handler();
        this.context = context.getApplicationContext();
        // For example "share" becomes "share.xml"; an empty or null name is kept as is, and then
        // get and addRecord queue no file reads or writes.
        if (TextUtils.isEmpty(fileName) || fileName.endsWith(".xml")) {
            this.historyFileName = fileName;
        } else {
            this.historyFileName = fileName + ".xml";
        }
    }

    public static ChooserHistoryModel get(Context context, String fileName) {
        ChooserHistoryModel chooserHistoryModel;
        synchronized (INSTANCES_LOCK) {
            chooserHistoryModel = INSTANCES.get(fileName);
            if (chooserHistoryModel == null) {
                chooserHistoryModel = new ChooserHistoryModel(context, fileName);
                INSTANCES.put(fileName, chooserHistoryModel);
            }
            synchronized (chooserHistoryModel.lock) {
                // Both flags start true, so the first get queues a read and sets readHistoryCalled
                // before any caller receives the instance.
                if (chooserHistoryModel.canReadHistory && chooserHistoryModel.historyChanged) {
                    chooserHistoryModel.canReadHistory = false;
                    chooserHistoryModel.readHistoryCalled = true;
                    if (!TextUtils.isEmpty(chooserHistoryModel.historyFileName)) {
                        EXECUTOR.execute(new HistoryReader(chooserHistoryModel, (byte) 0));
                    }
                }
            }
        }
        return chooserHistoryModel;
    }

    private boolean addRecord(HistoryRecord record) {
        boolean added;
        synchronized (this.lock) {
            added = this.history.add(record);
            // A successful add marks the history changed, trims it, queues a write and re-sorts,
            // all while lock is held.
            if (added) {
                this.historyChanged = true;
                pruneHistory();
                // Write the changed history in the background
                synchronized (this.lock) {
                    if (!this.readHistoryCalled) {
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                    if (this.historyChanged) {
                        // With historyChanged now false, a later get queues a read only once
                        // something sets it true again.
                        this.historyChanged = false;
                        this.canReadHistory = true;
                        if (!TextUtils.isEmpty(this.historyFileName)) {
                            EXECUTOR.execute(new HistoryWriter(this, (byte) 0));
                        }
                    }
                }
                sortActivities();
            }
        }
        return added;
    }

    final void sortActivities() {
        synchronized (this.lock) {
            // Without a sorter, or with no activities loaded, nothing is sorted or notified; the
            // sorter sees the history only through a read-only view.
            if (this.sorter != null && !this.activities.isEmpty()) {
                this.sorter.sort(this.activities, Collections.unmodifiableList(this.history));
                notifyChanged();
            }
        }
    }

    /** Drops the oldest records beyond the maximum history size. */
    final void pruneHistory() {
        // Takes no lock itself; addRecord calls it while holding lock.
        List<HistoryRecord> records = this.history;
        // Records are appended, so index 0 is the oldest: with the cap of 50 and 53 records,
        // excess is 3 and the first three are removed.
        int excess = records.size() - this.maxHistorySize;
        if (excess > 0) {
            this.historyChanged = true;
            for (int i = 0; i < excess; i++) {
                records.remove(0);
            }
        }
    }

    public final int getActivityCount() {
        int size;
        synchronized (this.lock) {
            size = this.activities.size();
        }
        return size;
    }

    public final int getActivityIndex(ResolveInfo resolveInfo) {
        List<ResolvedActivity> list = this.activities;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            // Matches by reference rather than by equals, and reads the list without taking lock.
            if (list.get(i).resolveInfo == resolveInfo) {
                return i;
            }
        }
        return -1;
    }

    public final ResolveInfo getActivity(int index) {
        ResolveInfo resolveInfo;
        synchronized (this.lock) {
            resolveInfo = this.activities.get(index).resolveInfo;
        }
        return resolveInfo;
    }

    public final void setIntent(Intent intent) {
        synchronized (this.lock) {
            // Passing the same Intent object again changes nothing; null empties the list and
            // notifies observers directly.
            if (this.intent != intent) {
                this.intent = intent;
                this.activities.clear();
                if (this.intent != null) {
                    List<ResolveInfo> queryIntentActivities = this.context.getPackageManager().queryIntentActivities(this.intent, 0);
                    int size = queryIntentActivities.size();
                    for (int i = 0; i < size; i++) {
                        ResolveInfo resolveInfo = queryIntentActivities.get(i);
                        this.activities.add(new ResolvedActivity(this, resolveInfo));
                    }
                    // Sorting notifies observers, but only when the query found at least one
                    // activity.
                    sortActivities();
                } else {
                    notifyChanged();
                }
            }
        }
    }

    public final void setListener(ChooseActivityListener listener) {
        this.listener = listener;
    }

    public final ResolveInfo getDefaultActivity() {
        ResolveInfo resolveInfo = null;
        synchronized (this.lock) {
            if (!this.activities.isEmpty()) {
                // Null when nothing resolved; otherwise the first entry after sorting.
                resolveInfo = this.activities.get(0).resolveInfo;
            }
        }
        return resolveInfo;
    }

    public final Intent chooseActivity(int index) {
        ResolvedActivity activity = this.activities.get(index);
        ComponentName componentName = new ComponentName(activity.resolveInfo.activityInfo.packageName, activity.resolveInfo.activityInfo.name);
        Intent intent = new Intent(this.intent);
        intent.setComponent(componentName);
        if (this.listener != null) {
            new Intent(intent);
            // A listener returning true takes over the choice: null comes back and no record is
            // added.
            if (this.listener.onChooseActivity()) {
                return null;
            }
        }
        // Each completed choice adds a record of weight 1 at the current time.
        addRecord(new HistoryRecord(componentName, System.currentTimeMillis(), 1.0f));
        return intent;
    }

    public final void setDefaultActivity(int index) {
        ResolvedActivity activity = this.activities.get(index);
        ResolvedActivity defaultActivity = this.activities.get(0);
        // The weight is the first entry's weight minus the chosen one's, plus 5; for example, a
        // first entry of 3.0 and a chosen one of 1.0 give 7.0.
        float weight = defaultActivity != null ? (defaultActivity.weight - activity.weight) + 5.0f : 1.0f;
        addRecord(new HistoryRecord(new ComponentName(activity.resolveInfo.activityInfo.packageName, activity.resolveInfo.activityInfo.name), System.currentTimeMillis(), weight));
    }
}
