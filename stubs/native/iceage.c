/*
 * Stand-in for the game library (EditionConstants.GAME_LIB_NAME, "iceAge"), the native game that
 * this Java side hosts. It holds every native method that the Java code declares and does no game
 * work: each call prints one line with its name and arguments (strings, numbers, booleans, and the
 * length of arrays). The launch and "initialized" answer true; native Back answers false, so the
 * Java side handles Back itself. Only a test that sets the system property iceAge.launchFails to
 * true makes the launch answer false.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FN(cls, name) JNICALL Java_com_bravador_dinhunter_##cls##_##name
#define RENDERER(name) FN(DinHunterRenderer, name)
#define MANAGER(cls, name) JNICALL Java_com_bravador_dinhunter_managers_##cls##_##name

#include <stdarg.h>

/* Prints one line through Java's System.out, so that it keeps its place among the app's output. */
static void say(JNIEnv *env, const char *format, ...) __attribute__((format(printf, 2, 3)));

static void say(JNIEnv *env, const char *format, ...)
{
	char line[4096];
	va_list args;
	va_start(args, format);
	int used = snprintf(line, sizeof line, "[iceAge] ");
	vsnprintf(line + used, sizeof line - used, format, args);
	va_end(args);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* A Java string as UTF-8 for printing; "null" for a null reference. */
typedef struct { JNIEnv *env; jstring string; const char *chars; } text;

static text open_text(JNIEnv *env, jstring string)
{
	text t = { env, string, string ? (*env)->GetStringUTFChars(env, string, NULL) : "null" };
	return t;
}

static void close_text(text *t)
{
	if (t->string)
		(*t->env)->ReleaseStringUTFChars(t->env, t->string, t->chars);
}

#define B(v) ((v) ? "true" : "false")

static void say_strings(JNIEnv *env, const char *name, int count, jstring *strings)
{
	char line[4096];
	int used = snprintf(line, sizeof line, "%s(", name);
	for (int i = 0; i < count && used < (int) sizeof line; i++) {
		text t = open_text(env, strings[i]);
		used += snprintf(line + used, sizeof line - used, "%s\"%s\"", i ? ", " : "", t.chars);
		close_text(&t);
	}
	say(env, "%s)", line);
}


/* DinHunterAndroid */

static jboolean launch_fails(JNIEnv *env)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "iceAge.launchFails"));
	text t = open_text(env, value);
	jboolean fails = value != NULL && strcmp(t.chars, "true") == 0;
	close_text(&t);
	return fails;
}

jboolean FN(DinHunterAndroid, nativeApplicationDidFinishLaunching)(JNIEnv *env, jclass cls, jobject activity, jobject managers,
	jstring externalStoragePath, jstring apkPath, jstring filesPath, jstring expansionPath, jboolean largeScreen, jboolean isGooglePlay)
{
	jstring paths[] = { externalStoragePath, apkPath, filesPath, expansionPath };
	say_strings(env, "nativeApplicationDidFinishLaunching", 4, paths);
	jboolean launched = !launch_fails(env);
	say(env, "  largeScreen: %s, isGooglePlayVersion: %s -> %s", B(largeScreen), B(isGooglePlay), B(launched));
	return launched;
}

void FN(DinHunterAndroid, nativeSetWindowSafeInsets)(JNIEnv *env, jobject self, jint top, jint bottom, jint left, jint right)
{
	say(env, "nativeSetWindowSafeInsets(%d, %d, %d, %d)", top, bottom, left, right);
}

void FN(DinHunterAndroid, nativeMoveToForeground)(JNIEnv *env, jobject self) { say(env, "nativeMoveToForeground()"); }
void FN(DinHunterAndroid, nativeMoveToBackground)(JNIEnv *env, jobject self) { say(env, "nativeMoveToBackground()"); }
void FN(DinHunterAndroid, nativeResume)(JNIEnv *env, jobject self) { say(env, "nativeResume()"); }
void FN(DinHunterAndroid, nativePause)(JNIEnv *env, jobject self) { say(env, "nativePause()"); }
void FN(DinHunterAndroid, nativeStart)(JNIEnv *env, jobject self) { say(env, "nativeStart()"); }
void FN(DinHunterAndroid, nativeStop)(JNIEnv *env, jobject self) { say(env, "nativeStop()"); }
void FN(DinHunterAndroid, nativeDestroy)(JNIEnv *env, jobject self) { say(env, "nativeDestroy()"); }
void FN(DinHunterAndroid, nativeShowOfflineNotification)(JNIEnv *env, jobject self) { say(env, "nativeShowOfflineNotification()"); }

