/*
 * Stand-in for the device's EGL driver, the native side of com.google.android.gles_jni.EGLImpl,
 * which Robolectric's host lacks (EGLImpl comes to the GL view through javax.microedition.khronos,
 * which Robolectric leaves to the JVM's own class loader, so only a JNI library can serve it).
 * It holds only what the GL view asks before a surface exists: a default display that offers
 * one OpenGL ES 2 configuration with a 24-bit depth buffer, and, as a driver does, answers config
 * queries only once the display is initialized. DeviceRunner loads it.
 */
#include <jni.h>

#define EGL(name) JNICALL Java_com_google_android_gles_1jni_EGLImpl_##name

void EGL(_1nativeClassInit)(JNIEnv *env, jclass cls)
{
}

jlong EGL(_1eglGetDisplay)(JNIEnv *env, jobject self, jobject nativeDisplay)
{
	return 1; /* the default display */
}

static int initialized;

jboolean EGL(eglInitialize)(JNIEnv *env, jobject self, jobject display, jintArray majorMinor)
{
	jint version[2] = { 1, 4 };
	if (majorMinor != NULL)
		(*env)->SetIntArrayRegion(env, majorMinor, 0, 2, version);
	initialized = 1;
	return JNI_TRUE;
}

jboolean EGL(eglChooseConfig)(JNIEnv *env, jobject self, jobject display, jintArray attributes, jobjectArray configs,
	jint configSize, jintArray numConfig)
{
	if (!initialized)
		return JNI_FALSE; /* EGL_NOT_INITIALIZED */
	jint one = 1;
	(*env)->SetIntArrayRegion(env, numConfig, 0, 1, &one);
	return JNI_TRUE;
}

/* The GL context that EGLImpl creates at once, before any GL call */
void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass cls)
{
}
