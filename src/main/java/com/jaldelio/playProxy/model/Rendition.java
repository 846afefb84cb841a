/*
 * One bitrate variant of a stream: its bitrate, URL, playlist, and its segments keyed by sequence
 * id.
 */
package com.jaldelio.playProxy.model;

import android.util.SparseArray;

public final class Rendition {
    public int bitrate;
    public String playlist;
    public String url;
    public SparseArray<TsSegment> segments = new SparseArray<>();

    public Rendition(int bitrate, String url) {
        this.bitrate = bitrate;
        this.url = url;
    }
}
