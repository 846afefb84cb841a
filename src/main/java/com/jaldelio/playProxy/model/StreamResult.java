/*
 * Holds a fetched response stream with its length and its gzip and redirect flags.
 */
package com.jaldelio.playProxy.model;

import java.io.InputStream;

public final class StreamResult {
    public boolean gzipped;
    public boolean redirected;
    public long length;
    public InputStream stream;
}
