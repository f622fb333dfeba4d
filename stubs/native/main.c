/*
 * Stand-in for the native engine (libmain.so), which is not part of this repository. It implements
 * every native method of the Java side; each call is logged through android.util.Log under the tag
 * "KDEngine" with its arguments, and answers plainly: it runs no game.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define TAG "KDEngine"

/* A Java string's UTF-8 copy, or "null"; free with release(). */
static char *text(JNIEnv *env, jobject value)
{
	if (value == NULL)
		return strdup("null");
	jstring string;
	jclass arrayClass = (*env)->FindClass(env, "[Ljava/lang/Object;");
	if ((*env)->IsInstanceOf(env, value, arrayClass)) {
		jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
		jmethodID toString = (*env)->GetStaticMethodID(env, arrays, "toString", "([Ljava/lang/Object;)Ljava/lang/String;");
		string = (jstring)(*env)->CallStaticObjectMethod(env, arrays, toString, value);
	}
	else {
		jclass strings = (*env)->FindClass(env, "java/lang/String");
		jmethodID valueOf = (*env)->GetStaticMethodID(env, strings, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
		string = (jstring)(*env)->CallStaticObjectMethod(env, strings, valueOf, value);
	}
	const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, string, chars);
	return copy;
}

static void release(char *a, char *b)
{
	free(a);
	free(b);
}

static void engine_log(JNIEnv *env, const char *format, ...)
{
	char message[4096];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, TAG);
	jstring text = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticIntMethod(env, log, info, tag, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, text);
}

/* Logs a call with no argument, or with one object argument. */
#define LOG0(name) engine_log(env, "%s()", name)
#define LOG1(name, value) do { char *a_ = text(env, value); engine_log(env, "%s(%s)", name, a_); release(a_, NULL); } while (0)
#define LOGH(name, handle) engine_log(env, "%s(%lld)", name, (long long)(handle))

/* KDActivity and the activities */

JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_onCreateNative(JNIEnv *env, jobject self, jobjectArray args) { LOG1("onCreateNative", args); }
JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_onDestroyNative(JNIEnv *env, jobject self) { LOG0("onDestroyNative"); }
JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_onPauseNative(JNIEnv *env, jobject self) { LOG0("onPauseNative"); }
JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_onResumeNative(JNIEnv *env, jobject self) { LOG0("onResumeNative"); }

JNIEXPORT void JNICALL Java_com_g5e_homicidesquadlapg_android_MainActivity_nativeOnActivityResult(JNIEnv *env, jclass cls, jobject activity, jint requestCode, jint resultCode, jobject intent)
{
	char *a = text(env, intent);
	engine_log(env, "nativeOnActivityResult(%d, %d, %s)", requestCode, resultCode, a);
	release(a, NULL);
}

JNIEXPORT void JNICALL Java_com_g5e_homicidesquadlapg_android_MainActivityBase_nativeOnDismissSplash(JNIEnv *env, jclass cls, jobject activity) { LOG0("nativeOnDismissSplash"); }

/* KDNativeContext and KDUtils */

JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_kdInitNative(JNIEnv *env, jobject self) { LOG0("kdInitNative"); }
JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_kdShutdownNative(JNIEnv *env, jobject self) { LOG0("kdShutdownNative"); }
JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_kdDisplayChanged(JNIEnv *env, jobject self) { LOG0("kdDisplayChanged"); }

JNIEXPORT jint JNICALL Java_com_g5e_KDNativeContext_kdSetenvNative(JNIEnv *env, jobject self, jstring key, jstring value)
{
	char *k = text(env, key), *v = text(env, value);
	engine_log(env, "kdSetenvNative(%s, %s)", k, v);
	setenv(k, v, 1);
	release(k, v);
	return 0;
}

