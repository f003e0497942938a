/*
 * Stand-in for the Drive SDK's native engine (libJDRIVE, the JNI layer of com.pridatra.internal.JDrive
 * and EventQueue), which is not available. It lets the SDK's Java side start, log in, run its worker
 * loop and stop: options and properties are kept as strings in memory, the installation id with
 * them, and event queues are opened but stay empty, since the engine's scripts and its event routing
 * are not rebuilt. Attributes of the engine's configuration are absent, so callers use their defaults.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libJDRIVE.so JDrive.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ENTRIES 256

typedef struct
{
    char *key;
    char *value;
} Entry;

typedef struct
{
    Entry entries[MAX_ENTRIES];
    int count;
} Store;

static Store options;
static Store defaultOptions;
static Store properties;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int nextQueue = 1;

static Entry *find(Store *store, const char *key)
{
    for (int i = 0; i < store->count; i++)
    {
        if (strcmp(store->entries[i].key, key) == 0)
        {
            return &store->entries[i];
        }
    }
    return NULL;
}

static void put(Store *store, const char *key, const char *value)
{
    Entry *entry = find(store, key);
    if (entry == NULL)
    {
        if (store->count == MAX_ENTRIES)
        {
            return;
        }
        entry = &store->entries[store->count++];
        entry->key = strdup(key);
        entry->value = NULL;
    }
    free(entry->value);
    entry->value = strdup(value);
}

static void clear(Store *store)
{
    for (int i = 0; i < store->count; i++)
    {
        free(store->entries[i].key);
        free(store->entries[i].value);
    }
    store->count = 0;
}

/* Stores the Java strings key and value; a null value is stored as "". */
static void putJava(JNIEnv *env, Store *store, jstring key, jstring value, int onlyIfAbsent)
{
    if (key == NULL)
    {
        return;
    }
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : "";
    pthread_mutex_lock(&lock);
    if (!onlyIfAbsent || find(store, k) == NULL)
    {
        put(store, k, v);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    if (value != NULL)
    {
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
}

/* The value under key, first found of the two stores (second may be NULL), or null. */
static jstring getJava(JNIEnv *env, Store *first, Store *second, jstring key)
{
    if (key == NULL)
    {
        return NULL;
    }
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    jstring result = NULL;
    pthread_mutex_lock(&lock);
    Entry *entry = find(first, k);
    if (entry == NULL && second != NULL)
    {
        entry = find(second, k);
    }
    if (entry != NULL)
    {
        result = (*env)->NewStringUTF(env, entry->value);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return result;
}

static void putNumber(JNIEnv *env, jstring key, const char *text)
{
    putJava(env, &options, key, (*env)->NewStringUTF(env, text), 0);
}

/* JDrive */

JNIEXPORT void JNICALL Java_com_pridatra_internal_JDrive_startup(JNIEnv *env, jobject self, jstring replicaFile,
        jstring updateReplicaFile, jstring stateFile, jstring updateStateFile, jstring trxPath, jstring configPath)
{
}

JNIEXPORT void JNICALL Java_com_pridatra_internal_JDrive_shutdown(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    clear(&properties);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pridatra_internal_JDrive_setVersion(JNIEnv *env, jobject self, jstring version)
{
    putJava(env, &properties, (*env)->NewStringUTF(env, "version"), version, 0);
}

JNIEXPORT jboolean JNICALL Java_com_pridatra_internal_JDrive_setProperty(JNIEnv *env, jobject self, jstring name, jstring value)
{
    putJava(env, &properties, name, value, 0);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_pridatra_internal_JDrive_getProperty(JNIEnv *env, jobject self, jstring name)
{
    return getJava(env, &properties, NULL, name);
}

JNIEXPORT jstring JNICALL Java_com_pridatra_internal_JDrive_getInstallationId(JNIEnv *env, jobject self)
{
    return getJava(env, &options, NULL, (*env)->NewStringUTF(env, "installationId"));
}

JNIEXPORT void JNICALL Java_com_pridatra_internal_JDrive_setInstallationId(JNIEnv *env, jobject self, jstring iid)
{
    putJava(env, &options, (*env)->NewStringUTF(env, "installationId"), iid, 0);
}

JNIEXPORT jboolean JNICALL Java_com_pridatra_internal_JDrive_login(JNIEnv *env, jobject self, jstring ident, jstring credential)
{
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_pridatra_internal_JDrive_processWork(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_pridatra_internal_JDrive_emit(JNIEnv *env, jobject self, jstring value)
{
}

JNIEXPORT void JNICALL Java_com_pridatra_internal_JDrive_gps(JNIEnv *env, jobject self, jdouble time, jdouble latitude,
        jdouble longitude, jfloat bearing, jfloat speed, jfloat accuracy, jint source)
{
}

JNIEXPORT void JNICALL Java_com_pridatra_internal_JDrive_bindExternalFunction(JNIEnv *env, jobject self, jstring name,
        jstring javaClass, jstring javaMethod, jobject instance, jboolean responsive)
{
}

JNIEXPORT void JNICALL Java_com_pridatra_internal_JDrive_setStringOption(JNIEnv *env, jobject self, jstring key, jstring value)
{
    putJava(env, &options, key, value, 0);
}

JNIEXPORT void JNICALL Java_com_pridatra_internal_JDrive_setDefaultStringOption(JNIEnv *env, jobject self, jstring key, jstring value)
{
    putJava(env, &defaultOptions, key, value, 0);
}

JNIEXPORT jstring JNICALL Java_com_pridatra_internal_JDrive_getStringOption(JNIEnv *env, jobject self, jstring key)
{
    return getJava(env, &options, &defaultOptions, key);
}

JNIEXPORT void JNICALL Java_com_pridatra_internal_JDrive_setIntOption(JNIEnv *env, jobject self, jstring key, jint value)
{
    char text[32];
    snprintf(text, sizeof text, "%d", (int) value);
    putNumber(env, key, text);
}

JNIEXPORT void JNICALL Java_com_pridatra_internal_JDrive_setBoolOption(JNIEnv *env, jobject self, jstring key, jboolean value)
{
    putNumber(env, key, value ? "true" : "false");
}

JNIEXPORT jstring JNICALL Java_com_pridatra_internal_JDrive_stringAttr(JNIEnv *env, jobject self, jstring path)
{
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_pridatra_internal_JDrive_booleanAttr(JNIEnv *env, jobject self, jstring path, jboolean defaultValue)
{
    return defaultValue;
}

/* EventQueue: each listener gets its own number; no event reaches it. */

JNIEXPORT jlong JNICALL Java_com_pridatra_internal_EventQueue_addQueueListener(JNIEnv *env, jobject self, jstring query)
{
    pthread_mutex_lock(&lock);
    jlong queue = nextQueue++;
    pthread_mutex_unlock(&lock);
    return queue;
}

JNIEXPORT jlong JNICALL Java_com_pridatra_internal_EventQueue_addQueueListenerWithOptions(JNIEnv *env, jobject self,
        jstring query, jboolean includePastEvents, jboolean removeAfterWalk)
{
    return Java_com_pridatra_internal_EventQueue_addQueueListener(env, self, query);
}

JNIEXPORT jint JNICALL Java_com_pridatra_internal_EventQueue_size(JNIEnv *env, jobject self, jlong queue)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_pridatra_internal_EventQueue_pop(JNIEnv *env, jobject self, jlong queue)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_pridatra_internal_EventQueue_removeQueueListener(JNIEnv *env, jobject self, jlong queue)
{
}
