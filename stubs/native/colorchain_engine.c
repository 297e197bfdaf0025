/* Stand-in for the game engine's native side: it records each compliance result TapComplianceUERouter sends it;
   EngineNative.takeComplianceEvents() hands the recorded lines ("CODE EXTRA_JSON") back and clears them. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char events[65536];

JNIEXPORT void JNICALL Java_com_taptap_sdk_compliance_internal_ue_TapComplianceUERouter_nativeOnComplianceEvent(
        JNIEnv *env, jclass cls, jint code, jstring extra) {
    const char *s = extra ? (*env)->GetStringUTFChars(env, extra, NULL) : NULL;
    size_t n = strlen(events);
    if (n < sizeof events - 32)
        snprintf(events + n, sizeof events - n, "%d %s\n", (int) code, s ? s : "null");
    if (s) (*env)->ReleaseStringUTFChars(env, extra, s);
}

JNIEXPORT jstring JNICALL Java_io_github_soldavia_colorchain_EngineNative_takeComplianceEvents(JNIEnv *env, jclass cls) {
    jstring r = (*env)->NewStringUTF(env, events);
    events[0] = 0;
    return r;
}
