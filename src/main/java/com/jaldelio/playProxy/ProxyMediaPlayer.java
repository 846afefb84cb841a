/*
 * Wraps Android's MediaPlayer so that a source URL is played through the M3u8Proxy local proxy.
 * setDataSource rewrites the URL to a proxy URL and blocks the caller until the proxy has an HLS
 * source ready or the UDP relay has buffered enough. It then starts a one-second timer that turns
 * ProxyConfig.bitrateBookmarks into info events for the registered listener. stop, reset and
 * release cancel that timer, set the stopped flag the waits check, and stop the proxy.
 */
package com.jaldelio.playProxy;

import android.media.MediaPlayer;

import com.jaldelio.playProxy.model.StreamLevel;
import com.jaldelio.playProxy.utils.Logger;
import com.jaldelio.playProxy.utils.UdpRelay;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The type Proxy media player.
 *
 */
public final class ProxyMediaPlayer extends MediaPlayer {
    private String sourceUrl;
    private Timer timer;
    private boolean sourceReady;
    private boolean stopped;
    int lastInfoValue;

    private int sequence;
    private OnInfoListener infoListener;

    /**
     * Static and incremented on each setDataSource, so every session gets a new ID within the
     * process, and that ID is appended to the proxy URL.
     */
    public static int sessionCounter = 0;

    static {
        // the proxy's native libraries, as PlayApi and OfflineApi load them
        try {
            // Runs once, when the class is first used. A failure is only logged, so the class
            // still loads.
            M3u8Proxy.getInstance().loadNativeLibs();
        } catch (Exception e) {
            Logger.logError("m3u8", "init failed: " + e.toString());
        }
    }

    /**
     * Gets current position.
     *
     * @return the current position
     */
    public final int getCurrentPosition() {
        return super.getCurrentPosition();
    }

    /**
     * Gets buffered time.
     *
     * @return the buffered time
     */
    public final int getBufferedTime() {
        // Returns the playback position, which the bookmark timer compares with each bookmark's
        // time.
        return getCurrentPosition();
    }

    /**
     * Sets data source.
     *
     * @param sourceUrl the source url
     * @throws IOException              the io exception
     * @throws IllegalArgumentException the illegal argument exception
     * @throws SecurityException        the security exception
     * @throws IllegalStateException    the illegal state exception
     */
    @Override
    public final void setDataSource(String sourceUrl) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // The level is fixed here, so the Unavailable checks below always pass and the proxy path
        // is always taken.
        StreamLevel mediaType = StreamLevel.Level2Low;

        if (!mediaType.equals(StreamLevel.Unavailable)) {
            sessionCounter += 1;
            Logger.logDebug("m3u8", String.format("mediaPlayerPlus playerSessionId: %d", sessionCounter));
        }

        this.sourceUrl = sourceUrl;

        // Per-session state is reset before any waiting: the last reported bitrate, the stop flag,
        // the shared buffer-ended flag and the proxy timestamp.
        lastInfoValue = 0;

        sourceReady = false;
        stopped = false;

        ProxyConfig.bufferEnded = false;

        M3u8Proxy.getInstance().setTimestamp(0L);

        // A timer left from an earlier session is cancelled so that two timers never consume the
        // same bookmarks.
        if (timer != null) {
            timer.cancel();
        }

