package com.jaldelio.playProxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.jaldelio.playProxy.model.StreamLevel;
import com.jaldelio.playProxy.utils.Logger;
import com.jaldelio.playProxy.utils.UdpRelay;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * m3u8 proxy
 */

public class M3u8Proxy {

    private M3u8Proxy() {
        timestamp = 0;
    }

    /**
     * get singleton
     *
     * @return instance
     */
    public static M3u8Proxy getInstance() {
        return M3u8Proxy.SingletonHolder.INSTANCE;
    }

    /**
     * Loads both native libraries at most once. soLoaded stays false if either load throws, so a
     * later call tries again. soLoading is set before the attempt and cleared only on success, so
     * after a failed load it stays true and stopProxy skips UdpRelay.stop.
     */
    public void loadNativeLibs() throws Exception {
        if (soLoaded)
            return;
        Logger.logDebug("m3u8", "proxy version: " + ProxyConfig.version);
        soLoading = true;
        try {
            Logger.logDebug("m3u8", "loading so(only hls)");
            System.loadLibrary("uitvenc");
            System.loadLibrary("uitvsock");
            Logger.logDebug("m3u8", "loaded so(only hls)");
            soLoaded = true;
            soLoading = false;
        } catch (Exception | UnsatisfiedLinkError e) {
            Logger.logError("m3u8", "load so failed(only hls): " + e.toString());
        }
    }

