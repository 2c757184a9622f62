/*
 * Checks that TimeFormat renders milliseconds as m:ss, or h:mm:ss from one hour up, and that
 * EntityDecodingReader decodes named and numeric entities while anything that is not a complete
 * known entity passes through unchanged.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;

/** The text rules the screens show with: play times, and HTML entities in station status pages. */
public class TextFormatTest {

    @Test
    public void playTimeIsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65999 ms is cut down to 65 s and shown as 1:05, so the fraction of a second is dropped,
        // not rounded.
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("59:59", TimeFormat.format(3599000));
        // 3607000 ms is 3607 s, which is one hour, zero minutes and seven seconds, so the hours
        // field appears and the minutes gain a leading zero.
        assertEquals("1:00:07", TimeFormat.format(3607000));
    }

    @Test
    public void entitiesAreDecodedAndWhatIsNoEntityPassesAsWritten() throws IOException {
        assertEquals("Second & Third", decode("Second &amp; Third"));
        assertEquals("<b> \"x\" 'y' 'z' \u00e9", decode("&lt;b&gt; &quot;x&quot; &#39;y&apos; &#x27;z' &#233;"));
        assertEquals("a & b; &unknown; &#xZZ; &&", decode("a & b; &unknown; &#xZZ; &&amp;"));
        assertEquals("AT&T", decode("AT&T"));
    }

    private static String decode(String text) throws IOException {
        EntityDecodingReader reader = new EntityDecodingReader(new StringReader(text));
        StringBuilder out = new StringBuilder();
        // A five-character buffer makes entities such as &amp; fall across the boundary between
        // two reads, so the decoding has to carry a partial entity over.
        char[] buffer = new char[5];
        for (int n; (n = reader.read(buffer, 0, buffer.length)) != -1; ) {
            out.append(buffer, 0, n);
        }
        return out.toString();
    }
}
