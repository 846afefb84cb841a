/*
 * Builds a client-certificate TLS context from PKCS12 bytes, a password and a PEM CA. Checks that
 * doing so leaves HttpsURLConnection's process-wide default hostname verifier unchanged. The
 * factory keeps its own verifier, which must reject a host when given no session.
 */
package com.jaldelio.playProxy.ssl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/** The client-certificate TLS context that the https key requests use. */
@RunWith(RobolectricTestRunner.class)
public class SslContextFactoryTest {
    /**
     * A PEM CA certificate handed to the factory as its trust material.
     */
    private static final String CA = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBjzCCATWgAwIBAgIUC4/D34YpygNxUC7gdzCZHKE30YwwCgYIKoZIzj0EAwIw\n"
            + "HDEaMBgGA1UEAwwRcGxheVByb3h5IHRlc3QgQ0EwIBcNMjYxMjE2MDkwMjE2WhgP\n"
            + "MjEyNjExMjIwOTAyMTZaMBwxGjAYBgNVBAMMEXBsYXlQcm94eSB0ZXN0IENBMFkw\n"
            + "EwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBMC8YDGXjCaL6VgsqHgYlgR3pI3BpX4r\n"
            + "ly0MvdoAM4FYJmCG1pGHIX2JYuPmlq3Nw92sYlH2jkaZtNQl9vTVFKNTMFEwHQYD\n"
            + "VR0OBBYEFHfFAmtTTUplDOz18rUdlsLJt1dcMB8GA1UdIwQYMBaAFHfFAmtTTUpl\n"
            + "DOz18rUdlsLJt1dcMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIg\n"
            + "Xq8V8kaJ0yQhy7Nk+EpqZIKrsdFhREKPiooyjtJGvzkCIQDkyNXF1Fb0f+VIeOPG\n"
            + "S+32GEx9GfnAcEpsSs1hm4oyvQ==\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void contextKeepsItsHostCheckOffTheProcessDefault() throws Exception {
        HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
        // A PKCS12 store with no entries, saved under a password, serves as the client key
        // material; an empty store is enough for a context to be built.
        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        empty.store(p12, "secret".toCharArray());

        SslContextFactory factory = SslContextFactory.getInstance();
        assertNotNull(factory.createSslContext(p12.toByteArray(), "secret", CA.getBytes(StandardCharsets.US_ASCII)));

        // other connections of the app keep the platform's check; the key requests get the stricter one
        assertSame(platform, HttpsURLConnection.getDefaultHostnameVerifier());
        // Given a null session, the factory's verifier refuses the host.
        assertFalse(factory.hostnameVerifier.verify("example.org", null));
    }
}
