/*
 * Robolectric tests that drive AudioCacheService the two ways a screen does, by started intents
 * and through its binder. They check files on disk, statuses and broadcasts. setUp registers a
 * receiver that appends every progress and cache broadcast to seen. Tests wait with host.waitFor
 * until the broadcast they need appears, then read the newest one with last. Every download goes
 * through the local RadioServer, so the tests need it started.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.RadioServer;

/** The download cache through AudioCacheService's intents and binder, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the package's actions and extra names; every action and extra key in the
     * tests is built from it.
     */
    static final String X = "com.mivorio.dev316020.app332983.";
    static final String TONE = "http://127.0.0.1:8700/download_tone.mp3";
    /**
     * Every broadcast received, oldest first; onReceive appends and last reads from the end.
     */
    final List<Intent> seen = new ArrayList<>();
    Host host;

    @Before
    public void setUp() throws IOException {
        RadioServer.ensureStarted();
        host = new Host();
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADED", "STATUS_CHANGE", "ERROR", "DELETED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + name);
        }
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    /** What a screen sends when the cache is not bound. */
    void send(String action, String uri) {
        Intent intent = new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        // The uri goes in FROM_URI for both DOWNLOAD and DELETE.
        intent.putExtra(X + "extra.FROM_URI", uri);
        host.app.startService(intent);
    }

    AudioCacheService bound() {
        AudioCacheService service = host.service(AudioCacheService.class);
        // onBind returns a WeakBinder, and getTarget gives back the service itself, so tests call
        // its methods directly.
        return (AudioCacheService) ((WeakBinder) service.onBind(new Intent(host.app, AudioCacheService.class))).getTarget();
    }

    Intent last(String action) {
        // Searches from the end, so the newest broadcast of the action wins; returns null when
        // none has arrived.
        for (int i = seen.size() - 1; i >= 0; i--) {
            if (seen.get(i).getAction().equals(X + action)) {
                return seen.get(i);
            }
        }
        return null;
    }

    void downloadTone() {
        send("DOWNLOAD", TONE);
        assertTrue(host.waitFor(() -> last("AudioCache.broadcast.DOWNLOADED") != null, 10000));
    }

    @Test
    public void downloadLeavesTheFileInTheCacheFolder() {
        downloadTone();
        AudioCacheService cache = bound();
        File file = new File(cache.getPath(TONE));
        // The cached file must be exactly as long as the source copy under stubs/files.
        assertEquals(new File("stubs/files/download_tone.mp3").length(), file.length());
        assertEquals(cache.getCacheDirPath(), file.getParent());
        assertEquals(DownloadStatus.DOWNLOADED, cache.getStatus(TONE));
        assertTrue(cache.getItem(TONE).isAvailable());
        assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        List<String> statuses = new ArrayList<>();
        for (Intent intent : seen) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(X + "extra.STATUS"));
            }
        }
        // The exact list means one status broadcast per step, in this order; a repeated or skipped
        // status fails.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // The last progress broadcast must report the whole file, so progress ends at the final
        // byte count.
        assertEquals(file.length(), last("FileDownloader.broadcast.PROGRESS").getLongExtra(X + "extra.BYTE_COUNT", 0));
    }

    @Test
    public void cancelStopsARunningDownload() {
        // A live stream never ends: the download runs until it is cancelled.
        String stream = "http://127.0.0.1:8701/;stream.mp3";
        send("DOWNLOAD", stream);
        AudioCacheService cache = bound();
        // Waiting for a first progress broadcast makes sure the cancel below hits a download that
        // is running.
        assertTrue(host.waitFor(() -> last("FileDownloader.broadcast.PROGRESS") != null, 10000));
        assertEquals(DownloadStatus.DOWNLOADING, cache.getStatus(stream));
        cache.cancelDownload(stream);
        assertTrue(host.waitFor(() -> cache.getStatus(stream) == DownloadStatus.CANCELLED, 10000));
        assertFalse(new File(cache.getPath(stream)).exists());
        // Neither the finished name nor the .part name may remain after a cancel.
        assertFalse(new File(cache.getPath(stream) + ".part").exists());
        assertFalse(cache.getItem(stream).isAvailable());
    }

    @Test
    public void deleteRemovesTheFileAndItsEntry() {
        downloadTone();
        AudioCacheService cache = bound();
        String path = cache.getPath(TONE);
        send("DELETE", TONE);
        assertTrue(host.waitFor(() -> last("AudioCache.broadcast.DELETED") != null, 10000));
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(TONE).isAvailable());
        // A deleted uri reports READY, unlike the NONE that a new service instance gives for the
        // same uri in the next test.
        assertEquals(DownloadStatus.READY, cache.getStatus(TONE));
    }

    @Test
    public void mapIsSavedAndLoadedAfterTheServiceIsRecreated() {
        // The map is tied to the name Test_cache.dat, which the second requestAudio reuses to load
        // it back.
        bound().requestAudio("Test_cache.dat");
        // No file yet: an empty map loads.
        assertTrue(host.waitFor(() -> last("AudioCache.broadcast.LOADED") != null, 10000));
        downloadTone();
        String path = bound().getPath(TONE);
        // The service is destroyed and removed from host.services; the NONE status asserted below
        // shows the next instance starts without the map.
        host.services.remove(AudioCacheService.class).destroy();
        host.runStartedServices();
        // seen is cleared so that the LOADED broadcast awaited next comes from the reload, not
        // from the first load.
        seen.clear();
        AudioCacheService cache = bound();
        assertEquals(DownloadStatus.NONE, cache.getStatus(TONE));
        cache.requestAudio("Test_cache.dat");
        assertTrue(host.waitFor(() -> last("AudioCache.broadcast.LOADED") != null, 10000));
        assertEquals(DownloadStatus.DOWNLOADED, cache.getStatus(TONE));
        assertEquals(path, cache.getPath(TONE));
        assertTrue(cache.getItem(TONE).isAvailable());
    }

    @Test
    public void downloadFromAnUnreachableHostEndsInError() {
        // The test relies on nothing listening on this port.
        String unreachable = "http://127.0.0.1:8799/download_tone.mp3";
        send("DOWNLOAD", unreachable);
        assertTrue(host.waitFor(() -> last("AudioCache.broadcast.ERROR") != null, 10000));
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(unreachable, error.getStringExtra(X + "extra.FILE"));
        assertFalse(error.getStringExtra(X + "extra.ERROR_MESSAGE").isEmpty());
        assertEquals(DownloadStatus.ERROR, bound().getStatus(unreachable));
    }
}