jboolean FN(DinHunterAndroid, nativeOnBackPressed)(JNIEnv *env, jobject self)
{
	say(env, "nativeOnBackPressed() -> false");
	return JNI_FALSE;
}

jboolean FN(DinHunterAndroid, isNativeAppInitialized)(JNIEnv *env, jobject self)
{
	say(env, "isNativeAppInitialized() -> true");
	return JNI_TRUE;
}

/* DinHunterRenderer */

void RENDERER(nativeSurfaceDestroyed)(JNIEnv *env, jobject self) { say(env, "nativeSurfaceDestroyed()"); }
void RENDERER(nativeOnTouchesBegan)(JNIEnv *env, jobject self) { say(env, "nativeOnTouchesBegan()"); }
void RENDERER(nativeOnTouchesMoved)(JNIEnv *env, jobject self) { say(env, "nativeOnTouchesMoved()"); }
void RENDERER(nativeOnTouchesEnd)(JNIEnv *env, jobject self) { say(env, "nativeOnTouchesEnd()"); }
void RENDERER(nativeOnTouchesCancel)(JNIEnv *env, jobject self) { say(env, "nativeOnTouchesCancel()"); }
void RENDERER(nativeDrawFrame)(JNIEnv *env, jobject self) { say(env, "nativeDrawFrame()"); }

void RENDERER(nativePushTouchEvent)(JNIEnv *env, jobject self, jfloat x, jfloat y)
{
	say(env, "nativePushTouchEvent(%g, %g)", x, y);
}

void RENDERER(nativeCreateFramebuffer)(JNIEnv *env, jobject self, jint width, jint height)
{
	say(env, "nativeCreateFramebuffer(%d, %d)", width, height);
}

void RENDERER(nativeResize)(JNIEnv *env, jobject self, jint width, jint height)
{
	say(env, "nativeResize(%d, %d)", width, height);
}

/* NetworkStateManager */

void MANAGER(NetworkStateManager, nativeOnNetworkStateChanged)(JNIEnv *env, jobject self, jboolean isConnected)
{
	say(env, "nativeOnNetworkStateChanged(%s)", B(isConnected));
}

/* DifferentFeaturesManager */

void MANAGER(DifferentFeaturesManager, GalleryShowFailed)(JNIEnv *env, jobject self) { say(env, "GalleryShowFailed()"); }

/* GameServicesManager */

void MANAGER(GameServicesManager, nativeOnUserInitiatedSignIn)(JNIEnv *env, jobject self, jboolean isSignedIn)
{
	say(env, "nativeOnUserInitiatedSignIn(%s)", B(isSignedIn));
}

void MANAGER(GameServicesManager, nativeOnSocialButtonPressed)(JNIEnv *env, jobject self) { say(env, "nativeOnSocialButtonPressed()"); }

void MANAGER(GameServicesManager, nativeOnAchievementsDataLoaded)(JNIEnv *env, jobject self, jobjectArray achievements)
{
	say(env, "nativeOnAchievementsDataLoaded(%d achievements)", achievements ? (*env)->GetArrayLength(env, achievements) : 0);
}

/* GamesCloudManager */

void MANAGER(GamesCloudManager, onSnapshotLoaded)(JNIEnv *env, jobject self, jstring contents)
{
	say_strings(env, "onSnapshotLoaded", 1, &contents);
}

void MANAGER(GamesCloudManager, onLoadSnapshotFailed)(JNIEnv *env, jobject self, jint code) { say(env, "onLoadSnapshotFailed(%d)", code); }
void MANAGER(GamesCloudManager, onSnapshotSaved)(JNIEnv *env, jobject self) { say(env, "onSnapshotSaved()"); }
void MANAGER(GamesCloudManager, onSaveSnapshotFailed)(JNIEnv *env, jobject self, jint code) { say(env, "onSaveSnapshotFailed(%d)", code); }

/* purchases.PurchaseManager */

#define PURCHASES(name) MANAGER(purchases_PurchaseManager, name)

void PURCHASES(nativeOnProductDetailsReceived)(JNIEnv *env, jclass cls, jstring productId, jstring name, jstring description,
	jstring title, jstring formattedPrice, jlong priceAmountMicros, jstring priceCurrencyCode)
{
	jstring strings[] = { productId, name, description, title, formattedPrice, priceCurrencyCode };
	say_strings(env, "nativeOnProductDetailsReceived", 6, strings);
	say(env, "  priceAmountMicros: %lld", (long long) priceAmountMicros);
}

