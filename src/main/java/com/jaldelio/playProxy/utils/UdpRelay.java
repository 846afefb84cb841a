/*
 * Holds the static chunk ring, counters and sizes that NativeSocketDrm fills, and routes start and
 * stop to one shared NativeSocketDrm instance.
 */
package com.jaldelio.playProxy.utils;

import java.util.ArrayList;

public final class UdpRelay {
    private static int packetSize = 1316;
    /**
     * 1316 * 6 = 7896 bytes, a whole number of 188-byte packets (42).
     */
    public static int chunkSize = packetSize * 6;
    public static int chunkCount = 640;
    public static int writtenChunks = 0;
    public static int errorChunks = 0;

    public static ArrayList<byte[]> chunkBuffers = new ArrayList<byte[]>();
    public static int stopGeneration = 0;

    private static NativeSocketDrm socket = new NativeSocketDrm();

    public static void start(String ip, int port) {
        socket.start(ip, port);
    }

    public static void stop() {
        socket.stop();
    }
}
