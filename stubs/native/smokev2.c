/*
 * Stand-in of the native library "smokeV2" (com.jaltatec.smoke2library.SmokeV2) for local runs and
 * tests; it is not the Smoke protocol and carries no traffic. StartSmoke reaches the first remote
 * host of the options for real (UDP: a datagram that must be answered; TCP: a connect; HYBRID tries
 * UDP, then TCP), protects its socket, asks the Java side for the tunnel and reports the status
 * codes the Java side maps: 0 disconnected, 1 connecting, 2 connected. StopSmoke closes the socket
 * and the tunnel fd and reports 0.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define TUN_IP "10.66.0.2" /* the tunnel address a server would hand out */

static struct {
    JavaVM *vm;
    jobject self, status_cb, excluded;          /* global refs */
    jmethodID establish, protect, log, status;
    char udp_ip[64], tcp_ip[64], mode[16];
    int udp_port, tcp_port, timeout, mtu;
    pthread_t thread;
    int started, running, connected, down, sock, tun; /* down: the worker reported 0 itself */
    volatile int stop;
} s = {.sock = -1, .tun = -1};
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void log_line(JNIEnv *env, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static void log_line(JNIEnv *env, const char *fmt, ...) {
    char buf[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallVoidMethod(env, s.self, s.log, msg);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, msg);
}

static void set_status(JNIEnv *env, int status) {
    if (!s.status_cb) return;
    (*env)->CallVoidMethod(env, s.status_cb, s.status, status);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

/* A protected socket reaching ip:port; -1 on failure (errno set). */
static int reach(JNIEnv *env, const char *ip, int port, int udp) {
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons(port)};
    if (!ip[0] || inet_pton(AF_INET, ip, &addr.sin_addr) != 1) { errno = EINVAL; return -1; }
    int fd = socket(AF_INET, udp ? SOCK_DGRAM : SOCK_STREAM, 0);
    if (fd < 0) return -1;
    pthread_mutex_lock(&lock);
    s.sock = fd;
    pthread_mutex_unlock(&lock);
    (*env)->CallVoidMethod(env, s.self, s.protect, fd);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    fcntl(fd, F_SETFL, O_NONBLOCK);
    int ok = connect(fd, (struct sockaddr *) &addr, sizeof addr) == 0 || errno == EINPROGRESS;
    if (ok && udp) ok = send(fd, "smoke?", 6, 0) == 6;
    struct pollfd p = {.fd = fd, .events = udp ? POLLIN : POLLOUT};
    if (ok && poll(&p, 1, s.timeout * 1000) != 1) { errno = ETIMEDOUT; ok = 0; }
    if (ok) {
        int err = 0;
        socklen_t len = sizeof err;
        getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
        char b[64];
        if (!err && udp && recv(fd, b, sizeof b, 0) < 0) err = errno;
        if (err || s.stop) { errno = err ? err : ECANCELED; ok = 0; }
    }
    if (ok) return fd;
    int e = errno;
    pthread_mutex_lock(&lock);
    s.sock = -1;
    close(fd);
    pthread_mutex_unlock(&lock);
    errno = e;
    return -1;
}

static void *run(void *arg) {
    JNIEnv *env;
    (*s.vm)->AttachCurrentThread(s.vm, (void **) &env, NULL);
    set_status(env, 1);
    int fd = -1, udp = strcmp(s.mode, "TCP") != 0, tcp = strcmp(s.mode, "UDP") != 0;
    const char *ip = "";
    int port = 0;
    if (udp) {
        ip = s.udp_ip, port = s.udp_port;
        fd = reach(env, ip, port, 1);
        if (fd < 0) log_line(env, "udp %s:%d: %s", ip, port, strerror(errno));
    }
    if (fd < 0 && tcp && !s.stop) {
        ip = s.tcp_ip, port = s.tcp_port, udp = 0;
        fd = reach(env, ip, port, 0);
        if (fd < 0) log_line(env, "tcp %s:%d: %s", ip, port, strerror(errno));
    }
    int tun = -1;
    if (fd >= 0 && !s.stop) {
        jstring jip = (*env)->NewStringUTF(env, TUN_IP);
        tun = (*env)->CallIntMethod(env, s.self, s.establish, jip, s.excluded, s.mtu);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); tun = -1; }
        (*env)->DeleteLocalRef(env, jip);
        if (tun < 0) log_line(env, "establishTunnel failed");
    }
    pthread_mutex_lock(&lock);
    s.tun = tun;
    s.connected = tun >= 0 && !s.stop;
    s.down = !s.connected && !s.stop;
    pthread_mutex_unlock(&lock);
    if (s.connected) {
        log_line(env, "connected to %s:%d over %s, tunnel %s mtu %d", ip, port, udp ? "udp" : "tcp", TUN_IP, s.mtu);
        set_status(env, 2);
    } else if (s.down) {
        set_status(env, 0);
    }
    pthread_mutex_lock(&lock);
    s.running = 0;
    pthread_mutex_unlock(&lock);
    (*s.vm)->DetachCurrentThread(s.vm);
    return NULL;
}

static jobject field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig));
}

