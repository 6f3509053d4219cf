/*
 * Stand-in for the engine's native core, libgame_library. It holds every native method that the
 * Java side declares and reports each call to com.talrolio.engine.stub.EngineCalls as one line:
 * the method's name, then its arguments (an array as its length). It keeps the bytes handed to
 * nativeIFStream and gives them back through nativeOFStreamSize/Read, as the engine saves what it
 * loaded; nativeTextureFromStringCallback answers whether the buffer holds
 * bitmapWidth*bitmapHeight*4 bytes; Back, Menu and the landscape question answer false.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define B(v) ((v) ? "true" : "false")

static jbyte *stream_ = NULL;
static jsize streamSize_ = 0;

static void report(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof(line), format, args);
	va_end(args);
	jclass calls = (*env)->FindClass(env, "com/talrolio/engine/stub/EngineCalls");
	jmethodID method = (*env)->GetStaticMethodID(env, calls, "report", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticVoidMethod(env, calls, method, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, calls);
}

/* Reports a call whose one argument is a string. */
static void reportString(JNIEnv *env, const char *format, jstring value)
{
	const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	report(env, format, chars ? chars : "null");
	if (chars)
		(*env)->ReleaseStringUTFChars(env, value, chars);
}

static jsize length(JNIEnv *env, jarray array)
{
	return array ? (*env)->GetArrayLength(env, array) : 0;
}

/* libActivity */

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_libActivity_nativeHandleAlertOption(JNIEnv *env, jclass c, jint option)
{
	report(env, "nativeHandleAlertOption %d", option);
}

