/*
 * Native part of the game: decodes the VP8 movies (IVF files) with libvpx into memory, hands
 * frames to OpenGL ES textures and as RGB888 pictures, and converts RGB888 pictures to the
 * pixels of Android's ARGB_8888 bitmaps.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <GLES2/gl2.h>
#include <vpx/vp8dx.h>
#include <vpx/vpx_decoder.h>

/* A decoded movie: every frame as I420 planes (Y, then U, then V), one frame after another. */
typedef struct {
    int width;
    int height;
    int frames;
    size_t frameSize;
    uint8_t *planes;
} Movie;

static void throwIOException(JNIEnv *env, const char *message)
{
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

static uint32_t readLE(const uint8_t *p, int bytes)
{
    uint32_t value = 0;
    for (int i = bytes - 1; i >= 0; i--) {
        value = (value << 8) | p[i];
    }
    return value;
}

static jfieldID field(JNIEnv *env, jobject self, const char *name)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "J");
}

static Movie *getMovie(JNIEnv *env, jobject self)
{
    return (Movie *) (intptr_t) (*env)->GetLongField(env, self, field(env, self, "mNativeMovie"));
}

static void freeMovie(Movie *movie)
{
    if (movie != NULL) {
        free(movie->planes);
        free(movie);
    }
}

/* Returns the frame's planes, or throws and returns NULL. */
static const uint8_t *getFrame(JNIEnv *env, jobject self, jint index, Movie **movie)
{
    *movie = getMovie(env, self);
    if (*movie == NULL) {
        throwIOException(env, "No movie loaded");
        return NULL;
    }
    if (index < 0 || index >= (*movie)->frames) {
        throwIOException(env, "Frame index out of range");
        return NULL;
    }
    return (*movie)->planes + (size_t) index * (*movie)->frameSize;
}

static uint8_t clamp(int value)
{
    return (uint8_t) (value < 0 ? 0 : (value > 255 ? 255 : value));
}

/* I420 to RGB888 (BT.601, studio range), rows stride bytes apart. */
static void toRGB(const Movie *movie, const uint8_t *frame, uint8_t *dest, int stride)
{
    const int chromaWidth = (movie->width + 1) / 2;
    const uint8_t *yPlane = frame;
    const uint8_t *uPlane = frame + movie->width * movie->height;
    const uint8_t *vPlane = uPlane + chromaWidth * ((movie->height + 1) / 2);

    for (int y = 0; y < movie->height; y++) {
        uint8_t *row = dest + (size_t) y * stride;
        for (int x = 0; x < movie->width; x++) {
            const int c = 298 * (yPlane[y * movie->width + x] - 16);
            const int d = uPlane[(y / 2) * chromaWidth + x / 2] - 128;
            const int e = vPlane[(y / 2) * chromaWidth + x / 2] - 128;
            row[x * 3] = clamp((c + 409 * e + 128) >> 8);
            row[x * 3 + 1] = clamp((c - 100 * d - 208 * e + 128) >> 8);
            row[x * 3 + 2] = clamp((c + 516 * d + 128) >> 8);
        }
    }
}

static void copyPlane(uint8_t *dest, const uint8_t *src, int stride, int width, int height)
{
    for (int y = 0; y < height; y++) {
        memcpy(dest + (size_t) y * width, src + (size_t) y * stride, width);
    }
}

JNIEXPORT void JNICALL Java_jp_valdavel_absolutesocks_movie_Movie_free(JNIEnv *env, jobject self)
{
    freeMovie(getMovie(env, self));
    free((void *) (intptr_t) (*env)->GetLongField(env, self, field(env, self, "mNativeFrame")));
    (*env)->SetLongField(env, self, field(env, self, "mNativeMovie"), 0);
    (*env)->SetLongField(env, self, field(env, self, "mNativeFrame"), 0);
}

