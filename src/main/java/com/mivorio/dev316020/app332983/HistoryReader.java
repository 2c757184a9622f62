/*
 * Reads the history file, turns every historical-record element into a HistoryRecord, and swaps
 * the whole list into model.history while holding model.lock. Only after that swap does it post
 * pruning and sorting to model.handler, so those steps always see the complete list. Anyone who
 * reads the history must hold the same lock. If the file exists but cannot be parsed, the error is
 * only logged and model.history stays exactly as it was.
 */
package com.mivorio.dev316020.app332983;

import android.content.ComponentName;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the model's history file, replaces its history with it, and then has the model prune
 * and sort on its handler's thread. A missing file means no history yet.
 */
final class HistoryReader implements Runnable {
    private final ChooserHistoryModel model;

    HistoryReader(ChooserHistoryModel model, byte unused) {
        this.model = model;
    }

    @Override
    public void run() {
        FileInputStream in;
        try {
            in = model.context.openFileInput(model.historyFileName);
        } catch (FileNotFoundException e) {
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // Records are collected in a local list first, so a failure part way through the file
            // leaves model.history untouched.
            List<HistoryRecord> records = new ArrayList<HistoryRecord>();
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "historical-record".equals(parser.getName())) {
                    // A missing or non-numeric time or weight makes parseLong or parseFloat throw
                    // a RuntimeException. The catch below handles it and the whole file is
                    // dropped. A malformed activity string makes unflattenFromString return null,
                    // and the record then holds a null activity.
                    records.add(new HistoryRecord(
                            ComponentName.unflattenFromString(parser.getAttributeValue(null, "activity")),
                            Long.parseLong(parser.getAttributeValue(null, "time")),
                            Float.parseFloat(parser.getAttributeValue(null, "weight"))));
                }
            }
            synchronized (model.lock) {
                model.history.clear();
                model.history.addAll(records);
            }
            // Pruning and sorting are posted here instead of being run directly. That way they run
            // on the handler's thread, after the lock used for the swap has been released.
            model.handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (model.lock) {
                        model.pruneHistory();
                        model.sortActivities();
                    }
                }
            });
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            android.util.Log.e(ChooserHistoryModel.TAG, "Error reading history file " + model.historyFileName, e);
        } finally {
            try {
                // in is never null here, because a failed open has already returned above.
                in.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
