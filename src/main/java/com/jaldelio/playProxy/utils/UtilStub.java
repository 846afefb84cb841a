package com.jaldelio.playProxy.utils;

import java.util.HashMap;

public final class UtilStub {
    static {
        new HashMap<>();
    }

    /**
     * Always returns null. HttpRequester uses the result as an optional IP to put in place of the
     * host.
     */
    public static synchronized String getCurrent() {
        return null;
    }
}
