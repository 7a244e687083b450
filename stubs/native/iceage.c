/*
 * Stand-in for the game library (EditionConstants.GAME_LIB_NAME, "iceAge"), the native game that
 * this Java side hosts. It holds every native method that the Java code declares and does no game
 * work: each call prints one line with its name and arguments (strings, numbers, booleans, and the
 * length of arrays). The launch and "initialized" answer true; native Back answers false, so the
 * Java side handles Back itself.
 */
#include <jni.h>
#include <stdio.h>

#define FN(cls, name) JNICALL Java_com_bravador_dinhunter_##cls##_##name
#define RENDERER(name) FN(DinHunterRenderer, name)
#define MANAGER(cls, name) JNICALL Java_com_bravador_dinhunter_managers_##cls##_##name

static void say(const char *format, ...) __attribute__((format(printf, 1, 2)));

#include <stdarg.h>
static void say(const char *format, ...)
{
	va_list args;
	va_start(args, format);
	printf("[iceAge] ");
	vprintf(format, args);
	printf("\n");
	fflush(stdout);
	va_end(args);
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
	say("%s)", line);
}


/* DinHunterAndroid */

jboolean FN(DinHunterAndroid, nativeApplicationDidFinishLaunching)(JNIEnv *env, jclass cls, jobject activity, jobject managers,
	jstring externalStoragePath, jstring apkPath, jstring filesPath, jstring expansionPath, jboolean largeScreen, jboolean isGooglePlay)
{
	jstring paths[] = { externalStoragePath, apkPath, filesPath, expansionPath };
	say_strings(env, "nativeApplicationDidFinishLaunching", 4, paths);
	say("  largeScreen: %s, isGooglePlayVersion: %s", B(largeScreen), B(isGooglePlay));
	return JNI_TRUE;
}

void FN(DinHunterAndroid, nativeSetWindowSafeInsets)(JNIEnv *env, jobject self, jint top, jint bottom, jint left, jint right)
{
	say("nativeSetWindowSafeInsets(%d, %d, %d, %d)", top, bottom, left, right);
}

void FN(DinHunterAndroid, nativeMoveToForeground)(JNIEnv *env, jobject self) { say("nativeMoveToForeground()"); }
void FN(DinHunterAndroid, nativeMoveToBackground)(JNIEnv *env, jobject self) { say("nativeMoveToBackground()"); }
void FN(DinHunterAndroid, nativeResume)(JNIEnv *env, jobject self) { say("nativeResume()"); }
void FN(DinHunterAndroid, nativePause)(JNIEnv *env, jobject self) { say("nativePause()"); }
void FN(DinHunterAndroid, nativeStart)(JNIEnv *env, jobject self) { say("nativeStart()"); }
void FN(DinHunterAndroid, nativeStop)(JNIEnv *env, jobject self) { say("nativeStop()"); }
void FN(DinHunterAndroid, nativeDestroy)(JNIEnv *env, jobject self) { say("nativeDestroy()"); }
void FN(DinHunterAndroid, nativeShowOfflineNotification)(JNIEnv *env, jobject self) { say("nativeShowOfflineNotification()"); }

jboolean FN(DinHunterAndroid, nativeOnBackPressed)(JNIEnv *env, jobject self)
{
	say("nativeOnBackPressed() -> false");
	return JNI_FALSE;
}

jboolean FN(DinHunterAndroid, isNativeAppInitialized)(JNIEnv *env, jobject self)
{
	say("isNativeAppInitialized() -> true");
	return JNI_TRUE;
}

/* DinHunterRenderer */

void RENDERER(nativeSurfaceDestroyed)(JNIEnv *env, jobject self) { say("nativeSurfaceDestroyed()"); }
void RENDERER(nativeOnTouchesBegan)(JNIEnv *env, jobject self) { say("nativeOnTouchesBegan()"); }
void RENDERER(nativeOnTouchesMoved)(JNIEnv *env, jobject self) { say("nativeOnTouchesMoved()"); }
void RENDERER(nativeOnTouchesEnd)(JNIEnv *env, jobject self) { say("nativeOnTouchesEnd()"); }
void RENDERER(nativeOnTouchesCancel)(JNIEnv *env, jobject self) { say("nativeOnTouchesCancel()"); }
void RENDERER(nativeDrawFrame)(JNIEnv *env, jobject self) { say("nativeDrawFrame()"); }

void RENDERER(nativePushTouchEvent)(JNIEnv *env, jobject self, jfloat x, jfloat y)
{
	say("nativePushTouchEvent(%g, %g)", x, y);
}

void RENDERER(nativeCreateFramebuffer)(JNIEnv *env, jobject self, jint width, jint height)
{
	say("nativeCreateFramebuffer(%d, %d)", width, height);
}

void RENDERER(nativeResize)(JNIEnv *env, jobject self, jint width, jint height)
{
	say("nativeResize(%d, %d)", width, height);
}

/* NetworkStateManager */

