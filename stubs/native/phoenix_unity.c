/*
 * Stand-in for the engine's native library PhoenixUnity (the engine itself is not part of this
 * build). Each native method of the Java layer logs its name and arguments through
 * android.util.Log under the tag "PhoenixUnity", e.g. "DMNotifications.nativeReceivePermissions(true)",
 * so a run or a test can read what reached the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *text; size_t length, capacity; } Message;

static void append(Message *m, const char *s)
{
    size_t n = strlen(s);
    if (m->length + n + 1 > m->capacity) {
        m->capacity = (m->length + n + 1) * 2;
        m->text = realloc(m->text, m->capacity);
    }
    memcpy(m->text + m->length, s, n + 1);
    m->length += n;
}

/* The signature gives one letter per argument: S string, Z boolean, I int, J long, D double. */
static void logcall(JNIEnv *env, const char *name, const char *signature, ...)
{
    Message m = { NULL, 0, 0 };
    char number[64];
    va_list args;
    va_start(args, signature);
    append(&m, name);
    append(&m, "(");
    for (const char *c = signature; *c; c++) {
        if (c != signature) append(&m, ", ");
        switch (*c) {
        case 'S': {
            jstring s = va_arg(args, jstring);
            if (s == NULL) { append(&m, "null"); break; }
            const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
            append(&m, chars);
            (*env)->ReleaseStringUTFChars(env, s, chars);
            break;
        }
        case 'Z': append(&m, va_arg(args, int) ? "true" : "false"); break;
        case 'I': snprintf(number, sizeof number, "%d", va_arg(args, int)); append(&m, number); break;
        case 'J': snprintf(number, sizeof number, "%lld", (long long) va_arg(args, jlong)); append(&m, number); break;
        case 'D': snprintf(number, sizeof number, "%.17g", va_arg(args, double)); append(&m, number); break;
        }
    }
    va_end(args);
    append(&m, ")");

    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log != NULL) {
        jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
        jstring tag = (*env)->NewStringUTF(env, "PhoenixUnity");
        jstring text = (*env)->NewStringUTF(env, m.text);
        (*env)->CallStaticIntMethod(env, log, info, tag, text);
        (*env)->DeleteLocalRef(env, text);
        (*env)->DeleteLocalRef(env, tag);
        (*env)->DeleteLocalRef(env, log);
    }
    free(m.text);
}

#define FN(cls, method) JNIEXPORT void JNICALL Java_com_elritia_phoenix_##cls##_##method

/* DCCore */
FN(DCCore, nativeStart)(JNIEnv *e, jobject o) { logcall(e, "DCCore.nativeStart", ""); }
FN(DCCore, nativePause)(JNIEnv *e, jobject o) { logcall(e, "DCCore.nativePause", ""); }
FN(DCCore, nativeResume)(JNIEnv *e, jobject o) { logcall(e, "DCCore.nativeResume", ""); }
FN(DCCore, nativeResetTimer)(JNIEnv *e, jobject o) { logcall(e, "DCCore.nativeResetTimer", ""); }
FN(DCCore, nativeLoadTimeSynchronicity)(JNIEnv *e, jobject o, jdouble a, jdouble b, jdouble c)
{ logcall(e, "DCCore.nativeLoadTimeSynchronicity", "DDD", a, b, c); }

/* DCPlatform */
FN(DCPlatform, nativeEnableAdvertisingID)(JNIEnv *e, jobject o, jstring id) { logcall(e, "DCPlatform.nativeEnableAdvertisingID", "S", id); }
FN(DCPlatform, nativeDisableAdvertisingID)(JNIEnv *e, jobject o) { logcall(e, "DCPlatform.nativeDisableAdvertisingID", ""); }

/* DCAttribution */
FN(DCAttribution, nativeDebugLog)(JNIEnv *e, jclass c, jstring msg) { logcall(e, "DCAttribution.nativeDebugLog", "S", msg); }
FN(DCAttribution, nativeSetGoogleReferrerInfo)(JNIEnv *e, jclass c, jstring referrer, jlong click, jlong install, jboolean instant)
{ logcall(e, "DCAttribution.nativeSetGoogleReferrerInfo", "SJJZ", referrer, click, install, (int) instant); }

