/*
 * Runs on the IntentService worker. The map is written into a Parcel, and its marshalled bytes
 * replace the private file in the format AudioCacheLoader reads back. Exactly one broadcast goes
 * out per intent, sent only to this package and carrying the file name.
 */
package com.mivorio.dev316020.app332983;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the intent (extra AUDIO_CACHE) to the app's private file FILENAME
 * and answers AudioCacheService with SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FILENAME");
        AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev316020.app332983.extra.AUDIO_CACHE");
        // Starts as ERROR and becomes SAVED only after the write and the close both succeed, so
        // every other exit reports an error.
        String action = "com.mivorio.dev316020.app332983.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            Parcel parcel = Parcel.obtain();
            try {
                map.writeToParcel(parcel, 0);
                // MODE_PRIVATE replaces any earlier file instead of appending to it.
                FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                action = "com.mivorio.dev316020.app332983.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // answered with ERROR
            } finally {
                // The Parcel goes back to its pool on success and on failure alike.
                parcel.recycle();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
