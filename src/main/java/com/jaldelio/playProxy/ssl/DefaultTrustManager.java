/*
 * Checks peer certificate chains against a given key store by delegating to the first
 * X509TrustManager the platform factory builds from that store. If the factory yields none, both
 * check methods throw CertificateException rather than accept the chain.
 */
package com.jaldelio.playProxy.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class DefaultTrustManager implements X509TrustManager {
    private X509TrustManager delegate;

    /**
     * With a non-null store, the factory trusts only that store's certificates in place of the
     * platform defaults. Here that store holds the single CA from SslContextFactory.
     */
    public DefaultTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
        //使用传入的CA证书校验对端证书
        factory.init(keyStore);
        TrustManager[] trustManagers = factory.getTrustManagers();
        // Stops at the first match. If nothing matches, delegate stays null.
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                this.delegate = (X509TrustManager) trustManager;
                break;
            }
        }
    }

    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (this.delegate == null) {
            throw new CertificateException("no X509TrustManager available");
        }
        this.delegate.checkClientTrusted(chain, authType);
    }

    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (this.delegate == null) {
            throw new CertificateException("no X509TrustManager available");
        }
        this.delegate.checkServerTrusted(chain, authType);
    }

    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
