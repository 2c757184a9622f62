/*
 * Background task that opens a stream URL asking for ICY metadata. It finds the metadata interval
 * from the icy-metaint response header or, failing that, from a header block read off the start of
 * the body, then skips that many audio bytes and reads the length-prefixed metadata block that
 * follows. The station name from icy-name and the StreamTitle value make up the StreamInfo that
 * onPostExecute hands to the listener on the main thread. Errors and failures return whatever was
 * filled so far, so the listener sees empty strings; cancelling or clearListener drops the
 * callback.
 */
package com.mivorio.dev316020.app332983;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StreamMetadataTask extends AsyncTask {
    private String streamUrl;
    private StreamMetadataListener listener;
    private boolean failed = false;
    /**
     * startTime and metadataStart mark when connecting and metadata reading began; timeoutMillis
     * bounds the search for icy-metaint in the body.
     */
    private long startTime, metadataStart, timeoutMillis;

    public StreamMetadataTask(StreamMetadataListener pListener, long pTimeoutMillis) {
        listener = pListener;
        timeoutMillis = pTimeoutMillis;
    }

    private StreamInfo fetchStreamInfo(String... params) {
        StreamInfo streamInfo = new StreamInfo();
        InputStream input = null;

        try {
            streamUrl = params[0];

            startTime = System.currentTimeMillis();
            URL url = new URL(streamUrl);
            URLConnection connection = url.openConnection();

            // Asks an ICY server to interleave metadata blocks into the audio data.
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Accept", "*/*");
            connection.connect();

            Map<String, List<String>> headers = connection.getHeaderFields();
            input = new BufferedInputStream(connection.getInputStream());

            // Extract the station's name
            if (headers.containsKey("icy-name")) {
                streamInfo.stationName = headers.get("icy-name").get(0);
            }

            // Find out where the stream metadata is located, if applicable
            int offset = -1;

            if (headers.containsKey("icy-metaint")) {
                offset = Integer.parseInt(headers.get("icy-metaint").get(0));
            } else {
                // The four registries' entries are merged into one list sized to their total. A
                // match from IcyStreamDetector ends the task as failed before any body bytes are
                // read.
                int blockCapacity = BlockedHostRegistry.entries.size() +
                        BlockedAgentRegistry.entries.size() +
                        BlockedUrlRegistry.entries.size() +
                        BlockedPathRegistry.entries.size();
                List blockedRules = new ArrayList<>(blockCapacity);
                blockedRules.addAll(BlockedHostRegistry.entries);
                blockedRules.addAll(BlockedAgentRegistry.entries);
                blockedRules.addAll(BlockedUrlRegistry.entries);
                blockedRules.addAll(BlockedPathRegistry.entries);

                if (IcyStreamDetector.matches(connection, blockedRules)) {
                    failed = true;
                    return streamInfo;
                }

                // Look for icy-metaint header inside content
                int count = 0;
                int c;
                CharRingBuffer ringBuffer = new CharRingBuffer(4096);
                long loopStart = System.currentTimeMillis(),
                     loopTime;

                while ((c = input.read()) != -1) {
                    ringBuffer.addLast((char)c);

                    // A blank line ends the in-body header block, as in HTTP.
                    if (ringBuffer.endsWith("\r\n\r\n")) {
                        break;
                    } else if (isCancelled()) {
                        return streamInfo;
                    }

                    // Check the elapsed time after every 32 KB or so
                    if (count > 32768) {
                        count = 0;
                        // Give up if the search takes longer than the timeout
                        loopTime = System.currentTimeMillis() - loopStart;
                        if (loopTime >= 0 && loopTime < timeoutMillis) {
                            continue;
                        }

                        failed = true;
                        return streamInfo;
                    }

                    count++;
                }

                String data = ringBuffer.toString();
                // Dot stops at \r, so "\r\nicy-metaint: 16000\r\n" yields 16000. The line must
                // follow a \r\n, and trailing spaces make parseInt throw, which the catch below
                // turns into empty info.
                Pattern pattern = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
                Matcher matcher = pattern.matcher(data);

                if (matcher.find()) {
                    offset = Integer.parseInt(matcher.group(2));
                }
            }

            // Fail if we can't find the metadata offset
            if (offset == -1) {
                failed = true;
                return streamInfo;
            }

            metadataStart = System.currentTimeMillis();
            // Skip the audio block and read the metadata that follows it
            int pos = 0, metadataLength = 4080;
            StringBuilder builder = new StringBuilder(metadataLength);
            int c;

            while ((c = input.read()) != -1) {
                pos++;

                // The byte after the audio block gives the metadata length in 16-byte units
                if (pos == offset + 1) {
                    metadataLength = 16 * c;
                }

                // Inside the metadata block
                if (pos > offset + 1 && pos <= offset + 1 + metadataLength) {
                    // Then add all non-null bytes as metadata
                    if (c != 0) {
                        // Each byte becomes one char, so multi-byte UTF-8 text arrives as separate
                        // Latin-1 characters.
                        builder.append((char) c);
                    }
                }

                // Stop after we reached the end of the metadata
                if (pos > offset + metadataLength || isCancelled()) {
                    break;
                }
            }

            // Figure out the stream title from the metadata
            Map meta = parseMetadata(builder.toString());
            if (meta.containsKey("StreamTitle")) {
                streamInfo.streamTitle = (String) meta.get("StreamTitle");
                streamInfo.streamTitle = streamInfo.streamTitle.trim();
            }
        } catch (MalformedURLException e) {
        } catch (IOException | NumberFormatException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return streamInfo;
    }

    /**
     * Splits on ';' and keeps parts shaped key='value' with a letters-only key, so "StreamTitle='A
     * - B';StreamUrl='';" gives StreamTitle "A - B" and StreamUrl "". A value containing ';' is
     * split apart, neither piece matches, and it is dropped.
     */
    private static Map parseMetadata(String text) {
        HashMap results = new HashMap();
        String[] parts = text.split(";");
        Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'(.*)\\'$");

        for (int i = 0; i < parts.length; ++i) {
            Matcher m = p.matcher(parts[i]);
            if (m.find()) {
                results.put(m.group(1), m.group(2));
            }
        }

        return results;
    }

    /**
     * After this, onPostExecute delivers nothing.
     */
    public final void clearListener() {
        listener = null;
    }

    /**
     * Empty before doInBackground sets the URL and after cancellation.
     */
    public final String getStreamUrl() {
        return streamUrl != null ? streamUrl : "";
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The first parameter is taken as the stream URL.
        return fetchStreamInfo((String[]) params);
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener here keeps a cancelled task from reporting, and getStreamUrl then
        // returns an empty string.
        listener = null;
        streamUrl = "";
        metadataStart = 0L;
    }

    @Override
    protected final void onPostExecute(Object result) {
        StreamInfo info = (StreamInfo) result;

        // A null result is reported as an empty title and station name.
        if (!isCancelled() && listener != null) {
            if (info != null) {
                listener.onMetadata(info.streamTitle, info.stationName);
            } else {
                listener.onMetadata("", "");
            }
        }
    }
}
