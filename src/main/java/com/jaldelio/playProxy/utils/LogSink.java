/*
 * Callback receiving each Logger message with its Log level, tag and text.
 */
package com.jaldelio.playProxy.utils;

public interface LogSink {
    void onLog(int logLevel, String tag, String msg);
}
