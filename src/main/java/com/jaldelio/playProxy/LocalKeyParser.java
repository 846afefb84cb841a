package com.jaldelio.playProxy;

/**
 * Keys and certificates held by the native library uitvenc (loaded by M3u8Proxy.loadNativeLibs).
 * Each value is a Base64 string, except the PKCS#12 password.
 */
public class LocalKeyParser {

    /**
     * Base64 of the 24-byte DESede key for http requests.
     */
    public native String getKeyHttp();

    /**
     * Base64 of the 24-byte DESede key for https requests.
     */
    public native String getKeyHttps();

    /**
     * Base64 of the X.509 CA certificate.
     */
    public native String getCertificateCA();

    /**
     * Base64 of the PKCS#12 client key.
     */
    public native String getCertificateP12();

    /**
     * Password of the PKCS#12 client key.
     */
    public native String getKeyP12();
}
