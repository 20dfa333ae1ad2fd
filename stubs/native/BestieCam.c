/*
 * Stand-in for the app's native engine (libBestieCam: face detection, beauty effects, segmentation),
 * which is not available. JNI bindings for every method of com.prinotra.android.BestieCam.NativeFunc.
 * Real: the pixel slots (initPhoto, set/getRowPixels, copyPixels, onStart/EndEditor), the blend
 * procMergeInPixels, imageYuv420toNv21, blurFilter and pixelateFilter; initApp returns CPU type 4 (x86_64).
 * Stand-in: face detection finds no face; effects, slimming, healing, inpainting, curves and segmentation
 * leave a copy of the source slot (or the slot as it is); the other calls only keep the state they are given.
 *
 * Slots (int ARGB, w*h each), as the Java callers use them: 0 = photo as loaded, 1 = committed photo,
 * 2 = working result, 3 = scratch (filtered copy to blend, or undo snapshot). Writing rows of slot 0
 * (BeautyHelper.nativeInitPhoto) fills slots 1-3 too. Calls come from worker threads: one lock guards the slots.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define FN(name) JNICALL Java_com_prinotra_android_BestieCam_NativeFunc_##name
#define NSLOTS 4

static jint *slots[NSLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int photoW, photoH;
static int detType, logLevel, dbgArea, previewDistort, cameraOn, subMode, editTool;
static int prevW, prevH, prevAngle, prevBack, prevMirror;

static jint *slot(int id) { return (id >= 0 && id < NSLOTS) ? slots[id] : NULL; }

static void copySlot(int src, int dst)
{
    pthread_mutex_lock(&lock);
    if (src != dst && slot(src) && slot(dst)) memcpy(slots[dst], slots[src], sizeof(jint) * photoW * photoH);
    pthread_mutex_unlock(&lock);
}

/* ---- init / state ---- */

JNIEXPORT jint FN(initApp)(JNIEnv *env, jclass c, jboolean beta) { return 4; }
JNIEXPORT jint FN(exitApp)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    for (int i = 0; i < NSLOTS; i++) { free(slots[i]); slots[i] = NULL; }
    photoW = photoH = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}
JNIEXPORT void FN(setDetType)(JNIEnv *env, jclass c, jint type) { detType = type; }
JNIEXPORT void FN(loadAppModel)(JNIEnv *env, jclass c, jstring path, jstring size, jstring face) { }
JNIEXPORT void FN(setDbgArea)(JNIEnv *env, jclass c, jboolean on) { dbgArea = on; }
JNIEXPORT void FN(setLogLevel)(JNIEnv *env, jclass c, jint v) { logLevel = v; }
JNIEXPORT void FN(setPreviewDistort)(JNIEnv *env, jclass c, jboolean v) { previewDistort = v; }
JNIEXPORT void FN(onCameraStart)(JNIEnv *env, jclass c, jint a, jint b) { cameraOn = 1; }
JNIEXPORT void FN(onCameraExit)(JNIEnv *env, jclass c) { cameraOn = 0; }
JNIEXPORT void FN(onEndSubMode)(JNIEnv *env, jclass c, jint m) { subMode = m; }
/* used as (previewWidth, previewHeight, displayOrientation, isBack, mirror) */
JNIEXPORT void FN(onPreviewOpen)(JNIEnv *env, jclass c, jint w, jint h, jint angle, jboolean back, jboolean mirror)
{
    prevW = w; prevH = h; prevAngle = angle; prevBack = back; prevMirror = mirror;
}

/* ---- face detection: no face ---- */

