/*
 * Tests online play, with TestOrigin.get reading the proxy's playlists and segments in the
 * player's place. A shared TestOrigin serves a two-rendition master with AES-128 media playlists,
 * plus per-test DES-wrapped, live and VOD playlists. play registers listeners that record error
 * and info codes into per-instance lists, which the assertions read back. stopPlay stops the proxy
 * after every test, so each play starts fresh.
 */
package com.jaldelio.playProxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Online HLS play through PlayApi, with a plain HTTP client in the player's place. */
@RunWith(RobolectricTestRunner.class)
public class PlayApiTest {
    private static TestOrigin origin;
    /**
     * CopyOnWriteArrayList because the listeners may be called from proxy threads while the test
     * thread reads the lists.
     */
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<String> infos = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startOrigin() throws Exception {
        origin = new TestOrigin();
        origin.put("/key", TestOrigin.AES_KEY);
        // Relative variant URIs at 64000 and 128000. Low segments hold ts(500, 100 + i) and high
        // ones ts(500, 200 + i), so a body shows which rendition served it.
        String master = "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=64000,RESOLUTION=320x180\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=128000,RESOLUTION=640x360\nhigh/index.m3u8\n";
        origin.put("/a/master.m3u8", master);
        origin.put("/a/low/index.m3u8", mediaPlaylist("/a/low/", 5, 1, true, true));
        origin.put("/a/high/index.m3u8", mediaPlaylist("/a/high/", 5, 2, true, true));
    }

    @AfterClass
    public static void stopOrigin() {
        origin.stop();
    }

    @After
    public void stopPlay() {
        PlayApi.stopProxyServer();
    }

    /** Puts the segments at prefix + "sN.ts" (plain TS of seed * 100 + N) and returns the playlist. */
    private static String mediaPlaylist(String prefix, int count, int seed, boolean encrypted, boolean ended) throws Exception {
        // Segment URIs are relative (sN.ts); encrypted adds one EXT-X-KEY for every segment, and
        // ended adds EXT-X-ENDLIST.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
        if (encrypted) {
            playlist.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(origin.url("/key"))
                    .append("\",IV=0x").append(M3u8Proxy.bytesToHex(TestOrigin.AES_IV)).append("\n");
        }
        for (int i = 0; i < count; i++) {
            // Example: seed 2, segment 3 gives ts(500, 203).
            byte[] plain = TestOrigin.ts(500, seed * 100 + i);
            origin.put(prefix + "s" + i + ".ts", encrypted ? TestOrigin.aes(plain) : plain);
            playlist.append("#EXTINF:2.000,\ns").append(i).append(".ts\n");
        }
        return playlist.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    private String play(String path) {
        PlayApi.setOnErrorListener(errors::add);
        PlayApi.setOnInfoListener((code, value) -> infos.add(code + ":" + value));
        // Apart from the origin path, the arguments are the same fixed values in every test.
        return PlayApi.getPlayUrl(origin.url(path), -1, "token", 1, 2, 3, "sign", 4);
    }

    @Test
    public void playsEncryptedMultiBitrateVod() throws Exception {
        String url = play("/a/master.m3u8");
        assertTrue(url, url.startsWith("http://127.0.0.1:"));

        TestOrigin.Reply playlist = TestOrigin.get(url, null);
        assertEquals(200, playlist.status);
        assertTrue(playlist.text(), playlist.text().endsWith("#EXT-X-ENDLIST\n"));
        List<String> segments = M3u8Processor.extractSegmentUrls(playlist.text());
        assertEquals(5, segments.size());
        // Proxy segment URLs end in /N.ts?seqId=N, although the origin names them sN.ts.
        assertTrue(segments.get(3), segments.get(3).endsWith("/3.ts?seqId=3"));

        // nothing measured yet: the lowest rendition; then the speed measured fits the highest
        assertArrayEquals(TestOrigin.ts(500, 100), TestOrigin.get(segments.get(0), null).body);
        assertArrayEquals(TestOrigin.ts(500, 201), TestOrigin.get(segments.get(1), null).body);
        // The info listener receives code:value pairs, and all four codes must appear with these
        // values.
        assertTrue(infos.toString(), infos.contains("401001:[64000, 128000]"));
        assertTrue(infos.toString(), infos.contains("401002:128000"));
        assertTrue(infos.toString(), infos.contains("401003:127.0.0.1"));
        assertTrue(infos.toString(), infos.stream().anyMatch(info -> info.startsWith("401004:")));
        // A good play reports no error codes.
        assertEquals(Arrays.asList(), errors);
    }

    @Test
    public void resetRaTakesLowestBitrateForNextSegments() throws Exception {
        List<String> segments = M3u8Processor.extractSegmentUrls(TestOrigin.get(play("/a/master.m3u8"), null).text());
        TestOrigin.get(segments.get(0), null);
        assertArrayEquals(TestOrigin.ts(500, 201), TestOrigin.get(segments.get(1), null).body);

        // After resetRa(2), the next two segments come from the low rendition (102, 103) and the
        // one after from the high rendition again (204).
        PlayApi.resetRa(2);
        assertArrayEquals(TestOrigin.ts(500, 102), TestOrigin.get(segments.get(2), null).body);
        assertArrayEquals(TestOrigin.ts(500, 103), TestOrigin.get(segments.get(3), null).body);
        assertArrayEquals(TestOrigin.ts(500, 204), TestOrigin.get(segments.get(4), null).body);
    }

    @Test
    public void playsDesEncryptedKeyUriPlaylist() throws Exception {
        // The origin serves the playlist key XORed with TestOrigin.httpKey, and playing succeeds
        // only if the proxy undoes that before DESede decryption; the 24 ASCII bytes form the
        // DESede key.
        byte[] playlistKey = "a-playlist-des-key-24byt".getBytes(StandardCharsets.US_ASCII);
        byte[] httpKey = TestOrigin.httpKey();
        byte[] served = new byte[24];
        for (int i = 0; i < 24; i++) {
            served[i] = (byte) (playlistKey[i] ^ httpKey[i]);
        }
        origin.put("/k/key", served);
        Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(playlistKey, "DESede"));
        // The inner playlist is DESede/ECB/PKCS5-encrypted and sent as Base64 after #DATA=, with
        // #KEYURI naming the key URL; seed 3 makes segment 1 hold ts(500, 301).
        byte[] inner = des.doFinal(mediaPlaylist("/k/", 2, 3, false, true).getBytes(StandardCharsets.UTF_8));
        origin.put("/k/index.m3u8", "#KEYURI=" + origin.url("/k/key?version=7") + "\n#DATA=" + Base64.getEncoder().encodeToString(inner) + "\n");

        List<String> segments = M3u8Processor.extractSegmentUrls(TestOrigin.get(play("/k/index.m3u8"), null).text());

        assertEquals(2, segments.size());
        assertArrayEquals(TestOrigin.ts(500, 301), TestOrigin.get(segments.get(1), null).body);
    }

