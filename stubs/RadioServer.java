/*
 * Stand-in for the outside servers the app talks to: the radio stations (SHOUTcast v1 style ICY
 * streams and their 7.html status pages) and the web server of the playlists (.pls / .m3u) and of
 * the downloadable audio files. It is not part of the app. It listens on 127.0.0.1 only, at the
 * ports that stubs/radio.conf names (the ports the track arrays use).
 *
 * Run alone: java stubs/RadioServer.java stubs/radio.conf
 * Tests and the start command start it in-process with RadioServer.ensureStarted().
 *
 * radio.conf, one line each ('#' starts a comment):
 *   files   PORT DIR                              static files of DIR
 *   station PORT online SECONDS TITLE|TITLE...    a live station whose title changes every SECONDS
 *   station PORT offline                          a station with no source connected
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class RadioServer implements Closeable {
    static final int META_INTERVAL = 8192;
    static final int BITRATE_KBPS = 128;
    private static RadioServer shared;

    private final List<ServerSocket> sockets = new ArrayList<>();
    private volatile boolean closed;

    public static void main(String[] args) throws IOException, InterruptedException {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/radio.conf"));
        System.out.println("RadioServer listening; Ctrl-C ends it");
        Thread.currentThread().join();
    }

    /** Starts the server of stubs/radio.conf once for this JVM. */
    public static synchronized RadioServer ensureStarted() throws IOException {
        if (shared == null) {
            shared = start(Paths.get("stubs/radio.conf"));
        }
        return shared;
    }

    public static RadioServer start(Path conf) throws IOException {
        RadioServer server = new RadioServer();
        Path base = conf.toAbsolutePath().getParent().getParent();
        for (String raw : Files.readAllLines(conf, StandardCharsets.UTF_8)) {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] f = line.split("\\s+", 5);
            int port = Integer.parseInt(f[1]);
            if (f[0].equals("files")) {
                Path dir = base.resolve(f[2]);
                server.listen(port, socket -> serveFile(socket, dir));
            } else {
                Station station = new Station(port, f[2].equals("online"),
                        f.length > 3 ? Integer.parseInt(f[3]) : 1, f.length > 4 ? f[4].split("\\|") : new String[] {""});
                server.listen(port, station::serve);
            }
        }
        return server;
    }

    interface Handler {
        void handle(Socket socket) throws IOException;
    }

    private void listen(int port, Handler handler) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        socket.setReuseAddress(true);
        sockets.add(socket);
        Thread acceptor = new Thread(() -> {
            while (!closed) {
                try {
                    Socket client = socket.accept();
                    Thread worker = new Thread(() -> {
                        try (Socket c = client) {
                            c.setSoTimeout(10000);
                            handler.handle(c);
                        } catch (IOException e) {
                            // the client went away
                        }
                    }, "RadioServer client");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "RadioServer " + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        for (ServerSocket socket : sockets) {
            socket.close();
        }
        synchronized (RadioServer.class) {
            if (shared == this) {
                shared = null;
            }
        }
    }

    /** The request line's path and the headers (names in lower case). */
    static final class Request {
        String path = "/";
        final Map<String, String> headers = new HashMap<>();

        static Request read(InputStream in) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            Request request = new Request();
            String line = reader.readLine();
            if (line == null) {
                throw new IOException("no request");
            }
            String[] parts = line.split(" ");
            if (parts.length > 1) {
                request.path = parts[1];
            }
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            return request;
        }
    }

    static void writeHead(OutputStream out, String status, String... headers) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.0 ").append(status).append("\r\n");
        for (String header : headers) {
            head.append(header).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    static void serveFile(Socket socket, Path dir) throws IOException {
        Request request = Request.read(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        String name = request.path.replaceAll("[?#].*", "").replaceFirst("^/+", "");
        Path file = dir.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(dir) || !Files.isRegularFile(file)) {
            writeHead(out, "404 Not Found", "Content-Length: 0");
            return;
        }
        byte[] body = Files.readAllBytes(file);
        writeHead(out, "200 OK", "Content-Type: " + contentType(name), "Content-Length: " + body.length);
        out.write(body);
        out.flush();
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }

    /** One SHOUTcast v1 style station on its own port. */
    static final class Station {
        final int port;
        final boolean online;
        final int secondsPerTitle;
        final String[] titles;
        final long started = System.currentTimeMillis();
        final AtomicInteger listeners = new AtomicInteger();
        final AtomicInteger peak = new AtomicInteger();

        Station(int port, boolean online, int secondsPerTitle, String[] titles) {
            this.port = port;
            this.online = online;
            this.secondsPerTitle = Math.max(1, secondsPerTitle);
            this.titles = titles;
        }

        String title() {
            if (!online) {
                return "";
            }
            long slot = (System.currentTimeMillis() - started) / (secondsPerTitle * 1000L);
            return titles[(int) (slot % titles.length)];
        }

        void serve(Socket socket) throws IOException {
            Request request = Request.read(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String agent = request.headers.getOrDefault("user-agent", "");
            // As SHOUTcast v1 does: only a browser gets the status page; any other client gets the stream.
            if (agent.contains("Mozilla") && request.path.startsWith("/7.html")) {
                // Real SHOUTcast v1 fills the fourth field from its configured maximum and the
                // fifth from its count of unique listeners. Here the maximum is always 100 and the
                // fifth field repeats the current count.
                String body = "<html><body>" + listeners.get() + "," + (online ? 1 : 0) + "," + peak.get() + ",100,"
                        + listeners.get() + "," + BITRATE_KBPS + "," + escape(title()) + "</body></html>";
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                writeHead(out, "200 OK", "Content-Type: text/html", "Content-Length: " + bytes.length);
                out.write(bytes);
            } else if (!online) {
                writeHead(out, "503 Service Unavailable", "Content-Length: 0");
            } else {
                stream(socket, out, "1".equals(request.headers.get("icy-metadata")));
            }
            out.flush();
        }

        void stream(Socket socket, OutputStream out, boolean withMetadata) throws IOException {
            List<String> head = new ArrayList<>(List.of("Content-Type: audio/mpeg", "icy-name: Station " + port,
                    "icy-br: " + BITRATE_KBPS));
            if (withMetadata) {
                head.add("icy-metaint: " + META_INTERVAL);
            }
            // A real SHOUTcast v1 server opens the stream reply with an "ICY 200 OK" status line;
            // this one answers with "HTTP/1.0 200 OK".
            writeHead(out, "200 OK", head.toArray(new String[0]));
            int now = listeners.incrementAndGet();
            peak.accumulateAndGet(now, Math::max);
            try {
                // A real station relays encoded MP3 from its source, whereas these bytes are all
                // zeros and not MP3 frames.
                byte[] audio = new byte[META_INTERVAL];
                // The audio is silence: the bytes only have to arrive at the stream's pace.
                while (!socket.isClosed()) {
                    out.write(audio);
                    if (withMetadata) {
                        out.write(metadataBlock(title()));
                    }
                    out.flush();
                    try {
                        Thread.sleep(META_INTERVAL * 1000L / (BITRATE_KBPS * 128));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            } catch (SocketTimeoutException e) {
                // the client stopped reading
            } finally {
                listeners.decrementAndGet();
            }
        }
    }

    /** A length byte (in 16-byte units), then StreamTitle='...'; padded with zeros. */
    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