JNIEXPORT jboolean JNICALL Java_jp_valdavel_absolutesocks_movie_Movie_load(JNIEnv *env, jobject self,
                                                                           jbyteArray array, jobject listener)
{
    const jsize length = (*env)->GetArrayLength(env, array);
    uint8_t *data = (uint8_t *) (*env)->GetByteArrayElements(env, array, NULL);
    jmethodID frameDecoded = NULL;
    vpx_codec_ctx_t codec;
    Movie *movie = NULL;
    uint8_t *scratch = NULL;
    jboolean result = JNI_FALSE;
    int codecReady = 0;

    if (data == NULL) {
        return JNI_FALSE;
    }
    if (length < 32 || memcmp(data, "DKIF", 4) != 0 || memcmp(data + 8, "VP80", 4) != 0) {
        throwIOException(env, "Not a VP8 IVF movie");
        goto done;
    }
    if (listener != NULL) {
        frameDecoded = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "frameDecoded", "(II)Z");
        if (frameDecoded == NULL) {
            goto done;
        }
    }

    movie = calloc(1, sizeof(Movie));
    movie->width = (int) readLE(data + 12, 2);
    movie->height = (int) readLE(data + 14, 2);
    movie->frames = (int) readLE(data + 24, 4);
    const int chromaWidth = (movie->width + 1) / 2;
    const int chromaHeight = (movie->height + 1) / 2;
    movie->frameSize = (size_t) movie->width * movie->height + 2 * (size_t) chromaWidth * chromaHeight;
    movie->planes = malloc(movie->frameSize * (movie->frames > 0 ? movie->frames : 1));
    scratch = malloc((size_t) movie->width * movie->height * 3 + 1);
    if (movie->planes == NULL || scratch == NULL) {
        throwIOException(env, "Out of memory");
        goto done;
    }
    if (vpx_codec_dec_init(&codec, vpx_codec_vp8_dx(), NULL, 0) != VPX_CODEC_OK) {
        throwIOException(env, "Cannot start the VP8 decoder");
        goto done;
    }
    codecReady = 1;

    size_t position = readLE(data + 6, 2);
    for (int index = 0; index < movie->frames; index++) {
        if (position + 12 > (size_t) length) {
            throwIOException(env, "Movie data ends early");
            goto done;
        }
        const size_t size = readLE(data + position, 4);
        position += 12;
        if (position + size > (size_t) length) {
            throwIOException(env, "Movie data ends early");
            goto done;
        }
        vpx_codec_iter_t iterator = NULL;
        const vpx_image_t *image = NULL;
        if (vpx_codec_decode(&codec, data + position, (unsigned int) size, NULL, 0) != VPX_CODEC_OK ||
            (image = vpx_codec_get_frame(&codec, &iterator)) == NULL ||
            (int) image->d_w != movie->width || (int) image->d_h != movie->height) {
            throwIOException(env, "Damaged movie frame");
            goto done;
        }
        position += size;

        uint8_t *frame = movie->planes + (size_t) index * movie->frameSize;
        copyPlane(frame, image->planes[VPX_PLANE_Y], image->stride[VPX_PLANE_Y], movie->width, movie->height);
        frame += movie->width * movie->height;
        copyPlane(frame, image->planes[VPX_PLANE_U], image->stride[VPX_PLANE_U], chromaWidth, chromaHeight);
        frame += chromaWidth * chromaHeight;
        copyPlane(frame, image->planes[VPX_PLANE_V], image->stride[VPX_PLANE_V], chromaWidth, chromaHeight);

        if (frameDecoded != NULL) {
            const jboolean goOn = (*env)->CallBooleanMethod(env, listener, frameDecoded, index, movie->frames);
            if ((*env)->ExceptionCheck(env) || !goOn) {
                goto done;
            }
        }
    }

    (*env)->SetLongField(env, self, field(env, self, "mNativeMovie"), (jlong) (intptr_t) movie);
    (*env)->SetLongField(env, self, field(env, self, "mNativeFrame"), (jlong) (intptr_t) scratch);
    movie = NULL;
    scratch = NULL;
    result = JNI_TRUE;

