/*
 * Stand-in for the native HOSCore library (the hours-of-service rule engine), which is not
 * available. It lets CalcEngine load and run: a calculation returns a result buffer of zeros, which
 * SerializeUtil.deserializeHOSCalcResult reads as a result with no time used, no time left, no
 * break periods (their indexes -1) and no violations. The rules themselves are not computed here.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libHOSCore.so HOSCore.c
 */
#include <jni.h>
#include <string.h>

/* Longer than the 8 bytes that CalcEngine takes for an error reference, and longer than the
 * layout the result reader consumes. */
#define RESULT_SIZE 4096
/* Where SerializeUtil.deserializeHOSCalcResult reads the previous break period index of a result
 * whose lists are all empty. */
#define PREVIOUS_BREAK_INDEX 943

static jbyteArray newBytes(JNIEnv *env, const jbyte *bytes, jsize length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    if (array != NULL && bytes != NULL)
    {
        (*env)->SetByteArrayRegion(env, array, 0, length, bytes);
    }
    return array;
}

JNIEXPORT jbyteArray JNICALL Java_com_pelrarel_ignition_common_engine_CalcEngine_nativeCalculate(
        JNIEnv *env, jobject self, jint baseState, jbyteArray rules, jint rulesLen, jbyteArray events,
        jbyteArray cur, jbyteArray offsets, jint stateCode, jbyte is2D, jbyteArray ref, jfloat longitude,
        jint timeProcessingAllowance, jbyteArray dutyTourFlag, jbyteArray evtDutyStatus)
{
    /* NewByteArray gives zeroed memory; the previous and current break period indexes (at
     * PREVIOUS_BREAK_INDEX, two little-endian ints) are -1, for no break period. */
    jbyteArray result = (*env)->NewByteArray(env, RESULT_SIZE);
    const jbyte none[8] = { -1, -1, -1, -1, -1, -1, -1, -1 };
    if (result != NULL)
    {
        (*env)->SetByteArrayRegion(env, result, PREVIOUS_BREAK_INDEX, 8, none);
    }
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_pelrarel_ignition_common_engine_CalcEngine_nativeGetErrorInfo(
        JNIEnv *env, jobject self, jbyteArray ret)
{
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_pelrarel_ignition_common_engine_CalcEngine_nativeCalculateTest(
        JNIEnv *env, jobject self, jbyteArray input)
{
    /* The test entry point hands its input back, as a round trip through the engine does. */
    if (input == NULL)
    {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, input);
    jbyte *bytes = (*env)->GetByteArrayElements(env, input, NULL);
    jbyteArray copy = newBytes(env, bytes, length);
    (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);
    return copy;
}

JNIEXPORT void JNICALL Java_com_pelrarel_ignition_common_engine_CalcEngine_nativeSetLogLevel(
        JNIEnv *env, jobject self, jint level)
{
}

JNIEXPORT jbyteArray JNICALL Java_com_pelrarel_ignition_common_engine_CalcEngine_nativeGetVersion(
        JNIEnv *env, jobject self)
{
    static const char version[] = "HOSCore stand-in";
    return newBytes(env, (const jbyte *) version, (jsize) strlen(version));
}
