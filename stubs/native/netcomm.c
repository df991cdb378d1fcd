/*
 * Stand-in for libbluenetcomm.so, libnfcnetcomm.so and libotgnetcomm.so, the native halves of
 * com.ralvivan.ndk.*: it only relays between the card server stand-in and the Java callbacks
 * (PROTOCOL.md 5) and decides nothing. Built three times: -DKIND_B, -DKIND_N or -DKIND_O.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#if defined(KIND_B)
#define TRANSPORT 'B'
#define FN(name) Java_com_ralvivan_ndk_bluenetcomm_##name
#define CB(name) #name
#elif defined(KIND_N)
#define TRANSPORT 'N'
#define FN(name) Java_com_ralvivan_ndk_nfcnetcomm_##name
#define CB(name) #name "_nfc"
#else
#define TRANSPORT 'O'
#define FN(name) Java_com_ralvivan_ndk_otgnetcomm_##name
#define CB(name) #name "_otg"
#endif

typedef struct {
    int fd;
    int closed;
} session_t;

static JavaVM *vm;
static jclass callbacks;
static session_t *current;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void keep_class(JNIEnv *env, jobject thiz) {
    (*env)->GetJavaVM(env, &vm);
    if (callbacks == NULL) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        callbacks = (*env)->NewGlobalRef(env, cls);
    }
}

static int read_full(int fd, unsigned char *buf, size_t n) {
    size_t got = 0;
    while (got < n) {
        ssize_t r = recv(fd, buf + got, n - got, 0);
        if (r <= 0) return -1;
        got += (size_t) r;
    }
    return 0;
}

static int send_msg(int fd, char type, const unsigned char *payload, size_t n) {
    unsigned char head[5] = { (unsigned char) type, n >> 24, n >> 16, n >> 8, n };
    if (send(fd, head, 5, MSG_NOSIGNAL) != 5) return -1;
    return n == 0 || send(fd, payload, n, MSG_NOSIGNAL) == (ssize_t) n ? 0 : -1;
}

static jbyteArray to_array(JNIEnv *env, const unsigned char *data, size_t n) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) n, (const jbyte *) data);
    return array;
}

/* Sends the bytes of a Java byte array (FF FF FF for null or an exception) as one message. */
static void reply_array(JNIEnv *env, int fd, char type, jbyteArray result) {
    static const unsigned char failed[3] = { 0xFF, 0xFF, 0xFF };
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        result = NULL;
    }
    if (result == NULL) {
        send_msg(fd, type, failed, 3);
        return;
    }
    jsize n = (*env)->GetArrayLength(env, result);
    unsigned char *bytes = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, result, 0, n, (jbyte *) bytes);
    send_msg(fd, type, bytes, n);
    free(bytes);
    (*env)->DeleteLocalRef(env, result);
}

static int is_closed(session_t *s) {
    pthread_mutex_lock(&lock);
    int closed = s->closed;
    pthread_mutex_unlock(&lock);
    return closed;
}

static void *session_run(void *arg) {
    session_t *s = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    jmethodID onReceive = (*env)->GetStaticMethodID(env, callbacks, CB(OnReceiveCallBack), "([BI)[B");
    jmethodID onReadFile = (*env)->GetStaticMethodID(env, callbacks, CB(OnReadFileCallBack), "()Z");
    jmethodID onGetFile = (*env)->GetStaticMethodID(env, callbacks, CB(OnGetFileCallBack), "(I)[B");
    jmethodID onResult = (*env)->GetStaticMethodID(env, callbacks, CB(OnReceiveResult), "([BI[B)V");
    jmethodID onError = (*env)->GetStaticMethodID(env, callbacks, CB(OnReceiveError), "(I)V");
    for (;;) {
        unsigned char head[5];
        unsigned char *payload = NULL;
        size_t n = 0;
        int ok = read_full(s->fd, head, 5) == 0;
        if (ok) {
            n = ((size_t) head[1] << 24) | (head[2] << 16) | (head[3] << 8) | head[4];
            payload = malloc(n > 0 ? n : 1);
            ok = read_full(s->fd, payload, n) == 0;
        }
        if (!ok) {
            free(payload);
            if (!is_closed(s)) (*env)->CallStaticVoidMethod(env, callbacks, onError, 1);
            break;
        }
        int end = 0;
        switch (head[0]) {
        case 'C': {
            jbyteArray in = to_array(env, payload, n);
            jobject out = (*env)->CallStaticObjectMethod(env, callbacks, onReceive, in, (jint) n);
            reply_array(env, s->fd, 'c', (jbyteArray) out);
            (*env)->DeleteLocalRef(env, in);
            break;
        }
        case 'F': {
            jboolean read = (*env)->CallStaticBooleanMethod(env, callbacks, onReadFile);
            if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); read = JNI_FALSE; }
            unsigned char answer = read ? 1 : 0;
            send_msg(s->fd, 'f', &answer, 1);
            break;
        }
        case 'G': {
            jobject out = (*env)->CallStaticObjectMethod(env, callbacks, onGetFile, n > 0 ? (jint) payload[0] : 0);
            reply_array(env, s->fd, 'g', (jbyteArray) out);
            break;
        }
        case 'R': {
            size_t len = n >= 2 ? ((size_t) payload[0] << 8 | payload[1]) : 0;
            if (len > n - 2) len = n >= 2 ? n - 2 : 0;
            size_t dn = n >= 2 ? n - 2 - len : 0;
            jbyteArray result = to_array(env, payload + 2, len);
            jbyteArray dnArray = to_array(env, payload + 2 + len, dn);
            (*env)->CallStaticVoidMethod(env, callbacks, onResult, result, (jint) len, dnArray);
            end = 1;
            break;
        }
        case 'E': {
            jint code = n >= 4 ? (jint) ((payload[0] << 24) | (payload[1] << 16) | (payload[2] << 8) | payload[3]) : 1;
            (*env)->CallStaticVoidMethod(env, callbacks, onError, code);
            end = 1;
            break;
        }
        }
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        free(payload);
        if (end) break;
    }
    pthread_mutex_lock(&lock);
    close(s->fd);
    s->closed = 1;
    s->fd = -1;
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    /* the session record stays allocated: Close() may still look at it */
    return NULL;
}

