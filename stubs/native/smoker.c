/*
 * Stand-in of the native library "smoker" (com.jaltatec.wasel.managers.SmokeNDKManager) for local
 * runs and tests; it is not the Smoke protocol. config(conf = {server address, server port}, ...)
 * stores the server; init() reaches it with a TCP connect and then relays every TCP connection made
 * to 127.0.0.1:4987 (SmokeNDKManager.SMOKE_LOCLA_PORT) to the server. The SmokeSynchronize given to
 * create() hears on_connected / on_disconnected (argument: the local client's "ip:port") and
 * show_message for every log line. close() stops the relay. Each method returns "ok" or the error.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define LOCAL_PORT 4987
#define MAX_PAIRS 16

static JavaVM *vm;
static jobject sync_obj;                        /* global ref to the SmokeSynchronize */
static jmethodID on_connected, on_disconnected, show_message;
static struct sockaddr_in server;
static int connect_timeout = 5, listen_fd = -1, running;
static volatile int stop;
static pthread_t thread;
static struct { int client, remote; char name[32]; } pairs[MAX_PAIRS] = {[0 ... MAX_PAIRS - 1] = {-1, -1, ""}};

static void call(JNIEnv *env, jmethodID m, const char *fmt, ...) __attribute__((format(printf, 3, 4)));
static void call(JNIEnv *env, jmethodID m, const char *fmt, ...) {
    if (!sync_obj) return;
    char buf[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jstring s = (*env)->NewStringUTF(env, buf);
    (*env)->CallVoidMethod(env, sync_obj, m, s);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    (*env)->DeleteLocalRef(env, s);
}

static jstring result(JNIEnv *env, const char *what, int err) {
    char buf[200];
    if (err) snprintf(buf, sizeof buf, "%s: %s", what, strerror(err));
    jstring out = (*env)->NewStringUTF(env, err ? buf : "ok");
    if (err) call(env, show_message, "%s", buf);
    return out;
}

/* A TCP connection to the configured server, or -1 with errno set. */
static int dial(void) {
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    struct timeval tv = {.tv_sec = connect_timeout};
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    if (connect(fd, (struct sockaddr *) &server, sizeof server) == 0) return fd;
    int e = errno;
    close(fd);
    errno = e;
    return -1;
}

static void drop(JNIEnv *env, int i) {
    close(pairs[i].client);
    close(pairs[i].remote);
    pairs[i].client = pairs[i].remote = -1;
    call(env, on_disconnected, "%s", pairs[i].name);
}

static void *relay(void *arg) {
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    char buf[16384];
    while (!stop) {
        struct pollfd p[1 + 2 * MAX_PAIRS] = {{.fd = listen_fd, .events = POLLIN}};
        for (int i = 0; i < MAX_PAIRS; i++) {
            p[1 + 2 * i] = (struct pollfd) {.fd = pairs[i].client, .events = POLLIN};
            p[2 + 2 * i] = (struct pollfd) {.fd = pairs[i].remote, .events = POLLIN};
        }
        if (poll(p, 1 + 2 * MAX_PAIRS, 200) <= 0) continue;
        for (int i = 0; i < MAX_PAIRS; i++) {
            for (int side = 0; side < 2 && pairs[i].client >= 0; side++) {
                if (!(p[1 + 2 * i + side].revents & (POLLIN | POLLHUP | POLLERR))) continue;
                int from = side ? pairs[i].remote : pairs[i].client, to = side ? pairs[i].client : pairs[i].remote;
                ssize_t n = read(from, buf, sizeof buf);
                if (n <= 0 || send(to, buf, n, MSG_NOSIGNAL) != n) drop(env, i);
            }
        }
        if (p[0].revents & POLLIN) {
            struct sockaddr_in peer;
            socklen_t len = sizeof peer;
            int client = accept(listen_fd, (struct sockaddr *) &peer, &len), i = 0;
            if (client < 0) continue;
            while (i < MAX_PAIRS && pairs[i].client >= 0) i++;
            int remote = i < MAX_PAIRS ? dial() : -1;
            if (remote < 0) {
                call(env, show_message, "relay: %s", i < MAX_PAIRS ? strerror(errno) : "too many connections");
                close(client);
                continue;
            }
            pairs[i].client = client, pairs[i].remote = remote;
            snprintf(pairs[i].name, sizeof pairs[i].name, "%s:%d", inet_ntoa(peer.sin_addr), ntohs(peer.sin_port));
            call(env, on_connected, "%s", pairs[i].name);
        }
    }
    for (int i = 0; i < MAX_PAIRS; i++) if (pairs[i].client >= 0) drop(env, i);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_jaltatec_wasel_managers_SmokeNDKManager_create(JNIEnv *env, jobject self, jobject sync) {
    (*env)->GetJavaVM(env, &vm);
    if (sync_obj) (*env)->DeleteGlobalRef(env, sync_obj);
    sync_obj = sync ? (*env)->NewGlobalRef(env, sync) : NULL;
    if (sync) {
        jclass cls = (*env)->GetObjectClass(env, sync);
        on_connected = (*env)->GetMethodID(env, cls, "on_connected", "(Ljava/lang/String;)V");
        on_disconnected = (*env)->GetMethodID(env, cls, "on_disconnected", "(Ljava/lang/String;)V");
        show_message = (*env)->GetMethodID(env, cls, "show_message", "(Ljava/lang/String;)V");
    }
    return result(env, "create", 0);
}

JNIEXPORT jstring JNICALL Java_com_jaltatec_wasel_managers_SmokeNDKManager_config(JNIEnv *env, jobject self,
        jobjectArray conf, jint type, jint maxDetections, jint maxConnects, jint maxChecks, jint statInterval,
        jint connectTimeout, jboolean nonblock, jboolean ipv6, jint siockAddrSize, jboolean traceForce,
        jint trace_v6_step, jint trace_v6_last, jint trace_v6_hold, jint trace_v6_timer, jboolean trace_icmpv6_force,
        jint timerPrecision) {
    if (!conf || (*env)->GetArrayLength(env, conf) < 2) return result(env, "config: need {address, port}", EINVAL);
    jstring jaddr = (*env)->GetObjectArrayElement(env, conf, 0), jport = (*env)->GetObjectArrayElement(env, conf, 1);
    if (!jaddr || !jport) return result(env, "config: need {address, port}", EINVAL);
    const char *addr = (*env)->GetStringUTFChars(env, jaddr, NULL), *port = (*env)->GetStringUTFChars(env, jport, NULL);
    server = (struct sockaddr_in) {.sin_family = AF_INET, .sin_port = htons(atoi(port))};
    int ok = inet_pton(AF_INET, addr, &server.sin_addr) == 1 && atoi(port) > 0;
    (*env)->ReleaseStringUTFChars(env, jaddr, addr);
    (*env)->ReleaseStringUTFChars(env, jport, port);
    if (connectTimeout > 0) connect_timeout = connectTimeout;
    return result(env, "config: bad address or port", ok ? 0 : EINVAL);
}

JNIEXPORT jstring JNICALL Java_com_jaltatec_wasel_managers_SmokeNDKManager_init(JNIEnv *env, jobject self) {
    if (running) return result(env, "init: already running", EALREADY);
    if (!server.sin_port) return result(env, "init: not configured", EINVAL);
    int fd = dial();
    if (fd < 0) return result(env, "init: server", errno);
    close(fd);
    listen_fd = socket(AF_INET, SOCK_STREAM, 0);
    int one = 1;
    setsockopt(listen_fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in local = {.sin_family = AF_INET, .sin_port = htons(LOCAL_PORT), .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    if (bind(listen_fd, (struct sockaddr *) &local, sizeof local) != 0 || listen(listen_fd, 8) != 0) {
        int e = errno;
        close(listen_fd);
        listen_fd = -1;
        return result(env, "init: local port", e);
    }
    stop = 0;
    int e = pthread_create(&thread, NULL, relay, NULL);
    if (e) { close(listen_fd); listen_fd = -1; return result(env, "init: thread", e); }
    running = 1;
    char ip[INET_ADDRSTRLEN];
    call(env, show_message, "relaying 127.0.0.1:%d to %s:%d", LOCAL_PORT,
         inet_ntop(AF_INET, &server.sin_addr, ip, sizeof ip), ntohs(server.sin_port));
    return result(env, "init", 0);
}

JNIEXPORT jstring JNICALL Java_com_jaltatec_wasel_managers_SmokeNDKManager_close(JNIEnv *env, jobject self) {
    if (running) {
        stop = 1;
        pthread_join(thread, NULL);
        close(listen_fd);
        listen_fd = -1;
        running = 0;
        call(env, show_message, "closed");
    }
    return result(env, "close", 0);
}

JNIEXPORT jstring JNICALL Java_com_jaltatec_wasel_managers_SmokeNDKManager_test_1log(JNIEnv *env, jobject self) {
    call(env, show_message, "smoker stand-in: test log");
    return result(env, "test_log", 0);
}