    /**
     * Returns the integer mean of up to five recorded speeds, e.g. samples 100, 200 and 301 give
     * 601 / 3 = 200. With no samples it falls back to ProxyConfig.lastSpeed, which stopProxy
     * zeroes.
     */
    public int getAverageSpeed() {
        int totalSpeed = 0;
        int count = recentSpeeds.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                totalSpeed += recentSpeeds.get(i);
            }
            return totalSpeed / count;
        } else {
            return ProxyConfig.lastSpeed;
        }
    }

    /**
     * Keeps the last five speeds in a ring. The list grows to five entries, after which speedIndex
     * is 5, wraps to 0 on the next call, and the sixth sample overwrites index 0.
     */
    public void recordSpeed(int speed) {
        if (speedIndex > 4)
            speedIndex = 0;
        if (recentSpeeds.size() == 5)
            recentSpeeds.set(speedIndex, speed);
        else
            recentSpeeds.add(speed);
        speedIndex++;
        ProxyConfig.lastSpeed = speed;
    }

    /**
     * Keeps ProxyConfig.averageDelay as a running integer mean over all samples since the last
     * stopProxy; the first sample sets it outright. For example, an average of 100 after three
     * samples and a fourth delay of 200 give (200 + 100 * 3) / 4 = 175. The last eight delays are
     * kept in a ring like the speeds, and the delay is returned unchanged.
     */
    public int recordDelay(int delay) {
        this.sampleCount++;
        if (this.sampleCount < 2)
            ProxyConfig.averageDelay = delay;
        else
            ProxyConfig.averageDelay = (delay + ProxyConfig.averageDelay * (this.sampleCount - 1)) / this.sampleCount;
        if (delayIndex > 7)
            delayIndex = 0;
        if (recentDelays.size() == 8)
            recentDelays.set(delayIndex, delay);
        else
            recentDelays.add(delay);
        delayIndex++;
        ProxyConfig.lastDelay = delay;
        return delay;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The value is kept until the next stopProxy, which sets it back to 0 just as the constructor
     * does.
     */
    public void setTimestamp(long time) {
        this.timestamp = time;
    }

    /**
     * Obtain m3u8 proxy access URL, restarting the local proxy.
     *
     * @param sourceUrl m3u8 source URL
     * @param type      proxy type
     * @return proxy access URL
     */
    public String getProxyUrl(String sourceUrl, StreamLevel type, boolean demandMode, int seekTime) {
        return getProxyUrl(sourceUrl, type, demandMode, seekTime, false);
    }

    /**
     * Calls stopProxy first so each source starts with cleared statistics, and ensures the handler
     * is started before any URL naming its port is built. needWait is passed through only as a
     * query flag on the playlist URL.
     */
    public String getProxyUrl(String sourceUrl, StreamLevel type, boolean demandMode, int seekTime, boolean needWait) {
        stopProxy();
        //start server
        if (this.proxyServer != null && this.proxyServer.isServerRunning()) {
            Logger.logDebug("m3u8", "m3u8 proxy started, port: " + this.proxyServer.getPort());
        } else {
            boolean started = false;
            // try to restart the existing server first
            if (this.proxyServer != null) {
                // A handler that exists but is not running is restarted on its own port before any
                // new port is tried.
                try {
                    Logger.logDebug("m3u8", "m3u8 proxy started, port: " + this.proxyServer.getPort());
                    this.proxyServer.startServer();
                    started = true;
                } catch (IOException ex) {
                }
            }
            if (!started) {
                // Ports are tried one by one, and the loop breaks at the first handler whose
                // startServer does not throw IOException, leaving port below 58000.
                int port = 57757;
                for (; port < 58000; port++) {
                    try {
                        this.proxyServer = new M3u8RequestHandler(port);
                        this.proxyServer.startServer();
                        Logger.logDebug("m3u8", "m3u8 proxy started, port: " + port);
                        break;
                    } catch (IOException ex) {
                        Logger.logWarn("m3u8", "launch m3u8 proxy failed，port: " + port);
                    }
                }
                if (port >= 58000) {
                    Logger.logError("m3u8", "retried many times, launch m3u8 proxy failed");
                }
            }
        }
        if (sourceUrl.toLowerCase().startsWith("udp")) {
            String ip = "";
            int port = 0;
            try {
                String target = sourceUrl.substring(6);
                if (sourceUrl.toLowerCase().startsWith("udp://@")) {
                    target = sourceUrl.substring(7);
                }
                if (target.contains(":")) {
                    ip = target.split(":")[0];
                    port = Integer.parseInt(target.split(":")[1], 10);
                } else {
                    port = Integer.parseInt(target, 10);
                }
                Logger.logDebug("m3u8", String.format("udp address: %s", sourceUrl));
                if (isBlank(ip))
                    UdpRelay.start("127.0.0.1", port);
                else
                    UdpRelay.start(ip, port);
            } catch (Exception | UnsatisfiedLinkError ce) {
                Logger.logDebug("m3u8", String.format("init multi failed: %s", ce.toString()));
            }
        } else if (sourceUrl.toLowerCase().startsWith("multi")) {
            String ip = "";
            int port = 0;
            for (String tmp : sourceUrl.split("/")) {
                tmp = tmp.toLowerCase();
                String[] splits = tmp.split(":");
                if (splits.length > 1) {
                    if (splits[0].equalsIgnoreCase("ip")) {
                        ip = splits[1];
                    } else if (splits[0].equalsIgnoreCase("port")) {
                        port = Integer.parseInt(splits[1], 10);
                    }
                }
            }
            if (!ip.equalsIgnoreCase("") && port != 0) {
                //start multi cast forwarding
                Logger.logDebug("m3u8", String.format("udp multi address: %s, %d", ip, port));
                if (isBlank(ip))
                    UdpRelay.start("127.0.0.1", port);
                else
                    UdpRelay.start(ip, port);
            } else
                Logger.logError("m3u8", "parse udp address failed: " + sourceUrl);
        } else if (sourceUrl.toLowerCase().startsWith("http") && !sourceUrl.toLowerCase().endsWith(".ts")) {
            // An http source not ending in .ts starts the online playlist manager, while a .ts URL
            // skips it and is later served through tsUrl.
            M3u8Manager.startOnlineManager(sourceUrl, type);
        } else if (sourceUrl.toLowerCase().startsWith("taskid")) {
            // The task is looked up by the taskId field, not by sourceUrl. If no task is found the
            // method returns an empty string before any URL is built.
            OfflineTask task = OfflineTaskStore.findTask(null, taskId);
            if (task == null) {
                Logger.logDebug("m3u8", "not found, taskId:" + taskId);
                return "";
            }
            M3u8Manager.startOfflineManager(task);
        }
        String proxyUrl = "";
        // Each source kind maps to a loopback URL whose query key tells the handler what to serve,
        // with the whole source URL-encoded as one parameter. The playlist form also carries type
        // as its enum ordinal, the demand and wait flags, and the seek time. A source matching
        // none of these prefixes yields an empty string.
        if (sourceUrl.toLowerCase().startsWith("http")) {
            if (sourceUrl.toLowerCase().endsWith(".ts")) {
                proxyUrl = String.format(Locale.getDefault(), "http://127.0.0.1:%d/?tsUrl=%s", this.proxyServer.getPort(), URLEncoder.encode(sourceUrl));
            } else {
                proxyUrl = String.format(Locale.getDefault(), "http://127.0.0.1:%d/proxy.m3u8?m3u8Url=%s&proxyType=%d&tsProxyOnDemand=%b&needWait=%b&vodSeekTo=%d", this.proxyServer.getPort(), URLEncoder.encode(sourceUrl), type.ordinal(), demandMode, needWait, seekTime);
            }
        } else if (sourceUrl.toLowerCase().startsWith("local")) {
            proxyUrl = String.format(Locale.getDefault(), "http://127.0.0.1:%d/?localUrl=%s", this.proxyServer.getPort(), URLEncoder.encode(sourceUrl));
        } else if (sourceUrl.toLowerCase().startsWith("udp")) {
            proxyUrl = String.format(Locale.getDefault(), "http://127.0.0.1:%d/?udpUrl=%s", this.proxyServer.getPort(), URLEncoder.encode(sourceUrl));
        } else if (sourceUrl.toLowerCase().startsWith("multi")) {
            proxyUrl = String.format(Locale.getDefault(), "http://127.0.0.1:%d/?multiUrl=%s", this.proxyServer.getPort(), URLEncoder.encode(sourceUrl));
        } else if (sourceUrl.toLowerCase().startsWith("file")) {
            fileDir = new File(sourceUrl.substring("file://".length())).getParent();
            proxyUrl = String.format(Locale.getDefault(), "http://127.0.0.1:%d/?fileUrl=%s&contentType=video/mp2t", this.proxyServer.getPort(), URLEncoder.encode(sourceUrl));
        } else if (sourceUrl.toLowerCase().startsWith("taskid")) {
            proxyUrl = String.format(Locale.getDefault(), "http://127.0.0.1:%d/m3u8offline", this.proxyServer.getPort());
        }
        Logger.logDebug("m3u8", "m3u8Proxy url: " + proxyUrl);
        return proxyUrl;
    }

    /**
     * stop proxy
     */
    public void stopProxy() {
        // Clears every speed and delay sample here and in ProxyConfig so that the next getProxyUrl
        // starts measuring from zero.
        Logger.logDebug("m3u8", "m3u8 proxy stopping");
        recentSpeeds.clear();
        speedIndex = 0;
        sampleCount = 0;
        timestamp = 0;
        delayIndex = 0;
        recentDelays.clear();
        ProxyConfig.lastSpeed = 0;
        ProxyConfig.averageDelay = 0;
        ProxyConfig.lastDelay = 0;

        M3u8Manager.stopManager();
        fileDir = null;
        if (this.proxyServer != null)
            this.proxyServer.reset();
        // UdpRelay.stop is skipped while soLoading is true, which holds during a load and after a
        // failed one.
        if (!soLoading)
            UdpRelay.stop();
        Logger.logDebug("m3u8", "m3u8 proxy stopped");
    }

    /**
     * is proxy started
     *
     * @return true:started
     */
    public boolean isProxyRunning() {
        if (this.proxyServer != null && this.proxyServer.isServerRunning()) {
            return true;
        }
        return false;
    }
    
    //localProxy
    M3u8RequestHandler proxyServer;
    /**
     * True only after both native libraries have loaded.
     */
    private boolean soLoaded;
    private boolean soLoading = false;
    
    private long timestamp;
    /**
     * Package-visible, and read only by the taskid branch of getProxyUrl.
     */
    String taskId = "";
    // the folder whose files the proxy serves as fileUrl
    volatile String fileDir;

    /**
     * Ring of up to five speeds, with speedIndex marking the next slot to write.
     */
    private List<Integer> recentSpeeds = new ArrayList<>();
    private int speedIndex = 0;
    /**
     * Number of delays since the last stopProxy, used as the divisor of the running average.
     */
    private int sampleCount = 0;
    /**
     * Ring of up to eight delays, indexed by delayIndex the same way as the speeds.
     */
    private List<Integer> recentDelays = new ArrayList<>();
    private int delayIndex = 0;

    //des encrypt
    public static String encryptDes(String s, byte[] key) {
        String result = null;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "DESede/ECB/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            result = new String(Base64.encode(cipher.doFinal(M3u8Proxy.toUtf8Bytes(s)), Base64.NO_WRAP));
            return result;
        } catch (NoSuchAlgorithmException e) {
            return result;
        } catch (NoSuchPaddingException e) {
            return result;
        } catch (Exception e) {
            Logger.logError("m3u8", e.toString());
        }
        return result;
    }

    /**
     * Reverses encryptDes: it Base64-decodes s, decrypts with the same key and reads the result as
     * UTF-8. It returns null on any failure, including a wrong key that breaks the padding.
     */
    public static String decryptDes(String s, byte[] key) {
        String result = null;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "DESede/ECB/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            result = M3u8Proxy.toUtf8String(cipher.doFinal(Base64.decode(s, Base64.DEFAULT)));
            return result;
        } catch (NoSuchAlgorithmException e) {
            return result;
        } catch (NoSuchPaddingException e) {
            return result;
        } catch (Exception e) {
            Logger.logError("m3u8", e.toString());
        }
        return result;
    }

    //aes decrypt
    public static byte[] decryptAes(byte[] iv, byte[] key, byte[] input) {
        byte[] bytes = null;
        try {
            if (iv == null || key == null || input == null) {
                return null;
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher;
            if (input.length % 188 == 0) {
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
            } else {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv, 0, iv.length));
            bytes = cipher.doFinal(input);
        } catch (Exception e) {
            Logger.logError("m3u8", e.toString());
        }
        return bytes;
    }

    //check network
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        if (activeNetworkInfo == null)
            return false;
        return true;
    }

    /**
     * Classifies the connected active network by its type constant, where any of the five mobile
     * types counts as mobile. No connected network gives false.
     */
    public static boolean isMobileNetwork(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        if (activeNetworkInfo == null) {
            return false;
        }
        boolean isMobile = false;
        switch (activeNetworkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                isMobile = true;
                break;
        }
        return isMobile;
    }

    /**
     * Only TYPE_WIFI counts, so other network types and no connected network give false.
     */
    public static boolean isWifiNetwork(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        if (activeNetworkInfo == null) {
            return false;
        }
        boolean isWifi = false;
        switch (activeNetworkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                isWifi = true;
                break;
        }
        return isWifi;
    }

    /**
     * Shared by the three network checks. It returns null when the service is missing, nothing is
     * active or the state is not CONNECTED.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo != null
                && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
            return activeNetworkInfo;
        }
        return null;
    }

    /**
     * Treats null, whitespace-only text and the word null in any case as blank. The word check is
     * not trimmed, so "Null" is blank but " null" is not.
     */
    public static boolean isBlank(String s) {
        if (s == null || s.trim().length() == 0 || "null".equalsIgnoreCase(s)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads UTF-8 line by line and ends every line with \n, so CRLF input comes out with LF. An
     * IOException partway through returns what was read so far. The stream is closed here, so
     * callers must not reuse it.
     */
    public static String readStreamAsString(InputStream stream) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
        } catch (IOException ex) {
            Logger.logDebug("m3u8", ex.toString());
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                Logger.logDebug("m3u8", e.toString());
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                Logger.logDebug("m3u8", ex.toString());
            }
        }
        return builder.toString();
    }

    /**
     * Copies the stream in 64-byte chunks until read returns 0 or -1. An IOException returns an
     * empty array, and the stream is closed in all cases.
     */
    public static byte[] readStreamAsBytes(InputStream stream) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[64];
            int count = 0;
            while ((count = stream.read(buffer, 0, buffer.length)) > 0) {
                byteArrayOutputStream.write(buffer, 0, count);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.logDebug("m3u8", e.toString());
            return new byte[0];
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                Logger.logDebug("m3u8", e.toString());
            }
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (IOException e) {
                Logger.logDebug("m3u8", e.toString());
            }
        }
    }

    /**
     * Blank or whitespace-only text becomes an empty array, so encryptDes of "  " encrypts zero
     * bytes. UTF-8 is always supported, so the catch never leaves the result null.
     */
    public static byte[] toUtf8Bytes(String content) {
        byte[] result = null;

        try {
            if (content == null || content.trim().equals("")) {
                result = new byte[0];
            } else {
                result = content.getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException ex) {
        }

        return result;
    }

    /**
     * Only the encoding exception is caught, so null input throws NullPointerException out of the
     * String constructor.
     */
    public static String toUtf8String(byte[] bs) {
        String result = null;

        try {
            result = new String(bs, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        return result;
    }


    /**
     * Writes lowercase hex with two digits per byte, where & 0xff maps negative bytes to 0..255
     * first. For example, {0x0A, (byte) 0xFF} gives 0aff. Null or empty input returns null, not an
     * empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder("");
        int temp;
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                temp = bytes[i] & 0xff;
                String tempHex = Integer.toHexString(temp);
                if (tempHex.length() < 2) {
                    result.append(0);
                }
                result.append(tempHex);
            }
            return result.toString();
        } else {
            return null;
        }
    }

    /**
     * Upper-cases the text, removes every 0X and parses digit pairs, e.g. 0x0aff gives {0x0A,
     * (byte) 0xFF}. An odd trailing digit is dropped because len is length / 2. Non-hex characters
     * become -1 in hexCharToByte and are not rejected.
     */
    public static byte[] hexToBytes(String hexStr) {
        if (hexStr == null || hexStr.equals(""))
            return null;
        hexStr = hexStr.toUpperCase(Locale.ENGLISH).replace("0X", "");
        int len = hexStr.length() / 2;
        char[] chars = hexStr.toCharArray();
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            bytes[i] = (byte) (hexCharToByte(chars[pos]) << 4 | hexCharToByte(chars[pos + 1]));
        }
        return bytes;
    }

    public static byte hexCharToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Returns the raw value of the first ?param= or &param= up to the next &, matched
     * case-insensitively and not URL-decoded. For example, ?M3U8URL=a%2Fb&x=1 with param m3u8Url
     * gives a%2Fb, and a missing param gives null. param enters the regex unescaped.
     */
    public static String getQueryParam(String url, String param) {
        Pattern pattern = Pattern.compile("[\\?\\&]" + param + "=([^\\&]*)(\\&?)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    public static String getLastPathSegment(String url) {
        try {
            URI uri = new URI(url);
            String path = uri.getPath();
            String[] segments = path.split("/");
            return segments[segments.length - 1];
        } catch (URISyntaxException e) {
            return "";
        }
    }

    /**
     * Singleton创建实例
     */
    static final class SingletonHolder {
        /**
         * Built once, when getInstance first touches the holder class.
         */
        static final M3u8Proxy INSTANCE = new M3u8Proxy();
    }
}