/* Opens an asset: a relative path lies under src/main/assets of the working directory. */
JNIEXPORT jint JNICALL Java_com_g5e_KDNativeContext_kdOpenAssetFd(JNIEnv *env, jobject self, jstring path, jlongArray offsetLength)
{
	char *p = text(env, path);
	char file[4096];
	snprintf(file, sizeof file, p[0] == '/' ? "%s" : "src/main/assets/%s", p);
	int fd = open(file, O_RDONLY);
	struct stat info;
	if (fd != -1 && fstat(fd, &info) == 0) {
		jlong values[2] = { 0, (jlong)info.st_size };
		(*env)->SetLongArrayRegion(env, offsetLength, 0, 2, values);
	}
	engine_log(env, "kdOpenAssetFd(%s) = %d", p, fd);
	release(p, NULL);
	return fd;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_kdOpenURL_1done(JNIEnv *env, jobject self, jlong callback, jint status)
{
	engine_log(env, "kdOpenURL_done(%lld, %d)", (long long)callback, status);
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_kdShowMessageNative(JNIEnv *env, jobject self, jlong callback, jint result)
{
	engine_log(env, "kdShowMessageNative(%lld, %d)", (long long)callback, result);
}

JNIEXPORT jstring JNICALL Java_com_g5e_KDUtils_getLocalized(JNIEnv *env, jclass cls, jstring key)
{
	LOG1("getLocalized", key);
	return key;
}

/* Dispatch */

JNIEXPORT void JNICALL Java_com_g5e_KDDispatchQueue_00024NativeWorkItem_invoke(JNIEnv *env, jclass cls, jlong context, jlong function)
{
	engine_log(env, "invoke(%lld, %lld)", (long long)context, (long long)function);
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeDispatchSource_nativePushData(JNIEnv *env, jobject self, jlong data)
{
	char *source = text(env, (*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, self),
		(*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"), "getSimpleName", "()Ljava/lang/String;")));
	engine_log(env, "PushData(%s, %lld)", source, (long long)data);
	release(source, NULL);
}

/* Stores: the request's product, state and error */

static char *call_text(JNIEnv *env, jobject object, const char *method)
{
	jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, object), method, "()Ljava/lang/String;");
	return text(env, (*env)->CallObjectMethod(env, object, id));
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeStore_OnRequestStateChanged(JNIEnv *env, jobject self, jobject request)
{
	char *product = call_text(env, request, "GetProductID");
	char *error = call_text(env, request, "GetLocalizedError");
	jint state = (*env)->CallIntMethod(env, request, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, request), "GetState", "()I"));
	engine_log(env, "OnRequestStateChanged(%s, %d, %s)", product, state, error);
	release(product, error);
}

JNIEXPORT jboolean JNICALL Java_com_g5e_google_KDStoreBase_ValidateBilling(JNIEnv *env, jclass cls, jstring action)
{
	LOG1("ValidateBilling", action);
	const char *chars = (*env)->GetStringUTFChars(env, action, NULL);
	jboolean valid = strcmp(chars, "com.android.vending.billing.InAppBillingService.BIND") == 0;
	(*env)->ReleaseStringUTFChars(env, action, chars);
	return valid;
}

/* Windows */

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWindow_nativeOnSurfaceDestroyed(JNIEnv *env, jclass cls, jlong handle) { LOGH("nativeOnSurfaceDestroyed", handle); }

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWindow_nativeOnFocusChanged(JNIEnv *env, jclass cls, jlong handle, jboolean hasFocus)
{
	engine_log(env, "nativeOnFocusChanged(%lld, %d)", (long long)handle, hasFocus);
}

static jboolean motion(JNIEnv *env, const char *name, jlong handle, jobject event)
{
	char *e = text(env, event);
	engine_log(env, "%s(%lld, %s)", name, (long long)handle, e);
	release(e, NULL);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_nativeOnPointerEvent(JNIEnv *env, jclass cls, jlong handle, jobject event) { return motion(env, "nativeOnPointerEvent", handle, event); }
JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_nativeOnJoystickEvent(JNIEnv *env, jclass cls, jlong handle, jobject event) { return motion(env, "nativeOnJoystickEvent", handle, event); }

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_nativeOnKeyEvent(JNIEnv *env, jclass cls, jlong handle, jint action, jint keyCode, jobject event)
{
	engine_log(env, "nativeOnKeyEvent(%lld, %d, %d)", (long long)handle, action, keyCode);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_nativeOnGamepadEvent(JNIEnv *env, jclass cls, jlong handle, jint action, jint keyCode, jobject event)
{
	engine_log(env, "nativeOnGamepadEvent(%lld, %d, %d)", (long long)handle, action, keyCode);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_nativeOnCharEvent(JNIEnv *env, jclass cls, jlong handle, jint charCode, jobject event)
{
	engine_log(env, "nativeOnCharEvent(%lld, %d)", (long long)handle, charCode);
	return JNI_FALSE;
}

static jlong s_SplashHandle;

JNIEXPORT jlong JNICALL Java_com_g5e_KDNativeWebWindow_extendSplash(JNIEnv *env, jclass cls)
{
	engine_log(env, "extendSplash() = %lld", (long long)++s_SplashHandle);
	return s_SplashHandle;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_dismissSplash(JNIEnv *env, jclass cls, jlong handle) { LOGH("dismissSplash", handle); }

/* A placeholder close image: one solid square of 32 pixels per density unit. */
JNIEXPORT jobject JNICALL Java_com_g5e_KDNativeWebWindow_getClosePng(JNIEnv *env, jclass cls, jint density)
{
	engine_log(env, "getClosePng(%d)", density);
	jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jobject argb = (*env)->GetStaticObjectField(env, config, (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	jobject image = (*env)->CallStaticObjectMethod(env, bitmap,
		(*env)->GetStaticMethodID(env, bitmap, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
		32 * density, 32 * density, argb);
	(*env)->CallVoidMethod(env, image, (*env)->GetMethodID(env, bitmap, "eraseColor", "(I)V"), (jint)0xFFC0C0C0);
	return image;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_handlePageStarted(JNIEnv *env, jclass cls, jlong handle) { LOGH("handlePageStarted", handle); }
JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_handlePageFinished(JNIEnv *env, jclass cls, jlong handle) { LOGH("handlePageFinished", handle); }

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_handleReceivedError(JNIEnv *env, jclass cls, jlong handle, jstring message)
{
	char *m = text(env, message);
	engine_log(env, "handleReceivedError(%lld, %s)", (long long)handle, m);
	release(m, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWebWindow_handleUrlLoad(JNIEnv *env, jclass cls, jlong handle, jstring url)
{
	char *u = text(env, url);
	engine_log(env, "handleUrlLoad(%lld, %s)", (long long)handle, u);
	release(u, NULL);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_onScriptResult(JNIEnv *env, jobject self, jlong callback, jstring result)
{
	char *r = text(env, result);
	engine_log(env, "onScriptResult(%lld, %s)", (long long)callback, r);
	release(r, NULL);
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_notify(JNIEnv *env, jobject self, jstring json) { LOG1("notify", json); }

JNIEXPORT void JNICALL Java_com_g5e_KDNativeVideoWindow_kdHandlePlaybackFinished(JNIEnv *env, jclass cls, jlong handle) { LOGH("kdHandlePlaybackFinished", handle); }
JNIEXPORT void JNICALL Java_com_g5e_KDNativeVideoWindow_kdHandleError(JNIEnv *env, jclass cls, jlong handle) { LOGH("kdHandleError", handle); }

/* com.g5e.pgpl */

JNIEXPORT void JNICALL Java_com_g5e_pgpl_Facebook_CallbackLogin(JNIEnv *env, jobject self, jint result) { engine_log(env, "CallbackLogin(%d)", result); }

JNIEXPORT void JNICALL Java_com_g5e_pgpl_Facebook_CallbackDialog(JNIEnv *env, jobject self, jint result, jobjectArray data)
{
	char *d = text(env, data);
	engine_log(env, "CallbackDialog(%d, %s)", result, d);
	release(d, NULL);
}

JNIEXPORT void JNICALL Java_com_g5e_pgpl_GeoLocation_CallbackGetPosition(JNIEnv *env, jobject self, jint result, jfloat latitude, jfloat longitude)
{
	engine_log(env, "CallbackGetPosition(%d, %g, %g)", result, latitude, longitude);
}

JNIEXPORT void JNICALL Java_com_g5e_pgpl_PhotoHelper_OnPictureTaken(JNIEnv *env, jobject self, jbyteArray bytes)
{
	jsize length = (*env)->GetArrayLength(env, bytes);
	jbyte head[2] = { 0, 0 };
	if (length >= 2)
		(*env)->GetByteArrayRegion(env, bytes, 0, 2, head);
	engine_log(env, "OnPictureTaken(%d bytes, %02X%02X)", length, (unsigned char)head[0], (unsigned char)head[1]);
}

JNIEXPORT void JNICALL Java_com_g5e_pgpl_SmartLock_CallbackRead(JNIEnv *env, jobject self, jint code, jobjectArray data)
{
	char *d = text(env, data);
	engine_log(env, "CallbackRead(%d, %s)", code, d);
	release(d, NULL);
}

JNIEXPORT void JNICALL Java_com_g5e_pgpl_SmartLock_CallbackSave(JNIEnv *env, jobject self, jint code) { engine_log(env, "CallbackSave(%d)", code); }
JNIEXPORT void JNICALL Java_com_g5e_pgpl_SmartLock_CallbackDelete(JNIEnv *env, jobject self, jint code) { engine_log(env, "CallbackDelete(%d)", code); }
JNIEXPORT void JNICALL Java_com_g5e_pgpl_Util_OnPushReceived(JNIEnv *env, jobject self, jstring data) { LOG1("OnPushReceived", data); }

/* com.g5e.xpromo */

JNIEXPORT void JNICALL Java_com_g5e_xpromo_DeeplinkReporter_handleOpenURL(JNIEnv *env, jclass cls, jstring url) { LOG1("handleOpenURL", url); }
JNIEXPORT void JNICALL Java_com_g5e_xpromo_PushwooshBloatware_gotHardwareID(JNIEnv *env, jobject self, jstring id) { LOG1("gotHardwareID", id); }
JNIEXPORT void JNICALL Java_com_g5e_xpromo_IsolatedHelperService_nativeCreate(JNIEnv *env, jobject self) { LOG0("nativeCreate"); }
JNIEXPORT void JNICALL Java_com_g5e_xpromo_IsolatedHelperService_nativeDestroy(JNIEnv *env, jobject self) { LOG0("nativeDestroy"); }

JNIEXPORT jstring JNICALL Java_com_g5e_xpromo_IsolatedHelperService_00024Impl_getPlaygroundJson(JNIEnv *env, jobject self)
{
	LOG0("getPlaygroundJson");
	return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_xpromo_IsolatedHelperService_00024Impl_sendReport(JNIEnv *env, jobject self, jstring clientId, jstring post)
{
	char *c = text(env, clientId), *p = text(env, post);
	engine_log(env, "sendReport(%s, %s)", c, p);
	release(c, p);
	return JNI_TRUE;
}
