/*
 * Performs HTTP GET and POST requests with Apache HttpClient and returns the body as a
 * StreamResult, decompressed when the response is gzip-encoded. Every public fetch goes through
 * request. request may swap the host for an IP from HostIpResolver and then sends the original
 * host in a Host header. It retries failed attempts after a 100 ms pause and fails at once on
 * status 400 or above. Each in-flight request is registered in a shared list under requestLock so
 * abortAll can cancel them from another thread, and request removes its entry in a finally block
 * when the attempt ends.
 */
package com.jaldelio.playProxy.utils;

import android.net.Uri;

import com.jaldelio.playProxy.M3u8Proxy;
import com.jaldelio.playProxy.ProxyConfig;
import com.jaldelio.playProxy.error.ProxyException;
import com.jaldelio.playProxy.model.StreamResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class HttpRequester {

    /**
     * Guards activeRequests, which is touched both by requesting threads and by abortAll.
     */
    private static final Object requestLock = new Object();

    private static List<HttpRequestBase> activeRequests = new ArrayList<HttpRequestBase>();

    /**
     * An aborted request makes its attempt throw, and request then stops retrying because
     * isAborted is true, so the caller gets an exception rather than a new attempt.
     */
    public static void abortAll() {
        synchronized (requestLock) {
            for (HttpRequestBase request : activeRequests) {
                request.abort();
            }
            activeRequests.clear();
        }
    }

    /**
     * retryTimes counts extra attempts, so 2 means up to 3 tries, and a negative value counts as
     * 0. A positive start asks for bytes from that offset to the end; start 1024 sends
     * bytes=1024-. The length returned is the entity's content length, which is -1 when the server
     * gives none.
     */
    private static StreamResult request(
            final String method,
            final String url,
            final String requestText,
            final int timeoutMs,
            int retryTimes,
            final int start
    ) throws Exception {
        Logger.logDebug("m3u8", String.format("requesting url: %s, start: %d", url, start));

        Uri urlObj = Uri.parse(url);
        String host = urlObj.getHost();
        String ip = HostIpResolver.getCurrentIp();
        String httpUrl = url;

        // With a resolved IP, the first occurrence of the host text in the URL is replaced by it,
        // so the path stays intact. The Host header added below keeps the server seeing the name.
        if (!M3u8Proxy.isBlank(ip)) {
            httpUrl = url.replaceFirst(host, ip);
            Logger.logDebug("m3u8", String.format("ip url: %s, host: %s", httpUrl, host));
        }

        StreamResult result = new StreamResult();

        HttpEntity requestEntity = new StringEntity(httpUrl, HTTP.UTF_8);
        httpUrl = EntityUtils.toString(requestEntity);

        InputStream stream = null;
        long length = 0;
        int retried = 0;

        if (retryTimes < 0) {
            retryTimes = 0;
        }

        // Runs at most retryTimes + 1 times; a successful attempt breaks out with stream and
        // length set.
        while (retried < retryTimes + 1) {
            HttpRequestBase request = null;
            try {
                // A fresh client is built for each attempt, and timeoutMs applies to both
                // connecting and each socket read.
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMs);
                HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
                HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

                DefaultHttpClient client = new DefaultHttpClient(httpParams);

                // A new tracker for each attempt, so redirected reflects only the attempt that
                // produced the response.
                RedirectTracker redirectHandler = new RedirectTracker();
                client.setRedirectHandler(redirectHandler);

                HttpResponse resp;

                // Any method other than GET, in any letter case, is sent as POST.
                if (method.equalsIgnoreCase("GET")) {
                    request = new HttpGet(httpUrl);

                    // Registered before execute so abortAll can interrupt a request that is still
                    // connecting or waiting.
                    synchronized (requestLock) {
                        activeRequests.add(request);
                    }

                    request.addHeader("User-Agent", ProxyConfig.userAgent);
                    // Gzip is requested only for paths ending in .m3u8, but decoding below is
                    // chosen by the response's Content-Encoding, not by this header.
                    if (urlObj.getPath().toLowerCase().endsWith(".m3u8")) {
                        request.addHeader("Accept-Encoding", "gzip");
                    }

                    if (!M3u8Proxy.isBlank(ip)) {
                        request.addHeader("HOST", host);
                    }

                    if (start > 0) {
                        request.addHeader("Range", "bytes=" + start + "-");
                    }

                    resp = client.execute(request);
                } else {
                    request = new HttpPost(httpUrl);

                    synchronized (requestLock) {
                        activeRequests.add(request);
                    }

                    request.addHeader("User-Agent", ProxyConfig.userAgent);
                    if (urlObj.getPath().toLowerCase().endsWith(".m3u8")) {
                        request.addHeader("Accept-Encoding", "gzip");
                    }

                    if (!M3u8Proxy.isBlank(ip)) {
                        request.addHeader("HOST", host);
                    }

                    // When requestText is blank by M3u8Proxy.isBlank, the POST is sent with no
                    // body.
                    if (!M3u8Proxy.isBlank(requestText)) {
                        ((HttpPost) request).setEntity(new StringEntity(requestText, HTTP.UTF_8));
                    }

                    if (start > 0) {
                        request.addHeader("Range", "bytes=" + start + "-");
                    }

                    resp = client.execute(request);
                }

                int code = resp.getStatusLine().getStatusCode();

                // redirected tells whether any redirect was followed; gzipped marks a gzip
                // Content-Encoding.
                result.redirected = redirectHandler.redirected;

                // Only the last Content-Encoding header counts; any other value, or none, leaves
                // the body as sent.
                if (resp.getLastHeader("Content-Encoding") != null
                        && resp.getLastHeader("Content-Encoding").getValue().equalsIgnoreCase("gzip")) {
                    result.gzipped = true;
                } else {
                    result.gzipped = false;
                }

                // ProxyException is rethrown unchanged by the first catch, so HTTP errors are
                // never retried. Codes below 400, such as 206 for a Range request, count as
                // success.
                if (code >= 400) {
                    String err = String.format("http request return exception code(don't try again): %d, url: %s, start: %d", code, httpUrl, start);
                    Logger.logError("m3u8_err_http", String.valueOf(code));

                    retryTimes = 0;
                    throw new ProxyException(code, err);
                }

                HttpEntity entity = resp.getEntity();
                length = entity.getContentLength();
                stream = entity.getContent();

                break;
            } catch (ProxyException ex) {
                throw ex;
            } catch (Exception ex) {
                // Another attempt is made only while attempts remain and the request was not
                // aborted. With retryTimes 2, the first and second failures retry and the third is
                // wrapped and thrown.
                retried++;
                if (retried < retryTimes + 1 && (request == null || !request.isAborted())) {
                    Logger.logWarn("m3u8", String.format("http request failed, retry(%d)... : %s, url: %s, start: %d", retried, ex.toString(), httpUrl, start));
                    Thread.sleep(100);
                    continue;
                }

                // retried - 1 is the number of retries made, since the first attempt is not a
                // retry.
                Logger.logError("m3u8", String.format("http request retried %d times, failed yet, %s, url: %s, start: %d", retried - 1, ex.toString(), httpUrl, start));
                throw new Exception(ex);
            } finally {
                // Runs on success, failure and retry alike, so a finished attempt never stays
                // registered for abortAll.
                if (request != null) {
                    synchronized (requestLock) {
                        activeRequests.remove(request);
                    }
                }
            }
        }

        // The gzip wrapper is added after the loop so callers read decompressed bytes, while
        // length stays the entity's compressed length.
        if (result.gzipped) {
            stream = new GZIPInputStream(stream);
        }

        result.stream = stream;
        result.length = length;

        return result;
    }

    /**
     * Reads the whole body as text through M3u8Proxy.readStreamAsString, with the same retries as
     * request.
     */
    public static String getString(String url, int timeoutMs, int retryTimes) throws Exception {
        StreamResult resp = request("GET", url, null, timeoutMs, retryTimes, 0);
        Logger.logDebug("m3u8", String.format("requested url: %s, start: %d", url, 0));
        return M3u8Proxy.readStreamAsString(resp.stream);
    }

    public static StreamResult getStream(String url, int timeoutMs, int retryTimes) throws Exception {
        StreamResult resp = request("GET", url, null, timeoutMs, retryTimes, 0);
        Logger.logDebug("m3u8", String.format("requested url: %s, start: %d", url, 0));
        return resp;
    }

    /**
     * Sends requestText as a UTF-8 body and returns the full response as bytes.
     */
    public static byte[] postForBytes(String url, String requestText, int timeoutMs, int retryTimes) throws Exception {
        StreamResult resp = request("POST", url, requestText, timeoutMs, retryTimes, 0);
        Logger.logDebug("m3u8", String.format("requested url: %s, start: %d", url, 0));
        return M3u8Proxy.readStreamAsBytes(resp.stream);
    }

    /**
     * Passes 0 retries, so exactly one attempt is made whatever retryTimes is.
     */
    public static StreamResult getStreamSimple(String url, int timeoutMs, int retryTimes) throws Exception {
        return request("GET", url, null, timeoutMs, 0, 0);
    }

    /**
     * A single attempt from byte offset start; a start of 0 or less sends no Range header.
     */
    public static StreamResult getStreamAt(String url, int timeoutMs, int retryTimes, int start) throws Exception {
        return request("GET", url, null, timeoutMs, 0, start);
    }
}
