/*
 * Final static utility whose one synchronized lookup yields no IP override.
 */
package com.jaldelio.playProxy.utils;

public final class HostIpResolver {
    /**
     * Always returns null. HttpRequester and HttpsRequester use the result as an optional IP to put
     * in place of the host.
     */
    public static synchronized String getCurrentIp() {
        return null;
    }
}
