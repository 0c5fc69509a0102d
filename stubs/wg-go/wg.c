/*
 * Stand-in for the native WireGuard library "wg-go", for runs on this machine; not part of the
 * app and no WireGuard: no crypto, no real handshake. It has the five calls of
 * com.pelmevik.agent.wg.WgNative and does their work plainly. wgTurnOnKey takes over the TUN
 * descriptor, reads the peer's endpoint and keepalive from the settings text, opens one UDP socket
 * towards it and starts a thread that passes packets between the TUN and the peer, counting rx and
 * tx. Datagrams start with a type byte: 1 asks the peer for a handshake, the peer's 2 answers it,
 * 4 carries one IP packet (none in a keepalive). The thread asks every keepalive interval (every 5 s
 * while unanswered), and the time of the peer's last answer is the handshake that wgGetConfig
 * reports, in the settings' key=value form. wgTurnOff stops the thread and closes the descriptors.
 */
#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_TUNNELS 16
#define PACKET_MAX 65536

struct tunnel {
    int used;
    int tun;
    int sock;
    int family;
    char endpoint[300];
    long keepalive;
    volatile int stop;
    pthread_t thread;
    pthread_mutex_t lock;
    long long rx, tx;
    struct timespec handshake;
};

static struct tunnel tunnels[MAX_TUNNELS];
static pthread_mutex_t table = PTHREAD_MUTEX_INITIALIZER;

static long long monotonic_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

static void send_to_peer(struct tunnel *t, const unsigned char *data, size_t length) {
    ssize_t sent = send(t->sock, data, length, 0);
    if (sent > 0) {
        pthread_mutex_lock(&t->lock);
        t->tx += sent;
        pthread_mutex_unlock(&t->lock);
    }
}

static void *run(void *arg) {
    struct tunnel *t = arg;
    unsigned char *buf = malloc(PACKET_MAX + 4);
    unsigned char ask[4] = {1, 0, 0, 0};
    long long next_ask = 0;
    int answered = 0;
    while (buf && !t->stop) {
        long long now = monotonic_ms();
        if (now >= next_ask) {
            send_to_peer(t, ask, sizeof ask);
            next_ask = now + (answered ? (t->keepalive > 0 ? t->keepalive : 120) : 5) * 1000LL;
            answered = 0;
        }
        struct pollfd fds[2] = {{t->tun, POLLIN, 0}, {t->sock, POLLIN, 0}};
        if ((poll(fds, 2, 200) < 0 && errno != EINTR) || (fds[0].revents | fds[1].revents) & POLLNVAL) {
            break;
        }
        if (fds[0].revents & POLLIN) {
            ssize_t n = read(t->tun, buf + 4, PACKET_MAX);
            if (n > 0) {
                memcpy(buf, "\4\0\0\0", 4);
                send_to_peer(t, buf, n + 4);
            }
        }
        if (fds[1].revents & (POLLIN | POLLERR)) {
            ssize_t n = recv(t->sock, buf, PACKET_MAX + 4, 0);
            if (n <= 0) {
                continue;
            }
            pthread_mutex_lock(&t->lock);
            t->rx += n;
            if (buf[0] == 2) {
                clock_gettime(CLOCK_REALTIME, &t->handshake);
                answered = 1;
            }
            pthread_mutex_unlock(&t->lock);
            if (buf[0] == 4 && n > 4 && write(t->tun, buf + 4, n - 4) < 0) {
                continue;
            }
        }
    }
    free(buf);
    return NULL;
}

/* The value of "key=" in the settings text, copied into out; 0 when the key is absent. */
static int setting(const char *settings, const char *key, char *out, size_t size) {
    size_t length = strlen(key);
    for (const char *line = settings; line && *line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
        if (strncmp(line, key, length) == 0 && line[length] == '=') {
            const char *value = line + length + 1;
            size_t n = strcspn(value, "\n");
            if (n >= size) {
                return 0;
            }
            memcpy(out, value, n);
            out[n] = 0;
            return 1;
        }
    }
    return 0;
}

