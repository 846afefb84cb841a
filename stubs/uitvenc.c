/*
 * Stand-in for libuitvenc, the maker's native library behind
 * com.jaldelio.playProxy.LocalKeyParser, which can't be had here.
 * Each native returns the value of its own environment setting, or "" when it is unset:
 *   getKeyHttp        PLAYPROXY_KEY_HTTP         Base64 of the 24-byte DESede key for http
 *   getKeyHttps       PLAYPROXY_KEY_HTTPS        Base64 of the 24-byte DESede key for https
 *   getCertificateCA  PLAYPROXY_CERTIFICATE_CA   Base64 of the X.509 CA certificate
 *   getCertificateP12 PLAYPROXY_CERTIFICATE_P12  Base64 of the PKCS#12 client key
 *   getKeyP12         PLAYPROXY_KEY_P12          password of the PKCS#12 client key
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name)
{
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_LocalKeyParser_getKeyHttp(JNIEnv *env, jobject self)
{
    return setting(env, "PLAYPROXY_KEY_HTTP");
}

JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_LocalKeyParser_getKeyHttps(JNIEnv *env, jobject self)
{
    return setting(env, "PLAYPROXY_KEY_HTTPS");
}

JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_LocalKeyParser_getCertificateCA(JNIEnv *env, jobject self)
{
    return setting(env, "PLAYPROXY_CERTIFICATE_CA");
}

JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_LocalKeyParser_getCertificateP12(JNIEnv *env, jobject self)
{
    return setting(env, "PLAYPROXY_CERTIFICATE_P12");
}

JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_LocalKeyParser_getKeyP12(JNIEnv *env, jobject self)
{
    return setting(env, "PLAYPROXY_KEY_P12");
}
