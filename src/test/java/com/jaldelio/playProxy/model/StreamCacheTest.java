/*
 * Checks StreamCache against given byte rates: which rendition and segment it hands out, how it
 * seeks by position and how a live cache trims itself. Each test gets a new cache with two
 * renditions. ProxyConfig.lowTsCount and lowTsNumber are static and change what takeSegment
 * returns, so they are zeroed first to keep one test's settings out of the next.
 */
package com.jaldelio.playProxy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaldelio.playProxy.ProxyConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rate adaptation and live trimming rules that the proxy's segment requests rest on. */
@RunWith(RobolectricTestRunner.class)
public class StreamCacheTest {
    private StreamCache cache;
    private Rendition low;
    private Rendition high;

    @Before
    public void twoRenditions() {
        ProxyConfig.lowTsCount = 0;
        ProxyConfig.lowTsNumber = 0;
        cache = new StreamCache("http://origin/master.m3u8", StreamLevel.RAWithLow);
        // Renditions come back sorted low first, and the second 200000 entry is dropped as a
        // duplicate, leaving two.
        cache.addRendition(200000, "high");
        cache.addRendition(100000, "low");
        cache.addRendition(200000, "duplicate");
        low = cache.getRenditions().get(0);
        high = cache.getRenditions().get(1);
    }

    private void put(Rendition rendition, int seqId) {
        // Each segment has duration 2000 and a url made of the rendition url followed by its id.
        cache.putSegment(rendition, seqId, 2000, 0, rendition.url + seqId, null, null);
    }

    @Test
    public void takeSegmentPicksHighestBitrateTheSpeedFitsThatHoldsTheSegment() {
        assertEquals(2, cache.getRenditions().size());
        assertEquals("high", high.url);
        for (int seqId = 0; seqId < 4; seqId++) {
            put(low, seqId);
        }
        put(high, 1);
        cache.finished = true;

        // 200000 * 1.3 = 260000 bits: 32500 bytes per second fits it, 32000 does not
        assertEquals(200000, cache.takeSegment(1, 32600).bitrate);
        assertEquals(100000, cache.takeSegment(1, 32400).bitrate);
        // Only low holds id 2, so low is chosen even though the speed fits high.
        assertEquals(100000, cache.takeSegment(2, 32600).bitrate);
        assertEquals(100000, cache.takeSegment(1, 0).bitrate);

        // With lowTsCount 1, the first take stays on low despite the fitting speed, and the next
        // one goes high.
        ProxyConfig.lowTsCount = 1;
        assertEquals(100000, cache.takeSegment(1, 32600).bitrate);
        assertEquals(200000, cache.takeSegment(1, 32600).bitrate);
        // An id that no rendition holds gives null.
        assertNull(cache.takeSegment(9, 32600));
    }

    @Test
    public void hasDataForAsksTheRenditionTheSpeedFits() {
        put(low, 0);
        assertTrue(cache.hasDataFor(0));
        // hasDataFor asks only the rendition the speed fits: 20000 fits low, which has id 0, while
        // 40000 fits high, which is empty until the put below.
        assertTrue(cache.hasDataFor(20000));
        assertFalse(cache.hasDataFor(40000));
        put(high, 0);
        assertTrue(cache.hasDataFor(40000));
    }

    @Test
    public void seekSegmentStartsAtPositionAndLiveTakesFromFront() {
        for (int seqId = 10; seqId < 13; seqId++) {
            put(low, seqId);
        }
        put(high, 11);
        cache.finished = true;

        // 2000 + 2000 passes position 3000 at the second entry
        assertEquals(11, cache.seekSegment(0, 0, 3000).seqId);
        assertEquals(200000, cache.seekSegment(0, 32600, 3000).bitrate);
        // With 1 as the first argument, the result is the entry after 11.
        assertEquals(12, cache.seekSegment(1, 0, 3000).seqId);

        // Unfinished means live: seeks ignore the position and take from the front, and a taken id
        // leaves both renditions, so after 10 and 11 only low's 12 remains.
        cache.finished = false;
        assertEquals(10, cache.seekSegment(0, 0, 0).seqId);
        assertEquals(11, cache.seekSegment(0, 0, 0).seqId);
        assertEquals(1, low.segments.size());
        assertEquals(0, high.segments.size());
        // The already taken id 11 is refused while 13 is added, leaving 12 and 13.
        put(low, 11);
        put(low, 13);
        assertEquals(2, cache.size());
    }

    @Test
    public void liveCacheTrimsOldEntriesAndRefusesTakenIds() {
        for (int seqId = 0; seqId < 5; seqId++) {
            put(low, seqId);
        }
        // Taking 2 keeps all five entries; taking 3 trims the oldest, id 0, so the first id
        // becomes 1.
        cache.takeSegment(2, 0);
        assertEquals(5, cache.size());
        cache.takeSegment(3, 0);
        assertEquals(4, cache.size());
        assertEquals(1, cache.getSeqIds().keyAt(0));

        // The taken id 3 is refused and 5 is added, giving five entries ending at 5.
        put(low, 3);
        put(low, 5);
        assertEquals(5, cache.size());
        assertEquals(5, cache.getSeqIds().keyAt(4));
    }
}
