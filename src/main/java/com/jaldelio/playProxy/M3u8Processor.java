/*
 * Rewrites HLS playlists for the proxy. It picks a variant URI from a master playlist, and it
 * fetches a variant that may be wrapped in a #KEYURI envelope, unwrapping it with a fetched key.
 * It also turns an online playlist into an offline form that holds file names and re-encrypted
 * keys, and turns that offline form into one whose segments point at the local proxy. The key
 * setters must run before any key-handling method, because the 24-byte XOR loops read httpKey and
 * httpsKey directly. Fetched key responses are shared through ProxyConfig.keyCache, keyed by the
 * key URL's version parameter, so a key fetched during playback is reused when building the
 * offline playlist, and the other way round.
 */
package com.jaldelio.playProxy;

import com.jaldelio.playProxy.model.StreamResult;
import com.jaldelio.playProxy.ssl.HttpsRequester;
import com.jaldelio.playProxy.utils.HttpRequester;
import com.jaldelio.playProxy.utils.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * The type M3u8 processor.
 */
public class M3u8Processor {
    /**
     * The constant httpKey.
     */
    private static byte[] httpKey;
    /**
     * The constant httpsKey.
     */
    private static byte[] httpsKey;

    /**
     * Sets http key.
     *
     * @param key the key
     */
    static void setHttpKey(byte[] key) {
        // Stores the array reference as given. resolveEncryptedPlaylist and makeOfflinePlaylist
        // read its first 24 bytes, so a shorter or unset array makes them throw.
        httpKey = key;
    }

    /**
     * Sets https key.
     *
     * @param key the key
     */
    static void setHttpsKey(byte[] key) {
        // Used only by the HTTPS branch of resolveEncryptedPlaylist, and it needs at least 24
        // bytes.
        httpsKey = key;
    }

// preprocess multi bitrate, decrypt if necessary in m3u8

    /**
     * Select variant m3u8 url string.
     *
     * @param masterUrl    the master playlist's url
     * @param bitrateIndex the index of the variant
     * @return the string
     * @throws Exception the exception
     */
    static String selectVariantUrl(String masterUrl, final int bitrateIndex) throws Exception {

        String line;
        String url = "";
        // Starts at -1 so that the first #EXT-X-STREAM-INF tag gets index 0.
        int count = -1;

        StreamResult response = HttpRequester.getStream(masterUrl, ProxyConfig.connectTimeoutMs, ProxyConfig.connectRetries);
        line = M3u8Proxy.readStreamAsString(response.stream);
        // All the parsers here split on CRLF if the text contains any CRLF, and otherwise on LF.
        String separator = "\n";
        if (line.contains("\r\n")) {
            separator = "\r\n";
        }
        String[] lines = line.split(separator);

        for (int i = 0; i < lines.length; i++) {
            line = lines[i];
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                // Each stream-info tag is assumed to be followed by its URI line, so i moves onto
                // that line. With three variants and bitrateIndex 1, the line after the second tag
                // is returned. An out-of-range index leaves url empty. The URI is returned as
                // written, without being resolved against masterUrl.
                i += 1;
                count += 1;
                if (count == bitrateIndex) {
                    url = lines[i];
                }
            }
        }
        return url;
    }

    /**
     * Resolve encrypted playlist string.
     *
     * @param variantUrl the variant playlist's url
     * @param token      the user token that the key requests carry
     * @return the string
     * @throws Exception the exception
     */
    static String resolveEncryptedPlaylist(String variantUrl, String token) throws Exception {

        String playlist;
        String resolved = "";
        StreamResult response = HttpRequester.getStream(variantUrl, ProxyConfig.connectTimeoutMs, ProxyConfig.connectRetries);
        playlist = M3u8Proxy.readStreamAsString(response.stream);
        // A playlist that starts with #KEYURI is an envelope. Its first line carries the key URL
        // after the first 8 characters, and its second line, after the first 6 characters, carries
        // the text that decrypts to the playlist. A plain #EXTM3U playlist passes through
        // unchanged, and anything else gives an empty string.
        if (playlist.startsWith("#KEYURI")) {
            String separator = "\n";
            if (playlist.contains("\r\n")) {
                separator = "\r\n";
            }
            String[] lines = playlist.split(separator);

            // get raw key
            String keyUrl = lines[0].substring(8);
            String keyIV = lines[1].substring(6);

            byte[] realKey;
            // The version query value is the cache key, so two key URLs with the same version
            // share one cached response.
            String version = M3u8Proxy.getQueryParam(keyUrl, "version");
            if (keyUrl.toLowerCase(Locale.ENGLISH).startsWith("https")) {
                byte[] encryptedKey;
                // The cache holds the raw server response, not the XORed key, so the XOR below
                // runs on every call, whether or not the cache was hit.
                if (ProxyConfig.keyCache.containsKey(version)) {
                    encryptedKey = ProxyConfig.keyCache.get(version);
                } else {
                    // key request with headers and params
                    byte[] responseData = HttpsRequester.post(keyUrl,
                            ProxyConfig.getEncryptedToken(token, true), ProxyConfig.connectTimeoutMs, ProxyConfig.connectRetries);
                    ProxyConfig.keyCache.put(version, responseData);
                    encryptedKey = responseData;
                }
                // bit wise xor
                realKey = new byte[24];
                for (int i = 0; i < realKey.length; i++) {
                    realKey[i] = (byte) (encryptedKey[i] ^ httpsKey[i]);
                }
            } else {
                byte[] responseData;
                if (ProxyConfig.keyCache.containsKey(version)) {
                    responseData = ProxyConfig.keyCache.get(version);
                } else {
                    // key request with headers and params
                    responseData = HttpRequester.postForBytes(keyUrl,
                            ProxyConfig.getEncryptedToken(token, false), ProxyConfig.connectTimeoutMs, ProxyConfig.connectRetries);
                    ProxyConfig.keyCache.put(version, responseData);
                }
                // bit wise xor
                realKey = new byte[24];
                for (int i = 0; i < realKey.length; i++) {
                    realKey[i] = (byte) (responseData[i] ^ httpKey[i]);
                }
            }

            // keyIV holds the second-line text, and decrypting it with realKey produces the
            // returned playlist.
            resolved = M3u8Proxy.decryptDes(keyIV, realKey);
        } else if (playlist.startsWith("#EXTM3U")) {
            resolved = playlist;
        }
        return resolved;
    }

