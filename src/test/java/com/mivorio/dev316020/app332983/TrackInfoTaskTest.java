package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import stubs.RadioServer;

/** The track-info tasks against the stand-in stations (stubs/radio.conf) and tagged/untagged files. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final Host host = new Host();

    @BeforeClass
    public static void startServer() throws Exception {
        RadioServer.ensureStarted();
    }

    private LiveMetadata fetch(String streamUrl) {
        AtomicReference<LiveMetadata> result = new AtomicReference<>();
        new FetchTrackInfoTask(result::set).execute(streamUrl);
        // waitFor gives false when the time runs out, and asserting it fails the test rather than
        // handing null back to the caller.
        assertTrue(host.waitFor(() -> result.get() != null, 20000));
        return result.get();
    }

    private TrackMetadata tags(String file) throws Exception {
        File audio = new File("src/test/resources/trackinfo/" + file);
        AtomicReference<TrackMetadata> result = new AtomicReference<>();
        // The descriptor covers the whole file, from offset 0 to its length, opened read-only.
        new MetadataExtractTask(result::set).execute(new AssetFileDescriptor(
                ParcelFileDescriptor.open(audio, ParcelFileDescriptor.MODE_READ_ONLY), 0, audio.length()));
        assertTrue(host.waitFor(() -> result.get() != null, 20000));
        return result.get();
    }

    @Test
    public void liveStationReportsItsStatusPage() throws Exception {
        // Requesting the stream without a Mozilla agent makes the station serve audio and raise
        // its listener count for as long as this socket stays open.
        try (Socket listener = new Socket("127.0.0.1", 8701)) {
            OutputStream out = listener.getOutputStream();
            out.write("GET /;stream.mp3 HTTP/1.0\r\nUser-Agent: player\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            InputStream in = listener.getInputStream();
            // Past the head: the station counts this listener before the audio starts.
            for (int read = 0; read < 1024; read++) {
                in.read();
            }
            LiveMetadata status = fetch("http://127.0.0.1:8701/;stream.mp3");
            // The station's titles change every 4 s; the first one holds no character to escape.
            for (int i = 0; i < 6 && status.getSongTitle().startsWith("Morning"); i++) {
                Thread.sleep(1000);
                status = fetch("http://127.0.0.1:8701/;stream.mp3");
            }
            // Either later title is accepted because the wait may end in either slot. The station
            // escapes both titles, so a match shows that the entities were decoded.
            assertTrue(status.getSongTitle(), status.getSongTitle().equals("Jazz & Blues Hour")
                    || status.getSongTitle().equals("News <Live>"));
            assertTrue(status.getOnlineStatus() != 0);
            assertTrue(status.getCurrentListeners() >= 1);
            assertTrue(status.getPeakListeners() >= status.getCurrentListeners());
            assertEquals(100, status.getMaxListeners());
            assertEquals(128, status.getBitrate());
        }
    }

    @Test
    public void offlineStationReportsOffline() {
        LiveMetadata status = fetch("http://127.0.0.1:8702/;stream.mp3");
        // An offline station still answers, so the result is a fresh object with status 0, not the
        // shared empty result that an unreachable host gives.
        assertNotSame(LiveMetadata.empty(), status);
        assertEquals(0, status.getOnlineStatus());
        assertEquals("", status.getSongTitle());
    }

    @Test
    public void unreachableHostReportsTheEmptyResult() {
        assertSame(LiveMetadata.empty(), fetch("http://127.0.0.1:8799/;stream.mp3"));
    }

    @Test
    public void assetReportsTheTagsItCarries() throws Exception {
        TrackMetadata tags = tags("tagged.mp3");
        assertEquals("Tone Makers", tags.getArtist());
        assertEquals("Test Tones", tags.getAlbum());
        assertEquals("2013", tags.getYear());
    }

    @Test
    public void assetWithoutTagsReportsEmptyFields() throws Exception {
        TrackMetadata tags = tags("untagged.mp3");
        assertEquals("", tags.getArtist());
        assertEquals("", tags.getAlbum());
        assertEquals("", tags.getYear());
    }
}
