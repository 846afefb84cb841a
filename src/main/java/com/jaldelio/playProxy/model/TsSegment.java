package com.jaldelio.playProxy.model;

/**
 * One segment of one rendition. The data and key arrays are kept as passed in.
 */
public final class TsSegment {
    public int bitrate;
    public int byteLength;
    public byte[] data;
    //持续时间
    public int duration;
    public byte[] key;
    public int seqId;
    public String url;

    public TsSegment(int seqId, int duration, int byteLength, String url, int bitrate, byte[] data, byte[] key) {
        this.bitrate = bitrate;
        this.seqId = seqId;
        this.byteLength = byteLength;
        this.duration = duration;
        this.url = url;
        this.key = key;
        this.data = data;
    }

}
