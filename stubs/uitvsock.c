/*
 * Stand-in for libuitvsock, the maker's native multicast/DRM receiver behind
 * com.jaldelio.playProxy.utils.NativeSocketDrm, which can't be had here.
 * It is a plain UDP receiver with no DRM: MCPlay opens a non-blocking UDP socket for the
 * udp://ip:port given to setMCUrl (bound to that port, joining the group when ip is multicast),
 * getMCSamples hands over the datagrams received since the last call, getMCInfo reports the
 * receiver's state as the JSON object that NativeSocketDrm parses, and MCStop closes the socket.
 * The key URL, user agent, fragment and certificate settings are kept but not used.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sock = -1;
static char *settings[6];
static long long play_time;       /* ms at MCPlay */
static int delay_time = -1;       /* ms from MCPlay to the first datagram */
static long long window_start;    /* start of the current one-second speed window */
static long long window_bytes;
static long long download_speed;  /* bits per second over the last second */
static int error_type;
static int error_no;

enum { URL, KEY_URL, USER_AGENT, URL_FRAGMENT, CERT_PATH, KEY_PATH };

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void keep(JNIEnv *env, int which, jstring value)
{
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    pthread_mutex_lock(&lock);
    free(settings[which]);
    settings[which] = chars ? strdup(chars) : NULL;
    pthread_mutex_unlock(&lock);
    if (chars)
        (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCUrl(JNIEnv *env, jobject self, jstring v) { keep(env, URL, v); }
JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCKeyUrl(JNIEnv *env, jobject self, jstring v) { keep(env, KEY_URL, v); }
JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCUserAgent(JNIEnv *env, jobject self, jstring v) { keep(env, USER_AGENT, v); }
JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCUrlFragment(JNIEnv *env, jobject self, jstring v) { keep(env, URL_FRAGMENT, v); }
JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCUserCertFilePath(JNIEnv *env, jobject self, jstring v) { keep(env, CERT_PATH, v); }
JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCUserKeyFilePath(JNIEnv *env, jobject self, jstring v) { keep(env, KEY_PATH, v); }

static void close_socket(void)
{
    if (sock >= 0)
        close(sock);
    sock = -1;
}

static int fail(int type)
{
    error_type = type;
    error_no = errno;
    close_socket();
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_MCPlay(JNIEnv *env, jobject self)
{
    char ip[64];
    int port;
    struct sockaddr_in addr;
    int yes = 1, size = 4 * 1024 * 1024;
    jboolean result;

    pthread_mutex_lock(&lock);
    close_socket();
    play_time = window_start = now_ms();
    delay_time = -1;
    window_bytes = download_speed = 0;
    error_type = error_no = 0;

    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    if (!settings[URL] || sscanf(settings[URL], "udp://%63[^:]:%d", ip, &port) != 2
            || inet_pton(AF_INET, ip, &addr.sin_addr) != 1) {
        errno = EINVAL;
        result = fail(1);
    } else if ((sock = socket(AF_INET, SOCK_DGRAM, 0)) < 0) {
        result = fail(1);
    } else {
        struct in_addr group = addr.sin_addr;
        setsockopt(sock, SOL_SOCKET, SO_REUSEADDR, &yes, sizeof(yes));
        if (setsockopt(sock, SOL_SOCKET, SO_RCVBUFFORCE, &size, sizeof(size)) < 0)
            setsockopt(sock, SOL_SOCKET, SO_RCVBUF, &size, sizeof(size));
        addr.sin_addr.s_addr = htonl(INADDR_ANY);
        addr.sin_port = htons(port);
        if (bind(sock, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
            result = fail(1);
        } else if (IN_MULTICAST(ntohl(group.s_addr))) {
            struct ip_mreq mreq;
            mreq.imr_multiaddr = group;
            mreq.imr_interface.s_addr = htonl(INADDR_ANY);
            result = setsockopt(sock, IPPROTO_IP, IP_ADD_MEMBERSHIP, &mreq, sizeof(mreq)) < 0 ? fail(2) : JNI_TRUE;
        } else {
            result = JNI_TRUE;
        }
        if (result && fcntl(sock, F_SETFL, fcntl(sock, F_GETFL) | O_NONBLOCK) < 0)
            result = fail(1);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_MCStop(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    close_socket();
    delay_time = -1;
    window_bytes = download_speed = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_getMCSamples(JNIEnv *env, jobject self, jbyteArray out)
{
    static char datagram[65536];
    jint capacity = (*env)->GetArrayLength(env, out);
    jint total = 0;
    long long now;

    pthread_mutex_lock(&lock);
    while (sock >= 0 && capacity - total >= (jint) sizeof(datagram)) {
        ssize_t n = recv(sock, datagram, sizeof(datagram), 0);
        if (n < 0) {
            if (errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR) {
                error_type = 1;
                error_no = errno;
            }
            if (errno != EINTR)
                break;
            continue;
        }
        (*env)->SetByteArrayRegion(env, out, total, (jsize) n, (const jbyte *) datagram);
        total += (jint) n;
    }
    now = now_ms();
    if (total > 0 && delay_time < 0)
        delay_time = (int) (now - play_time);
    window_bytes += total;
    if (now - window_start >= 1000) {
        download_speed = window_bytes * 8 * 1000 / (now - window_start);
        window_bytes = 0;
        window_start = now;
    }
    pthread_mutex_unlock(&lock);
    return total;
}

JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_getMCInfo(JNIEnv *env, jobject self)
{
    char info[256];
    pthread_mutex_lock(&lock);
    snprintf(info, sizeof(info),
             "{\"DownloadSpeed\":%lld,\"CurrentLostRate\":0,\"MaxLostRate\":0,\"AvgLostRate\":0,"
             "\"MCDelayTime\":%d,\"LiveServerTime\":0,\"ErrorType\":%d,\"ErrorNo\":%d}",
             download_speed, delay_time, error_type, error_no);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, info);
}
