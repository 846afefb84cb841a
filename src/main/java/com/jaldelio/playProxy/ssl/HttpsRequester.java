/*
 * Sends JSON POST requests over HTTPS with a client certificate and returns the response body as
 * bytes. Class initialization decodes Base64 certificate material from LocalKeyParser and builds
 * an SSLContext through SslContextFactory; if that fails, the context stays null and post tries
 * again. post may swap the URL's host for an IP from HostIpResolver and then sends the name in a
 * Host header. It retries failed attempts, except HTTP error statuses, which fail at once with a
 * ProxyException. Every open connection is registered under a lock so closeAllConnections can
 * disconnect it from another thread.
 */
package com.jaldelio.playProxy.ssl;

import android.net.Uri;
import android.util.Base64;

import com.jaldelio.playProxy.LocalKeyParser;
import com.jaldelio.playProxy.M3u8Proxy;
import com.jaldelio.playProxy.ProxyConfig;
import com.jaldelio.playProxy.error.ProxyException;
import com.jaldelio.playProxy.utils.HostIpResolver;
import com.jaldelio.playProxy.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public final class HttpsRequester {
    private static final Object connectionLock = new Object();

    /**
     * Null while initialization has not succeeded; each post call retries initSsl until it does.
     */
    private static SSLContext sslContext;

    /**
     * Connections now in flight, guarded by connectionLock. post adds and removes its own, and
     * closeAllConnections empties the list.
     */
    private static List<HttpURLConnection> activeConnections;

    static {
        activeConnections = new ArrayList<>();
        initSsl();
    }

    private static void initSsl() {
        try {
            LocalKeyParser parser = new LocalKeyParser();
            CertificateBundle bundle = new CertificateBundle();
            //证书内容Base64解码
            bundle.setCaBytes(Base64.decode(parser.getCertificateCA(), Base64.DEFAULT));
            bundle.setP12Bytes(Base64.decode(parser.getCertificateP12(), Base64.DEFAULT));
            bundle.setKeyPassword(parser.getKeyP12());

            sslContext = SslContextFactory.getInstance().createSslContext(bundle.getP12Bytes(), bundle.getKeyPassword(), bundle.getCaBytes());
            Logger.logDebug("m3u8", "load ssl certificate success");
        } catch (Exception | UnsatisfiedLinkError e) {
            Logger.logDebug("m3u8", "load ssl certificate failure: " + e.toString());
        }

    }

    public static byte[] post(String url, String paramsJson, int timeout, int retryCount) throws Exception {
        //未执行证书和密钥的解密需要先执行
        if (sslContext == null) {
            initSsl();
        }

        Logger.logDebug("m3u8", "requesting url: " + url);
        String host = Uri.parse(url).getHost();
        String ip = HostIpResolver.getCurrentIp();
        if (!M3u8Proxy.isBlank(ip)) {
            // Only the first occurrence of the host is replaced; the Host header added below
            // carries the original name.
            url = url.replaceFirst(host, ip);
            Logger.logDebug("m3u8", String.format("ip url: %s, host: %s", url, host));
        }
        // Round-trips the URL through a UTF-8 string entity. The result, requestUrl, is what every
        // attempt opens and logs.
        String requestUrl = EntityUtils.toString(new StringEntity(url, "UTF-8"));
        byte[] response = null;
        HttpURLConnection connection = null;
        // A negative count becomes 0, so at least one attempt is made; retryCount 2 gives
        // maxAttempts 3.
        if (retryCount < 0) {
            retryCount = 0;
        }

        int attempt = 0;
        int maxAttempts = retryCount + 1;

        while (attempt < maxAttempts) {
            try {
                // Each attempt opens a fresh connection and registers it before use, so
                // closeAllConnections can cut it off mid-request.
                connection = (HttpURLConnection) (new URL(requestUrl)).openConnection();
                synchronized (connectionLock) {
                    activeConnections.add(connection);
                }
                // Only https URLs get the client-certificate socket factory and the restricted
                // hostname verifier; plain http uses neither.
                if (connection instanceof HttpsURLConnection) {
                    //设置自定义的安全套接字工厂
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                    ((HttpsURLConnection) connection).setHostnameVerifier(SslContextFactory.getInstance().hostnameVerifier);
                }
                //设置请求方法
                connection.setRequestMethod("POST");
                //设置连接超时
                connection.setConnectTimeout(timeout);
                //读取超时
                connection.setReadTimeout(timeout);
                connection.addRequestProperty("User-Agent", ProxyConfig.userAgent);
                //以IP访问时带上原域名
                if (!M3u8Proxy.isBlank(ip)) {
                    connection.addRequestProperty("HOST", host);
                }
                connection.setDoOutput(true);
                byte[] body = paramsJson.getBytes();
                connection.getOutputStream().write(body, 0, body.length);
                connection.getOutputStream().flush();
                connection.getOutputStream().close();
                int responseCode = connection.getResponseCode();
                // Error statuses are not retried. The ProxyException is rethrown by its own catch
                // clause, so it never reaches the retry branch.
                if (responseCode >= 400) {
                    String outputMessage = String.format("https request return exception code(don't try again): %d, url: %s", responseCode, requestUrl);
                    Logger.logError("m3u8_err_http", String.valueOf(responseCode));
                    maxAttempts = 0;
                    throw new ProxyException(responseCode, outputMessage);
                }
                response = M3u8Proxy.readStreamAsBytes(connection.getInputStream());
                Logger.logDebug("m3u8", "requested url: " + requestUrl);
                return response;
            } catch (ProxyException e) {
                throw e;
            } catch (Exception e) {
                // With retryCount 2, the first and second failures sleep 100 ms and retry. The
                // third failure logs 2 retries and is wrapped and thrown.
                if (++attempt < maxAttempts) {
                    Logger.logWarn("m3u8", String.format("https request failed, retry(%d)... : %s, url: %s", attempt, e.toString(), requestUrl));
                    Thread.sleep(100L);
                    continue;
                }

                Logger.logError("m3u8", String.format("http request retried %d times，failed yet, url: %s", attempt - 1, requestUrl));
                throw new Exception(e);
            } finally {
                // Runs after every attempt, including a retry, so each connection is disconnected
                // and unregistered before the next one opens.
                if (connection != null) {
                    connection.disconnect();
                    synchronized (connectionLock) {
                        activeConnections.remove(connection);
                    }
                }

            }
        }

        return response;
    }

    /**
     * Disconnecting from another thread can make a blocked post fail with an exception. post's
     * catch handles that like any other failure and may retry.
     */
    public static void closeAllConnections() {
        synchronized (connectionLock) {
            for (HttpURLConnection connection : activeConnections) {
                connection.disconnect();
            }

            activeConnections.clear();
        }
    }
}