static int int_field(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static void copy_string(JNIEnv *env, jstring str, char *out, size_t size) {
    out[0] = 0;
    if (!str) return;
    const char *c = (*env)->GetStringUTFChars(env, str, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, str, c);
}

/* The first entry of a RemoteHost[] field: ip and first_port. */
static void first_host(JNIEnv *env, jobject options, const char *name, char *ip, int *port) {
    jobjectArray hosts = field(env, options, name, "[Lcom/jaltatec/smoke2library/SmokeOptions$RemoteHost;");
    ip[0] = 0, *port = 0;
    if (!hosts || (*env)->GetArrayLength(env, hosts) == 0) return;
    jobject host = (*env)->GetObjectArrayElement(env, hosts, 0);
    copy_string(env, field(env, host, "ip", "Ljava/lang/String;"), ip, 64);
    *port = int_field(env, host, "first_port");
}

static void release(JNIEnv *env) {
    if (s.self) (*env)->DeleteGlobalRef(env, s.self);
    if (s.status_cb) (*env)->DeleteGlobalRef(env, s.status_cb);
    if (s.excluded) (*env)->DeleteGlobalRef(env, s.excluded);
    s.self = s.status_cb = s.excluded = NULL;
}

/* Ends the session: stops the worker, closes socket and tunnel, reports 0 unless the worker did. */
static void finish(JNIEnv *env) {
    if (!s.started) return;
    pthread_mutex_lock(&lock);
    s.stop = 1;
    if (s.sock >= 0) shutdown(s.sock, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
    pthread_join(s.thread, NULL);
    if (s.sock >= 0) close(s.sock);
    if (s.tun >= 0) close(s.tun);
    if (s.connected) log_line(env, "disconnected");
    if (!s.down) set_status(env, 0);
    s.sock = s.tun = -1, s.started = s.connected = 0;
    release(env);
}

JNIEXPORT jstring JNICALL Java_com_jaltatec_smoke2library_SmokeV2_GenerateKey(JNIEnv *env, jclass cls) {
    static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    unsigned char k[33] = {0};
    char out[45];
    int fd = open("/dev/urandom", O_RDONLY);
    if (fd < 0 || read(fd, k, 32) != 32) { if (fd >= 0) close(fd); return NULL; }
    close(fd);
    for (int i = 0, j = 0; i < 32; i += 3) {
        unsigned v = k[i] << 16 | k[i + 1] << 8 | k[i + 2];
        for (int n = 18; n >= 0; n -= 6) out[j++] = b64[v >> n & 63];
    }
    out[43] = '=', out[44] = 0; /* 32 bytes: 43 characters and one pad */
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL Java_com_jaltatec_smoke2library_SmokeV2_StartSmoke(JNIEnv *env, jobject self, jobject options) {
    if (s.started) {
        pthread_mutex_lock(&lock);
        int busy = s.running || s.connected;
        pthread_mutex_unlock(&lock);
        if (busy) return;
        finish(env); /* a failed attempt that was not stopped yet */
    }
    (*env)->GetJavaVM(env, &s.vm);
    jclass cls = (*env)->GetObjectClass(env, self);
    s.establish = (*env)->GetMethodID(env, cls, "establishTunnel", "(Ljava/lang/String;Ljava/lang/String;I)I");
    s.protect = (*env)->GetMethodID(env, cls, "protectSocket", "(I)V");
    s.log = (*env)->GetMethodID(env, cls, "smokeV2Log", "(Ljava/lang/String;)V");
    s.self = (*env)->NewGlobalRef(env, self);
    jobject cb = field(env, options, "status_callback", "Lcom/jaltatec/smoke2library/SmokeOptions$SmokeStatus;");
    if (cb) {
        s.status = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "SmokeStatusChanged", "(I)V");
        s.status_cb = (*env)->NewGlobalRef(env, cb);
    }
    jobject excluded = field(env, options, "excluded_route", "Ljava/lang/String;");
    s.excluded = (*env)->NewGlobalRef(env, excluded ? excluded : (*env)->NewStringUTF(env, ""));
    first_host(env, options, "udp_remote_hosts", s.udp_ip, &s.udp_port);
    first_host(env, options, "tcp_remote_hosts", s.tcp_ip, &s.tcp_port);
    jobject mode = field(env, options, "transport_mode", "Lcom/jaltatec/smoke2library/SmokeOptions$SmokeTransportMode;");
    s.mode[0] = 0;
    if (mode) {
        jmethodID name = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, mode), "name", "()Ljava/lang/String;");
        copy_string(env, (*env)->CallObjectMethod(env, mode, name), s.mode, sizeof s.mode);
    }
    s.timeout = int_field(env, options, "establish_connection_timeout");
    s.mtu = int_field(env, options, "tun_mtu");
    s.stop = 0, s.connected = 0, s.down = 0, s.tun = -1, s.running = 1;
    if (pthread_create(&s.thread, NULL, run, NULL) != 0) {
        set_status(env, 0);
        release(env);
        return;
    }
    s.started = 1;
}

JNIEXPORT void JNICALL Java_com_jaltatec_smoke2library_SmokeV2_StopSmoke(JNIEnv *env, jobject self) {
    finish(env);
}