void MANAGER(NetworkStateManager, nativeOnNetworkStateChanged)(JNIEnv *env, jobject self, jboolean isConnected)
{
	say("nativeOnNetworkStateChanged(%s)", B(isConnected));
}

/* DifferentFeaturesManager */

void MANAGER(DifferentFeaturesManager, GalleryShowFailed)(JNIEnv *env, jobject self) { say("GalleryShowFailed()"); }

/* GameServicesManager */

void MANAGER(GameServicesManager, nativeOnUserInitiatedSignIn)(JNIEnv *env, jobject self, jboolean isSignedIn)
{
	say("nativeOnUserInitiatedSignIn(%s)", B(isSignedIn));
}

void MANAGER(GameServicesManager, nativeOnSocialButtonPressed)(JNIEnv *env, jobject self) { say("nativeOnSocialButtonPressed()"); }

void MANAGER(GameServicesManager, nativeOnAchievementsDataLoaded)(JNIEnv *env, jobject self, jobjectArray achievements)
{
	say("nativeOnAchievementsDataLoaded(%d achievements)", achievements ? (*env)->GetArrayLength(env, achievements) : 0);
}

/* GamesCloudManager */

void MANAGER(GamesCloudManager, onSnapshotLoaded)(JNIEnv *env, jobject self, jstring contents)
{
	say_strings(env, "onSnapshotLoaded", 1, &contents);
}

void MANAGER(GamesCloudManager, onLoadSnapshotFailed)(JNIEnv *env, jobject self, jint code) { say("onLoadSnapshotFailed(%d)", code); }
void MANAGER(GamesCloudManager, onSnapshotSaved)(JNIEnv *env, jobject self) { say("onSnapshotSaved()"); }
void MANAGER(GamesCloudManager, onSaveSnapshotFailed)(JNIEnv *env, jobject self, jint code) { say("onSaveSnapshotFailed(%d)", code); }

/* purchases.PurchaseManager */

#define PURCHASES(name) MANAGER(purchases_PurchaseManager, name)

void PURCHASES(nativeOnProductDetailsReceived)(JNIEnv *env, jclass cls, jstring productId, jstring name, jstring description,
	jstring title, jstring formattedPrice, jlong priceAmountMicros, jstring priceCurrencyCode)
{
	jstring strings[] = { productId, name, description, title, formattedPrice, priceCurrencyCode };
	say_strings(env, "nativeOnProductDetailsReceived", 6, strings);
	say("  priceAmountMicros: %lld", (long long) priceAmountMicros);
}

void PURCHASES(nativeOnProductPurchaseUpdated)(JNIEnv *env, jclass cls, jstring productId, jint quantity, jint purchaseState,
	jstring orderId, jstring purchaseToken, jstring originalJson, jstring signature, jlong purchaseTime,
	jstring obfuscatedAccountId, jstring obfuscatedProfileId, jboolean isAcknowledged)
{
	jstring strings[] = { productId, orderId, purchaseToken, originalJson, signature, obfuscatedAccountId, obfuscatedProfileId };
	say_strings(env, "nativeOnProductPurchaseUpdated", 7, strings);
	say("  quantity: %d, purchaseState: %d, purchaseTime: %lld, isAcknowledged: %s",
		quantity, purchaseState, (long long) purchaseTime, B(isAcknowledged));
}

void PURCHASES(nativeOnProductConsumeOrAcknowledgeFinished)(JNIEnv *env, jclass cls, jstring productId, jstring purchaseToken, jboolean isSuccess)
{
	jstring strings[] = { productId, purchaseToken };
	say_strings(env, "nativeOnProductConsumeOrAcknowledgeFinished", 2, strings);
	say("  isSuccess: %s", B(isSuccess));
}

void PURCHASES(nativeOnPurchaseCanceled)(JNIEnv *env, jclass cls, jstring productId)
{
	say_strings(env, "nativeOnPurchaseCanceled", 1, &productId);
}

void PURCHASES(nativeOnPurchaseFailed)(JNIEnv *env, jclass cls, jstring productId, jint errorCode)
{
	say_strings(env, "nativeOnPurchaseFailed", 1, &productId);
	say("  errorCode: %d", errorCode);
}

/* ads.ApplovinManager */

#define ADS(name) MANAGER(ads_ApplovinManager, name)


void ADS(nativeOnInitializationFinished)(JNIEnv *env, jclass cls, jboolean result) { say("nativeOnInitializationFinished(%s)", B(result)); }
void ADS(nativeOnShowCMPForExistingUsersFinished)(JNIEnv *env, jclass cls, jboolean isShown) { say("nativeOnShowCMPForExistingUsersFinished(%s)", B(isShown)); }
void ADS(nativeOnRewardedVideoFailedToLoad)(JNIEnv *env, jclass cls) { say("nativeOnRewardedVideoFailedToLoad()"); }
void ADS(nativeOnInterstitialFailedToLoad)(JNIEnv *env, jclass cls) { say("nativeOnInterstitialFailedToLoad()"); }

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
	say("  amount: %d", amount);
}
