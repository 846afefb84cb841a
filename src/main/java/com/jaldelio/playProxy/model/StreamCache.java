/*
 * Holds the segments of one HLS stream across all its bitrate renditions and picks which
 * rendition's copy of a segment to hand out. putSegment files each segment under its rendition and
 * records its id in the shared seqIds list. seekSegment hands segments out by index, or by
 * playback position once the stream is finished; takeSegment hands them out by sequence id. Both
 * walk from the highest bitrate down, toward one the given speed can carry. Live streams prune
 * what has been handed out, and lastSeqId stops older ids from being added again.
 */
package com.jaldelio.playProxy.model;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.jaldelio.playProxy.ProxyConfig;
import com.jaldelio.playProxy.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public final class StreamCache {
    public int totalDuration;
    public boolean failed;
    public boolean finished;
    public boolean redirected;
    public StreamLevel level;
    public boolean lowPending;
    public String playlistUrl;
    public boolean ready;
    public long updateTime;
    private int lastSeqId;
    /**
     * Together with offset, caches the last position given to seekSegment and the seqIds index it
     * resolved to, so the scan reruns only when the position changes.
     */
    public int lastPosition;
    private ArrayList<Rendition> renditions;
    /**
     * Maps each sequence id to its duration. SparseIntArray keeps its keys sorted, so index order
     * is sequence order across all renditions.
     */
    private SparseIntArray seqIds;
    public int offset;


    public StreamCache(String playlistUrl, StreamLevel level) {
        this.totalDuration = 0;
        this.lowPending = false;
        this.redirected = false;
        this.ready = false;
        // Starting at -1 lets putSegment accept any id from 0 up until a segment is handed out.
        this.lastSeqId = -1;
        this.renditions = new ArrayList<>();
        this.seqIds = new SparseIntArray();
        this.lastPosition = 0;
        this.offset = 0;
        this.playlistUrl = playlistUrl;
        this.level = level;
    }

    /**
     * A bitrate already present is ignored and the first URL is kept. The list stays in ascending
     * bitrate order, so the last index is always the highest bitrate. The seek, take and
     * hasDataFor methods walk downward from that end.
     */
    public final void addRendition(int bitrate, String url) {
        boolean exists = false;
        Iterator<Rendition> iterator = this.renditions.iterator();

        while (iterator.hasNext()) {
            if (iterator.next().bitrate == bitrate) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            Rendition rendition = new Rendition(bitrate, url);
            this.renditions.add(rendition);
            // 按码率从低到高排序
            Collections.sort(this.renditions, new Comparator<Rendition>() {
                public final int compare(Rendition left, Rendition right) {
                    if (left.bitrate > right.bitrate) {
                        return 1;
                    }
                    if (left.bitrate < right.bitrate) {
                        return -1;
                    }
                    return 0;
                }
            });
        }

    }

    /**
     * Ids at or below the last one handed out are dropped. A repeated id replaces that rendition's
     * segment, but seqIds keeps the first duration seen.
     */
    public final void putSegment(Rendition rendition, int seqId, int duration, int timestamp, String url, byte[] key, byte[] iv) {
        synchronized (this) {
            if (seqId <= this.lastSeqId) {
                return;
            }

            TsSegment segment = new TsSegment(seqId, duration, timestamp, url, rendition.bitrate, key, iv);
            rendition.segments.put(seqId, segment);
            if (this.seqIds.indexOfKey(seqId) < 0) {
                this.seqIds.put(seqId, duration);
            }

        }
    }

    /**
     * Finds the segment at index, counted from the start for a live stream or from offset for a
     * finished one. Returns null when that index is past the end.
     */
    public final TsSegment seekSegment(int index, int speed, int position) {
        synchronized (this) {
            int seqIndex;
            if (!this.finished) {
                // 直播时已取出的分片会被移除，下一个总在开头
                seqIndex = 0;
            } else {
                // Scans ids in order. For each id it adds the duration from the lowest-bitrate
                // rendition that has it, and it stops at the first id whose running total passes
                // position. Durations 10, 10, 10 with position 15 stop at index 1; position 30
                // never passes, so offset resets to 0.
                if (position != this.lastPosition) {
                    int elapsed = 0;
                    int renditionCount = this.renditions.size();
                    int seqCount = this.seqIds.size();
                    int current = 0;

                    positionSearch:
                    while (true) {
                        if (current >= seqCount) {
                            current = 0;
                            break;
                        }

                        int renditionIndex = 0;

                        while (true) {
                            if (renditionIndex >= renditionCount) {
                                break;
                            }

                            Rendition rendition = this.renditions.get(renditionIndex);
                            TsSegment segment = rendition.segments.get(this.seqIds.keyAt(current), null);
                            if (segment != null) {
                                elapsed += segment.duration;
                                if (elapsed > position) {
                                    break positionSearch;
                                }
                                break;
                            }

                            ++renditionIndex;
                        }

                        ++current;
                    }

                    this.offset = current;
                    this.lastPosition = position;
                }

                // For example, with offset 1, index 0 reads the second id.
                seqIndex = index + this.offset;
            }

            TsSegment result = null;
            int seqCount = this.seqIds.size();
            int renditionCount = this.renditions.size();
            if (seqIndex < seqCount) {
                if (renditionCount > 0) {
                    // Walks down from the highest bitrate, keeping each copy it finds, and stops
                    // at the first copy whose bitrate the speed passes. If none passes, the lowest
                    // copy found is returned. If speedFactor were 1, speed 100 gives 800, so a
                    // 1000 copy is passed over for a 500 one.
                    for (int i = renditionCount - 1; i >= 0; --i) {
                        Rendition rendition = this.renditions.get(i);
                        TsSegment segment = rendition.segments.get(this.seqIds.keyAt(seqIndex), null);
                        if (segment != null) {
                            result = segment;
                            if (speed << 3 > rendition.bitrate * ProxyConfig.speedFactor) {
                                break;
                            }
                        }
                    }
                }

                // Set before the live pruning below, so putSegment will still reject this id and
                // earlier ones after they are removed.
                this.lastSeqId = this.seqIds.keyAt(seqIndex);
                if (!this.finished) {
                    // Removing the id from every rendition and from seqIds keeps the two aligned.
                    for (int i = 0; i < renditionCount; ++i) {
                        this.renditions.get(i).segments.remove(this.seqIds.keyAt(seqIndex));
                    }

                    this.seqIds.removeAt(seqIndex);
                }

                return result;
            }
        }

        return null;
    }

    /**
     * A copy missing at the first rendition the speed passes does not end the walk with nothing.
     * With [500, 1000, 2000], 500 passing but missing the id, the 1000 copy seen just before is
     * returned. If no rendition has the id, the result is null and a warning is logged.
     */
    public final TsSegment takeSegment(int seqId, int speed) {
        synchronized (this) {
            // ProxyConfig counters are static and shared by every cache. Until lowTsNumber
            // reaches lowTsCount, each take forces speed to 0 and so takes the lowest bitrate.
            if (ProxyConfig.lowTsNumber < ProxyConfig.lowTsCount) {
                Logger.logDebug("m3u8", String.format("lowTsNumber:%d, lowTsCount:%d", ProxyConfig.lowTsNumber, ProxyConfig.lowTsCount));
                speed = 0;
                ++ProxyConfig.lowTsNumber;
            }

            TsSegment result = null;
            int renditionCount = this.renditions.size();

            for (int i = renditionCount - 1; i >= 0; --i) {
                Rendition rendition = this.renditions.get(i);
                TsSegment segment = rendition.segments.get(seqId, null);
                if (segment != null) {
                    result = segment;
                }

                if (speed << 3 > rendition.bitrate * ProxyConfig.speedFactor) {
                    if (result != null) {
                        Logger.logDebug("m3u8", String.format("ra bitrate:%d", rendition.bitrate));
                        break;
                    }
                    Logger.logDebug("m3u8", String.format("ra bitrate:%d(no data)", rendition.bitrate));
                }
            }

            this.lastSeqId = seqId;
            // Live streams trim at most one oldest entry per array per call, and only when seqId
            // sits at index 3 or later, so a few earlier segments remain. An absent id trims
            // nothing.
            if (!this.finished) {
                for (int i = 0; i < renditionCount; ++i) {
                    SparseArray<TsSegment> segments = this.renditions.get(i).segments;
                    int position = segments.indexOfKey(seqId);
                    if (position > 2) {
                        segments.removeAt(0);
                    }
                }

                int position = this.seqIds.indexOfKey(seqId);
                if (position > 2) {
                    this.seqIds.removeAt(0);
                }
            }

            if (result == null) {
                Logger.logWarn("m3u8", "can't find the ts with the seqId");
            }

            return result;
        }
    }

    /**
     * Finds the highest rendition whose bitrate the speed passes and reports whether it holds any
     * segment. If no rendition passes, or there are none, it returns true.
     */
    public final boolean hasDataFor(int speed) {
        synchronized (this) {
            int index = this.renditions.size();

            Rendition rendition;
            do {
                if (--index < 0) {
                    return true;
                }

                rendition = this.renditions.get(index);
            } while (speed << 3 <= rendition.bitrate * ProxyConfig.speedFactor);

            if (rendition.segments.size() == 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    public final int size() {
        synchronized (this) {
            return this.seqIds.size();
        }
    }

    /**
     * Returns the live list, without taking the lock.
     */
    public final ArrayList<Rendition> getRenditions() {
        return this.renditions;
    }

    /**
     * Returns the live array, not a copy.
     */
    public final SparseIntArray getSeqIds() {
        synchronized (this) {
            return this.seqIds;
        }
    }

    /**
     * Segments go with their renditions, but lastSeqId, offset and the flags are kept. putSegment
     * therefore still rejects ids at or below the last one handed out.
     */
    public final void clear() {
        synchronized (this) {
            this.renditions.clear();
            this.seqIds.clear();
        }
    }
}