static size_t put_string(JNIEnv *env, unsigned char *out, jstring s) {
    const char *utf = s == NULL ? "" : (*env)->GetStringUTFChars(env, s, NULL);
    size_t n = strlen(utf);
    if (n > 0xFFFF) n = 0xFFFF;
    out[0] = n >> 8;
    out[1] = n;
    memcpy(out + 2, utf, n);
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, utf);
    return n + 2;
}

static jboolean do_connect(JNIEnv *env, jobject thiz, jstring host, jint port, jstring imsi, jstring ver,
                           jstring appid, jbyteArray data, jboolean flag) {
    keep_class(env, thiz);
    if (host == NULL) return JNI_FALSE;
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    char service[16];
    snprintf(service, sizeof service, "%d", (int) port);
    struct addrinfo hints = { 0 }, *addr = NULL;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (getaddrinfo(h, service, &hints, &addr) == 0) {
        fd = socket(addr->ai_family, SOCK_STREAM, 0);
        if (fd >= 0 && connect(fd, addr->ai_addr, addr->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
        freeaddrinfo(addr);
    }
    (*env)->ReleaseStringUTFChars(env, host, h);
    if (fd < 0) return JNI_FALSE;

    jsize dataLen = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (dataLen > 0xFFFF) dataLen = 0xFFFF;
    unsigned char *hello = malloc(1 + 3 * (2 + 0xFFFF) + 2 + dataLen + 1);
    size_t n = 0;
    hello[n++] = TRANSPORT;
    n += put_string(env, hello + n, imsi);
    n += put_string(env, hello + n, ver);
    n += put_string(env, hello + n, appid);
    hello[n++] = dataLen >> 8;
    hello[n++] = dataLen;
    if (dataLen > 0) (*env)->GetByteArrayRegion(env, data, 0, dataLen, (jbyte *) hello + n);
    n += dataLen;
    hello[n++] = flag ? 1 : 0;
    int sent = send_msg(fd, 'H', hello, n);
    free(hello);
    if (sent != 0) {
        close(fd);
        return JNI_FALSE;
    }
    session_t *s = calloc(1, sizeof *s);
    s->fd = fd;
    pthread_mutex_lock(&lock);
    current = s;
    pthread_mutex_unlock(&lock);
    pthread_t thread;
    pthread_create(&thread, NULL, session_run, s);
    pthread_detach(thread);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(setJNIEnv)(JNIEnv *env, jobject thiz) {
    keep_class(env, thiz);
}

/* Ends the session without waiting for its thread (it may be the caller). */
JNIEXPORT void JNICALL FN(Close)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (current != NULL) {
        current->closed = 1;
        if (current->fd >= 0) shutdown(current->fd, SHUT_RDWR);
        current = NULL;
    }
    pthread_mutex_unlock(&lock);
}

#if defined(KIND_N)
JNIEXPORT jboolean JNICALL FN(Connect)(JNIEnv *env, jobject thiz, jstring host, jint port, jstring imsi,
                                       jstring ver, jstring appid) {
    return do_connect(env, thiz, host, port, imsi, ver, appid, NULL, JNI_FALSE);
}
#else
JNIEXPORT jboolean JNICALL FN(Connect)(JNIEnv *env, jobject thiz, jstring host, jint port, jstring imsi,
                                       jstring ver, jstring appid, jbyteArray data, jboolean flag) {
    return do_connect(env, thiz, host, port, imsi, ver, appid, data, flag);
}
#endif

#if defined(KIND_B)
/* Declared by bluenetcomm; the SDK never calls it. */
JNIEXPORT void JNICALL FN(getICCID)(JNIEnv *env, jobject thiz) {
}
#endif
