/*
 * Stand-in for the device's native serial library behind SerialPort.NativeFunctions: the same
 * entry points doing the real open, termios, select and close calls of this machine, built by
 * stubs/device/java when the SDK's tests or example start.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <string.h>
#include <sys/select.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

static __thread int last_errno;
static jfieldID fd_field, c_field, raw_field;

static int keep(int r) { if (r < 0) last_errno = errno; return r; }

static void load(JNIEnv *env, jobject holder, struct termios *t) {
    jbyteArray raw = (*env)->GetObjectField(env, holder, raw_field);
    memset(t, 0, sizeof *t);
    if (raw) (*env)->GetByteArrayRegion(env, raw, 0, sizeof *t, (jbyte *) t);
    t->c_cflag = (*env)->GetIntField(env, holder, c_field);
}

static void store(JNIEnv *env, jobject holder, struct termios *t) {
    jbyteArray raw = (*env)->NewByteArray(env, sizeof *t);
    (*env)->SetByteArrayRegion(env, raw, 0, sizeof *t, (jbyte *) t);
    (*env)->SetObjectField(env, holder, raw_field, raw);
    (*env)->SetIntField(env, holder, c_field, t->c_cflag);
}

static jint fdNumber(JNIEnv *env, jclass c, jobject fd) { return (*env)->GetIntField(env, fd, fd_field); }

static jint errnoOf(JNIEnv *env, jclass c) { return last_errno; }

static jint openPath(JNIEnv *env, jclass c, jstring path, jint flags) {
    const char *p = (*env)->GetStringUTFChars(env, path, 0);
    int r = keep(open(p, flags));
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}

static jint closeFd(JNIEnv *env, jclass c, jint fd) { return keep(close(fd)); }

static jint speed(JNIEnv *env, jclass c, jint baud) {
    static const int bauds[][2] = {{1200, B1200}, {2400, B2400}, {4800, B4800}, {9600, B9600},
        {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200}, {230400, B230400},
        {460800, B460800}, {921600, B921600}};
    for (unsigned i = 0; i < sizeof bauds / sizeof bauds[0]; i++)
        if (bauds[i][0] == baud) return bauds[i][1];
    return -1;
}

static jint getAttr(JNIEnv *env, jclass c, jint fd, jobject holder) {
    struct termios t;
    int r = keep(tcgetattr(fd, &t));
    if (r == 0) store(env, holder, &t);
    return r;
}

static void makeRaw(JNIEnv *env, jclass c, jobject holder) {
    struct termios t;
    load(env, holder, &t);
    cfmakeraw(&t);
    store(env, holder, &t);
}

static jint inSpeed(JNIEnv *env, jclass c, jobject holder, jint s) {
    struct termios t;
    load(env, holder, &t);
    int r = keep(cfsetispeed(&t, s));
    store(env, holder, &t);
    return r;
}

static jint outSpeed(JNIEnv *env, jclass c, jobject holder, jint s) {
    struct termios t;
    load(env, holder, &t);
    int r = keep(cfsetospeed(&t, s));
    store(env, holder, &t);
    return r;
}

static jint flush(JNIEnv *env, jclass c, jint fd, jint queue) { return keep(tcflush(fd, queue)); }

static jint control(JNIEnv *env, jclass c, jint fd, jint request, jobject holder) {
    struct termios t;
    if (request != TCSETS) { last_errno = EINVAL; return -1; }
    load(env, holder, &t);
    return keep(tcsetattr(fd, TCSANOW, &t));
}

static jobject descriptor(JNIEnv *env, jclass c, jint fd) {
    jclass k = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject d = (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "()V"));
    (*env)->SetIntField(env, d, fd_field, fd);
    return d;
}

static int fill(JNIEnv *env, jintArray fds, fd_set *set) {
    int max = -1;
    FD_ZERO(set);
    if (!fds) return max;
    jint n = (*env)->GetArrayLength(env, fds), *v = (*env)->GetIntArrayElements(env, fds, 0);
    for (int i = 0; i < n; i++) { FD_SET(v[i], set); if (v[i] > max) max = v[i]; }
    (*env)->ReleaseIntArrayElements(env, fds, v, JNI_ABORT);
    return max;
}

static jintArray ready(JNIEnv *env, jintArray fds, fd_set *set) {
    if (!fds) return 0;
    jint n = (*env)->GetArrayLength(env, fds), *v = (*env)->GetIntArrayElements(env, fds, 0), out[FD_SETSIZE], k = 0;
    for (int i = 0; i < n; i++) if (FD_ISSET(v[i], set)) out[k++] = v[i];
    (*env)->ReleaseIntArrayElements(env, fds, v, JNI_ABORT);
    jintArray r = (*env)->NewIntArray(env, k);
    (*env)->SetIntArrayRegion(env, r, 0, k, out);
    return r;
}

static jint selectFds(JNIEnv *env, jclass c, jintArray rd, jintArray wr, jintArray ex, jlong ms, jlong us, jobjectArray out) {
    fd_set r, w, e;
    int max = fill(env, rd, &r), m;
    if ((m = fill(env, wr, &w)) > max) max = m;
    if ((m = fill(env, ex, &e)) > max) max = m;
    struct timeval tv = {ms / 1000, (ms % 1000) * 1000 + us};
    int n = keep(select(max + 1, &r, &w, &e, &tv));
    if (n > 0) {
        (*env)->SetObjectArrayElement(env, out, 0, ready(env, rd, &r));
        (*env)->SetObjectArrayElement(env, out, 1, ready(env, wr, &w));
        (*env)->SetObjectArrayElement(env, out, 2, ready(env, ex, &e));
    }
    return n;
}

#define T "Lcom/ralvivan/support/util/SerialPort$NativeFunctions$V0$b;"

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    jclass k = (*env)->FindClass(env, "com/ralvivan/support/util/SerialPort$NativeFunctions");
    jclass h = (*env)->FindClass(env, "com/ralvivan/support/util/SerialPort$NativeFunctions$V0$b");
    fd_field = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
    c_field = (*env)->GetFieldID(env, h, "c", "I");
    raw_field = (*env)->GetFieldID(env, h, "a", "[B");
    JNINativeMethod m[] = {
        {"a", "(Ljava/io/FileDescriptor;)I", fdNumber},
        {"a", "([I[I[IJJ[[I)I", selectFds},
        {"c", "(I)I", speed},
        {"a", "(Ljava/lang/String;I)I", openPath},
        {"b", "()I", errnoOf},
        {"a", "(I" T ")I", getAttr},
        {"a", "(I)I", closeFd},
        {"a", "(" T ")V", makeRaw},
        {"a", "(" T "I)I", inSpeed},
        {"b", "(" T "I)I", outSpeed},
        {"b", "(II)I", flush},
        {"a", "(II" T ")I", control},
        {"b", "(I)Ljava/io/FileDescriptor;", descriptor},
    };
    return (*env)->RegisterNatives(env, k, m, sizeof m / sizeof m[0]) == 0 ? JNI_VERSION_1_6 : JNI_ERR;
}
