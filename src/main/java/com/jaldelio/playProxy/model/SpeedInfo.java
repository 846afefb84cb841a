/*
 * Holds three int speed measurements: connection, DNS and first byte.
 */
package com.jaldelio.playProxy.model;

public class SpeedInfo {
    public int speedConnection;
    public int speedDns;
    public int speedFirstByte;
}
