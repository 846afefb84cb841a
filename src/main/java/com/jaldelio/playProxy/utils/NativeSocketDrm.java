/*
 * Drives a native multicast DRM client and copies its output into the ring of chunk buffers shared
 * through UdpRelay. start stops any earlier session, allocates the buffers and schedules a daemon
 * Timer. It then configures the native client and calls MCPlay. Every pollIntervalMs the timer
 * pulls samples and a JSON status string from the native side, parses the status into the public
 * fields and passes the samples to feedData. feedData splits them into 188-byte packets, fills
 * chunks in order and counts full chunks in UdpRelay.writtenChunks. stop cancels polling, calls
 * MCStop and resets the ring, counters and per-session state.
 */
package com.jaldelio.playProxy.utils;

import android.util.Log;

import com.jaldelio.playProxy.M3u8Proxy;
import com.jaldelio.playProxy.ProxyConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NativeSocketDrm {

    public native void setMCUrl(String url);

    public native void setMCKeyUrl(String keyUrl);

    public native void setMCUserAgent(String userAgent);

    public native void setMCUrlFragment(String urlFragment);

    public native void setMCUserCertFilePath(String filePath);

    public native void setMCUserKeyFilePath(String filePath);

    public native boolean MCPlay();

    public native void MCStop();

    /**
     * Its result is used as the byte count of outputSamples: the poll adds it to totalBytes and
     * passes it to feedData as length.
     */
    public native int getMCSamples(byte[] outputSamples);

    public native String getMCInfo();

    /**
     * Write position inside the current chunk, a multiple of 188 that returns to 0 whenever the
     * chunk fills.
     */
    private int chunkOffset = 0;
    private int chunkIndex = 0;
    private boolean firstPacketReceived = false;
    private long lastSpeedCheckTime = 0;
    public long totalBytes = 0;
    public String mcInfo = "";
    public int downloadSpeed = 0;
    public float currentLostRate = 0;
    public float maxLostRate = 0;
    public float avgLostRate = 0;
    /**
     * Stays -1 until a status with MCDelayTime arrives; feedData logs the first packet once it is
     * 0 or more.
     */
    public int mcDelayTime = -1;
    public int liveServerTime = 0;
    public int errorType = 0;
    public int errorNo = 0;

    public final void feedData(byte[] data, int length) {

        // Any nonzero errorNo drops the data and logs code 2102, except errorType 1 with errorNo
        // 2, which is fed as usual.
        if (errorNo != 0 && !(errorType == 1 && errorNo == 2)) {
            Logger.logError("m3u8_err_udp", String.format("errorType: %d, errorNo: %d", errorType, errorNo));
            Logger.logError("m3u8_err_throw", "2102");
            return;
        }


        long now = System.currentTimeMillis();
        if (!firstPacketReceived && mcDelayTime >= 0) {
            firstPacketReceived = true;
            Logger.logDebug("m3u8", String.format("received first package: %d ms", mcDelayTime));
            Logger.logInfo("m3u8_info_throw_MultiDelay", String.valueOf(mcDelayTime));
        }

        // Bytes past the last whole packet are ignored; 1000 bytes give 5 packets, so 940 bytes
        // are copied and 60 dropped.
        int packetCount = length / 188;

        // copy each 188-byte packet into the ring of chunk buffers
        for (int i = 0; i < packetCount; i++) {
            // The ring is empty after stop, so a late call writes nothing.
            if (UdpRelay.chunkBuffers.isEmpty()) {
                break;
            }

            System.arraycopy(data, i * 188, UdpRelay.chunkBuffers.get(chunkIndex), chunkOffset, 188);
            chunkOffset += 188;

            // chunkSize is 7896 bytes, exactly 42 packets, so a chunk fills after 42 copies. The
            // index then wraps to 0 after chunkCount - 1, overwriting the oldest chunk.
            if (chunkOffset == UdpRelay.chunkSize) {
                chunkIndex++;
                if (chunkIndex > UdpRelay.chunkCount - 1) {
                    chunkIndex = 0;
                }
                chunkOffset = 0;
                UdpRelay.writtenChunks++;

                // Speed and loss checks run only when a chunk completes and at most about once per
                // second; the first completed chunk only sets the reference time.
                if (lastSpeedCheckTime == 0) {
                    lastSpeedCheckTime = now;
                } else if (now - lastSpeedCheckTime > 1000) {
                    M3u8Proxy.getInstance().recordSpeed(downloadSpeed / 8);
                    lastSpeedCheckTime = now;
                    Logger.logVerbose("m3u8", String.format("received: %.2f MB", (float) totalBytes / 1024.0f / 1024.0f));
                    Logger.logVerbose("m3u8", String.format("current MCInfo: %s", mcInfo));

                    if (currentLostRate >= ProxyConfig.lostRateThreshold) {
                        Logger.logError("m3u8_err_throw", "2103");
                    }
                }
            }

        }

    }

    public final void start(String ip, int port) {
        // Tearing down first means a repeated start never leaves two timers feeding the same ring.
        stop();

        downloadSpeed = 0;
        currentLostRate = 0;
        mcDelayTime = -1;
        errorType = 0;
        errorNo = 0;

        // Allocates 640 buffers of 7896 bytes, about 4.8 MB, before polling begins, so feedData
        // does not meet an empty ring during the session.
        UdpRelay.chunkBuffers.clear();
        for (int i = 0; i < UdpRelay.chunkCount; i++) {
            byte[] buffer = new byte[UdpRelay.chunkSize];
            UdpRelay.chunkBuffers.add(buffer);
        }

        Logger.logDebug("m3u8", String.format("udp listen start, ip:%s, port:%d", ip, port));

        // Runs on the Timer thread. feedData runs under this instance's lock, which stop() takes too,
        // and only while this task is still the current one.
        pollTask = new TimerTask() {
            @Override
            public void run() {
                int bytesRead = getMCSamples(sampleBuffer);
                totalBytes += bytesRead;
                Log.v("m3u8", String.format("getMCSamples: %d", bytesRead));

                mcInfo = getMCInfo();
                Log.v("m3u8", String.format("getMCInfo: %s", mcInfo));

                // Fields parsed before a failure keep their new values and the rest keep their
                // previous ones.
                try {
                    JSONObject obj = new JSONObject(mcInfo);
                    downloadSpeed = obj.getInt("DownloadSpeed");
                    currentLostRate = (float) obj.getDouble("CurrentLostRate");
                    maxLostRate = (float) obj.getDouble("MaxLostRate");
                    avgLostRate = (float) obj.getDouble("AvgLostRate");
                    mcDelayTime = obj.getInt("MCDelayTime");
                    liveServerTime = obj.getInt("LiveServerTime");
                    errorType = obj.getInt("ErrorType");
                    errorNo = obj.getInt("ErrorNo");
                } catch (Exception ex) {
                    Log.w("m3u8", "parse json failed(from so): " + ex.toString());
                }

                synchronized (NativeSocketDrm.this) {
                    if (pollTask != this) {
                        return;
                    }
                    feedData(sampleBuffer, bytesRead);
                }

                // silentMs counts milliseconds of consecutive empty polls. Once past
                // the timeout, the error is logged on every poll.
                if (bytesRead > 0) {
                    silentMs = 0;
                } else {
                    silentMs += pollIntervalMs;
                }

                if (silentMs > ProxyConfig.udpTimeoutMs) {
                    Logger.logError("m3u8_err_throw", "2101");
                }
            }
        };

        // Daemon timer, so polling does not keep the process alive; the first poll comes one
        // interval after scheduling.
        pollTimer = new Timer(true);
        pollTimer.schedule(pollTask, pollIntervalMs, pollIntervalMs);

        String urlString = String.format("udp://%s:%d", ip, port);

        // The native client is configured and started after the timer is scheduled, so early polls
        // may read zero bytes and add to silentMs.
        setMCUrl(urlString);
        setMCKeyUrl(keyUrl);
        setMCUserAgent(userAgent);
        setMCUrlFragment(urlFragment);
        setMCUserCertFilePath(userCertFilePath);
        setMCUserKeyFilePath(userKeyFilePath);
        Logger.logDebug("m3u8", "MCPlay start");
        boolean result = MCPlay();

        Logger.logDebug("m3u8", String.format("MCPlay end: %b", result));
    }

    /**
     * Bumps stopGeneration so holders of chunk data can see that a new session began. Cancelling
     * the timer stops further polls; a poll already feeding data is waited for, and one that has
     * not reached feedData yet skips it.
     */
    public final synchronized void stop() {
        UdpRelay.stopGeneration++;

        silentMs = 0;
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }

        Logger.logDebug("m3u8", "MCStop start");
        MCStop();
        Logger.logDebug("m3u8", "MCStop end");
        // Clearing the ring makes any later feedData call write nothing until start allocates it
        // again.
        UdpRelay.chunkBuffers.clear();
        chunkOffset = 0;
        chunkIndex = 0;
        UdpRelay.writtenChunks = 0;
        UdpRelay.errorChunks = 0;
        lastSpeedCheckTime = 0;
        firstPacketReceived = false;
        totalBytes = 0;
    }

    private Timer pollTimer = null;
    private TimerTask pollTask = null;

    /**
     * Poll period in milliseconds, also the step added to silentMs.
     */
    int pollIntervalMs = 40;
    int silentMs = 0;
    /**
     * Reused for every poll's samples; 8 MiB.
     */
    byte[] sampleBuffer = new byte[1024 * 8 * 1024];

    /**
     * Passed to the native client on every start.
     */
    private String keyUrl = "";
    private String userAgent = "";
    private String urlFragment = "";
    private String userCertFilePath = "";
    private String userKeyFilePath = "";
}