// generate m3u8 for offline play

    /**
     * Make offline playlist string.
     *
     * @param playlist the online playlist
     * @param token    the user token that the key requests carry
     * @return the string
     * @throws Exception the exception
     */
    static String makeOfflinePlaylist(String playlist, final String token) throws Exception {
        // Null or blank input comes back unchanged, without any key request.
        if (M3u8Proxy.isBlank(playlist)) {
            return playlist;
        }

        String separator = "\n";
        if (playlist.contains("\r\n")) {
            separator = "\r\n";
        }

        int i;
        int len;

        String[] lines = playlist.split(separator);

        for (i = 0, len = lines.length; i < len; i++) {
            String l = lines[i];
            if (l.equals("#EXTM3U")) {
                // The header is renamed so that makeLocalPlaylist can recognise it and restore it.
                lines[i] = "#EXTM3U-OFFLINE";
            } else if (l.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
            } else if (l.startsWith("#EXTINF:")) {
                // ts file change name
                i += 1;
                // The URI line after each #EXTINF is cut to its last path segment, the name the
                // segment is stored under. For example, a line ending in /seg/12.ts becomes 12.ts.
                String url = lines[i];
                lines[i] = M3u8Proxy.getLastPathSegment(url);

            } else if (l.startsWith("#EXT-X-KEY:")) {
                // Takes the text after URI=, keeps only the part inside the leading quotes when it
                // is quoted, then strips any remaining quotes. For example,
                // URI="k?version=3",IV=... gives k?version=3.
                String keyUrl = l.substring(l.indexOf("URI=") + 4).replaceFirst("^\"([^\"]*)\".*", "$1").replaceAll("\"", "");
                // Reads the 34 characters after IV=, which fits a 0x prefix plus 32 hex digits. A
                // shorter attribute throws StringIndexOutOfBoundsException.
                String keyIV = l.substring(l.indexOf("IV=") + 3, l.indexOf("IV=") + 37);
                String version = M3u8Proxy.getQueryParam(keyUrl, "version");

                byte[] result;
                if (ProxyConfig.keyCache.containsKey(version)) {
                    result = ProxyConfig.keyCache.get(version);
                    // The offline KEY value is the raw cached response in hex, encrypted with
                    // httpKey, even when the key URL is HTTPS.
                    String value = M3u8Proxy.bytesToHex(result);
                    value = M3u8Proxy.encryptDes(value, httpKey);
                    lines[i] = String.format("#EXT-X-KEY-OFFLINE:IV=%s,KEY=%s", keyIV, value);
                } else {
                    // The fetch runs on a worker thread, but future.get blocks until it finishes,
                    // so the lines are still rewritten one after another. shutdown lets the pool
                    // end once the single task is done.
                    ExecutorService executor = Executors.newFixedThreadPool(10);
                    Callable<byte[]> callable = new Callable<byte[]>() {

                        @Override
                        public byte[] call() throws Exception {
                            if (keyUrl.toLowerCase(Locale.ENGLISH).startsWith("https")) {
                                return HttpsRequester.post(keyUrl, ProxyConfig.getEncryptedToken(token, true),
                                        ProxyConfig.connectTimeoutMs, ProxyConfig.connectRetries);
                            }
                            return HttpRequester.postForBytes(keyUrl, ProxyConfig.getEncryptedToken(token, false),
                                    ProxyConfig.connectTimeoutMs, ProxyConfig.connectRetries);
                        }
                    };
                    FutureTask<byte[]> future = new FutureTask<byte[]>(callable);
                    executor.submit(future);
                    executor.shutdown();

                    try {
                        result = future.get();
                    } catch (Exception e) {
                        // A failed fetch is logged and rethrown as the exception from get. That
                        // aborts the whole conversion, and nothing is cached.
                        Logger.logDebug("m3u8", "SSLHelper.postBytes() failed: " + e.toString());
                        throw e;
                    }

                    // Caching here lets later key lines with the same version, and later
                    // resolveEncryptedPlaylist calls, skip the request.
                    ProxyConfig.keyCache.put(version, result);

                    String value = M3u8Proxy.bytesToHex(result);
                    value = M3u8Proxy.encryptDes(value, httpKey);
                    lines[i] = String.format("#EXT-X-KEY-OFFLINE:IV=%s,KEY=%s", keyIV, value);
                }
            } else if (l.startsWith("#EXT-X-ENDLIST")) {
            } else if (l.startsWith("#EXT-X-TARGETDURATION")) {
            }
        }

        StringBuilder builder = new StringBuilder();
        // Reassembles the lines with the detected separator, appending it after every line,
        // including the last.
        for (i = 0, len = lines.length; i < len; i++) {
            String l = lines[i];
            builder.append(l);
            if (i - 1 < len) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

// generate m3u8 for online play

    /**
     * Make local playlist string.
     *
     * @param saveDir the save dir
     * @param playlist the offline playlist
     * @return the string
     */
    static String makeLocalPlaylist(String saveDir, String playlist) {
        if (M3u8Proxy.isBlank(playlist)) {
            return playlist;
        }

        String separator = "\n";
        if (playlist.contains("\r\n")) {
            separator = "\r\n";
        }

        int i;
        int len;

        String[] lines = playlist.split(separator);
        // Records saveDir on the shared M3u8Proxy instance before any URL is built. The proxy
        // server must already exist, because its port is read below.
        M3u8Proxy.getInstance().fileDir = saveDir;
        for (i = 0, len = lines.length; i < len; i++) {
            String l = lines[i];
            if (l.equals("#EXTM3U-OFFLINE")) {
                lines[i] = "#EXTM3U";
            } else if (l.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
            } else if (l.startsWith("#EXTINF:")) {
                i += 1;
                // full path with file://
                String fileUrl = "file://" + saveDir + "/" + lines[i];
                M3u8Proxy m3u8Proxy = M3u8Proxy.getInstance();
                String targetUrl = String.format(Locale.getDefault(), "http://127.0.0.1:%d/?fileUrl=%s", m3u8Proxy.proxyServer.getPort(), URLEncoder.encode(fileUrl));
                targetUrl += "&contentType=video/mp2t";
                lines[i] = targetUrl;
            } else if (l.startsWith("#EXT-X-KEY-OFFLINE:")) {
            } else if (l.startsWith("#EXT-X-ENDLIST")) {
            } else if (l.startsWith("#EXT-X-TARGETDURATION")) {
            }
        }

        StringBuilder builder = new StringBuilder();
        for (i = 0, len = lines.length; i < len; i++) {
            String l = lines[i];
            builder.append(l);
            if (i - 1 < len) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

// extract all segment urls from m3u8 file

    /**
     * Extract segment urls list.
     *
     * @param m3u8 the m3u8
     * @return the list
     */
    static List<String> extractSegmentUrls(String m3u8) {
        List<String> urls = new ArrayList<>();

        // Null gives an empty list. An empty string, which loadEncryptedString returns on failure,
        // contains no #EXTINF and also gives an empty list.
        if (m3u8 == null) {
            return urls;
        }

        String separator = "\n";
        if (m3u8.contains("\r\n")) {
            separator = "\r\n";
        }

        int i;

        String[] lines = m3u8.split(separator);
        for (i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The line after each #EXTINF is taken as a segment URL, in playlist order. The list
            // index therefore matches the downloaded-segment count that
            // OfflineTaskStore.nextSegmentUrl uses.
            if (line.startsWith("#EXTINF")) {
                i += 1;
                String url = lines[i];
                urls.add(url);
            }
        }

        return urls;
    }

    /**
     * get cookie header
     *
     * @return cookie header
     */
    public String buildCookieHeader() {
        String format = "%s=%s; expires=%s";
        return String.format(format, null, null, null);
    }

}
