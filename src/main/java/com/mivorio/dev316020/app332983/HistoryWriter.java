/*
 * Copies model.history while holding model.lock, then writes the copy outside the lock. The output
 * is one historical-records XML document in the model's private history file. It uses the same
 * element and attribute names that HistoryReader parses. Because the lock is held only for the
 * copy, file I/O never blocks other users of the history. A write error is only logged.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a copy of the model's history to its history file.
 */
final class HistoryWriter implements Runnable {
    private final ChooserHistoryModel model;

    HistoryWriter(ChooserHistoryModel model, byte unused) {
        this.model = model;
    }

    @Override
    public void run() {
        List<HistoryRecord> records;
        synchronized (model.lock) {
            records = new ArrayList<HistoryRecord>(model.history);
        }
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any earlier contents instead of appending, so every run writes
            // the whole history.
            out = model.context.openFileOutput(model.historyFileName, Context.MODE_PRIVATE);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, null);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "historical-records");
            for (HistoryRecord record : records) {
                serializer.startTag(null, "historical-record");
                serializer.attribute(null, "activity", record.activity.flattenToString());
                // Time and weight are written as decimal text from String.valueOf. Long.parseLong
                // and Float.parseFloat read that text back to the same values.
                serializer.attribute(null, "time", String.valueOf(record.time));
                serializer.attribute(null, "weight", String.valueOf(record.weight));
                serializer.endTag(null, "historical-record");
            }
            serializer.endTag(null, "historical-records");
            serializer.endDocument();
        } catch (IOException e) {
            android.util.Log.e(ChooserHistoryModel.TAG, "Error writing history file " + model.historyFileName, e);
        } finally {
            // out is still null when openFileOutput itself threw.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }
}
