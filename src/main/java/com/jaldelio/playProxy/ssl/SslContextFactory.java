/*
 * Builds a TLS SSLContext for mutual authentication. The client key comes from a
 * password-protected PKCS#12 store, and peers are trusted only if they chain to one supplied CA
 * certificate, checked through DefaultTrustManager. It also builds a hostname verifier that
 * rejects any host lacking either of two fixed substrings, then defers to the platform's check.
 * The singleton holds that verifier, so createSslContext must have run before hostnameVerifier is
 * read.
 */
package com.jaldelio.playProxy.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

final class SslContextFactory {
    private static SslContextFactory instance = null;
    /**
     * The platform's default, which the custom verifier calls after its own check.
     */
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Set by createSslContext; HttpsRequester puts it on its own connections only.
     */
    HostnameVerifier hostnameVerifier;

    private SslContextFactory() {
    }

    public static SslContextFactory getInstance() {
        if (instance == null) {
            instance = new SslContextFactory();
        }

        return instance;
    }

    /**
     * Parses one X.509 certificate from the bytes and stores it in an empty key store of the
     * platform default type, with its subject name as the alias. Only the first certificate in the
     * bytes is read.
     */
    private static KeyStore loadCertificateKeyStore(byte[] caBytes) throws Exception {
        InputStream stream = null;
        KeyStore keyStore;

        try {
            //指定证书内存区域
            stream = new ByteArrayInputStream(caBytes);
            //指定证书源和类型 读出证书内容
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(stream);
            //获取证书主体信息
            String alias = certificate.getSubjectX500Principal().getName();
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            //初始化空的密钥库
            keyStore.load(null);
            keyStore.setCertificateEntry(alias, certificate);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
        }

        return keyStore;
    }

    /**
     * Malformed bytes or a wrong password make load throw. A null password string throws before
     * load is reached.
     */
    private static KeyStore loadPkcs12KeyStore(byte[] p12Bytes, String keyPassword) throws Exception {
        InputStream stream = null;
        KeyStore keyStore;

        try {
            stream = new ByteArrayInputStream(p12Bytes);
            //存储秘钥证书
            keyStore = KeyStore.getInstance("PKCS12");
            //秘钥证书密码
            char[] password = keyPassword.toCharArray();
            //加载秘钥证书内存区与密码
            keyStore.load(stream, password);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }

        }

        return keyStore;
    }

    public final SSLContext createSslContext(byte[] p12Bytes, String keyPassword, byte[] caBytes) throws Exception {
        KeyStore keyStore = loadPkcs12KeyStore(p12Bytes, keyPassword);
        //管理密钥
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        //初始化管理密钥
        keyManagerFactory.init(keyStore, keyPassword.toCharArray());
        //加载管理密钥
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
        KeyStore caKeyStore = loadCertificateKeyStore(caBytes);
        TrustManager[] trustManagers = new TrustManager[]{new DefaultTrustManager(caKeyStore)};
        //只接受包含指定关键字且与对端证书匹配的主机名
        hostnameVerifier = new HostnameVerifier() {
            public final boolean verify(String hostname, SSLSession session) {
                if (!hostname.contains("streamhost.example") && !hostname.contains("key")) {
                    return false;
                } else {
                    return platformHostnameVerifier.verify(hostname, session);
                }
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        //管理密钥和信任能力
        sslContext.init(keyManagers, trustManagers, null);
        return sslContext;
    }
}
