/*
 * Writes messages to Android's log and forwards each one to an optional LogSink, and hands typed
 * objects to an optional ObjectLogCallback. Both sinks are static fields replaced by their
 * setters, and setting null turns that forwarding off.
 */
package com.jaldelio.playProxy.utils;

import android.util.Log;

public class Logger {

    private static ObjectLogCallback objectSink;
    static LogSink stringSink;

    /**
     * Does nothing while no object sink is set.
     */
    public static void notifyObject(final int type, final Object arg) {
        if (objectSink != null) {
            objectSink.onObject(type, arg);
        }
    }

    public static void setObjectSink(ObjectLogCallback sink) {
        objectSink = sink;
    }

    public static void logVerbose(final String tag, final String msg) {
        Log.v(tag, msg);
        dispatch(Log.VERBOSE, tag, msg);
    }

    public static void logDebug(final String tag, final String msg) {
        Log.d(tag, msg);
        dispatch(Log.DEBUG, tag, msg);
    }

    public static void logWarn(final String tag, final String msg) {
        Log.w(tag, msg);
        dispatch(Log.WARN, tag, msg);
    }

    public static void logInfo(final String tag, final String msg) {
        Log.d(tag, msg);
        dispatch(Log.INFO, tag, msg);
    }

    public static void logError(final String tag, final String msg) {
        Log.e(tag, msg);
        dispatch(Log.ERROR, tag, msg);
    }

    public static void setStringSink(LogSink sink) {
        stringSink = sink;
    }

    /**
     * Passes the android.util.Log level constant so a sink can filter by level. With no sink, the
     * message goes only to Android's log.
     */
    protected static void dispatch(final int logLevel, final String tag, final String msg) {
        if (stringSink != null) {
            stringSink.onLog(logLevel, tag, msg);
        }
    }

    public interface ObjectLogCallback {
        void onObject(final int type, final Object arg);
    }
}
