/*
 * Stand-in: replaces the RTC engine library libksyrtc behind RtcWrapper's native methods.
 * No SIP server or media network: every instance in the process registers in a table under its
 * user id. A call to a registered user rings that instance (answer or reject); a call to any other
 * name is answered by an echo peer that plays the sent audio and video back (video comes in as
 * I420 and goes out as RGBA). Events reach
 * RtcWrapper.onEvent from a thread of each instance, a little after the request, as a network
 * answer would; media is handed to the receiving side's onVideoFrame/onAudioFrame at once.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#define EV_REGISTER 1
#define EV_UNREGISTER 2
#define EV_CALL_START 3
#define EV_CALL_STOP 4
#define EV_INCOMING 5
#define ERR_INVALID_PARAM (-3)
#define ERR_INVALID_STATE (-6)
#define SIP_OK 200
#define SIP_BUSY 486
#define SIP_DECLINE 603
#define EVENT_DELAY_MS 100
#define MAX_EVENTS 64

typedef struct {
    int code, status;
    char reason[256];
    long long due;
} Event;

typedef struct Rtc Rtc;
struct Rtc {
    jobject self;
    pthread_t thread;
    pthread_cond_t cond;
    int running;
    Event q[MAX_EVENTS];
    int qhead, qlen;
    int inited, registered, in_call, muted, busy;
    int sample_rate;
    float volume;
    char user[128], server[128];
    Rtc *peer;      /* the other side of a call; NULL in a call means the echo peer */
    Rtc *calling;   /* the callee this instance rings */
    Rtc *incoming;  /* the caller that rings this instance */
    long long stats[9];  /* indexed by RtcWrapper's PROP_ codes */
    long long recv_samples;
    Rtc *next;
};

static JavaVM *jvm;
static jmethodID onEventId, onVideoId, onAudioId, allocDirectId, orderId, arrayId, arrayOffsetId;
static jclass byteBufferClass;
static jobject nativeOrder;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t idle = PTHREAD_COND_INITIALIZER;
static Rtc *all;

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

/* lock held */
static void post(Rtc *r, int code, int status, const char *reason) {
    if (r->qlen == MAX_EVENTS) return;
    Event *e = &r->q[(r->qhead + r->qlen) % MAX_EVENTS];
    e->code = code;
    e->status = status;
    snprintf(e->reason, sizeof(e->reason), "%s", reason ? reason : "");
    e->due = now_ms() + EVENT_DELAY_MS;
    r->qlen++;
    pthread_cond_signal(&r->cond);
}

