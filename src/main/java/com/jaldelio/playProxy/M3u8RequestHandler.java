/*
 * Answers the local media player's HTTP requests by choosing what each request should stream. It
 * checks the player session, reads any byte range, and then goes by which query parameter is
 * present: playlist, multicast, UDP, asset, file, direct TS, or a segment looked up by seqId. Each
 * case returns a RequestHandler.Response. Playlist requests rebuild an HLS playlist from
 * ProxyConfig.currentSource and keep the last non-empty one. Segment requests take a TsSegment for
 * the seqId and current speed, add up played duration and record bitrate bookmarks. The static
 * proxyType is written by playlist requests and read by later segment requests, so the order of
 * those calls changes how segments are chosen.
 */
package com.jaldelio.playProxy;

import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.jaldelio.playProxy.model.StreamLevel;
import com.jaldelio.playProxy.model.TsSegment;
import com.jaldelio.playProxy.utils.Logger;
import com.jaldelio.playProxy.utils.RequestHandler;
import com.jaldelio.playProxy.utils.UdpRelay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * Each instance keeps its own session counter, burst window and playlist/segment tracking, while
 * proxyType is shared by all instances.
 */
public final class M3u8RequestHandler
  extends RequestHandler
{
  /**
   * Goes up by one on every request before any branch runs, so the first request gets 1, and
   * rejected requests use up an id too; it is passed into the request, the logs and the
   * UDP/multicast responses.
   */
  private int sessionId = 0;
  public static int instanceCount = 0;

  public M3u8RequestHandler(int port)
  {
    super(port);
  }

  /**
   * Read in the seqId branch to decide whether a zero average speed is replaced; every playlist
   * request overwrites it, including the offline path, which sets Unavailable.
   */
  private static StreamLevel proxyType = StreamLevel.RAWithLow;
  /**
   * -1 means no segment served yet; it lets repeated requests for the same seqId add that
   * segment's duration only once.
   */
  private int lastSeqId = -1;
  /**
   * Running total, in milliseconds, of the durations of segments served; it is used to key bitrate
   * bookmarks by segment start time.
   */
  private int accumulatedDuration = 0;
  /**
   * Returned when the source currently reports no segments, so the player gets the previous
   * playlist instead of an empty one.
   */
  private String lastPlaylist = "";

  @Override
  public final void reset()
  {
    // Clears the segment and playlist tracking before the base class resets, so a new stream
    // starts its bookmark offsets from zero.
    lastSeqId = -1;
    accumulatedDuration = 0;
    lastPlaylist = "";

    super.reset();
  }

  /**
   * The burst window starts at the first request; later requests within 1000 ms of the window
   * start raise the count, and after that the window restarts. More than 10 only logs a warning
   * and nothing is rejected.
   */
  private long lastRequestTime = 0L;
  private int requestBurstCount = 0;

  @Override
  public final RequestHandler.Response handleRequest(RequestHandler.Request request)
  {
    long now = System.currentTimeMillis();
    if (lastRequestTime == 0L)
    {
      lastRequestTime = now;
    }
    else if (now - lastRequestTime > 1000L)
    {
      requestBurstCount = 0;
      lastRequestTime = now;
    }
    else
    {
      requestBurstCount += 1;
      if (requestBurstCount > 10)
      {
        Logger.logWarn("m3u8", "mediaPlayer request data is too frequently");
      }
    }
    sessionId += 1;
    request.setSessionId(sessionId);
    RequestHandler.Response.Status status = RequestHandler.Response.Status.OK;

    Map<String, String> headers = request.getHeaders();
    // MIN_VALUE on both means no range. "bytes=100-" gives 100 and MAX_VALUE, which serveFile
    // later resolves to the file end. "bytes=0-499" gives 0 and 499. A suffix form such as "-500"
    // leaves both unset. Non-numeric parts throw NumberFormatException out of this method.
    int rangeStart = Integer.MIN_VALUE;
    int rangeEnd = Integer.MIN_VALUE;
    String range;
    if (headers.containsKey("range"))
    {
      range = headers.get("range").toLowerCase().replace("bytes=", "");
      if (range.endsWith("-"))
      {
        rangeStart = Integer.parseInt(range.replace("-", ""), 10);
        rangeEnd = Integer.MAX_VALUE;
      }
      else if ((!range.startsWith("-")) && (range.contains("-")))
      {
        rangeStart = Integer.parseInt(range.split("-")[0], 10);
        rangeEnd = Integer.parseInt(range.split("-")[1], 10);
      }
    }
    String path = request.getPath();
    Map<String, String> params = request.getParams();

    byte [] key = null, iv = null;
    // A stale playerSessionId gets a 500 before any other parameter is looked at; requests without
    // the parameter skip this check.
    if ((params.containsKey("playerSessionId"))) {
      int playerSessionId = Integer.parseInt(params.get("playerSessionId"), 10);
      Logger.logVerbose("m3u8", String.format("m3u8HttpServer playerSessionId: %d", playerSessionId));

      if (ProxyMediaPlayer.sessionCounter != playerSessionId) {
        String message = String.format("media player request the data was released, so return 500, currentPlayerSessionId: %d, requestedPlayerSessionId: %d", ProxyMediaPlayer.sessionCounter, playerSessionId);
        Logger.logWarn("m3u8", message);
        return new RequestHandler.Response(RequestHandler.Response.Status.INTERNAL_ERROR, "text/html", "");
      }
    }

    if (params.containsKey("m3u8Url")) {
      String playlistUrl           = URLDecoder.decode(params.get("m3u8Url"));
      // proxyType is an index into StreamLevel.values(), so an out-of-range number throws;
      // proxyType, needWait and vodSeekTo must all be present, or the decode or parse fails.
      StreamLevel streamLevel         = StreamLevel.values()[Integer.parseInt(URLDecoder.decode(params.get("proxyType")), 10)];
      boolean tsProxyOnDemand = Boolean.parseBoolean(URLDecoder.decode(params.get("tsProxyOnDemand")));
      boolean needWait        = Boolean.parseBoolean(URLDecoder.decode(params.get("needWait")));
      int vodSeekTo    = Integer.parseInt(URLDecoder.decode(params.get("vodSeekTo")), 10);

      if( streamLevel == StreamLevel.Level2Low || streamLevel == StreamLevel.Level2High) {
        /**
         * HLS m3u8 request
         *
         * arg : playerSessionId    number  a player session id for validate request
         * arg : m3u8Url            string  the m3u8 url of real
         * arg : proxyType          number  streamLevel
         * arg : tsProxyOnDemand    bool    tsProxyOnDemand
         * arg : needWait           bool    when the needWait is true, then wait the m3u8 buffer ready
         * arg : vodSeekTo          number  used on vod
         */
        return buildPlaylistResponse(playlistUrl, streamLevel, needWait, vodSeekTo);
      }
      else {
        /**
         * RA m3u8 request
         *
         * arg : playerSessionId    number  a player session id for validate request
         * arg : m3u8Url            string  the m3u8 url of real
         * arg : proxyType          number  streamLevel
         * arg : tsProxyOnDemand    bool    tsProxyOnDemand
         * arg : needWait           bool    when the needWait is true, then wait the m3u8 buffer ready
         * arg : vodSeekTo          number  used on vod
         */
        return buildPlaylistResponse(playlistUrl, streamLevel, needWait, vodSeekTo);
      }
    } else if (params.containsKey("multiUrl")) {
      String multiUrl = URLDecoder.decode(params.get("multiUrl"));
      String remoteIP = "";
      int remotePort = 0;

      Logger.logVerbose("m3u8", String.format("proxy received multi request: %s, sessionId: %d", multiUrl, sessionId));

      // While the relay has written no chunks, the request fails with 404 before the URL is
      // parsed, the same as in serveUdp.
      if (UdpRelay.writtenChunks == 0) {
        Logger.logError("m3u8_err_throw", String.valueOf(2001));
        return new RequestHandler.Response(RequestHandler.Response.Status.NOT_FOUND, "video/mp2t", "");
      }

      RequestHandler.Response.Status udpStatus = RequestHandler.Response.Status.OK;
      //multi://ip:xxx.xx.xx/port:20000
      for (String param : multiUrl.split("/")) {
        param = param.toLowerCase();
        String[] parts = param.split(":");
        if (parts.length <= 1) {
          continue;
        }
        if (parts[0].equalsIgnoreCase("ip")) {
          remoteIP = parts[1];
        } else if (parts[0].equalsIgnoreCase("port")) {
          remotePort = Integer.parseInt(parts[1], 10);
        }
      }
      // Both an IP and a non-zero port are needed; otherwise a 500 with an empty body is returned,
      // else the response carries the address and this sessionId.
      if (remoteIP.equalsIgnoreCase("") || remotePort == 0) {
        udpStatus = RequestHandler.Response.Status.INTERNAL_ERROR;
      }
      if (udpStatus == RequestHandler.Response.Status.INTERNAL_ERROR) {
        return new RequestHandler.Response(udpStatus, "video/mp2t", "");
      }
      return new RequestHandler.Response(udpStatus, "video/mp2t", remoteIP, remotePort, sessionId);
    } else if (params.containsKey("udpUrl")) {
      return serveUdp(URLDecoder.decode(params.get("udpUrl")));
    } else if (params.containsKey("localUrl")) {
      return serveLocal(URLDecoder.decode(params.get("localUrl")));
    } else if (params.containsKey("fileUrl")) {
      return serveFile(URLDecoder.decode(params.get("fileUrl")), URLDecoder.decode(params.get("contentType")), rangeStart, rangeEnd);
    } else if (params.containsKey("tsUrl")) {
      String tsUrl = URLDecoder.decode(params.get("tsUrl"));
      // Key and IV are hex-decoded only when present and not blank, otherwise they stay null;
      // direct TS requests always use seqId 0.
      if (params.containsKey("aesKey") && !M3u8Proxy.isBlank(params.get("aesKey")))
        key = M3u8Proxy.hexToBytes(URLDecoder.decode(params.get("aesKey")));
      if (params.containsKey("aesIv") && !M3u8Proxy.isBlank(params.get("aesIv")))
        iv = M3u8Proxy.hexToBytes(URLDecoder.decode(params.get("aesIv")));
      return serveTs(tsUrl, key, iv, 0);

    } else if (!params.containsKey("seqId")) {
      // Without seqId the path decides: /m3u8offline builds a playlist at level Unavailable with
      // waiting on, /m returns the configured unavailable text, and anything else gets an empty
      // 200.
      if (path.equalsIgnoreCase("/m3u8offline")) {
        return buildPlaylistResponse("", StreamLevel.Unavailable, true, 0);
      } else if (path.equalsIgnoreCase("/m")) {
        return new Response(status, "text/html", ProxyConfig.unavailableText);
      } else {
        return new Response(status, "text/html", "");
      }
    } else {
      String seqIdParam = params.get("seqId");
      // When the average speed is zero and the last playlist level was RAWithHigh, a large fixed
      // speed is used instead of zero.
      int speed = M3u8Proxy.getInstance().getAverageSpeed();
      if (speed == 0 && proxyType == StreamLevel.RAWithHigh) {
        speed = 214748364;
      }
      int seqId = Integer.parseInt(URLDecoder.decode(seqIdParam), 10);
      // With no current source, an empty 200 is returned instead of an error.
      if (ProxyConfig.currentSource == null) {
        return new RequestHandler.Response(status, "video/mp2t", "");
      }
      // In demand mode, bitrates are fetched and then hasDataFor is polled up to 20 times at 50
      // ms, about one second, before going on whether data arrived or not.
      if (ProxyConfig.demandMode) {
        M3u8Manager.fetchOnDemandBitrates();
        int count = 0;
        while (!ProxyConfig.currentSource.hasDataFor(speed) && count < 20) {
          try {
            count++;
            Logger.logVerbose("m3u8", "wait m3u8");
            Thread.sleep(50L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
      TsSegment segment = ProxyConfig.currentSource.takeSegment(seqId, speed);
      // A missing segment also answers with an empty 200.
      if (segment == null) {
        return new RequestHandler.Response(status, "video/mp2t", "");
      }
      Logger.notifyObject(PlayApi.INFO_CODE_CURRENT_BITRATE, segment.bitrate);

      // Example: requests for seqId 5, 5, 6 with durations 4000 and 6000 add 4000 once and then
      // 6000, for a total of 10000.
      if (lastSeqId != seqId) {
        lastSeqId = seqId;
        accumulatedDuration += segment.duration;
      }
      if (segment.timestamp > 0) {
        Logger.logInfo("m3u8_info_throw_TsTimestamp", String.valueOf(segment.timestamp));
      }

      // The key is the start time of this segment: after the example above, seqId 6 is bookmarked
      // at 10000 - 6000 = 4000 with its bitrate.
      ProxyConfig.bitrateBookmarks.put(accumulatedDuration - segment.duration, segment.bitrate);

      return serveTs(segment.url, segment.key, segment.iv, segment.seqId);
    }
  }

  /**
   * Sets the shared proxyType, waits for the source if asked, then writes a version 3 playlist
   * whose segment URLs point back at this handler with a seqId query.
   */
  private RequestHandler.Response buildPlaylistResponse(String playlistUrl, StreamLevel streamLevel, boolean needWait, int vodSeekTo)
  {
    M3u8RequestHandler.proxyType = streamLevel;
    Logger.logVerbose("m3u8", String.format("proxy received m3u8 ra request: %s, sessionId: %d", playlistUrl, sessionId));
    if (needWait) {
      int loopCount = 0;
      // The wait allows connectTimeoutMs times (1 + connectRetries) / 100 + 1 steps of 100 ms. For
      // example, 5000 ms with 2 retries gives 151 steps, about 15 s. It stops early once the
      // server is no longer running.
      while (((ProxyConfig.currentSource == null) || (!ProxyConfig.currentSource.ready)) && (loopCount < ProxyConfig.connectTimeoutMs * (1 + ProxyConfig.connectRetries) / 100 + 1)) {
        try {
          boolean isAlive = isServerRunning();
          if (isAlive) {
            Logger.logVerbose("m3u8", "m3u8 not ready, wait 100 ms");
            Thread.sleep(100L);
            loopCount++;
          } else {
            Logger.logVerbose("m3u8", "proxy server is not alive");
            break;
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    String newLastPlaylist = "";
    // If the source is still missing or not ready, newLastPlaylist stays empty and the response
    // becomes a 404.
    if ((ProxyConfig.currentSource != null) && ProxyConfig.currentSource.ready) {
      StringBuilder playList = new StringBuilder();

      playList.append("#EXTM3U\n");
      playList.append("#EXT-X-VERSION:3\n");

      int totalDuration = 0;
      // Maps seqId to duration in milliseconds; SparseIntArray keeps keys ascending, so the first
      // key becomes the media sequence number.
      SparseIntArray segmentDurations = ProxyConfig.currentSource.getSeqIds();
      int segmentsSize = segmentDurations.size();
      int maxDuration = 0;
      for (int i = 0; i < segmentsSize; i++) {
        int seqId = segmentDurations.keyAt(i);
        int duration = segmentDurations.valueAt(i);
        totalDuration += duration;

        if (i == 0) {
          playList.append("#EXT-X-MEDIA-SEQUENCE:" + seqId + "\n");
        } else if ((seqId != segmentDurations.keyAt(i - 1) + 1) && !ProxyConfig.currentSource.finished) {
          // a gap in a live sequence restarts the playlist from this segment
          playList = new StringBuilder();
          // Only live sources restart at a gap; a finished source lists all its segments. The
          // rebuilt header has the same length, so the later insert at offset 25 still lands right
          // after it.
          playList.append("#EXTM3U\n");
          playList.append("#EXT-X-VERSION:3\n");
          playList.append("#EXT-X-MEDIA-SEQUENCE:" + seqId + "\n");
        }
        boolean isWritable = true;
        // For finished sources, whole segments before the seek point are dropped. Example:
        // durations 4000 each and vodSeekTo 9 (9000 ms). Segment 0 ends at 4000 and the next ends
        // at 8000 <= 9000, so it is dropped. Segment 1 ends at 8000, but the next ends at 12000,
        // so it is kept. Segment 2 is kept.
        if ((ProxyConfig.currentSource.finished) && (vodSeekTo * 1000 > totalDuration)) {
          if (i == segmentsSize - 1) {
            isWritable = false;
          } else if (vodSeekTo * 1000 >= totalDuration + segmentDurations.valueAt(i + 1)) {
            isWritable = false;
          }
        }
        if (isWritable) {
          DecimalFormat format = new DecimalFormat("0.000");
          // Durations are written in seconds with three decimals, so 4000 becomes "4.000"; the URL
          // carries the seqId into the seqId branch of handleRequest.
          playList.append("#EXTINF:" + format.format(duration / 1000.0F) + ",\n");
          playList.append(String.format("http://127.0.0.1:%d/%s.ts?seqId=%s\n", getPort(), seqId, seqId));
          // Only written segments count toward the target duration inserted after the loop, which
          // is whole seconds plus one: 6500 ms and 6000 ms both give 7.
          if (duration > maxDuration) {
            maxDuration = duration;
          }
        }
      }
      // 25 is the length of the two header lines written above
      playList.insert(25, "#EXT-X-TARGETDURATION:" + ((maxDuration / 1000) + 1) + "\n");

      // The end tag marks a finished source; live playlists leave it out so the player reloads
      // them.
      if (ProxyConfig.currentSource.finished) {
        playList.append("#EXT-X-ENDLIST\n");
      }
      // An empty segment map reuses the previous playlist, and only a non-empty result replaces
      // it, so an empty first result still leads to a 404.
      if (segmentsSize == 0) {
        Logger.logWarn("m3u8", "buffer no m3u8 data, in order to not return empty, so returned the previous results");
        newLastPlaylist = lastPlaylist;
      } else {
        newLastPlaylist = playList.toString();
        lastPlaylist = newLastPlaylist;
      }
      // Live sources get their updateTime stamped with elapsedRealtime on every playlist served.
      if (!ProxyConfig.currentSource.finished) {
        ProxyConfig.currentSource.updateTime = SystemClock.elapsedRealtime();
      }
    }
    RequestHandler.Response.Status playListStatus = RequestHandler.Response.Status.OK;
    // A blank playlist or a failed source both give 404, though a failed source's playlist text is
    // still sent as the body.
    if (M3u8Proxy.isBlank(newLastPlaylist)) {
      Logger.logError("m3u8_err_throw", String.valueOf(1001));//1001 none segment
      playListStatus = RequestHandler.Response.Status.NOT_FOUND;
    } else if (ProxyConfig.currentSource != null && ProxyConfig.currentSource.failed) {
      Logger.logError("m3u8_err_throw", String.valueOf(1002));
      playListStatus = RequestHandler.Response.Status.NOT_FOUND;
    }
    Logger.logVerbose("m3u8", String.format("m3u8 proxy response(%d): %s", playListStatus.getValue(), newLastPlaylist));

    return new RequestHandler.Response(playListStatus, "audio/x-mpegurl", newLastPlaylist);
  }

  private RequestHandler.Response serveUdp(String udpUrl) {
    Logger.logVerbose("m3u8", String.format("proxy received udp request: %s, sessionId: %d", udpUrl, sessionId));

    if (UdpRelay.writtenChunks == 0) {
      Logger.logError("m3u8_err_throw", String.valueOf(2001));
      return new RequestHandler.Response(RequestHandler.Response.Status.NOT_FOUND, "video/mp2t", "");
    }
    RequestHandler.Response.Status udpStatus = RequestHandler.Response.Status.OK;
    String remoteIP = "";
    int remotePort = 0;
    try {
      String realTsUrl = udpUrl.substring(7);
      if (realTsUrl.contains(":")) {
        remoteIP = realTsUrl.split(":")[0];
        remotePort = Integer.parseInt(realTsUrl.split(":")[1], 10);
      } else {
        remotePort = Integer.parseInt(udpUrl.substring(7), 10);
      }
    } catch (Exception e) {
      udpStatus = RequestHandler.Response.Status.INTERNAL_ERROR;
    }
    if (udpStatus == RequestHandler.Response.Status.INTERNAL_ERROR) {
      return new RequestHandler.Response(udpStatus, "video/mp2t", "");
    }
    return new RequestHandler.Response(udpStatus, "video/mp2t", remoteIP, remotePort, sessionId);
  }

  private RequestHandler.Response serveLocal(String localUrl) {
    Logger.logVerbose("m3u8", String.format("proxy received local request: %s, sessionId: %d", localUrl, sessionId));

    RequestHandler.Response.Status status = RequestHandler.Response.Status.OK;
    // Drops the first eight characters and opens the rest as an asset name; if opening fails, the
    // status is 500 and the stream is null.
    String localFileName = localUrl.substring(8);
    AssetManager am = ProxyConfig.appContext.getAssets();
    InputStream is = null;
    try {
      is = am.open(localFileName);
    } catch (Exception e) {
      status = RequestHandler.Response.Status.INTERNAL_ERROR;
      Logger.logError("m3u8", "open local file failed: " + localUrl);
    }
    return new RequestHandler.Response(status, "video/mp2t", is);
  }

  private RequestHandler.Response serveFile(String fileUrl, String contentType, int rangeStart, int rangeEnd) {
    Logger.logVerbose("m3u8", String.format("proxy received file request: %s, rangeStart: %d, rangeEnd: %d, sessionId: %d", fileUrl, rangeStart, rangeEnd, sessionId));

    RequestHandler.Response.Status status = RequestHandler.Response.Status.OK;
    String filePath = fileUrl.substring("file://".length());
    InputStream is = null;

    try {
      // only files inside the folder that the proxy was handed are served
      String fileDir = M3u8Proxy.getInstance().fileDir;
      // The separator appended to the folder's canonical path stops a sibling such as "/data/ab"
      // from matching "/data/a", and excludes the folder itself.
      if (fileDir == null || !new File(filePath).getCanonicalPath().startsWith(new File(fileDir).getCanonicalPath() + File.separator)) {
        throw new FileNotFoundException(filePath);
      }
      is = new FileInputStream(filePath);
      if (rangeEnd == Integer.MAX_VALUE) {
        // An open-ended range ends at the last byte the stream reports: a 1000-byte file gives
        // 999.
        rangeEnd = is.available() - 1;
        Logger.logVerbose("m3u8", String.format("fixed range end: %d", rangeEnd));
      }
    } catch (Exception e) {
      status = RequestHandler.Response.Status.INTERNAL_ERROR;
      Logger.logError("m3u8", "open local file failed: " + fileUrl);
    }
    // Without a range, the whole stream is sent with the status as it stands. With a range, OK
    // becomes 206, while a 500 stays 500 and still carries the range.
    if ((rangeStart == Integer.MIN_VALUE) || (rangeEnd == Integer.MIN_VALUE)) {
      return new RequestHandler.Response(status, contentType, is);
    }
    if (status == RequestHandler.Response.Status.OK) {
      status = RequestHandler.Response.Status.PARTIAL_CONTENT;
    }
    return new RequestHandler.Response(status, contentType, is, rangeStart, rangeEnd);
  }

  private RequestHandler.Response serveTs(String tsUrl, byte[] keyData, byte[] aesIv, int seqId) {
    Logger.logVerbose("m3u8", String.format("proxy received ts request: %s, sessionId: %d, seqId: %d", tsUrl, sessionId, seqId));

    RequestHandler.Response.Status status = RequestHandler.Response.Status.OK;
    return new RequestHandler.Response(status, "video/mp2t", tsUrl, keyData, aesIv);
  }
}
