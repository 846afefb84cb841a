/*
 * Drives ProxyMediaPlayer end to end against a local TestOrigin. Each test sets a data source: an
 * HLS master playlist, a live playlist, a UDP or multicast address, or a local asset. It then
 * reads, through reflection, the proxy URL that the player handed to Robolectric's MediaPlayer
 * shadow, and fetches that URL as the real player would. The origin is started once and shared by
 * all tests, so each test puts its own paths before setting the source. Every player is released,
 * so proxy and relay state do not leak into the next test.
 */
package com.jaldelio.playProxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.jaldelio.playProxy.utils.Logger;
import com.jaldelio.playProxy.utils.UdpRelay;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** ProxyMediaPlayer in place of MediaPlayer, with an HTTP client doing the player's reads. */
@RunWith(RobolectricTestRunner.class)
public class ProxyMediaPlayerTest {
    /**
     * Shared by every test of the class; paths put by one test stay served for later ones, which
     * is why each test uses its own path prefix.
     */
    private static TestOrigin origin;

    @BeforeClass
    public static void startOrigin() throws Exception {
        origin = new TestOrigin();
    }

    @AfterClass
    public static void stopOrigin() {
        origin.stop();
    }

    /**
     * Runs before every test because Robolectric resets shadow state between tests; each source,
     * including the proxy URL, gets an empty MediaInfo.
     */
    @Before
    public void provideMediaInfo() {
        // the host's part: Robolectric's MediaPlayer wants media info for each data source
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** The URL that the proxy handed to MediaPlayer. */
    private static String dataSource(ProxyMediaPlayer player) throws Exception {
        // The URL sits in DataSource's private field dataSource and is read by reflection; if
        // Robolectric renames that field, getDeclaredField throws NoSuchFieldException and every
        // test here fails.
        DataSource source = ((ShadowMediaPlayer) shadowOf(player)).getDataSource();
        Field field = DataSource.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        return (String) field.get(source);
    }

    @Test
    public void hlsSourceWaitsForPlaylistReportsSegmentBitrateAndStops() throws Exception {
        // One 64000 bps variant whose media playlist has two 2-second segments and an end tag, so
        // the source is finished rather than live.
        origin.put("/m/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=64000\nlow.m3u8\n");
        origin.put("/m/low.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.000,\ns0.ts\n#EXTINF:2.000,\ns1.ts\n#EXT-X-ENDLIST\n");
        origin.put("/m/s0.ts", TestOrigin.ts(100, 1));
        origin.put("/m/s1.ts", TestOrigin.ts(100, 2));
        List<Integer> infos = new CopyOnWriteArrayList<>();
        ProxyMediaPlayer player = new ProxyMediaPlayer();
        player.setOnInfoListener((mp, what, extra) -> infos.add(what == 74238 ? extra : -what));

        // The next line checks finished without waiting, so setDataSource must return only after
        // the playlists have been fetched.
        player.setDataSource(origin.url("/m/master.m3u8"));

        assertTrue(ProxyConfig.currentSource.finished);
        String url = dataSource(player);
        String playlist = TestOrigin.get(url, null).text();
        // Segment lines are rewritten to proxy paths numbered by sequence: with no media sequence
        // tag, s1.ts (the second entry) becomes /1.ts?seqId=1. The end tag survives for a finished
        // source.
        assertTrue(playlist, playlist.contains("/1.ts?seqId=1") && playlist.endsWith("#EXT-X-ENDLIST\n"));
        String segment = M3u8Processor.extractSegmentUrls(playlist).get(0);
        assertArrayEquals(TestOrigin.ts(100, 1), TestOrigin.get(segment, null).body);
        // The bitrate report arrives asynchronously, so it is polled for up to five seconds rather
        // than asserted at once.
        assertTrue(TestOrigin.waitFor(() -> infos.contains(64000), 5000));

        player.stop();
        // After stop the proxy no longer serves this playlist, so the same URL answers 404.
        assertEquals(404, TestOrigin.get(url, null).status);
        player.release();
    }

    @Test
    public void liveHlsSourceLoadsWithoutEndList() throws Exception {
        // No end tag and a media sequence of 5, so the rewritten ids start at 5 rather than 0.
        origin.put("/live/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:5\n#EXTINF:2.000,\ns5.ts\n#EXTINF:2.000,\ns6.ts\n");
        ProxyMediaPlayer player = new ProxyMediaPlayer();

        player.setDataSource(origin.url("/live/index.m3u8"));

        String playlist = TestOrigin.get(dataSource(player), null).text();
        assertTrue(playlist, playlist.contains("/5.ts?seqId=5\n") && playlist.contains("/6.ts?seqId=6\n"));
        // A live playlist must stay open-ended; an end tag would tell an HLS player that no
        // further segments come.
        assertFalse(playlist, playlist.contains("#EXT-X-ENDLIST"));
        player.release();
    }

    /**
     * Packet number index is stored big-endian in bytes 1 to 4 after the 0x47 sync byte; the rest
     * are index * 7 + i cut to a byte. For index 258, bytes 1 to 4 are 0, 0, 1, 2.
     */
    private static byte[] packet(int index) {
        byte[] packet = new byte[188];
        packet[0] = 0x47;
        for (int i = 1; i < 188; i++) {
            packet[i] = (byte) (i < 5 ? index >> (8 * (4 - i)) : index * 7 + i);
        }
        return packet;
    }

    /** Sends datagrams of 7 numbered packets to 127.0.0.1:port, paced, until stopped. */
    private static Thread sender(int port) {
        Thread thread = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                int index = 0;
                // Ends by itself after 20 seconds, so a sender whose test failed before
                // interrupting it does not run on.
                long end = System.currentTimeMillis() + 20000;
                while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() < end) {
                    // Five datagrams of 7 packets (1316 bytes each), then a 10 ms pause: about 35
                    // packets per 10 ms. Numbering continues across datagrams, so the receiver can
                    // check order.
                    for (int d = 0; d < 5; d++) {
                        byte[] datagram = new byte[7 * 188];
                        for (int p = 0; p < 7; p++) {
                            System.arraycopy(packet(index++), 0, datagram, p * 188, 188);
                        }
                        socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
                    }
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // stopped
            }
        });
        // A daemon, so a sender still running never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket is closed on return so the proxy can bind that
        // port.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void udpAndMulticastSourcesStreamReceivedTs() throws Exception {
        // The same check runs for both address forms, each with its own port, sender and player.
        for (String form : new String[]{"udp://@127.0.0.1:%d", "multi://ip:127.0.0.1/port:%d"}) {
            int port = freePort();
            Thread sender = sender(port);
            ProxyMediaPlayer player = new ProxyMediaPlayer();
            try {
                player.setDataSource(String.format(form, port));
                // Reads 100 KiB of the endless relayed stream through the proxy URL.
                byte[] stream = TestOrigin.read(dataSource(player), 100 * 1024);

                assertEquals(100 * 1024, stream.length);
                // The relay may start mid-stream, so the first packet number is read from bytes 1
                // to 4. Each following 188-byte packet must carry the next number. 102400 bytes
                // hold 544 whole packets; the 128-byte tail is not checked.
                int first = (stream[1] & 0xff) << 24 | (stream[2] & 0xff) << 16 | (stream[3] & 0xff) << 8 | (stream[4] & 0xff);
                for (int offset = 0; offset + 188 <= stream.length; offset += 188) {
                    byte[] expected = packet(first + offset / 188);
                    for (int i = 0; i < 188; i++) {
                        assertEquals(form + " at " + (offset + i), expected[i], stream[offset + i]);
                    }
                }
            } finally {
                // Interrupt and release run even when an assertion fails, so the next form starts
                // with no sender or relay left over.
                sender.interrupt();
                player.release();
            }
            // Releasing the player must have stopped the relay, leaving no chunk buffers.
            assertTrue(form + " relay still running", UdpRelay.chunkBuffers.isEmpty());
        }
    }

    @Test
    public void silentUdpSourceFailsWithError2001() throws Exception {
        // A free port with no sender, so nothing ever arrives.
        String source = "udp://@127.0.0.1:" + freePort();
        ProxyMediaPlayer player = new ProxyMediaPlayer();
        try {
            player.setDataSource(source);
            fail("setDataSource returned without data");
        } catch (IOException expected) {
            // no data within the wait
        }
        List<String> errors = new CopyOnWriteArrayList<>();
        // Collects messages logged under m3u8_err_throw; the sink is set before the direct request
        // below, which is what logs the code.
        Logger.setStringSink((level, tag, msg) -> {
            if (tag.equals("m3u8_err_throw")) {
                errors.add(msg);
            }
        });
        // Asks the proxy server for the UDP stream directly, passing the URL-encoded source as
        // udpUrl, with no player involved.
        String url = "http://127.0.0.1:" + M3u8Proxy.getInstance().proxyServer.getPort() + "/?udpUrl=" + URLEncoder.encode(source, "UTF-8");

        assertEquals(404, TestOrigin.get(url, null).status);
        // With no data the request answers 404, and 2001 must appear among the collected messages.
        assertTrue(errors.toString(), errors.contains("2001"));
        player.release();
    }

    @Test
    public void localAssetIsServedToCurrentPlayerOnly() throws Exception {
        // The asset is opened through this context, so it must be set before setDataSource.
        ProxyConfig.appContext = RuntimeEnvironment.getApplication();
        ProxyMediaPlayer player = new ProxyMediaPlayer();
        player.setDataSource("local://sample.ts");

        byte[] expected;
        try (InputStream in = ProxyConfig.appContext.getAssets().open("sample.ts")) {
            expected = in.readAllBytes();
        }
        assertArrayEquals(expected, TestOrigin.get(dataSource(player), null).body);

        ProxyMediaPlayer next = new ProxyMediaPlayer();
        next.setDataSource("local://sample.ts");
        // A second player taking the same asset takes it over: the first player's URL now answers
        // 500, while the new one serves identical bytes.
        assertEquals(500, TestOrigin.get(dataSource(player), null).status);
        assertArrayEquals(expected, TestOrigin.get(dataSource(next), null).body);
        player.release();
        next.release();
    }
}