/* Opens a UDP socket connected to "host:port" or "[host]:port"; -1 when that fails. */
static int open_peer(const char *endpoint, int *family) {
    char host[256];
    const char *colon = strrchr(endpoint, ':');
    if (!colon || colon == endpoint || (size_t) (colon - endpoint) >= sizeof host) {
        return -1;
    }
    memcpy(host, endpoint, colon - endpoint);
    host[colon - endpoint] = 0;
    if (host[0] == '[' && host[strlen(host) - 1] == ']') {
        memmove(host, host + 1, strlen(host));
        host[strlen(host) - 1] = 0;
    }
    struct addrinfo hints = {0}, *found;
    hints.ai_socktype = SOCK_DGRAM;
    hints.ai_flags = AI_NUMERICSERV;
    if (getaddrinfo(host, colon + 1, &hints, &found) != 0) {
        return -1;
    }
    int sock = socket(found->ai_family, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (sock >= 0 && connect(sock, found->ai_addr, found->ai_addrlen) != 0) {
        close(sock);
        sock = -1;
    }
    *family = found->ai_family;
    freeaddrinfo(found);
    return sock;
}

static struct tunnel *find(jint handle) {
    return handle >= 0 && handle < MAX_TUNNELS && tunnels[handle].used ? &tunnels[handle] : NULL;
}

JNIEXPORT jint JNICALL Java_com_pelmevik_agent_wg_WgNative_wgTurnOnKey(JNIEnv *env, jclass cls, jstring name,
        jint tunFd, jstring settingsText, jbyteArray key) {
    (void) cls;
    (void) name;
    if (!settingsText || !key || (*env)->GetArrayLength(env, key) != 32) {
        close(tunFd);
        return -1;
    }
    const char *settings = (*env)->GetStringUTFChars(env, settingsText, NULL);
    char endpoint[300], keepalive[16] = "0";
    int found = setting(settings, "endpoint", endpoint, sizeof endpoint);
    setting(settings, "persistent_keepalive_interval", keepalive, sizeof keepalive);
    (*env)->ReleaseStringUTFChars(env, settingsText, settings);
    int family = 0;
    int sock = found ? open_peer(endpoint, &family) : -1;
    if (sock < 0) {
        close(tunFd);
        return -2;
    }
    pthread_mutex_lock(&table);
    int handle = 0;
    while (handle < MAX_TUNNELS && tunnels[handle].used) {
        handle++;
    }
    if (handle == MAX_TUNNELS) {
        pthread_mutex_unlock(&table);
        close(sock);
        close(tunFd);
        return -3;
    }
    struct tunnel *t = &tunnels[handle];
    memset(t, 0, sizeof *t);
    t->used = 1;
    t->tun = tunFd;
    t->sock = sock;
    t->family = family;
    t->keepalive = atol(keepalive);
    strcpy(t->endpoint, endpoint);
    pthread_mutex_init(&t->lock, NULL);
    if (pthread_create(&t->thread, NULL, run, t) != 0) {
        t->used = 0;
        pthread_mutex_unlock(&table);
        close(sock);
        close(tunFd);
        return -4;
    }
    pthread_mutex_unlock(&table);
    return handle;
}

JNIEXPORT void JNICALL Java_com_pelmevik_agent_wg_WgNative_wgTurnOff(JNIEnv *env, jclass cls, jint handle) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&table);
    struct tunnel *t = find(handle);
    if (t) {
        t->stop = 1;
        pthread_join(t->thread, NULL);
        close(t->sock);
        close(t->tun);
        pthread_mutex_destroy(&t->lock);
        t->used = 0;
    }
    pthread_mutex_unlock(&table);
}

static jint socket_of(jint handle, int family) {
    pthread_mutex_lock(&table);
    struct tunnel *t = find(handle);
    jint sock = t && t->family == family ? t->sock : -1;
    pthread_mutex_unlock(&table);
    return sock;
}

JNIEXPORT jint JNICALL Java_com_pelmevik_agent_wg_WgNative_wgGetSocketV4(JNIEnv *env, jclass cls, jint handle) {
    (void) env;
    (void) cls;
    return socket_of(handle, AF_INET);
}

JNIEXPORT jint JNICALL Java_com_pelmevik_agent_wg_WgNative_wgGetSocketV6(JNIEnv *env, jclass cls, jint handle) {
    (void) env;
    (void) cls;
    return socket_of(handle, AF_INET6);
}

JNIEXPORT jstring JNICALL Java_com_pelmevik_agent_wg_WgNative_wgGetConfig(JNIEnv *env, jclass cls, jint handle) {
    (void) cls;
    char text[512];
    pthread_mutex_lock(&table);
    struct tunnel *t = find(handle);
    if (t) {
        pthread_mutex_lock(&t->lock);
        snprintf(text, sizeof text, "endpoint=%s\nlast_handshake_time_sec=%lld\nlast_handshake_time_nsec=%ld\n"
                "rx_bytes=%lld\ntx_bytes=%lld\npersistent_keepalive_interval=%ld\n", t->endpoint,
                (long long) t->handshake.tv_sec, t->handshake.tv_nsec, t->rx, t->tx, t->keepalive);
        pthread_mutex_unlock(&t->lock);
    }
    pthread_mutex_unlock(&table);
    return t ? (*env)->NewStringUTF(env, text) : NULL;
}