    @Test
    public void livePlaylistPicksUpNewSegments() throws Exception {
        // With no ENDLIST and TARGETDURATION 1, the playlist is live. The origin then gains a
        // fourth segment, and the test polls the same proxy URL for up to 10 s until it appears.
        origin.put("/live/index.m3u8", mediaPlaylist("/live/", 3, 4, false, false).replace("TARGETDURATION:2", "TARGETDURATION:1"));
        String url = play("/live/index.m3u8");
        String first = TestOrigin.get(url, null).text();
        assertTrue(first, first.contains("/2.ts?seqId=2") && !first.contains("ENDLIST"));
        assertFalse(first.contains("/3.ts"));

        origin.put("/live/index.m3u8", mediaPlaylist("/live/", 4, 4, false, false).replace("TARGETDURATION:2", "TARGETDURATION:1"));

        assertTrue(TestOrigin.waitFor(() -> {
            try {
                return TestOrigin.get(url, null).text().contains("/3.ts?seqId=3");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void seekRewritesUrlAndSkipsEarlierSegments() throws Exception {
        origin.put("/vod/index.m3u8", mediaPlaylist("/vod/", 4, 5, false, true));
        play("/vod/index.m3u8");

        // getPlayUrl(5) rewrites the current play URL with vodSeekTo=5; the playlist it serves
        // drops segment 0 and keeps segments 1 to 3.
        String seekUrl = PlayApi.getPlayUrl(5);
        assertTrue(seekUrl, seekUrl.contains("vodSeekTo=5") && !seekUrl.contains("vodSeekTo=0"));
        String playlist = TestOrigin.get(seekUrl, null).text();
        assertFalse(playlist, playlist.contains("/0.ts?seqId=0"));
        assertTrue(playlist, playlist.contains("/1.ts?seqId=1") && playlist.contains("/3.ts?seqId=3"));

        // Once the proxy is stopped there is no current play, so getPlayUrl(5) gives "" and
        // ProxyConfig.currentSource is null.
        PlayApi.stopProxyServer();
        assertEquals("", PlayApi.getPlayUrl(5));
        assertEquals(null, ProxyConfig.currentSource);
    }

    @Test
    public void originErrorReachesOnErrorOncePerPlay() throws Exception {
        // The origin has nothing at /nothing/, so the error listener must get 1004, and a later
        // request for the same URL must return 404 without a second error.
        String url = play("/nothing/index.m3u8");
        assertTrue(TestOrigin.waitFor(() -> !errors.isEmpty(), 10000));
        assertEquals(Arrays.asList(1004), errors);

        ProxyConfig.connectTimeoutMs = 500;
        assertEquals(404, TestOrigin.get(url, null).status);
        assertEquals(Arrays.asList(1004), errors);
    }
}
