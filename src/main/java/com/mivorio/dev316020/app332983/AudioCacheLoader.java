/*
 * Runs on the IntentService worker thread. It reads the named file into memory, unmarshalls the
 * bytes into a Parcel and rebuilds the map through AudioCacheMap.CREATOR. Every intent gets
 * exactly one broadcast, sent only to this package and carrying the file name.
 */
package com.mivorio.dev316020.app332983;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the private file FILENAME and answers
 * AudioCacheService with LOADED and the map. No file yet (the first run) loads an empty map; a
 * file that cannot be read is an ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FILENAME");
        Intent broadcast = new Intent("com.mivorio.dev316020.app332983.AudioCacheLoader.broadcast.LOADED");
        try {
            broadcast.putExtra("com.mivorio.dev316020.app332983.extra.AUDIO_CACHE", read(fileName));
        } catch (FileNotFoundException e) {
            broadcast.putExtra("com.mivorio.dev316020.app332983.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | RuntimeException e) {
            broadcast.setAction("com.mivorio.dev316020.app332983.AudioCacheLoader.broadcast.ERROR");
        }
        // Category and package are set on every outcome, so only receivers inside this app that
        // accept the default category get the answer.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    private AudioCacheMap read(String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = openFileInput(fileName);
        try {
            byte[] chunk = new byte[8192];
            // Copies the file in 8192-byte chunks until read returns -1 at the end of the file.
            for (int n; (n = in.read(chunk)) != -1; ) {
                bytes.write(chunk, 0, n);
            }
        } finally {
            // Closed in finally, so a read error does not leave the stream open.
            in.close();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the read position at the end of the data, so it has to be rewound
            // before the map is read.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // The Parcel goes back to its pool even when createFromParcel throws.
            parcel.recycle();
        }
    }
}
