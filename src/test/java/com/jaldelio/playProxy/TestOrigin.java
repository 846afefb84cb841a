/*
 * Serves both ends of the proxy tests. An in-process HTTP server returns byte arrays put per path,
 * with an optional forced status, a delay for .ts paths and a pause halfway through a body. Static
 * helpers fetch URLs as a player would. The per-path maps are concurrent because tests put data
 * while server threads read it. Further helpers build TS bodies, AES-CBC ciphertext with a fixed
 * key and IV, and a polling wait.
 */
package com.jaldelio.playProxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The streams' origin for the tests, on 127.0.0.1 at a port the system picks, and the player's
 * side: a plain HTTP client.
 */
final class TestOrigin {
    /**
     * Fixed 16-byte key and IV for AES-128 in CBC mode; tests pass them to the proxy as hex.
     */
    static final byte[] AES_KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    static final byte[] AES_IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, Boolean> stalled = new ConcurrentHashMap<>();
    /**
     * Wait before answering any .ts request, 0 for none; volatile because a test thread sets it
     * while server threads read it.
     */
    volatile int delayMs;

    TestOrigin() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool gives each request its own thread, so one delayed or stalled response does
        // not hold back the others.
        server.setExecutor(Executors.newCachedThreadPool(task -> new Thread(task, "test origin")));
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void put(String path, byte[] data) {
        files.put(path, data);
    }

    void put(String path, String text) {
        put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers every request for path with this status. */
    void fail(String path, int status) {
        statuses.put(path, status);
    }

    /** Sends half of path's body, then stalls for two seconds before the rest. */
    void stall(String path) {
        stalled.put(path, true);
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        byte[] data = files.get(path);
        Integer status = statuses.get(path);
        if (delayMs > 0 && path.endsWith(".ts")) {
            sleep(delayMs);
        }
        // A status set through fail wins over stored data, and a path with neither gets 404.
        if (status == null && data == null) {
            status = 404;
        }
        if (status != null) {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
        } else {
            // The full length is declared before anything is written, so during a stall the client
            // keeps waiting for the rest instead of seeing an early end.
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = 0;
                if (stalled.containsKey(path)) {
                    // For a 376-byte body, 188 bytes are written and flushed, then the other 188
                    // follow two seconds later.
                    sent = data.length / 2;
                    out.write(data, 0, sent);
                    out.flush();
                    sleep(2000);
                }
                out.write(data, sent, data.length - sent);
            }
        }
        exchange.close();
    }

    /** A plain MPEG-TS body: packets of 188 bytes, each starting with the sync byte. */
    static byte[] ts(int packets, int seed) {
        // Every 188th byte is 0x47; the rest are seed * 31 + i * 7 cut to a byte, so different
        // seeds give different bodies. For seed 1, byte 1 is 38.
        byte[] data = new byte[packets * 188];
        for (int i = 0; i < data.length; i++) {
            data[i] = i % 188 == 0 ? 0x47 : (byte) (seed * 31 + i * 7);
        }
        return data;
    }

    static byte[] aes(byte[] plain) throws Exception {
        // PKCS5Padding always adds 1 to 16 bytes: 500 packets (94000 bytes, a whole number of
        // blocks) become 94016.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
        return cipher.doFinal(plain);
    }

    /** The 24-byte http key that the key stand-in hands out to the library. */
    static byte[] httpKey() {
        return java.util.Base64.getDecoder().decode(System.getenv("PLAYPROXY_KEY_HTTP"));
    }

    /**
     * Status and body of one exchange; the body is empty, never null, when the server sent none.
     */
    static final class Reply {
        int status;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A GET as a player makes it; range may be null. */
    static Reply get(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(60000);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        // getInputStream throws on 4xx and 5xx, so those answers are read from the error stream,
        // which is null when there is no body.
        InputStream in = reply.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        reply.body = in == null ? new byte[0] : in.readAllBytes();
        connection.disconnect();
        return reply;
    }

    /** Reads the first count bytes of an endless stream. */
    static byte[] read(String url, int count) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // If the stream stops delivering for 10 seconds, read fails with a timeout instead of
        // hanging.
        connection.setReadTimeout(10000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            // Stops once count bytes have arrived or the stream ends. The last read can overshoot
            // by up to 8191 bytes, which copyOf drops; a shorter stream returns what came.
            while (out.size() < count && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        connection.disconnect();
        return Arrays.copyOf(out.toByteArray(), Math.min(count, out.size()));
    }

    /**
     * Checks first, then polls every 50 ms: a condition that already holds returns true at once,
     * and false comes only after the timeout passes with it still false.
     */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(50);
        }
        return true;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set instead of throwing, so the sleep ends early and the
            // caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