        if (!mediaType.equals(StreamLevel.Unavailable)) {
            // Only the parameter is rewritten. The field keeps the caller's URL, and that is what
            // the scheme and .ts checks below inspect.
            sourceUrl = M3u8Proxy.getInstance().getProxyUrl(sourceUrl, mediaType, false, 0);

            // wait for m3u8
            if (this.sourceUrl.toLowerCase().startsWith("http") && !this.sourceUrl.toLowerCase().endsWith(".ts")) {
                // HTTP sources other than a bare .ts are polled every 100 ms until the proxy's
                // current source is ready. The limit covers every connect attempt: 5000 ms with 2
                // retries allows 5000*3/100+1 = 151 polls, about 15 s.
                int count = 0;
                boolean loaded = false;
                while (true) {
                    if (ProxyConfig.currentSource != null && ProxyConfig.currentSource.ready) {
                        loaded = true;
                        break;
                    }
                    if (count >= ProxyConfig.connectTimeoutMs * (ProxyConfig.connectRetries + 1) / 100 + 1 || stopped) {
                        break;
                    }
                    try {
                        Logger.logDebug("m3u8", "m3u8 not ready, wait 100 ms");
                        Thread.sleep(100);
                        count += 1;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // A timeout throws IOException to the caller. If stop, reset or release set
                // stopped in the meantime, the wait ends quietly and setup continues.
                if (!loaded) {
                    if (!stopped) {
                        Logger.logError("m3u8", "hls failed or timeout");
                        throw new IOException("hls failed or timeout");
                    } else {
                        Logger.logDebug("m3u8", "invoked releaseSetDataSource(exit block)");
                    }
                }
            }
            // wait for multicast source ready
            else if (this.sourceUrl.toLowerCase().startsWith("multi") || this.sourceUrl.toLowerCase().startsWith("udp")) {
                // Multicast and UDP sources wait until the relay has written at least
                // smallBufferSize bytes, checking up to udpTimeoutMs/100+1 times. For example,
                // with a chunk size of 1024 and a 64 KB target, that is 64 chunks.
                int count = 0;
                while (UdpRelay.writtenChunks == 0 || UdpRelay.writtenChunks * UdpRelay.chunkSize < ProxyConfig.smallBufferSize) {
                    if (count < ProxyConfig.udpTimeoutMs / 100 + 1 && !stopped) {
                        try {
                            Logger.logDebug("m3u8", String.format("udp not ready(received:%dKB, desired:%dKB), wait 100 ms", UdpRelay.writtenChunks * UdpRelay.chunkSize / 1024, ProxyConfig.smallBufferSize / 1024));
                            Thread.sleep(100);
                            count += 1;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    if (stopped) {
                        Logger.logDebug("m3u8", "invoked releaseSetDataSource(exit block)");
                        break;
                    }
                    Logger.logError("m3u8", "multi failed or timeout");
                    throw new IOException("multi failed or timeout");
                }
            }
        }

        // A daemon timer, so it never keeps the process alive. It first runs after one second and
        // then every second.
        timer = new Timer(true);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // ignore if list empty
                if (ProxyConfig.bitrateBookmarks == null || ProxyConfig.bitrateBookmarks.size() <= 0) {
                    return;
                }
                // retrieve bookmark
                final int time = ProxyConfig.bitrateBookmarks.keyAt(0);
                final int bitrate = ProxyConfig.bitrateBookmarks.valueAt(0);

                // A bookmark fires when playback reaches its time, or at once while the position
                // is 0. For example, bookmarks 0 to 800 and 30000 to 1200 report 800 on the first
                // tick and 1200 once the position passes 30000.
                if (getBufferedTime() == 0 || getBufferedTime() >= time) {
                    // send message
                    if (lastInfoValue != bitrate) {
                        notifyInfo(ProxyMediaPlayer.this, 74238, bitrate);
                    }
                    // update last time
                    lastInfoValue = bitrate;
                    // delete first item
                    try {
                        // Exceptions from removal are swallowed, so they cannot escape run and end
                        // the timer.
                        ProxyConfig.bitrateBookmarks.removeAt(0);
                    }
                    catch (Exception e) {
                    }
                }
            }
        }, 1000, 1000);

        if (!mediaType.equals(StreamLevel.Unavailable)) {
            // The session ID is appended with &, which relies on the proxy URL already having a
            // query string.
            sourceUrl = sourceUrl + "&playerSessionId=" + sessionCounter;
        }
        super.setDataSource(sourceUrl);
    }

    /**
     * Sets on prepared listener; the listener is ignored.
     *
     * @param listener the listener
     */
    @Override
    public final void setOnPreparedListener(OnPreparedListener listener) {
    }

    /**
     * Sets on error listener.
     *
     * @param listener the listener
     */
    @Override
    public final void setOnErrorListener(OnErrorListener listener) {
        super.setOnErrorListener(listener);
    }

    /**
     * Sets on completion listener.
     *
     * @param listener the listener
     */
    @Override
    public final void setOnCompletionListener(OnCompletionListener listener) {
        super.setOnCompletionListener(listener);
    }

    /**
     * Sets on info listener.
     *
     * @param listener the listener
     */
    @Override
    public final void setOnInfoListener(OnInfoListener listener) {
        super.setOnInfoListener(listener);
        // Kept in a field so the timer can call the listener directly with its own events, on top
        // of the platform's info callbacks.
        this.infoListener = listener;
    }

    /**
     * Notify info.
     *
     * @param mp   the mp
     * @param what info type (ignored, the listener always receives 74238)
     * @param time the extra value passed to the listener
     */
    protected final void notifyInfo(MediaPlayer mp, int what, int time) {
        if (infoListener != null) {
            infoListener.onInfo(mp, 74238, time);
        }
    }

    /**
     * Pause.
     */
    @Override
    public final void pause() {
        if (ProxyConfig.currentSource != null) {
            // Clears the shared source's lastPosition before the platform player pauses.
            ProxyConfig.currentSource.lastPosition = 0;
        }
        Logger.logDebug("m3u8", "mediaPlayerPlus pausing");
        super.pause();
        Logger.logDebug("m3u8", "mediaPlayerPlus paused");
    }

    /**
     * Stop.
     */
    @Override
    public final void stop() {
        // Setting stopped first lets a setDataSource that is still waiting leave its loop without
        // throwing.
        stopped = true;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        sequence = 0;
        lastInfoValue = 0;
        // The logger's string sink is detached here and in release, but not in reset.
        Logger.setStringSink(null);
        Logger.logDebug("m3u8", "mediaPlayerPlus stopping");
        super.stop();
        Logger.logDebug("m3u8", "mediaPlayerPlus stopped");
        // The proxy is stopped only after the platform player has stopped.
        M3u8Proxy.getInstance().stopProxy();
    }

    /**
     * Reset.
     */
    @Override
    public final void reset() {
        stopped = true;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        sequence = 0;
        lastInfoValue = 0;
        Logger.logDebug("m3u8", "mediaPlayerPlus resetting");
        super.reset();
        Logger.logDebug("m3u8", "mediaPlayerPlus reset");
        M3u8Proxy.getInstance().stopProxy();
    }

    /**
     * Release.
     */
    @Override
    public final void release() {
        stopped = true;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        sequence = 0;
        lastInfoValue = 0;
        Logger.setStringSink(null);
        Logger.logDebug("m3u8", "mediaPlayerPlus releasing");
        super.release();
        Logger.logDebug("m3u8", "mediaPlayerPlus released");
        M3u8Proxy.getInstance().stopProxy();
        // release also clears the shared app context, which stop and reset leave in place.
        ProxyConfig.appContext = null;
    }
}
