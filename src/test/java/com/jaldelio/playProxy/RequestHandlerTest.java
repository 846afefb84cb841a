/*
 * Exercises the proxy's HTTP server directly, without a player. getProxyUrl turns an origin or
 * file URL into a local URL, and the tests fetch it with TestOrigin's client. They check relaying,
 * AES decryption, speed measurement, error status, request aborts and file ranges. Native
 * libraries are loaded and the origin started once for the class, and the proxy is stopped at the
 * end, so later classes start a new one.
 */
package com.jaldelio.playProxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldelio.playProxy.model.StreamLevel;
import com.jaldelio.playProxy.utils.HttpRequester;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The local HTTP server as M3u8Proxy starts it and M3u8RequestHandler answers on it. */
@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest {
    private static TestOrigin origin;

    @BeforeClass
    public static void startOrigin() throws Exception {
        M3u8Proxy.getInstance().loadNativeLibs();
        origin = new TestOrigin();
    }

    @AfterClass
    public static void stopOrigin() {
        M3u8Proxy.getInstance().stopProxy();
        origin.stop();
    }

    @Test
    public void relaysAndDecryptsSingleSegmentAndMeasuresSpeed() throws Exception {
        byte[] plain = TestOrigin.ts(500, 1);
        // The origin holds padded AES-CBC ciphertext of 500 packets. Key and IV reach the proxy as
        // hex query parameters, and it must return the plain bytes.
        origin.put("/single.ts", TestOrigin.aes(plain));

        String url = M3u8Proxy.getInstance().getProxyUrl(origin.url("/single.ts"), StreamLevel.RAWithLow, false, 0);
        // No segment has been relayed yet, so the average speed is 0 before the download and must
        // be positive after it.
        assertEquals(0, M3u8Proxy.getInstance().getAverageSpeed());
        TestOrigin.Reply reply = TestOrigin.get(url + "&aesKey=" + M3u8Proxy.bytesToHex(TestOrigin.AES_KEY)
                + "&aesIv=" + M3u8Proxy.bytesToHex(TestOrigin.AES_IV), null);

        assertEquals(200, reply.status);
        assertArrayEquals(plain, reply.body);
        assertTrue(M3u8Proxy.getInstance().getAverageSpeed() > 0);

        // a segment of whole TS packets that was encrypted without padding
        byte[] unpadded = TestOrigin.ts(4, 2);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TestOrigin.AES_KEY, "AES"), new IvParameterSpec(TestOrigin.AES_IV));
        origin.put("/unpadded.ts", cipher.doFinal(unpadded));
        url = M3u8Proxy.getInstance().getProxyUrl(origin.url("/unpadded.ts"), StreamLevel.RAWithLow, false, 0);
        assertArrayEquals(unpadded, TestOrigin.get(url + "&aesKey=" + M3u8Proxy.bytesToHex(TestOrigin.AES_KEY)
                + "&aesIv=" + M3u8Proxy.bytesToHex(TestOrigin.AES_IV), null).body);
    }

    @Test
    public void failedSegmentDownloadAnswersError() throws Exception {
        String url = M3u8Proxy.getInstance().getProxyUrl(origin.url("/missing.ts"), StreamLevel.RAWithLow, false, 0);
        // The origin answers 404 for this unknown path; the proxy reports the failed download to
        // its client as 500.
        assertEquals(500, TestOrigin.get(url, null).status);
    }

    @Test
    public void abortAllEndsRequestWithoutRetry() throws Exception {
        origin.put("/slow.ts", TestOrigin.ts(1, 3));
        // Every .ts request waits 1500 ms at the origin, so the abortAll at 300 ms lands while the
        // request is in flight.
        origin.delayMs = 1500;
        try {
            new Thread(() -> {
                TestOrigin.sleep(300);
                HttpRequester.abortAll();
            }).start();
            // Two retries are allowed, and a retry would succeed once the delay ends. fail throws
            // AssertionError, which catch (Exception) does not swallow, so only an aborted call
            // passes.
            HttpRequester.getString(origin.url("/slow.ts"), 5000, 2);
            fail("the aborted request was retried");
        } catch (Exception expected) {
            // aborted
        } finally {
            // Reset in finally so later tests on the shared origin answer at once.
            origin.delayMs = 0;
        }
    }

    @Test
    public void servesFileRangeInsideItsFolderOnly() throws Exception {
        File file = new File(Files.createTempDirectory("files").toFile(), "segment.ts");
        byte[] data = TestOrigin.ts(2, 7);
        Files.write(file.toPath(), data);

        String url = M3u8Proxy.getInstance().getProxyUrl("file://" + file.getAbsolutePath(), StreamLevel.RAWithLow, false, 0);
        // Ranges are inclusive: bytes=10-19 is ten bytes, 10 through 19, hence copyOfRange(10, 20)
        // and status 206.
        TestOrigin.Reply reply = TestOrigin.get(url, "bytes=10-19");

        assertEquals(206, reply.status);
        assertArrayEquals(Arrays.copyOfRange(data, 10, 20), reply.body);
        // An open range runs to the end, here bytes 300 to 375 of the 376-byte file.
        TestOrigin.Reply whole = TestOrigin.get(url, "bytes=300-");
        assertArrayEquals(Arrays.copyOfRange(data, 300, data.length), whole.body);

        // A file in a different temp folder; requested by hand with fileUrl, it must be refused
        // with 500 because it lies outside the folder the proxy URL was made for.
        File outside = File.createTempFile("other", ".ts");
        Files.write(outside.toPath(), data);
        // The server base is everything before "/?", where the query starts.
        String server = url.substring(0, url.indexOf("/?"));
        assertEquals(500, TestOrigin.get(server + "/?fileUrl=" + URLEncoder.encode("file://" + outside.getAbsolutePath(), "UTF-8") + "&contentType=video/mp2t", null).status);
    }
}
