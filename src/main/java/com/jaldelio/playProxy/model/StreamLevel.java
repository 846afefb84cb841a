/*
 * Enumerates stream quality levels; StreamCache holds one as its level.
 */
package com.jaldelio.playProxy.model;

public enum StreamLevel {
    Level2Low(0),
    Level2High(1),
    RAWithLow(2),
    RAWithHigh(3),
    Unavailable(99);

    private StreamLevel(int value) {
    }
}
