package com.jaldelio.playProxy.model;

/**
 * One segment of one rendition. The AES key and IV arrays are kept as passed in.
 */
public final class TsSegment {
    public int bitrate;
    public int timestamp;
    public byte[] key;
    //持续时间
    public int duration;
    public byte[] iv;
    public int seqId;
    public String url;

    public TsSegment(int seqId, int duration, int timestamp, String url, int bitrate, byte[] key, byte[] iv) {
        this.bitrate = bitrate;
        this.seqId = seqId;
        this.timestamp = timestamp;
        this.duration = duration;
        this.url = url;
        this.iv = iv;
        this.key = key;
    }

}
