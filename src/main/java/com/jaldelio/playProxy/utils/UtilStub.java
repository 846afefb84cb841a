package com.jaldelio.playProxy.utils;

public final class UtilStub {
    /**
     * Always returns null. HttpRequester uses the result as an optional IP to put in place of the
     * host.
     */
    public static synchronized String getCurrent() {
        return null;
    }
}
