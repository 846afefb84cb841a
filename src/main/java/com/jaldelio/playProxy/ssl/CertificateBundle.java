/*
 * Holds the three inputs for building the TLS context: CA certificate bytes, PKCS#12 store bytes
 * and that store's password, all null until set. HttpsRequester fills it and passes each part to
 * createSslContext.
 */
package com.jaldelio.playProxy.ssl;

final class CertificateBundle {
    private byte[] caBytes;
    private String keyPassword;
    private byte[] p12Bytes;

    CertificateBundle() {
        this.p12Bytes = null;
        this.keyPassword = null;
        this.caBytes = null;
    }

    public final byte[] getCaBytes() {
        return this.caBytes;
    }

    public final void setCaBytes(byte[] caBytes) {
        this.caBytes = caBytes;
    }

    public final String getKeyPassword() {
        return this.keyPassword;
    }

    public final void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public final byte[] getP12Bytes() {
        return this.p12Bytes;
    }

    public final void setP12Bytes(byte[] p12Bytes) {
        this.p12Bytes = p12Bytes;
    }
}