/* DCPrivacy */
FN(DCPrivacy, nativeDebugLog)(JNIEnv *e, jclass c, jstring msg) { logcall(e, "DCPrivacy.nativeDebugLog", "S", msg); }
FN(DCPrivacy, nativeInit)(JNIEnv *e, jobject o) { logcall(e, "DCPrivacy.nativeInit", ""); }
FN(DCPrivacy, nativeSetAppSetID)(JNIEnv *e, jobject o, jstring id, jboolean appScope)
{ logcall(e, "DCPrivacy.nativeSetAppSetID", "SZ", id, (int) appScope); }
FN(DCPrivacy, nativeSetAgeRange)(JNIEnv *e, jobject o, jstring installId, jboolean limited, jint lower, jint upper)
{ logcall(e, "DCPrivacy.nativeSetAgeRange", "SZII", installId, (int) limited, lower, upper); }

/* DMNotifications */
FN(DMNotifications, nativeDebugLog)(JNIEnv *e, jclass c, jstring msg) { logcall(e, "DMNotifications.nativeDebugLog", "S", msg); }
FN(DMNotifications, nativeInit)(JNIEnv *e, jobject o) { logcall(e, "DMNotifications.nativeInit", ""); }
FN(DMNotifications, nativeReceiveLocalNotification)(JNIEnv *e, jobject o, jstring id, jstring data)
{ logcall(e, "DMNotifications.nativeReceiveLocalNotification", "SS", id, data); }
FN(DMNotifications, nativeReceiveRemoteNotification)(JNIEnv *e, jobject o, jstring data)
{ logcall(e, "DMNotifications.nativeReceiveRemoteNotification", "S", data); }
FN(DMNotifications, nativeReceivePermissions)(JNIEnv *e, jobject o, jboolean granted)
{ logcall(e, "DMNotifications.nativeReceivePermissions", "Z", (int) granted); }

/* DMSocialServicesGoogle */
FN(DMSocialServicesGoogle, nativeDebugLog)(JNIEnv *e, jclass c, jstring msg) { logcall(e, "DMSocialServicesGoogle.nativeDebugLog", "S", msg); }

/* ExpansionFileHelper */
FN(ExpansionFileHelper, nativePermissionResult)(JNIEnv *e, jclass c, jboolean granted)
{ logcall(e, "ExpansionFileHelper.nativePermissionResult", "Z", (int) granted); }

/* DDStore */
FN(DDStore, nativeDebugLog)(JNIEnv *e, jclass c, jstring msg) { logcall(e, "DDStore.nativeDebugLog", "S", msg); }
FN(DDStore, nativeStoreStateChanged)(JNIEnv *e, jobject o, jint state) { logcall(e, "DDStore.nativeStoreStateChanged", "I", state); }
FN(DDStore, nativeStoreReachable)(JNIEnv *e, jobject o, jboolean reachable) { logcall(e, "DDStore.nativeStoreReachable", "Z", (int) reachable); }
FN(DDStore, nativeProductInfo)(JNIEnv *e, jobject o, jstring id, jboolean valid, jstring price, jstring currency, jlong micros)
{ logcall(e, "DDStore.nativeProductInfo", "SZSSJ", id, (int) valid, price, currency, micros); }
FN(DDStore, nativeValidatePurchase)(JNIEnv *e, jobject o, jstring id, jstring transaction, jstring payload, jstring token,
                                    jstring currency, jlong micros, jstring receipt, jstring signature, jboolean acknowledged)
{ logcall(e, "DDStore.nativeValidatePurchase", "SSSSSJSSZ", id, transaction, payload, token, currency, micros, receipt, signature, (int) acknowledged); }
FN(DDStore, nativePendingPurchase)(JNIEnv *e, jobject o, jstring id, jstring transaction)
{ logcall(e, "DDStore.nativePendingPurchase", "SS", id, transaction); }
FN(DDStore, nativePurchaseError)(JNIEnv *e, jobject o, jstring id, jint code) { logcall(e, "DDStore.nativePurchaseError", "SI", id, code); }
FN(DDStore, nativeRestoreFailed)(JNIEnv *e, jobject o, jint code) { logcall(e, "DDStore.nativeRestoreFailed", "I", code); }
FN(DDStore, nativeRestoreRequest)(JNIEnv *e, jobject o, jstring receipts, jstring store)
{ logcall(e, "DDStore.nativeRestoreRequest", "SS", receipts, store); }
FN(DDStore, nativeConsumeCompleted)(JNIEnv *e, jobject o, jstring transaction, jboolean success)
{ logcall(e, "DDStore.nativeConsumeCompleted", "SZ", transaction, (int) success); }
FN(DDStore, nativeAcknowledgeCompleted)(JNIEnv *e, jobject o, jstring transaction, jboolean success)
{ logcall(e, "DDStore.nativeAcknowledgeCompleted", "SZ", transaction, (int) success); }
