package com.jaldelio.playProxy.utils;

import com.jaldelio.playProxy.M3u8Proxy;
import com.jaldelio.playProxy.PlayApi;
import com.jaldelio.playProxy.ProxyConfig;
import com.jaldelio.playProxy.model.StreamResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The local HTTP server on 127.0.0.1 that the player reads from. Each connection is served on its
 * own thread with one response, which handleRequest chooses.
 */
public abstract class RequestHandler {
    /**
     * Fixed at construction; startServer binds exactly this port and never picks another.
     */
    private final int port;
    /**
     * Set by startServer and read by isServerRunning; the accept thread keeps its own local
     * reference.
     */
    private ServerSocket serverSocket;
    /**
     * Connections still being answered. reset() closes them.
     */
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());

    public RequestHandler(int port) {
        this.port = port;
    }

    public abstract Response handleRequest(Request request);

    /**
     * A port in use throws, so the caller can try the next one.
     */
    public void startServer() throws IOException {
        // Backlog of 50, bound to the loopback address, so only local clients can connect.
        final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Once the socket is closed, accept throws; that is logged once, and then the loop
                // condition ends the thread.
                while (!socket.isClosed()) {
                    try {
                        serve(socket.accept());
                    } catch (IOException e) {
                        Logger.logWarn("m3u8", "proxy server accept failed: " + e.toString());
                    }
                }
            }
        });
        // Daemon, so a server left open never keeps the JVM alive.
        thread.setDaemon(true);
        thread.setName("proxy server " + port);
        thread.start();
    }

    public boolean isServerRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    public int getPort() {
        return port;
    }

    /**
     * Ends the responses still going to the previous player.
     */
    public void reset() {
        // Iterating a synchronizedSet requires holding its lock, otherwise serve threads adding or
        // removing sockets could break the iteration. Closing a socket makes that thread's blocked
        // read or write throw, which ends its response.
        synchronized (connections) {
            for (Socket socket : connections) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            connections.clear();
        }
    }

    /**
     * The socket is registered before its thread starts, so a reset() right after accept closes it
     * too.
     */
    private void serve(final Socket socket) {
        connections.add(socket);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = Request.read(new BufferedInputStream(socket.getInputStream()));
                    // Null means the peer sent no request line with at least two space-separated
                    // parts; the socket is then closed without any reply.
                    if (request != null) {
                        Response response;
                        try {
                            response = handleRequest(request);
                        } catch (Exception e) {
                            Logger.logError("m3u8", "proxy request failed: " + e.toString());
                            response = new Response(Response.Status.INTERNAL_ERROR, "text/html", "");
                        }
                        response.send(socket);
                    }
                } catch (IOException e) {
                    // the player went away, or reset() closed the connection
                } finally {
                    // Runs after a reply, an error or a close by reset(); removing before closing
                    // keeps connections limited to sockets still in use.
                    connections.remove(socket);
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.setName("proxy connection");
        thread.start();
    }

    public static final class Request {
        private String path;
        private final Map<String, String> params = new HashMap<String, String>();
        private final Map<String, String> headers = new HashMap<String, String>();
        private int sessionId;

        /**
         * Reads only the request line and headers; any body is left unread. Example: "GET
         * /index.m3u8?seqId=3&x HTTP/1.1" gives path "/index.m3u8" and params {seqId=3, x=""}.
         */
        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            // The method in parts[0] is not checked, so every method is parsed the same way.
            String[] parts = line == null ? new String[0] : line.split(" ");
            if (parts.length < 2) {
                return null;
            }
            Request request = new Request();
            String target = parts[1];
            int index = target.indexOf('?');
            request.path = index < 0 ? target : target.substring(0, index);
            if (index >= 0) {
                // values stay URL-encoded: the handler decodes them
                for (String pair : target.substring(index + 1).split("&")) {
                    int equals = pair.indexOf('=');
                    // equals > 0 drops a pair that starts with '=', and a repeated name keeps its
                    // last value.
                    if (equals > 0) {
                        request.params.put(pair.substring(0, equals), pair.substring(equals + 1));
                    } else if (!pair.isEmpty()) {
                        request.params.put(pair, "");
                    }
                }
            }
            // Headers end at a blank line or at end of stream; lines whose colon is missing or
            // first are skipped, and a repeated header keeps its last value.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ENGLISH), line.substring(colon + 1).trim());
                }
            }
            return request;
        }

        /**
         * Reads byte by byte and drops CR wherever it appears; bytes map one-to-one to chars
         * through ISO-8859-1. Returns null only when the stream ends before any byte of the line.
         */
        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != '\n') {
                if (b < 0) {
                    return line.size() == 0 ? null : line.toString("ISO-8859-1");
                }
                if (b != '\r') {
                    line.write(b);
                }
            }
            return line.toString("ISO-8859-1");
        }

        public String getPath() {
            return path;
        }

        public Map<String, String> getParams() {
            return params;
        }

        /**
         * Header names are lower-cased.
         */
        public Map<String, String> getHeaders() {
            return headers;
        }

        public void setSessionId(int sessionId) {
            this.sessionId = sessionId;
        }
    }

    public static class Response {
        /**
         * Code and reason phrase that writeHead puts into the status line.
         */
        public enum Status {
            OK(200, "OK"),
            PARTIAL_CONTENT(206, "Partial Content"),
            NOT_FOUND(404, "Not Found"),
            INTERNAL_ERROR(500, "Internal Server Error");

            private final int value;
            private final String description;

            Status(int value, String description) {
                this.value = value;
                this.description = description;
            }

            public int getValue() {
                return value;
            }
        }

        private Status status;
        private final String mimeType;
        private byte[] body;
        private InputStream stream;
        /**
         * -1 means no range; only the ranged constructor sets these, with both bounds inclusive.
         */
        private int rangeStart = -1;
        private int rangeEnd = -1;
        private String tsUrl;
        private byte[] aesKey;
        private byte[] aesIv;
        /**
         * Set by the UDP constructor; send then streams from UdpRelay instead of a body.
         */
        private boolean udpStream;

        public Response(Status status, String mimeType, String text) {
            this.status = status;
            this.mimeType = mimeType;
            this.body = M3u8Proxy.toUtf8Bytes(text);
        }

        public Response(Status status, String mimeType, InputStream stream) {
            this.status = status;
            this.mimeType = mimeType;
            this.stream = stream;
        }

        /**
         * Sends bytes start to end, both inclusive.
         */
        public Response(Status status, String mimeType, InputStream stream, int start, int end) {
            this(status, mimeType, stream);
            this.rangeStart = start;
            this.rangeEnd = end;
        }

        /**
         * Relays the segment at tsUrl, decrypted with aesKey and aesIv when a key is given.
         */
        public Response(Status status, String mimeType, String tsUrl, byte[] aesKey, byte[] aesIv) {
            this.status = status;
            this.mimeType = mimeType;
            this.tsUrl = tsUrl;
            this.aesKey = aesKey;
            this.aesIv = aesIv;
        }

        /**
         * Streams the MPEG-TS that UdpRelay receives from remoteIp:remotePort.
         */
        public Response(Status status, String mimeType, String remoteIp, int remotePort, int sessionId) {
            this.status = status;
            this.mimeType = mimeType;
            this.udpStream = true;
            Logger.logDebug("m3u8", String.format("udp stream %s:%d, sessionId: %d", remoteIp, remotePort, sessionId));
        }

        /**
         * The tsUrl download happens here, on the connection's thread and before the head, because
         * its outcome decides both the status and the body. The branches then pick UDP, a ranged
         * stream, a whole stream, or the byte body, which also carries a relayed segment.
         */
        final void send(Socket socket) throws IOException {
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            if (tsUrl != null) {
                relaySegment();
            }
            if (udpStream) {
                writeHead(out, -1, null);
                streamUdp(out, socket);
            } else if (stream != null && rangeStart >= 0) {
                // total is available() read before skipping and serves as the total in
                // Content-Range. Example: start 100 and end 199 of a 1000-byte stream give
                // Content-Length 100 and "bytes 100-199/1000".
                int total = stream.available();
                long skipped = 0;
                long count;
                // skip may skip fewer bytes than asked, so it repeats until rangeStart bytes are
                // gone or it returns 0.
                while (skipped < rangeStart && (count = stream.skip(rangeStart - skipped)) > 0) {
                    skipped += count;
                }
                writeHead(out, rangeEnd - rangeStart + 1, String.format(Locale.ENGLISH, "bytes %d-%d/%d", rangeStart, rangeEnd, total));
                // copy stops after the range length, leaving the rest of the stream unread, and
                // closes the stream.
                copy(stream, out, rangeEnd - rangeStart + 1);
            } else if (stream != null) {
                writeHead(out, -1, null);
                // No Content-Length is sent, so the body ends when the connection closes.
                copy(stream, out, Long.MAX_VALUE);
            } else {
                // body is null after a failed relay, so an empty 500 is sent.
                byte[] data = body == null ? new byte[0] : body;
                writeHead(out, data.length, null);
                out.write(data);
            }
            out.flush();
        }

        /**
         * The download is the speed measurement that rate adaptation reads back.
         */
        private void relaySegment() {
            try {
                long begin = System.currentTimeMillis();
                StreamResult result = HttpRequester.getStream(tsUrl, ProxyConfig.readTimeoutMs, ProxyConfig.readRetries);
                byte[] data = M3u8Proxy.readStreamAsBytes(result.stream);
                // Bytes per second over at least 1 ms, so a fast fetch cannot divide by zero;
                // 1000L keeps the product in long. Example: 376000 bytes in 250 ms gives 1504000.
                int speed = (int) (data.length * 1000L / Math.max(1L, System.currentTimeMillis() - begin));
                M3u8Proxy.getInstance().recordSpeed(speed);
                Logger.notifyObject(PlayApi.INFO_CODE_DOWNLOAD_SPEED, speed);
                // With no key, the segment is passed through exactly as fetched.
                body = aesKey == null ? data : M3u8Proxy.decryptAes(aesIv, aesKey, data);
            } catch (Exception e) {
                Logger.logError("m3u8", "relay ts failed: " + e.toString());
                body = null;
            }
            // Whatever path leaves body null turns the status into 500 before the head is written.
            if (body == null) {
                status = Status.INTERNAL_ERROR;
            }
        }

        /**
         * From the oldest chunk still in the ring, then each new one as it completes, until the
         * player goes, reset() closes the connection or UdpRelay starts another session.
         */
        private void streamUdp(OutputStream out, Socket socket) throws IOException {
            // generation snapshots UdpRelay.stopGeneration, and the loop ends once it changes.
            // next counts chunks handed to this player, writtenChunks counts completed chunks, and
            // the ring keeps chunkCount slots, so chunk n sits at n % chunkCount.
            int generation = UdpRelay.stopGeneration;
            int next = 0;
            try {
                while (!socket.isClosed() && generation == UdpRelay.stopGeneration) {
                    int written = UdpRelay.writtenChunks;
                    // Skips chunks already overwritten and leaves the slot now being filled alone.
                    // Example: with chunkCount 8 and 20 written, chunk 20 fills slot 4, where
                    // chunk 12 was, so reading starts at 13.
                    next = Math.max(next, written - UdpRelay.chunkCount + 1);
                    if (next < written) {
                        // The field is read on every pass; once the ring is emptied, get throws
                        // IndexOutOfBoundsException and the stream ends.
                        ArrayList<byte[]> chunks = UdpRelay.chunkBuffers;
                        out.write(chunks.get(next % UdpRelay.chunkCount));
                        next++;
                    } else {
                        // When nothing new has arrived, what was written is flushed so the player
                        // gets it now, and the ring is checked again after 20 ms.
                        out.flush();
                        Thread.sleep(20);
                    }
                }
            } catch (InterruptedException e) {
                // the server is going away
            } catch (IndexOutOfBoundsException e) {
                // UdpRelay stopped and emptied the ring
            }
        }

        /**
         * length -1 omits Content-Length. Connection: close is always sent because each socket
         * carries only one response; the header bytes are ISO-8859-1.
         */
        private void writeHead(OutputStream out, long length, String contentRange) throws IOException {
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(status.getValue()).append(' ').append(status.description).append("\r\n");
            head.append("Content-Type: ").append(mimeType).append("\r\n");
            if (length >= 0) {
                head.append("Content-Length: ").append(length).append("\r\n");
            }
            if (contentRange != null) {
                head.append("Content-Range: ").append(contentRange).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("ISO-8859-1"));
        }

        /**
         * Each read is at most min(32 KiB, remaining), so no more than count bytes are sent, and
         * the int cast cannot overflow. Long.MAX_VALUE means until end of stream, and in is closed
         * even when a write fails.
         */
        private static void copy(InputStream in, OutputStream out, long count) throws IOException {
            byte[] buffer = new byte[32 * 1024];
            int read;
            try {
                while (count > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0) {
                    out.write(buffer, 0, read);
                    count -= read;
                }
            } finally {
                in.close();
            }
        }
    }
}