static void *event_loop(void *arg) {
    Rtc *r = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    pthread_mutex_lock(&lock);
    while (r->running) {
        if (r->qlen == 0) {
            pthread_cond_wait(&r->cond, &lock);
            continue;
        }
        Event e = r->q[r->qhead];
        long long wait = e.due - now_ms();
        if (wait > 0) {
            struct timeval tv;
            struct timespec ts;
            gettimeofday(&tv, NULL);
            long long ns = tv.tv_usec * 1000LL + wait * 1000000LL;
            ts.tv_sec = tv.tv_sec + ns / 1000000000LL;
            ts.tv_nsec = ns % 1000000000LL;
            pthread_cond_timedwait(&r->cond, &lock, &ts);
            continue;
        }
        r->qhead = (r->qhead + 1) % MAX_EVENTS;
        r->qlen--;
        pthread_mutex_unlock(&lock);
        jstring reason = (*env)->NewStringUTF(env, e.reason);
        (*env)->CallVoidMethod(env, r->self, onEventId, e.code, e.status, reason);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, reason);
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* lock held: ends r's call or ringing; the other side hears a stop (or a failed start). */
static void hang_up(Rtc *r, int notify_self) {
    if (r->in_call) {
        if (r->peer) {
            r->peer->in_call = 0;
            r->peer->peer = NULL;
            post(r->peer, EV_CALL_STOP, SIP_OK, NULL);
        }
        r->in_call = 0;
        r->peer = NULL;
    } else if (r->calling) {
        r->calling->incoming = NULL;
        post(r->calling, EV_CALL_STOP, SIP_OK, NULL);
        r->calling = NULL;
    } else if (r->incoming) {
        r->incoming->calling = NULL;
        post(r->incoming, EV_CALL_START, SIP_DECLINE, NULL);
        r->incoming = NULL;
    } else {
        return;
    }
    if (notify_self) post(r, EV_CALL_STOP, SIP_OK, NULL);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jclass bo = (*env)->FindClass(env, "java/nio/ByteOrder");
    byteBufferClass = (*env)->NewGlobalRef(env, bb);
    allocDirectId = (*env)->GetStaticMethodID(env, bb, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
    orderId = (*env)->GetMethodID(env, bb, "order", "(Ljava/nio/ByteOrder;)Ljava/nio/ByteBuffer;");
    arrayId = (*env)->GetMethodID(env, bb, "array", "()[B");
    arrayOffsetId = (*env)->GetMethodID(env, bb, "arrayOffset", "()I");
    jobject order = (*env)->CallStaticObjectMethod(env, bo,
            (*env)->GetStaticMethodID(env, bo, "nativeOrder", "()Ljava/nio/ByteOrder;"));
    nativeOrder = (*env)->NewGlobalRef(env, order);
    return JNI_VERSION_1_6;
}

#define FN(name) Java_com_ksyun_media_rtc_kit_RtcWrapper_##name
#define RTC(h) ((Rtc *) (intptr_t) (h))

JNIEXPORT jlong JNICALL FN(createWrapper)(JNIEnv *env, jobject thiz) {
    if (!onEventId) {
        jclass c = (*env)->GetObjectClass(env, thiz);
        onVideoId = (*env)->GetMethodID(env, c, "onVideoFrame", "(Ljava/nio/ByteBuffer;III)V");
        onAudioId = (*env)->GetMethodID(env, c, "onAudioFrame", "(Ljava/nio/ByteBuffer;IJ)V");
        onEventId = (*env)->GetMethodID(env, c, "onEvent", "(IILjava/lang/String;)V");
    }
    Rtc *r = calloc(1, sizeof(Rtc));
    r->self = (*env)->NewGlobalRef(env, thiz);
    r->volume = 1.0f;
    r->sample_rate = 16000;
    r->running = 1;
    pthread_cond_init(&r->cond, NULL);
    pthread_mutex_lock(&lock);
    r->next = all;
    all = r;
    pthread_mutex_unlock(&lock);
    pthread_create(&r->thread, NULL, event_loop, r);
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL FN(release)(JNIEnv *env, jobject thiz, jlong h) {
    Rtc *r = RTC(h);
    pthread_mutex_lock(&lock);
    for (Rtc **p = &all; *p; p = &(*p)->next) {
        if (*p == r) {
            *p = r->next;
            break;
        }
    }
    hang_up(r, 0);
    while (r->busy) pthread_cond_wait(&idle, &lock);
    r->running = 0;
    pthread_cond_signal(&r->cond);
    pthread_mutex_unlock(&lock);
    if (pthread_equal(pthread_self(), r->thread)) {
        pthread_detach(r->thread);
    } else {
        pthread_join(r->thread, NULL);
    }
    (*env)->DeleteGlobalRef(env, r->self);
    pthread_cond_destroy(&r->cond);
    free(r);
}

JNIEXPORT jint JNICALL FN(initializeAndroidGlobals1)(JNIEnv *env, jobject thiz, jlong h,
        jobject context, jboolean encVp8, jboolean decVp8, jboolean camera) {
    return context ? 0 : ERR_INVALID_PARAM;
}

/* RTCClient passes: sip host, ip flag, udp flag, width, height, fps, bitrate, sample rate, turn
 * uri, turn user, turn password, encode mode. */
JNIEXPORT jint JNICALL FN(init1)(JNIEnv *env, jobject thiz, jlong h, jstring host, jboolean isIp,
        jboolean udp, jint width, jint height, jint fps, jint bitrate, jint sampleRate,
        jstring turn, jstring turnUser, jstring turnPassword, jint encodeMode) {
    Rtc *r = RTC(h);
    if (host == NULL || width <= 0 || height <= 0 || fps <= 0 || bitrate <= 0 || sampleRate <= 0) {
        return ERR_INVALID_PARAM;
    }
    pthread_mutex_lock(&lock);
    int ret = 0;
    if (r->inited) {
        ret = ERR_INVALID_STATE;
    } else {
        r->inited = 1;
        r->sample_rate = sampleRate;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL FN(uninit1)(JNIEnv *env, jobject thiz, jlong h) {
    Rtc *r = RTC(h);
    pthread_mutex_lock(&lock);
    hang_up(r, 0);
    r->registered = 0;
    r->inited = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* RTCClient passes: sip user id, domain, token. */
JNIEXPORT jint JNICALL FN(register1)(JNIEnv *env, jobject thiz, jlong h, jstring user,
        jstring domain, jstring token) {
    Rtc *r = RTC(h);
    if (user == NULL || domain == NULL || token == NULL) return ERR_INVALID_PARAM;
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    const char *d = (*env)->GetStringUTFChars(env, domain, NULL);
    pthread_mutex_lock(&lock);
    int ret = 0;
    if (!r->inited || r->registered) {
        ret = ERR_INVALID_STATE;
    } else {
        snprintf(r->user, sizeof(r->user), "%s", u);
        snprintf(r->server, sizeof(r->server), "%s", d);
        r->registered = 1;
        post(r, EV_REGISTER, SIP_OK, NULL);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, user, u);
    (*env)->ReleaseStringUTFChars(env, domain, d);
    return ret;
}

JNIEXPORT jint JNICALL FN(unregister1)(JNIEnv *env, jobject thiz, jlong h) {
    Rtc *r = RTC(h);
    pthread_mutex_lock(&lock);
    int ret = 0;
    if (!r->registered) {
        ret = ERR_INVALID_STATE;
    } else {
        hang_up(r, 1);
        r->registered = 0;
        post(r, EV_UNREGISTER, SIP_OK, NULL);
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL FN(startCall1)(JNIEnv *env, jobject thiz, jlong h, jstring number,
        jstring callId) {
    Rtc *r = RTC(h);
    if (number == NULL) return ERR_INVALID_PARAM;
    const char *n = (*env)->GetStringUTFChars(env, number, NULL);
    pthread_mutex_lock(&lock);
    int ret = 0;
    if (!r->registered || r->in_call || r->calling || r->incoming) {
        ret = ERR_INVALID_STATE;
    } else {
        Rtc *o = all;
        while (o && (o == r || !o->registered || strcmp(o->user, n) != 0)) o = o->next;
        if (o == NULL) {
            r->in_call = 1;  /* the echo peer answers */
            r->peer = NULL;
            post(r, EV_CALL_START, SIP_OK, NULL);
        } else if (o->in_call || o->calling || o->incoming) {
            post(r, EV_CALL_START, SIP_BUSY, NULL);
        } else {
            char from[300];
            snprintf(from, sizeof(from), "sip:%s@%s", r->user, r->server);
            r->calling = o;
            o->incoming = r;
            post(o, EV_INCOMING, 0, from);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, number, n);
    return ret;
}

JNIEXPORT jint JNICALL FN(stopCall1)(JNIEnv *env, jobject thiz, jlong h) {
    Rtc *r = RTC(h);
    pthread_mutex_lock(&lock);
    int ret = (r->in_call || r->calling) ? 0 : ERR_INVALID_STATE;
    if (ret == 0) hang_up(r, 1);
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL FN(answerCall1)(JNIEnv *env, jobject thiz, jlong h) {
    Rtc *r = RTC(h);
    pthread_mutex_lock(&lock);
    Rtc *c = r->incoming;
    if (c) {
        r->incoming = NULL;
        c->calling = NULL;
        r->in_call = c->in_call = 1;
        r->peer = c;
        c->peer = r;
        post(c, EV_CALL_START, SIP_OK, NULL);
        post(r, EV_CALL_START, SIP_OK, NULL);
    }
    pthread_mutex_unlock(&lock);
    return c ? 0 : ERR_INVALID_STATE;
}

JNIEXPORT jint JNICALL FN(rejectCall1)(JNIEnv *env, jobject thiz, jlong h) {
    Rtc *r = RTC(h);
    pthread_mutex_lock(&lock);
    int ret = r->incoming ? 0 : ERR_INVALID_STATE;
    if (ret == 0) hang_up(r, 1);
    pthread_mutex_unlock(&lock);
    return ret;
}

/* Takes the receiving side of r's call and marks it busy; NULL when r is in no call. */
static Rtc *acquire_target(Rtc *r) {
    pthread_mutex_lock(&lock);
    Rtc *t = r->in_call ? (r->peer ? r->peer : r) : NULL;
    if (t) t->busy++;
    pthread_mutex_unlock(&lock);
    return t;
}

static void release_target(Rtc *t) {
    pthread_mutex_lock(&lock);
    if (--t->busy == 0) pthread_cond_broadcast(&idle);
    pthread_mutex_unlock(&lock);
}

static jobject new_buffer(JNIEnv *env, const void *data, jint len) {
    jobject buf = (*env)->CallStaticObjectMethod(env, byteBufferClass, allocDirectId, len);
    if (buf == NULL) return NULL;
    memcpy((*env)->GetDirectBufferAddress(env, buf), data, len);
    jobject ordered = (*env)->CallObjectMethod(env, buf, orderId, nativeOrder);
    (*env)->DeleteLocalRef(env, ordered);
    return buf;
}

JNIEXPORT jint JNICALL FN(sendAudio)(JNIEnv *env, jobject thiz, jlong h, jshortArray data,
        jint samples) {
    Rtc *r = RTC(h);
    if (data == NULL || samples <= 0 || samples > (*env)->GetArrayLength(env, data)) {
        return ERR_INVALID_PARAM;
    }
    Rtc *t = acquire_target(r);
    if (t == NULL) return ERR_INVALID_STATE;
    short *pcm = malloc(samples * sizeof(short));
    (*env)->GetShortArrayRegion(env, data, 0, samples, pcm);
    pthread_mutex_lock(&lock);
    float gain = r->muted ? 0.0f : t->volume;
    long long pts = t->recv_samples * 1000 / t->sample_rate;
    t->recv_samples += samples;
    r->stats[2] += samples * 2;
    t->stats[4] += samples * 2;
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < samples; i++) {
        float v = pcm[i] * gain;
        pcm[i] = (short) (v > 32767 ? 32767 : (v < -32768 ? -32768 : v));
    }
    jobject buf = new_buffer(env, pcm, samples * 2);
    free(pcm);
    if (buf) {
        (*env)->CallVoidMethod(env, t->self, onAudioId, buf, samples * 2, pts);
        (*env)->DeleteLocalRef(env, buf);
    }
    release_target(t);
    return 0;
}

static unsigned char clamp255(int v) {
    return (unsigned char) (v < 0 ? 0 : (v > 255 ? 255 : v));
}

/* I420 in (the kit sends what ImgTexToBuf reads back), RGBA out (what RTCClient uploads). */
static void i420_to_rgba(const unsigned char *src, int w, int h, unsigned char *dst) {
    int cw = (w + 1) / 2, ch = (h + 1) / 2;
    const unsigned char *u = src + w * h, *v = u + cw * ch;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int c = 298 * (src[y * w + x] - 16);
            int d = u[(y / 2) * cw + x / 2] - 128;
            int e = v[(y / 2) * cw + x / 2] - 128;
            unsigned char *p = dst + 4 * (y * w + x);
            p[0] = clamp255((c + 409 * e + 128) >> 8);
            p[1] = clamp255((c - 100 * d - 208 * e + 128) >> 8);
            p[2] = clamp255((c + 516 * d + 128) >> 8);
            p[3] = 255;
        }
    }
}

/* RtcWrapper passes: frame, width, height, 0, width, height, mirror. */
JNIEXPORT jint JNICALL FN(sendVideo1)(JNIEnv *env, jobject thiz, jlong h, jobject frame,
        jint width, jint height, jint x, jint outWidth, jint outHeight, jboolean mirror) {
    Rtc *r = RTC(h);
    if (frame == NULL || width <= 0 || height <= 0) return ERR_INVALID_PARAM;
    const unsigned char *src = (*env)->GetDirectBufferAddress(env, frame);
    jlong cap = (*env)->GetDirectBufferCapacity(env, frame);
    jbyteArray array = NULL;
    jbyte *elems = NULL;
    if (src == NULL) {
        array = (*env)->CallObjectMethod(env, frame, arrayId);
        if (array == NULL) return ERR_INVALID_PARAM;
        jint off = (*env)->CallIntMethod(env, frame, arrayOffsetId);
        elems = (*env)->GetByteArrayElements(env, array, NULL);
        src = (const unsigned char *) elems + off;
        cap = (*env)->GetArrayLength(env, array) - off;
    }
    int ret = ERR_INVALID_PARAM;
    jint in = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2), out = width * height * 4;
    Rtc *t = cap >= in ? acquire_target(r) : NULL;
    if (t) {
        pthread_mutex_lock(&lock);
        r->stats[1] += in;
        t->stats[3] += in;
        pthread_mutex_unlock(&lock);
        unsigned char *rgba = malloc(out);
        i420_to_rgba(src, width, height, rgba);
        jobject buf = new_buffer(env, rgba, out);
        free(rgba);
        if (buf) {
            (*env)->CallVoidMethod(env, t->self, onVideoId, buf, out, width, height);
            (*env)->DeleteLocalRef(env, buf);
        }
        release_target(t);
        ret = 0;
    } else if (cap >= in) {
        ret = ERR_INVALID_STATE;
    }
    if (elems) (*env)->ReleaseByteArrayElements(env, array, elems, JNI_ABORT);
    return ret;
}

JNIEXPORT jobject JNICALL FN(getMediaStatsInfo)(JNIEnv *env, jobject thiz, jlong h) {
    Rtc *r = RTC(h);
    jclass c = (*env)->FindClass(env, "com/ksyun/media/rtc/kit/RtcWrapper$MediaStatsInfo");
    if (c == NULL) return NULL;
    jobject info = (*env)->AllocObject(env, c);
    static const char *names[] = {"videoSendBytes", "audioSendBytes", "videoRecvBytes",
            "audioRecvBytes", "videoSendLost", "audioSendLost", "videoRecvLost", "audioRecvLost"};
    pthread_mutex_lock(&lock);
    long long s[9];
    memcpy(s, r->stats, sizeof(s));
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < 8; i++) {
        if (i < 4) {
            (*env)->SetLongField(env, info, (*env)->GetFieldID(env, c, names[i], "J"), s[i + 1]);
        } else {
            (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, names[i], "I"), (jint) s[i + 1]);
        }
    }
    return info;
}

JNIEXPORT jlong JNICALL FN(getConnectPropertyLongValue)(JNIEnv *env, jobject thiz, jlong h,
        jint prop) {
    Rtc *r = RTC(h);
    if (prop < 1 || prop > 8) return 0;
    pthread_mutex_lock(&lock);
    jlong v = r->stats[prop];
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jstring JNICALL FN(getRTCVersion)(JNIEnv *env, jobject thiz, jlong h) {
    return (*env)->NewStringUTF(env, "ksyrtc-standin-1.0");
}

JNIEXPORT void JNICALL FN(setRecVoiceVolume)(JNIEnv *env, jobject thiz, jlong h, jfloat volume) {
    pthread_mutex_lock(&lock);
    RTC(h)->volume = volume < 0 ? 0 : volume;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(setRecMute)(JNIEnv *env, jobject thiz, jlong h, jboolean mute) {
    pthread_mutex_lock(&lock);
    RTC(h)->muted = mute;
    pthread_mutex_unlock(&lock);
}