JNIEXPORT jboolean JNICALL Java_com_talrolio_engine_library_libActivity_nativeHandleBack(JNIEnv *env, jobject o)
{
	report(env, "nativeHandleBack");
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrolio_engine_library_libActivity_nativeHandleMenu(JNIEnv *env, jobject o)
{
	report(env, "nativeHandleMenu");
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_libActivity_nativeIFStream(JNIEnv *env, jclass c, jbyteArray data, jint size)
{
	report(env, "nativeIFStream %d %d", length(env, data), size);
	free(stream_);
	stream_ = malloc(size > 0 ? size : 1);
	streamSize_ = size > 0 ? size : 0;
	if (streamSize_ > 0)
		(*env)->GetByteArrayRegion(env, data, 0, streamSize_, stream_);
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_libActivity_nativeInit(JNIEnv *env, jobject o)
{
	report(env, "nativeInit");
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_libActivity_nativeOFStreamRead(JNIEnv *env, jclass c, jbyteArray data)
{
	report(env, "nativeOFStreamRead %d", length(env, data));
	jsize count = length(env, data) < streamSize_ ? length(env, data) : streamSize_;
	if (count > 0)
		(*env)->SetByteArrayRegion(env, data, 0, count, stream_);
}

JNIEXPORT jint JNICALL Java_com_talrolio_engine_library_libActivity_nativeOFStreamSize(JNIEnv *env, jclass c)
{
	report(env, "nativeOFStreamSize");
	return streamSize_;
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_libActivity_nativeTextureData(JNIEnv *env, jclass c, jintArray pixels, jint width, jint height, jint bytePerPixel)
{
	report(env, "nativeTextureData %d %d %d %d", length(env, pixels), width, height, bytePerPixel);
}

JNIEXPORT jboolean JNICALL Java_com_talrolio_engine_library_libActivity_nativeTextureFromStringCallback(JNIEnv *env, jclass c, jbyteArray pixels, jint stringWidth, jint stringHeight, jint bitmapWidth, jint bitmapHeight)
{
	report(env, "nativeTextureFromStringCallback %d %d %d %d %d", length(env, pixels), stringWidth, stringHeight, bitmapWidth, bitmapHeight);
	return length(env, pixels) == bitmapWidth * bitmapHeight * 4;
}

JNIEXPORT jboolean JNICALL Java_com_talrolio_engine_library_libActivity_nativeDoesPreferLandscape(JNIEnv *env, jobject o)
{
	report(env, "nativeDoesPreferLandscape");
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_libActivity_nativePassFlags(JNIEnv *env, jobject o, jstring flags)
{
	reportString(env, "nativePassFlags %s", flags);
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_libActivity_nativeSetOrientationDegrees(JNIEnv *env, jobject o, jint deg)
{
	report(env, "nativeSetOrientationDegrees %d", deg);
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_libActivity_nativeDone(JNIEnv *env, jobject o)
{
	report(env, "nativeDone");
}

/* EngineRenderer */

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_EngineRenderer_nativeSurfaceCreated(JNIEnv *env, jclass c)
{
	report(env, "nativeSurfaceCreated");
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_EngineRenderer_nativeSurfaceChanged(JNIEnv *env, jclass c, jint width, jint height)
{
	report(env, "nativeSurfaceChanged %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_EngineRenderer_nativeDrawFrame(JNIEnv *env, jclass c)
{
	report(env, "nativeDrawFrame");
}

/* InputManager */

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_InputManager_nativeTouch(JNIEnv *env, jclass c, jint action, jint pointerId, jfloat x, jfloat y)
{
	report(env, "nativeTouch %d %d %g %g", action, pointerId, x, y);
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_InputManager_nativeKey(JNIEnv *env, jclass c, jint keyCode, jboolean down)
{
	report(env, "nativeKey %d %s", keyCode, B(down));
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_InputManager_nativeAccelerometer(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{
	report(env, "nativeAccelerometer %g %g %g", x, y, z);
}

/* AudioSystem */

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_AudioSystem_nativeSoundLevel(JNIEnv *env, jclass c, jfloat value)
{
	report(env, "nativeSoundLevel %g", value);
}

/* PurchaseManager */

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_PurchaseManager_nativeQueryItemListDone(JNIEnv *env, jclass c, jboolean success)
{
	report(env, "nativeQueryItemListDone %s", B(success));
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_PurchaseManager_nativePurchaseResponse(JNIEnv *env, jclass c, jstring itemID, jboolean success)
{
	const char *chars = itemID ? (*env)->GetStringUTFChars(env, itemID, NULL) : NULL;
	report(env, "nativePurchaseResponse %s %s", chars ? chars : "null", B(success));
	if (chars)
		(*env)->ReleaseStringUTFChars(env, itemID, chars);
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_PurchaseManager_nativeRestorePurchase(JNIEnv *env, jclass c, jstring itemID)
{
	reportString(env, "nativeRestorePurchase %s", itemID);
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_PurchaseManager_nativeRestoreDone(JNIEnv *env, jclass c, jboolean success)
{
	report(env, "nativeRestoreDone %s", B(success));
}

/* OnlineManager */

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_OnlineManager_nativeLeaderboardAddEntry(JNIEnv *env, jclass c, jint rank, jstring userDisplayName, jint score, jboolean isLoggedInUser, jint requestID)
{
	const char *chars = userDisplayName ? (*env)->GetStringUTFChars(env, userDisplayName, NULL) : NULL;
	report(env, "nativeLeaderboardAddEntry %d %s %d %s %d", rank, chars ? chars : "null", score, B(isLoggedInUser), requestID);
	if (chars)
		(*env)->ReleaseStringUTFChars(env, userDisplayName, chars);
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_OnlineManager_nativeLeaderboardFinished(JNIEnv *env, jclass c, jboolean success, jint requestID)
{
	report(env, "nativeLeaderboardFinished %s %d", B(success), requestID);
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_OnlineManager_nativeLoadFromCloudNoDataCallback(JNIEnv *env, jclass c, jboolean success)
{
	report(env, "nativeLoadFromCloudNoDataCallback %s", B(success));
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_OnlineManager_nativeLoadFromCloudWithDataCallback(JNIEnv *env, jclass c, jboolean success, jbyteArray data)
{
	report(env, "nativeLoadFromCloudWithDataCallback %s %d", B(success), length(env, data));
}

/* AdvertManager */

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_AdvertManager_nativeInterstitialClosedResponse(JNIEnv *env, jclass c)
{
	report(env, "nativeInterstitialClosedResponse");
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_AdvertManager_nativeInterstitialLoadResponse(JNIEnv *env, jclass c, jboolean loadResponse)
{
	report(env, "nativeInterstitialLoadResponse %s", B(loadResponse));
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_AdvertManager_nativeInterstitialStartingToDisplayResponse(JNIEnv *env, jclass c)
{
	report(env, "nativeInterstitialStartingToDisplayResponse");
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_AdvertManager_nativeVideoCachedResponse(JNIEnv *env, jclass c)
{
	report(env, "nativeVideoCachedResponse");
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_AdvertManager_nativeVideoClosedResponse(JNIEnv *env, jclass c, jboolean userChoseToWatchAd)
{
	report(env, "nativeVideoClosedResponse %s", B(userChoseToWatchAd));
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_AdvertManager_nativeVideoCompletedResponse(JNIEnv *env, jclass c)
{
	report(env, "nativeVideoCompletedResponse");
}

JNIEXPORT void JNICALL Java_com_talrolio_engine_library_AdvertManager_nativeVideoStartingResponse(JNIEnv *env, jclass c)
{
	report(env, "nativeVideoStartingResponse");
}
