/*
 * Runs one HTTP GET off the main thread. The stream URL in params[0] is turned into its host's
 * status page, which is read through entity decoding into a string. The page body is split into
 * seven fields, and the result reaches the callback on the main thread. Every failure, from a
 * malformed URL to a non-numeric field, ends in the empty metadata rather than an exception.
 */
package com.mivorio.dev316020.app332983;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live station's SHOUTcast v1 status page (7.html beside the stream) and reports it as
 * LiveMetadata; LiveMetadata.empty() when the page cannot be read.
 */
final class FetchTrackInfoTask extends AsyncTask<String, Void, LiveMetadata> implements TrackInfoTask {
    private static final int TIMEOUT_MILLIS = 15000;
    /** SHOUTcast v1 serves the stream itself to anything that does not look like a browser. */
    private static final String BROWSER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private final LiveMetadataCallback callback;

    FetchTrackInfoTask(LiveMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LiveMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the stream's host and port, e.g.
            // http://host:8000/;stream.mp3 gives http://host:8000/7.html
            URL stream = new URL(params[0]);
            // getPort() is -1 when the URL names no port, and this constructor then uses the
            // protocol's default port. The stream's own path and query are dropped.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", BROWSER_AGENT);
            // The 15-second limits apply to the connect and to each read separately, not to the
            // whole page.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            StringBuilder page = new StringBuilder();
            // Entities are decoded before the split, so an encoded comma in the title becomes a
            // real one; this is why the split is capped.
            Reader reader = new EntityDecodingReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                char[] chars = new char[1024];
                int count;
                while ((count = reader.read(chars, 0, chars.length)) != -1) {
                    page.append(chars, 0, count);
                }
            } finally {
                reader.close();
            }

            // <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
            // The title may itself hold commas and (decoded) '<', so it takes the rest of the body.
            int start = page.indexOf("<body>") + "<body>".length();
            // A page without "<body>" gives start 5, and one without "</body>" gives end -1;
            // substring then throws, and the catch below turns that into empty metadata.
            int end = page.lastIndexOf("</body>");
            // The limit of 7 keeps the title whole: "3,1,10,500,2,128,A, B" gives a last field of
            // "A, B". The six counts are trimmed and parsed.
            String[] fields = page.substring(start, end).split(",", 7);
            if (fields.length < 7) {
                return LiveMetadata.empty();
            }
            return new LiveMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (IOException | RuntimeException e) {
            // NumberFormatException and index errors are RuntimeExceptions, so they land here too.
            return LiveMetadata.empty();
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including the early return for too few fields.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LiveMetadata metadata) {
        // Runs on the main thread with either parsed values or LiveMetadata.empty().
        callback.onMetadataResult(metadata);
    }
}