void PURCHASES(nativeOnProductPurchaseUpdated)(JNIEnv *env, jclass cls, jstring productId, jint quantity, jint purchaseState,
	jstring orderId, jstring purchaseToken, jstring originalJson, jstring signature, jlong purchaseTime,
	jstring obfuscatedAccountId, jstring obfuscatedProfileId, jboolean isAcknowledged)
{
	jstring strings[] = { productId, orderId, purchaseToken, originalJson, signature, obfuscatedAccountId, obfuscatedProfileId };
	say_strings(env, "nativeOnProductPurchaseUpdated", 7, strings);
	say(env, "  quantity: %d, purchaseState: %d, purchaseTime: %lld, isAcknowledged: %s",
		quantity, purchaseState, (long long) purchaseTime, B(isAcknowledged));
}

void PURCHASES(nativeOnProductConsumeOrAcknowledgeFinished)(JNIEnv *env, jclass cls, jstring productId, jstring purchaseToken, jboolean isSuccess)
{
	jstring strings[] = { productId, purchaseToken };
	say_strings(env, "nativeOnProductConsumeOrAcknowledgeFinished", 2, strings);
	say(env, "  isSuccess: %s", B(isSuccess));
}

void PURCHASES(nativeOnPurchaseCanceled)(JNIEnv *env, jclass cls, jstring productId)
{
	say_strings(env, "nativeOnPurchaseCanceled", 1, &productId);
}

void PURCHASES(nativeOnPurchaseFailed)(JNIEnv *env, jclass cls, jstring productId, jint errorCode)
{
	say_strings(env, "nativeOnPurchaseFailed", 1, &productId);
	say(env, "  errorCode: %d", errorCode);
}

/* ads.ApplovinManager */

#define ADS(name) MANAGER(ads_ApplovinManager, name)


void ADS(nativeOnInitializationFinished)(JNIEnv *env, jclass cls, jboolean result) { say(env, "nativeOnInitializationFinished(%s)", B(result)); }
void ADS(nativeOnShowCMPForExistingUsersFinished)(JNIEnv *env, jclass cls, jboolean isShown) { say(env, "nativeOnShowCMPForExistingUsersFinished(%s)", B(isShown)); }
void ADS(nativeOnRewardedVideoFailedToLoad)(JNIEnv *env, jclass cls) { say(env, "nativeOnRewardedVideoFailedToLoad()"); }
void ADS(nativeOnInterstitialFailedToLoad)(JNIEnv *env, jclass cls) { say(env, "nativeOnInterstitialFailedToLoad()"); }

void ADS(nativeOnRewardedVideoLoaded)(JNIEnv *env, jclass cls, jstring networkName, jstring creativeId)
{
	jstring strings[] = { networkName, creativeId };
	say_strings(env, "nativeOnRewardedVideoLoaded", 2, strings);
}

void ADS(nativeOnInterstitialLoaded)(JNIEnv *env, jclass cls, jstring networkName, jstring creativeId)
{
	jstring strings[] = { networkName, creativeId };
	say_strings(env, "nativeOnInterstitialLoaded", 2, strings);
}

#define AD_EVENT(name) \
	void ADS(name)(JNIEnv *env, jclass cls, jstring placement, jstring networkName, jstring creativeId) \
	{ \
		jstring strings[] = { placement, networkName, creativeId }; \
		say_strings(env, #name, 3, strings); \
	}

AD_EVENT(nativeOnRewardedVideoDisplayed)
AD_EVENT(nativeOnRewardedVideoDisplayFailed)
AD_EVENT(nativeOnRewardedVideoHidden)
AD_EVENT(nativeOnInterstitialDisplayed)
AD_EVENT(nativeOnInterstitialDisplayFailed)
AD_EVENT(nativeOnInterstitialHidden)
AD_EVENT(nativeOnInterstitialClicked)

void ADS(nativeOnRewardedVideoUserRewarded)(JNIEnv *env, jclass cls, jstring placement, jstring networkName, jstring creativeId,
	jint amount, jstring label)
{
	jstring strings[] = { placement, networkName, creativeId, label };
	say_strings(env, "nativeOnRewardedVideoUserRewarded", 4, strings);
	say(env, "  amount: %d", amount);
}