/* buf = [k pixels][score][count x 16]; k = length - 161 */
JNIEXPORT jint FN(onPreviewFrame)(JNIEnv *env, jclass c, jbyteArray data, jintArray buf)
{
    jsize n = buf ? (*env)->GetArrayLength(env, buf) : 0;
    jint zero = 0;
    if (n >= 161) (*env)->SetIntArrayRegion(env, buf, n - 161, 1, &zero);
    return 0;
}
JNIEXPORT jint FN(detectImageFacial)(JNIEnv *env, jclass c, jfloatArray data) { return 0; }
JNIEXPORT jint FN(detectImageLandmark)(JNIEnv *env, jclass c, jfloatArray data) { return 0; }

/* ---- pixel slots ---- */

/* used as initPhoto(w, h) */
JNIEXPORT jint FN(initPhoto)(JNIEnv *env, jclass c, jint w, jint h)
{
    if (w <= 0 || h <= 0) return 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < NSLOTS; i++) {
        free(slots[i]);
        slots[i] = calloc((size_t)w * h, sizeof(jint));
    }
    photoW = w; photoH = h;
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT void FN(setRowPixels)(JNIEnv *env, jclass c, jint id, jint y, jintArray pixels)
{
    pthread_mutex_lock(&lock);
    jsize n = (*env)->GetArrayLength(env, pixels);
    if (n > photoW) n = photoW;
    if (slot(id) && y >= 0 && y < photoH) {
        (*env)->GetIntArrayRegion(env, pixels, 0, n, slots[id] + (size_t)y * photoW);
        if (id == 0)   /* the loaded photo is also the committed, working and scratch photo */
            for (int i = 1; i < NSLOTS; i++) if (slots[i]) memcpy(slots[i] + (size_t)y * photoW, slots[0] + (size_t)y * photoW, n * sizeof(jint));
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(getRowPixels)(JNIEnv *env, jclass c, jint id, jint y, jintArray pixels)
{
    pthread_mutex_lock(&lock);
    jsize n = (*env)->GetArrayLength(env, pixels);
    if (n > photoW) n = photoW;
    if (slot(id) && y >= 0 && y < photoH) (*env)->SetIntArrayRegion(env, pixels, 0, n, slots[id] + (size_t)y * photoW);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(copyPixels)(JNIEnv *env, jclass c, jint src, jint dst) { copySlot(src, dst); }

/* a tool session starts on a copy of the committed photo, and ends by committing (1) or discarding (0) it */
JNIEXPORT void FN(onStartEditor)(JNIEnv *env, jclass c, jint tool) { editTool = tool; copySlot(1, 2); }
JNIEXPORT void FN(onEndEditor)(JNIEnv *env, jclass c, jint commit)
{
    if (commit) copySlot(2, 1); else copySlot(1, 2);
    editTool = 0;
}

/* used as (1, level, mask, maskLen): slot 2 = blend of slot 1 and slot 3.
 * maskLen 0: weight of slot 3 = level / 100. With a mask (one byte per pixel, the reused buffer may be longer):
 * slot 1 inside the mask and slot 3 outside, the other way round when level != 0 (-1: inverted). */
JNIEXPORT void FN(procMergeInPixels)(JNIEnv *env, jclass c, jint type, jint level, jbyteArray mask, jint len)
{
    pthread_mutex_lock(&lock);
    jint *a = slot(1), *b = slot(3), *d = slot(2);
    int n = photoW * photoH;
    if (!a || !b || !d) n = 0;
    if (mask && len > (*env)->GetArrayLength(env, mask)) len = (*env)->GetArrayLength(env, mask);
    jbyte *m = (n && len >= n && mask) ? (*env)->GetByteArrayElements(env, mask, NULL) : NULL;
    int lw = level < 0 ? 0 : level > 100 ? 256 : level * 256 / 100;
    for (int i = 0; i < n; i++) {
        int w = lw;
        if (m) { w = (unsigned char)m[i]; w += w >> 7; if (!level) w = 256 - w; }
        unsigned int p = a[i], q = b[i], r = 0;
        for (int s = 0; s < 32; s += 8) {
            int x = (p >> s) & 255, y = (q >> s) & 255;
            r |= (unsigned int)((x * (256 - w) + y * w) >> 8) << s;
        }
        d[i] = (jint)r;
    }
    if (m) (*env)->ReleaseByteArrayElements(env, mask, m, JNI_ABORT);
    pthread_mutex_unlock(&lock);
}

/* ---- engine effects: stand-in ---- */

/* used as (id, level, mask, maskLen): ids 1, 2, 4, 5 are whole-photo effects from slot 1 into slot 2 (here a copy);
 * ids 10-12 with a mask change slot 2 in place (here unchanged), after an undo snapshot into slot 3 */
JNIEXPORT jint FN(procImageEffect)(JNIEnv *env, jclass c, jint id, jint level, jbyteArray mask, jint len)
{
    if (id >= 10) { if (len > 0) copySlot(2, 3); }
    else copySlot(1, 2);
    return 0;
}
/* brush tools work on slot 2 in place; the snapshot in slot 3 is what the seek release restores */
JNIEXPORT jint FN(procImageSlim)(JNIEnv *env, jclass c, jint x1, jint y1, jint x2, jint y2, jint a, jint b)
{
    copySlot(2, 3);
    return 0;
}
JNIEXPORT jint FN(procImageHeal)(JNIEnv *env, jclass c, jint x1, jint y1, jint x2, jint y2, jint size, jbyteArray mask)
{
    copySlot(2, 3);
    return 0;
}
JNIEXPORT jint FN(procBlemishInpaint)(JNIEnv *env, jclass c, jint a, jint b, jbyteArray mask)
{
    copySlot(2, 3);
    return 0;
}
/* the tone curve goes into slot 3 for the following blend: here the photo itself */
JNIEXPORT jint FN(procCurveFilter)(JNIEnv *env, jclass c, jfloatArray curve, jint n, jint dim, jint mode)
{
    copySlot(1, 3);
    return 0;
}
/* used as (0, 1, 2, 1, 0): the cut-out object of slot 1 into slot 2; here the whole photo */
JNIEXPORT jint FN(procSegRemoveBgr)(JNIEnv *env, jclass c, jint a, jint src, jint dst, jint d, jint mode)
{
    copySlot(src, dst);
    return 0;
}

/* ---- plain pixel functions ---- */

/* the bytes of a ByteBuffer: direct address, or the backing array (*arr, *base set, release with releaseBytes) */
static jbyte *bufBytes(JNIEnv *env, jobject bb, jbyteArray *arr, jbyte **base)
{
    jbyte *p = (*env)->GetDirectBufferAddress(env, bb);
    *arr = NULL; *base = NULL;
    if (p) return p;
    jclass cls = (*env)->GetObjectClass(env, bb);
    jbyteArray a = (*env)->CallObjectMethod(env, bb, (*env)->GetMethodID(env, cls, "array", "()[B"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }   /* read-only buffer */
    if (!a) return NULL;
    jint off = (*env)->CallIntMethod(env, bb, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    *arr = a;
    *base = (*env)->GetByteArrayElements(env, a, NULL);
    return *base + off;
}

static void releaseBytes(JNIEnv *env, jbyteArray arr, jbyte *base)
{
    if (arr && base) (*env)->ReleaseByteArrayElements(env, arr, base, JNI_ABORT);
}

/* YUV_420_888 planes to NV21 (Y rows of dstStride bytes, then interleaved V,U); returns the bytes written */
JNIEXPORT jint FN(imageYuv420toNv21)(JNIEnv *env, jclass c, jint w, jint h, jobject srcY, jobject srcU, jobject srcV,
                                     jint yRowStride, jint uvRowStride, jint uvPixelStride, jint dstStride, jbyteArray dst)
{
    jbyteArray ay, au, av;
    jbyte *by, *bu, *bv;
    jbyte *y = bufBytes(env, srcY, &ay, &by), *u = bufBytes(env, srcU, &au, &bu), *v = bufBytes(env, srcV, &av, &bv);
    jint len = 0;
    if (dstStride < w) dstStride = w;
    if (y && u && v && (*env)->GetArrayLength(env, dst) >= dstStride * h * 3 / 2) {
        jbyte *d = (*env)->GetByteArrayElements(env, dst, NULL);
        for (int r = 0; r < h; r++) memcpy(d + r * dstStride, y + r * yRowStride, w);
        jbyte *vu = d + dstStride * h;
        for (int r = 0; r < h / 2; r++)
            for (int x = 0; x < w / 2; x++) {
                vu[r * dstStride + 2 * x] = v[r * uvRowStride + x * uvPixelStride];
                vu[r * dstStride + 2 * x + 1] = u[r * uvRowStride + x * uvPixelStride];
            }
        (*env)->ReleaseByteArrayElements(env, dst, d, 0);
        len = dstStride * h * 3 / 2;
    }
    releaseBytes(env, ay, by); releaseBytes(env, au, bu); releaseBytes(env, av, bv);
    return len;
}

/* one pass of a box blur of radius r along rows (dx 1) or columns, on each ARGB channel */
static void boxPass(jint *src, jint *dst, int w, int h, int r, int alongRows)
{
    int lines = alongRows ? h : w, len = alongRows ? w : h, step = alongRows ? 1 : w;
    for (int l = 0; l < lines; l++) {
        jint *s = src + (alongRows ? l * w : l), *d = dst + (alongRows ? l * w : l);
        for (int i = 0; i < len; i++) {
            unsigned int sum[4] = {0, 0, 0, 0}, cnt = 0;
            for (int k = i - r; k <= i + r; k++) {
                if (k < 0 || k >= len) continue;
                unsigned int p = s[k * step];
                for (int ch = 0; ch < 4; ch++) sum[ch] += (p >> (ch * 8)) & 255;
                cnt++;
            }
            unsigned int o = 0;
            for (int ch = 0; ch < 4; ch++) o |= (sum[ch] / cnt) << (ch * 8);
            d[i * step] = (jint)o;
        }
    }
}

/* box blur with radius = scale (at least 1), horizontal then vertical */
JNIEXPORT void FN(blurFilter)(JNIEnv *env, jclass c, jintArray pix, jint w, jint h, jfloat scale)
{
    int r = (int)(scale + 0.5f);
    if (r < 1) r = 1;
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, pix) < w * h) return;
    jint *p = (*env)->GetIntArrayElements(env, pix, NULL);
    jint *t = malloc(sizeof(jint) * w * h);
    boxPass(p, t, w, h, r, 1);
    boxPass(t, p, w, h, r, 0);
    free(t);
    (*env)->ReleaseIntArrayElements(env, pix, p, 0);
}

/* each block of scale x scale pixels takes its average colour */
JNIEXPORT void FN(pixelateFilter)(JNIEnv *env, jclass c, jintArray pix, jint w, jint h, jint scale)
{
    if (scale < 2 || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, pix) < w * h) return;
    jint *p = (*env)->GetIntArrayElements(env, pix, NULL);
    for (int by = 0; by < h; by += scale)
        for (int bx = 0; bx < w; bx += scale) {
            unsigned int sum[4] = {0, 0, 0, 0}, cnt = 0, o = 0;
            int ey = by + scale < h ? by + scale : h, ex = bx + scale < w ? bx + scale : w;
            for (int y = by; y < ey; y++)
                for (int x = bx; x < ex; x++, cnt++)
                    for (int ch = 0; ch < 4; ch++) sum[ch] += ((unsigned int)p[y * w + x] >> (ch * 8)) & 255;
            for (int ch = 0; ch < 4; ch++) o |= (sum[ch] / cnt) << (ch * 8);
            for (int y = by; y < ey; y++)
                for (int x = bx; x < ex; x++) p[y * w + x] = (jint)o;
        }
    (*env)->ReleaseIntArrayElements(env, pix, p, 0);
}
