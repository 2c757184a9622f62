/*
 * IntentService worker that reads an AudioItem, its asset folder and a sound type from the start
 * intent. It copies the sound into the public folder for that type, registers it with MediaStore,
 * and makes the resulting URI the system default for the type. Every outcome ends in one
 * package-limited broadcast and a long toast. Any IOException or RuntimeException, a null item
 * included, produces the error action and message instead of the success ones.
 */
package com.mivorio.dev316020.app332983;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stores a track where the system keeps ringtones, notification or alarm sounds, makes it the
 * default sound of that type, and says so (a toast, and the RINGTONE_SET or ERROR broadcast).
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev316020.app332983.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String message;
        Intent broadcast;
        try {
            Uri sound = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            message = getString(R.string.sound_set, item.getTitle());
            broadcast = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            message = getString(R.string.error_setting_sound);
            broadcast = new Intent(BROADCAST_ERROR);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers inside this app.
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
        final String text = message;
        // onHandleIntent runs on the service's worker thread, so the toast is posted to the main
        // looper; the message is copied to a final local for the lambda.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show());
    }

    /** Copies the asset (or the remote file) into the shared folder of the type; its media row's URI. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own public folders; any other type, ringtone
        // included, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The name is the URI's last segment: "sounds/bell.ogg" gives "bell.ogg". A URI with no
        // slash stays whole, because lastIndexOf returns -1 and substring then starts at 0.
        String name = item.getUri().substring(item.getUri().lastIndexOf('/') + 1);
        String mime = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
        // For the three known types exactly one of these flags is true; for any other type all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri sound = null;
        File file = null;
        OutputStream out;
        // From API level Q the row is inserted first with a relative path and the bytes go through
        // the resolver. Earlier levels write a real file and register it afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = resolver.openOutputStream(sound);
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
        }
        // Assets open as folder/uri inside the app's assets, so folder "audio" with uri "a.mp3"
        // opens "audio/a.mp3". Other items are fetched from their URI as a URL.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getUri()) : new URL(item.getUri()).openStream();
        try {
            // Copies in 8192-byte chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
        // Only the pre-Q path has a file. Any existing row for the same path is deleted before the
        // insert, so repeated sets leave one row and return its new URI.
        if (file != null) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            resolver.delete(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                    MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        return sound;
    }
}