done:
    if (codecReady) {
        vpx_codec_destroy(&codec);
    }
    freeMovie(movie);
    free(scratch);
    (*env)->ReleaseByteArrayElements(env, array, (jbyte *) data, JNI_ABORT);
    return result;
}

JNIEXPORT void JNICALL Java_jp_valdavel_absolutesocks_movie_Movie_getFrameData(JNIEnv *env, jobject self, jint index,
                                                                               jobject buffer, jint stride)
{
    Movie *movie;
    const uint8_t *frame = getFrame(env, self, index, &movie);
    if (frame == NULL) {
        return;
    }
    uint8_t *dest = (*env)->GetDirectBufferAddress(env, buffer);
    const jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    if (dest == NULL || stride < movie->width * 3 ||
        capacity < (jlong) stride * (movie->height - 1) + movie->width * 3) {
        throwIOException(env, "Frame buffer too small");
        return;
    }
    toRGB(movie, frame, dest, stride);
}

JNIEXPORT void JNICALL Java_jp_valdavel_absolutesocks_movie_Movie_loadFrameGL20(JNIEnv *env, jobject self, jint index,
                                                                                jint yHandle, jint uvHandle)
{
    Movie *movie;
    const uint8_t *frame = getFrame(env, self, index, &movie);
    if (frame == NULL) {
        return;
    }
    glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
    glBindTexture(GL_TEXTURE_2D, (GLuint) yHandle);
    glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, movie->width, movie->height, GL_ALPHA, GL_UNSIGNED_BYTE, frame);
    /* The U plane and the V plane follow each other, so V lands below U. */
    glBindTexture(GL_TEXTURE_2D, (GLuint) uvHandle);
    glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, (movie->width + 1) / 2, 2 * ((movie->height + 1) / 2),
                    GL_ALPHA, GL_UNSIGNED_BYTE, frame + movie->width * movie->height);
}

JNIEXPORT void JNICALL Java_jp_valdavel_absolutesocks_movie_Movie_loadFrameGL11(JNIEnv *env, jobject self, jint index,
                                                                                jint textureHandle)
{
    Movie *movie;
    const uint8_t *frame = getFrame(env, self, index, &movie);
    if (frame == NULL) {
        return;
    }
    uint8_t *rgb = (uint8_t *) (intptr_t) (*env)->GetLongField(env, self, field(env, self, "mNativeFrame"));
    toRGB(movie, frame, rgb, movie->width * 3);
    glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
    glBindTexture(GL_TEXTURE_2D, (GLuint) textureHandle);
    glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, movie->width, movie->height, GL_RGB, GL_UNSIGNED_BYTE, rgb);
}

JNIEXPORT void JNICALL Java_jp_valdavel_absolutesocks_android_BitmapUtils_convertToAndroidARGB(
    JNIEnv *env, jclass cls, jint width, jint height, jobject source, jint sourceStride, jobject target,
    jint targetStride)
{
    const uint8_t *src = (*env)->GetDirectBufferAddress(env, source);
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, target);
    if (src == NULL || dst == NULL || width <= 0 || height <= 0 ||
        sourceStride < width * 3 || targetStride < width * 4 ||
        (*env)->GetDirectBufferCapacity(env, source) < (jlong) sourceStride * (height - 1) + width * 3 ||
        (*env)->GetDirectBufferCapacity(env, target) < (jlong) targetStride * (height - 1) + width * 4) {
        throwIOException(env, "Invalid bitmap buffers");
        return;
    }
    for (int y = 0; y < height; y++) {
        const uint8_t *in = src + (size_t) y * sourceStride;
        uint8_t *out = dst + (size_t) y * targetStride;
        for (int x = 0; x < width; x++) {
            out[x * 4] = in[x * 3];
            out[x * 4 + 1] = in[x * 3 + 1];
            out[x * 4 + 2] = in[x * 3 + 2];
            out[x * 4 + 3] = 0xFF;
        }
    }
}
