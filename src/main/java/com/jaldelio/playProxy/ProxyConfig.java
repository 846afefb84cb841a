/*
 * Process-wide mutable statics shared by the proxy: timeouts, retry counts, buffer sizes and
 * thresholds, plus the live speed and delay figures that M3u8Proxy writes and resets. initTokens
 * and getEncryptedToken load the HTTP and HTTPS Triple DES keys from LocalKeyParser as Base64 text
 * on first use, then encrypt a token with M3u8Proxy.encryptDes. None of these fields is
 * synchronized.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.util.Base64;
import android.util.SparseIntArray;

import com.jaldelio.playProxy.model.StreamCache;
import com.jaldelio.playProxy.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public final class ProxyConfig {
    public static String version = "100.20170620b";
    public static String userAgent = "streamco android play proxy";
    // Auth encrypted string
    public static String httpTokenEncrypted = "play proxy userToken http encrypted";
    public static String httpsTokenEncrypted = "play proxy userToken https encrypted";

    public static String unavailableText = "unavailable";

    /**
     * Written by recordSpeed and recordDelay and zeroed by stopProxy. lastSpeed is the fallback
     * for getAverageSpeed.
     */
    public static int lastSpeed = 0;
    public static int averageDelay = 0;
    public static int lastDelay = 0;
    //encryption key
    private static byte[] httpKey;
    private static byte[] httpsKey;
    public static Map<String, byte[]> keyCache = new HashMap<>();
    public static int connectTimeoutMs = 3000;
    public static int connectRetries = 2;
    public static int readTimeoutMs = 3000;
    public static int readRetries = 2;
    public static int maxBufferSize = 1024 * 1024 * 1;
    public static int smallBufferSize = 1024 * 200;
    public static boolean bufferEnded = false;
    public static int udpTimeoutMs = 1000;
    public static float lostRateThreshold = 0.3f;
    public static int refreshIntervalMs = 5000;
    public static boolean demandMode = false;
    public static boolean tsDomainNotified = false;
    public static int lowTsCount = 0;
    public static int lowTsNumber = 0;
    public static StreamCache currentSource = null;
    public static float speedFactor = 1.3f;
    public static Context appContext;
    public static SparseIntArray bitrateBookmarks = new SparseIntArray();

    /**
     * Loads the keys only while httpKey is null. If loading fails, the keys stay null, encryptDes
     * returns null for both tokens, and the next call retries the load.
     */
    public static void initTokens(String token) {
        if (httpKey == null) {
            try {
                LocalKeyParser parser = new LocalKeyParser();
                httpKey = Base64.decode(parser.getKeyHttp(), Base64.DEFAULT);
                httpsKey = Base64.decode(parser.getKeyHttps(), Base64.DEFAULT);
            } catch (Exception | UnsatisfiedLinkError ex) {
                Logger.logError("m3u8", "load key failed from so: " + ex.toString());
            }
        }
        httpTokenEncrypted = M3u8Proxy.encryptDes(token, httpKey);
        httpsTokenEncrypted = M3u8Proxy.encryptDes(token, httpsKey);
    }

    /**
     * Uses the same lazy key load as initTokens, then encrypts with the key for the chosen scheme
     * without storing the result.
     */
    public static String getEncryptedToken(String token, boolean isHttps) {
        if (httpKey == null) {
            try {
                LocalKeyParser parser = new LocalKeyParser();
                httpKey = Base64.decode(parser.getKeyHttp(), Base64.DEFAULT);
                httpsKey = Base64.decode(parser.getKeyHttps(), Base64.DEFAULT);
            } catch (Exception | UnsatisfiedLinkError ex) {
                Logger.logError("m3u8", "load key failed from so: " + ex.toString());
            }
        }
        return isHttps ? M3u8Proxy.encryptDes(token, httpsKey) : M3u8Proxy.encryptDes(token, httpKey);
    }
}
