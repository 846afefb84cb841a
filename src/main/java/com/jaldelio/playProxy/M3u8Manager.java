/*
 * Keeps a live or offline HLS stream's segment tables current in the shared
 * ProxyConfig.currentSource cache. startOnlineManager runs one background thread that loads the
 * master playlist and registers its renditions. On each pass it gets every media playlist through
 * fetchSegmentList, which unwraps it when needed, and hands it to parsePlaylist, which resolves
 * segment URIs and keys and stores them with putSegment. startOfflineManager fills the same cache
 * once from a stored playlist, and fetchOnDemandBitrates loads one faster rendition on a side
 * thread in demand mode. Both start methods call stopManager first, so at most one manager thread
 * runs, and the static playlist strings and keys are shared by all these threads.
 */
package com.jaldelio.playProxy;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.SparseIntArray;

import com.jaldelio.playProxy.model.Rendition;
import com.jaldelio.playProxy.model.StreamCache;
import com.jaldelio.playProxy.model.StreamLevel;
import com.jaldelio.playProxy.model.StreamResult;
import com.jaldelio.playProxy.ssl.HttpsRequester;
import com.jaldelio.playProxy.utils.HttpRequester;
import com.jaldelio.playProxy.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3u8Manager
{
    private static final String TAG_M3U8 = "m3u8";
    private static final String TAG_MEDIAPLAYER_ERROR_THROW = "m3u8_err_throw";

    /**
     * These codes are reported as strings under TAG_MEDIAPLAYER_ERROR_THROW when a key download
     * fails, the redirect state changes, a pass throws, or the player stops polling.
     */
    private static final int ERR_DOWNLOAD_KEY = 1101;
    private static final int ERR_MEDIAPLAYER_ERROR = 1003;
    private static final int ERR_TOO_MANY_RETRY = 1004;
    private static final int ERR_NOT_REQUEST_THIS_M3U8 = 1005;

    /**
     * These ids are passed to Logger.notifyObject: one with the list of bitrates from the master
     * playlist, one with the host of the first segment seen.
     */
    private static final int NOTIFY_AVAL_BITRATE = 401001;
    private static final int NOTIFY_CDN_HOST = 401003;

    /**
     * Loop flag for the manager thread; stopManager clears it, and the thread checks it at the top
     * of every pass and again before sleeping.
     */
    private static boolean running = false;

    private static Thread managerThread;
    /**
     * Cached master playlist text; a blank value makes the next pass download it again, which the
     * online loop forces every 30 seconds and stopManager forces on stop.
     */
    private static String masterPlaylist = "";
    /**
     * Holds the master text only when that text is itself a media playlist, so fetchSegmentList
     * reuses it instead of downloading again; the online loop blanks it at the start of each pass.
     */
    private static String mediaPlaylist = "";

    /**
     * One XOR mask per scheme, applied to downloaded playlist keys in fetchSegmentList; only their
     * first 24 bytes are used.
     */
    private static byte[] httpKey;
    private static byte[] httpsKey;

    static
    {
        try
        {
            // If the native library or the parser fails, the error is only logged, both masks stay
            // null and the class still loads.
            LocalKeyParser keyParser = new LocalKeyParser();
            httpKey = Base64.decode(keyParser.getKeyHttp(), Base64.DEFAULT);
            httpsKey = Base64.decode(keyParser.getKeyHttps(), Base64.DEFAULT);
        }
        catch (Exception | UnsatisfiedLinkError e)
        {
            Logger.logError(TAG_M3U8, "load key failed from so: " + e.toString());
        }
    }

    // fetch other bitrates segment list (asynchronous method)
    //
    public static synchronized void fetchOnDemandBitrates()
    {
        // Outside demand mode the online loop refreshes every rendition, so nothing is fetched
        // here.
        if (!ProxyConfig.demandMode)
            return;

        int speed = M3u8Proxy.getInstance().getAverageSpeed();
        List<Rendition> renditionList = ProxyConfig.currentSource.getRenditions();

        // Walks renditions from the last registered one backwards and stops at the first whose
        // bitrate the measured speed can carry, so at most one rendition is considered per call.
        for (int i = renditionList.size() - 1; i >= 0; i--)
        {
            final Rendition rendition = renditionList.get(i);
            // The speed is multiplied by eight before it is compared with bitrate times
            // speedFactor. Example: a speed of 250000 gives 2000000, which passes a 1500000
            // rendition with a factor of 1 and fails a 2500000 one.
            if (speed << 3 > rendition.bitrate * ProxyConfig.speedFactor)
            {
                // Only a rendition without segments is fetched; if the chosen one already has
                // segments the loop still breaks, so lower renditions are never tried.
                if (rendition.segments.size() == 0)
                {
                    // The fetch runs on its own daemon thread so the caller is not blocked by
                    // network I/O; a failure is only logged and leaves the rendition empty, so a
                    // later call tries again.
                    Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Logger.logDebug(TAG_M3U8, String.format("request bitrate:%d", rendition.bitrate));
                                fetchSegmentList(rendition);
                                parsePlaylist(ProxyConfig.currentSource, rendition);
                            }
                            catch (Exception e)
                            {
                                Logger.logWarn(TAG_M3U8, "m3u8OnDemand thread failed: " + e.toString());
                            }
                        }
                    });
                    t.setDaemon(true);
                    t.setName("m3u8OnDemand thread");
                    t.start();
                }
                break;
            }
        }
    }

    /**
     * Fills rendition.playlist with plain media playlist text; it throws when a download fails, so
     * the caller's pass ends.
     */
    private static void fetchSegmentList(Rendition rendition) throws Exception
    {
        // Uses the stored mediaPlaylist when the master already was a media playlist, otherwise
        // downloads the rendition URL.
        String playlist = M3u8Proxy.isBlank(mediaPlaylist) ?
                HttpRequester.getString(rendition.url, ProxyConfig.connectTimeoutMs, ProxyConfig.connectRetries) :
                mediaPlaylist;
        // A wrapped playlist's first line is the 8-character "#KEYURI=" followed by the key URL;
        // its second line, after the first 6 characters, is the Base64 text later passed to
        // decryptDes.
        if (playlist.startsWith("#KEYURI="))
        {
            String sep = "\n";
            if (playlist.contains("\r\n"))
                sep = "\r\n";

            String[] segmentInfo = playlist.split(sep);
            String keyurl = segmentInfo[0].substring(8);
            String ivBase64 = segmentInfo[1].substring(6);

            // The key URL's "version" query value indexes keyCache, so playlists naming the same
            // version reuse one download across passes and renditions.
            String keyId = M3u8Proxy.getQueryParam(keyurl, "version");
            byte[] result;

            // https and http key URLs use different requesters, tokens and masks; the cache stores
            // the raw downloaded bytes, so the mask is applied again on every use.
            if (keyurl.toLowerCase(Locale.ENGLISH).startsWith("https"))
            {
                if (ProxyConfig.keyCache.containsKey(keyId))
                    result = ProxyConfig.keyCache.get(keyId);
                else
                {
                    try
                    {
                        result = HttpsRequester.post(keyurl, ProxyConfig.httpsTokenEncrypted,
                                ProxyConfig.connectTimeoutMs, ProxyConfig.connectRetries);
                    }
                    catch (Exception e)
                    {
                        // The failure is reported under the error tag and rethrown, so nothing is
                        // cached for this version and the next attempt downloads it again.
                        Logger.logError(TAG_MEDIAPLAYER_ERROR_THROW, String.valueOf(ERR_DOWNLOAD_KEY));
                        throw e;
                    }
                    ProxyConfig.keyCache.put(keyId, result);
                }

                // XORs the first 24 downloaded bytes with the mask; both arrays must hold at least
                // 24 bytes, otherwise the index goes out of range and the pass ends.
                byte[] src = result;
                result = new byte[24];
                byte[] key = httpsKey;
                for (int i = 0; i < 24; i++)
                    result[i] = (byte) (src[i] ^ key[i]);
            }
            else
            {
                if (ProxyConfig.keyCache.containsKey(keyId))
                    result = ProxyConfig.keyCache.get(keyId);
                else
                {
                    try
                    {
                        result = HttpRequester.postForBytes(keyurl, ProxyConfig.httpTokenEncrypted,
                                ProxyConfig.connectTimeoutMs, ProxyConfig.connectRetries);
                    }
                    catch (Exception e)
                    {
                        Logger.logError(TAG_MEDIAPLAYER_ERROR_THROW, String.valueOf(ERR_DOWNLOAD_KEY));
                        throw e;
                    }
                    ProxyConfig.keyCache.put(keyId, result);
                }

                byte[] src = result;
                result = new byte[24];
                byte[] key = httpKey;
                for (int i = 0; i < 24; i++)
                    result[i] = (byte) (src[i] ^ key[i]);
            }

            Logger.logDebug(TAG_M3U8, "m3u8 decrypting");
            // The 24-byte unmasked key and the Base64 text go to decryptDes, and its result
            // becomes the rendition's playlist.
            rendition.playlist = M3u8Proxy.decryptDes(ivBase64, result);
            Logger.logDebug(TAG_M3U8, "m3u8 decrypted");
        }
        else
            rendition.playlist = playlist;
        Logger.logVerbose(TAG_M3U8, String.format("request m3u8 result: %s", rendition.playlist));
    }

    /**
     * Reads a media playlist line by line and records each segment in task, keeping a running
     * sequence number and the current key and IV, which apply to every later segment until the
     * next key tag.
     */
    private static void parsePlaylist(StreamCache task, Rendition rendition) throws Exception
    {
        // A blank playlist adds nothing and leaves refreshIntervalMs and totalDuration unchanged.
        if (M3u8Proxy.isBlank(rendition.playlist))
            return;

        int sequence = 0;
        String keyHex = "";
        byte[] key = null;
        byte[] iv = null;
        int totalDuration = 0;

        // The split uses CRLF whenever any CRLF is present, so a mix of line endings is split only
        // on CRLF.
        String sep = "\n";
        if (rendition.playlist.contains("\r\n"))
            sep = "\r\n";

        String segmentUri;
        String keyId = "";
        String ivHex = "";

        String[] lines = rendition.playlist.split(sep);
        for (int idx = 0; idx < lines.length; idx++)
        {
            String line = lines[idx];
            // The media sequence tag sets the number of the next segment, and each #EXTINF then
            // increments it, so segments keep stable numbers across refreshes.
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:"))
                sequence = Integer.parseInt(line.substring(22), 10);
            else if (line.startsWith("#EXTINF:"))
            {
                // Drops the title after the comma. Example: "#EXTINF:6.006,live" becomes
                // "#EXTINF:6.006", and 6.006 seconds gives 6006 ms.
                if (line.contains(","))
                    line = line.split(",")[0];

                float duration = Float.parseFloat(line.substring(8));

                int durationMs = (int) (duration * 1000);
                totalDuration += durationMs;

                // Takes the URI from the line right after #EXTINF. A relative URI is joined to the
                // rendition URL up to its last slash, so "seg5.ts" under ".../live/index.m3u8"
                // becomes ".../live/seg5.ts".
                segmentUri = lines[idx + 1];
                if (!segmentUri.toLowerCase().startsWith("http"))
                {
                    segmentUri = rendition.url.substring(0,
                            rendition.url.lastIndexOf("/") + 1) +
                            lines[idx + 1];
                }

                Uri uri = Uri.parse(segmentUri);

                String segmentHost = uri.getHost();
                // The flag lives in ProxyConfig, so the CDN host is reported once, for the first
                // segment, not once per refresh.
                if (!ProxyConfig.tsDomainNotified)
                {
                    Logger.notifyObject(NOTIFY_CDN_HOST, segmentHost);
                    ProxyConfig.tsDomainNotified = true;
                }

                int timestamp = 0;

                // A ten-digit number between underscores in the URI is taken as the segment
                // timestamp; with no match it stays 0.
                Pattern p = Pattern.compile("_(\\d{10})_", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(segmentUri);
                if (m.find())
                {
                    timestamp = Integer.parseInt(m.group(1), 10);
                }

                // Key and IV are converted from hex for each segment; until the first key tag both
                // stay null, so earlier segments are stored without them.
                if (!M3u8Proxy.isBlank(keyHex))
                    key = M3u8Proxy.hexToBytes(keyHex);
                if (!M3u8Proxy.isBlank(ivHex))
                    iv = M3u8Proxy.hexToBytes(ivHex);

                task.putSegment(rendition, sequence, durationMs, timestamp, segmentUri, key, iv);
                sequence++;
            }
            else if (line.startsWith("#EXT-X-KEY:"))
            {
                // Takes the URI attribute value: the regex keeps only the first quoted value and
                // drops later attributes, then any leftover quotes are removed. Example:
                // URI="k/get?version=7",IV=0x... gives k/get?version=7.
                segmentUri = line.substring(line.indexOf("URI=") + 4).replaceFirst("^\"([^\"]*)\".*", "$1").replaceAll("\"", "");
                // Copies exactly 34 characters after "IV=", the length of a 0x prefix plus 32 hex
                // digits.
                ivHex = line.substring(line.indexOf("IV=") + 3, line.indexOf("IV=") + 3 + 34);

                keyId = M3u8Proxy.getQueryParam(segmentUri, "version");
                // Segment keys share keyCache with the playlist keys of fetchSegmentList, also
                // indexed by the "version" value, and are used as downloaded, without any mask.
                if (ProxyConfig.keyCache.containsKey(keyId))
                {
                    keyHex = M3u8Proxy.bytesToHex(ProxyConfig.keyCache.get(keyId));
                }
                else
                {
                    byte[] result = null;
                    try
                    {
                        if (segmentUri.toLowerCase(Locale.ENGLISH).startsWith("https"))
                        {
                            result = HttpsRequester.post(segmentUri,
                                    ProxyConfig.httpsTokenEncrypted,
                                    ProxyConfig.connectTimeoutMs, ProxyConfig.connectRetries);
                        }
                        else
                        {
                            result = HttpRequester.postForBytes(segmentUri,
                                    ProxyConfig.httpTokenEncrypted,
                                    ProxyConfig.connectTimeoutMs, ProxyConfig.connectRetries);
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.logError(TAG_MEDIAPLAYER_ERROR_THROW, String.valueOf(ERR_DOWNLOAD_KEY));
                        throw e;
                    }
                    ProxyConfig.keyCache.put(keyId, result);
                    keyHex = M3u8Proxy.bytesToHex(result);
                }
            }
            else if (line.startsWith("#EXT-X-ENDLIST"))
                task.finished = true;
            else if (line.startsWith("#EXT-X-TARGETDURATION:"))
                ProxyConfig.refreshIntervalMs = Integer.parseInt(line.substring(22), 10) * 1000;
        }

        // The loop turns the target duration from seconds into milliseconds and the value is
        // halved here, so #EXT-X-TARGETDURATION:6 gives a 3000 ms refresh; an end-list tag marks
        // the task finished, which stops the online loop after this pass.
        ProxyConfig.refreshIntervalMs /= 2;

        // The task keeps the largest total among its renditions; the online loop zeroes it before
        // each pass.
        if (totalDuration > task.totalDuration)
            task.totalDuration = totalDuration;
    }

    // start online parsing engine (execute in asynchronous thread)
    //
    public static void startOnlineManager(final String url, final StreamLevel level)
    {
        // Each pass reloads the master playlist when blank, refreshes the renditions, marks the
        // task ready and sleeps about refreshIntervalMs; any exception other than an interrupt
        // marks the source failed and ends the thread.
        Logger.logDebug(TAG_M3U8, "start online m3u8 manager");

        // Stops any earlier manager and clears currentSource, so the loop below creates a fresh
        // StreamCache for url.
        stopManager();

        running = true;

        managerThread = new Thread(new Runnable()
        {
            // see refresh per 30sec
            private long lastRefreshTick = 0L;
            // Stays -1 until the first pass records whether the master request was redirected (1)
            // or not (0).
            private int lastRedirected = -1;

            @Override
            public void run()
            {
                while (running)
                {
                    // An updateTime of zero skips this check; otherwise, once twenty refresh
                    // intervals pass without an update, the player is taken to have stopped
                    // polling, the error is reported and the thread ends. Example: a 3000 ms
                    // interval allows 60000 ms.
                    if (null != ProxyConfig.currentSource && ProxyConfig.currentSource.updateTime > 0)
                    {
                        if (SystemClock.elapsedRealtime() - ProxyConfig.currentSource.updateTime > (ProxyConfig.refreshIntervalMs << 1) * 10)
                        {
                            Logger.logDebug(TAG_M3U8, String.format("mediaplayer was no longer requested m3u8: %d > %d", SystemClock.elapsedRealtime() - ProxyConfig.currentSource.updateTime, (ProxyConfig.refreshIntervalMs << 1) * 10));
                            Logger.logError(TAG_MEDIAPLAYER_ERROR_THROW, String.valueOf(ERR_NOT_REQUEST_THIS_M3U8));
                            return;
                        }
                    }

                    long tick = System.currentTimeMillis();
                    // Blanking the master text at most every 30 seconds of wall time forces a
                    // fresh download and rendition list in the step below.
                    if (tick - lastRefreshTick > 30 * 1000)
                    {
                        masterPlaylist = "";
                        lastRefreshTick = tick;
                    }

                    try
                    {
                        if (null == ProxyConfig.currentSource)
                        {
                            // Created on the first pass after stopManager cleared it; later passes
                            // reuse the same cache, so segments accumulate.
                            ProxyConfig.currentSource = new StreamCache(url, level);
                        }

                        StreamCache task = ProxyConfig.currentSource;

                        mediaPlaylist = "";

                        if (M3u8Proxy.isBlank(masterPlaylist))
                        {
                            StreamResult r = HttpRequester.getStream(task.playlistUrl, ProxyConfig.connectTimeoutMs, ProxyConfig.connectRetries);
                            masterPlaylist = M3u8Proxy.readStreamAsString(r.stream);

                            // Without variant tags the master is itself a media playlist, so one
                            // rendition with bitrate 0 at the playlist URL is added and the master
                            // text is reused as mediaPlaylist.
                            if (!masterPlaylist.contains("#EXT-X-STREAM-INF"))
                            {
                                task.addRendition(0, task.playlistUrl);
                                mediaPlaylist = masterPlaylist;
                            }
                            else
                            {
                                String sep = "\n";
                                if (masterPlaylist.contains("\r\n"))
                                    sep = "\r\n";

                                String segmentUri;
                                List<Integer> bitrates = new ArrayList<>();

                                String[] lines = masterPlaylist.split(sep);
                                for (int idx = 0; idx < lines.length; idx++)
                                {
                                    String line = lines[idx];

                                    if (line.startsWith("#EXT-X-STREAM-INF"))
                                    {
                                        segmentUri = lines[idx + 1];
                                        // Reads the number after BANDWIDTH= up to the next comma;
                                        // a variant line without it makes parseInt throw, which
                                        // ends the thread.
                                        int bandwidth = Integer.parseInt(line.substring(line.indexOf("BANDWIDTH=") + 10).split(",")[0], 10);
                                        if (!segmentUri.toLowerCase().startsWith("http"))
                                        {
                                            segmentUri = task.playlistUrl.substring(0, task.playlistUrl.lastIndexOf("/") + 1) + lines[idx + 1];
                                        }

                                        // Level2Low keeps only the first listed variant and stops
                                        // reading. Level2High, while no segment has been recorded,
                                        // clears the task for each variant, so the last listed one
                                        // remains. Any other level keeps all variants in listed
                                        // order.
                                        if (task.level == StreamLevel.Level2Low)
                                        {
                                            if (task.getRenditions().size() == 0)
                                            {
                                                task.addRendition(bandwidth, segmentUri);
                                                bitrates.add(bandwidth);
                                                break;
                                            }
                                        }
                                        else if (task.level == StreamLevel.Level2High)
                                        {
                                            if (task.getSeqIds().size() == 0)
                                            {
                                                // keep only the latest listed rendition
                                                task.clear();

                                                task.addRendition(bandwidth, segmentUri);
                                                bitrates.clear();
                                                bitrates.add(bandwidth);
                                            }
                                        }
                                        else
                                        {
                                            task.addRendition(bandwidth, segmentUri);
                                            bitrates.add(bandwidth);
                                        }
                                    }
                                }

                                Logger.notifyObject(NOTIFY_AVAL_BITRATE, bitrates);

                                // Set only for a multi-variant master; the flag comes from the
                                // stream request's result.
                                task.redirected = r.redirected;
                            }
                        }

                        // the master playlist's redirect changed since the last pass: reset and report
                        //
                        if (lastRedirected == -1)
                            lastRedirected = ProxyConfig.currentSource.redirected ? 1 : 0;
                        else
                        {
                            // A change in redirect state between passes replaces the bookmarks,
                            // clears the cache, reports the error and ends the thread.
                            if (lastRedirected != (ProxyConfig.currentSource.redirected ? 1 : 0))
                            {
                                ProxyConfig.bitrateBookmarks = new SparseIntArray();

                                ProxyConfig.currentSource.clear();
                                Logger.logError(TAG_MEDIAPLAYER_ERROR_THROW, String.valueOf(ERR_MEDIAPLAYER_ERROR));
                                return;
                            }
                        }
                        lastRedirected = ProxyConfig.currentSource.redirected ? 1 : 0;

                        // refresh the renditions (only the first one in demand mode)
                        //
                        task.totalDuration = 0;

                        // In demand mode only the first rendition is refreshed here;
                        // fetchOnDemandBitrates loads the others when speed allows.
                        List<Rendition> renditionList = task.getRenditions();
                        for (Rendition rendition : renditionList)
                        {
                            fetchSegmentList(rendition);
                            parsePlaylist(task, rendition);
                            if (ProxyConfig.demandMode) break;
                        }

                        // Set only after a full pass, so readers see the task ready only once at
                        // least one rendition was parsed.
                        task.ready = true;

                        // A finished, end-listed playlist needs no refresh, so the thread ends.
                        if (ProxyConfig.currentSource.finished)
                            return;

                        if (running)
                        {
                            // Sleeps what is left of the refresh interval after the pass's own
                            // time, and at least one second. Example: a 3000 ms interval and a
                            // 1200 ms pass sleep 1800 ms; a negative cost, from the wall clock
                            // stepping back, sleeps the full interval.
                            int costTick = (int) (System.currentTimeMillis() - tick);
                            if (costTick < 0)
                                Thread.sleep(ProxyConfig.refreshIntervalMs);
                            else if (ProxyConfig.refreshIntervalMs > costTick)
                                Thread.sleep(ProxyConfig.refreshIntervalMs - costTick);
                            else
                                Thread.sleep(1000);
                        }
                        else
                            return;
                    }
                    catch (InterruptedException ignored)
                    {
                        // stopManager interrupts the sleep, and returning here ends the thread
                        // quietly.
                        return;
                    }
                    catch (Exception e)
                    {
                        Logger.logError(TAG_M3U8, "backgroud m3u8 task stopped request: " + e.toString());
                        if (null != ProxyConfig.currentSource)
                            ProxyConfig.currentSource.failed = true;
                        Logger.logError(TAG_MEDIAPLAYER_ERROR_THROW, String.valueOf(ERR_TOO_MANY_RETRY));
                        return;
                    }
                }
            }
        });
        managerThread.setDaemon(true);
        managerThread.setName("online m3u8 manager");
        managerThread.start();
    }

    // start offline parsing (execute in asynchronous thread)
    //
    public static void startOfflineManager(final OfflineTask task)
    {
        // Builds the cache once from the stored offline playlist and exits; the loop never repeats
        // because the source is marked finished.
        Logger.logDebug(TAG_M3U8, "start offline m3u8 manager");

        stopManager();

        running = true;

        managerThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (running)
                {
                    try
                    {
                        // init source
                        //
                        ProxyConfig.currentSource = new StreamCache("i am offline vod", StreamLevel.Unavailable);
                        // Marked finished up front, so the check at the end returns after one
                        // pass.
                        ProxyConfig.currentSource.finished = true;

                        // add rendition & prepare value for parsePlaylist
                        //   url, playlist(to save offline m3u8)
                        //
                        ProxyConfig.currentSource.addRendition(0, "");
                        // One rendition with bitrate 0 and an empty URL; its playlist is the
                        // stored file at taskDir/offline.m3u8 passed through makeLocalPlaylist.
                        Rendition rendition = ProxyConfig.currentSource.getRenditions().get(0);
                        String taskDir = OfflineTaskStore.getTaskDir(task);
                        String offlineM3u8Path = taskDir + "/offline.m3u8";
                        rendition.playlist = M3u8Processor.makeLocalPlaylist(taskDir,
                                OfflineTaskStore.loadEncryptedString(offlineM3u8Path));

                        // parse playlist like a vod, but simple
                        //
                        int sequence = 0;

                        String sep = "\n";
                        if (rendition.playlist.contains("\r\n"))
                            sep = "\r\n";

                        String segmentUri;
                        String keyHex = "";
                        String ivHex = "";

                        byte[] key = null;
                        byte[] iv = null;

                        String[] lines = rendition.playlist.split(sep);
                        for (int idx = 0; idx < lines.length; idx++)
                        {
                            String line = lines[idx];
                            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:"))
                                sequence = Integer.parseInt(line.substring(22), 10);
                            else if (line.startsWith("#EXTINF:"))
                            {
                                if (line.contains(","))
                                    line = line.split(",")[0];

                                float duration = Float.parseFloat(line.substring(8));

                                int durationMs = (int) (duration * 1000);

                                // Segment URIs are used verbatim, with no base URL joined and a
                                // timestamp of 0, since the rendition URL is empty.
                                segmentUri = lines[idx + 1];

                                if (!M3u8Proxy.isBlank(keyHex)) key = M3u8Proxy.hexToBytes(keyHex);
                                if (!M3u8Proxy.isBlank(ivHex)) iv = M3u8Proxy.hexToBytes(ivHex);

                                ProxyConfig.currentSource.putSegment(rendition, sequence, durationMs, 0, segmentUri, key, iv);
                                sequence++;
                            }
                            else if (line.startsWith("#EXT-X-KEY-OFFLINE:"))
                            {
                                // The offline key tag carries a 34-character IV and a Base64 key
                                // that runs to the end of the line; the key is decrypted with the
                                // unmasked http key from LocalKeyParser, and the result is the hex
                                // key for the segments that follow.
                                ivHex = line.substring(line.indexOf("IV=") + 3, line.indexOf("IV=") + 3 + 34);
                                String keyBase64 = line.substring(line.indexOf("KEY=") + 4);

                                LocalKeyParser keyParser = new LocalKeyParser();
                                byte[] rawKey = Base64.decode(keyParser.getKeyHttp(), Base64.DEFAULT);

                                keyHex = M3u8Proxy.decryptDes(keyBase64, rawKey);
                            }
                        }

                        ProxyConfig.currentSource.ready = true;

                        if (ProxyConfig.currentSource.finished)
                            return;
                    }
                    catch (Exception | UnsatisfiedLinkError e)
                    {
                        // The UnsatisfiedLinkError catch also covers LocalKeyParser here; any
                        // failure marks the source failed, reports the error and ends the thread.
                        Logger.logError(TAG_M3U8, "backgroud m3u8 task stopped request: " + e.toString());
                        if (null != ProxyConfig.currentSource)
                            ProxyConfig.currentSource.failed = true;
                        Logger.logError(TAG_MEDIAPLAYER_ERROR_THROW, String.valueOf(ERR_TOO_MANY_RETRY));
                        return;
                    }
                }
            }
        });
        managerThread.setDaemon(true);
        managerThread.setName("offline m3u8 manager");
        managerThread.start();
    }

    /**
     * Stops the current manager and resets the shared state; it runs before every new manager
     * starts and leaves the thread steps out when no thread exists.
     */
    public static void stopManager()
    {
        running = false;
        if (null != managerThread)
        {
            try
            {
                // Aborting connections first unblocks network reads, the interrupt wakes the
                // sleep, and join waits until the thread has exited before the state is reset.
                HttpRequester.abortAll();
                HttpsRequester.closeAllConnections();
                managerThread.interrupt();
                managerThread.join();
            }
            catch (InterruptedException ignored)
            {
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Cleared even if join fails, so the next call does not wait on this thread again.
                managerThread = null;
            }
        }

        masterPlaylist = "";

        // The next online start creates a new StreamCache, and the bookmark array is also
        // replaced, so no bitrate choice carries over.
        ProxyConfig.currentSource = null;

        // clear bitrate bookmarks
        //
        ProxyConfig.bitrateBookmarks = new SparseIntArray();
    }
}
