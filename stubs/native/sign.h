/*
 * Stand-in code (no original available): the signing shared by the two native stand-ins
 * (hfengine.c for libhfenginelib, fstandard.c for libfstandardlib). It signs a Map<String, String>
 * the way hfhotfix's PatchApi signs its parameters: the entries sorted by key, joined as
 * key=value with '&' (null values left out), between a prefix and a suffix (Java strings, NULL for
 * none), as MD5 lower-case hex.
 * Sorting and MD5 are done by the JVM's own TreeMap and MessageDigest.
 */
#ifndef STAND_IN_SIGN_H
#define STAND_IN_SIGN_H

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void sign_append(char **buf, size_t *len, const char *text)
{
    size_t n = strlen(text);
    *buf = realloc(*buf, *len + n + 1);
    memcpy(*buf + *len, text, n + 1);
    *len += n;
}

static void sign_append_object(JNIEnv *env, char **buf, size_t *len, jobject object)
{
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;");
    jstring text = (*env)->CallObjectMethod(env, object, toString);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    sign_append(buf, len, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

/* MD5 of prefix + sorted params + suffix as lower-case hex; NULL with a Java exception pending on failure. */
static jstring sign_params(JNIEnv *env, jobject params, jstring prefix, jstring suffix)
{
    char *buf = NULL;
    size_t len = 0;
    sign_append(&buf, &len, "");
    if (prefix != NULL)
        sign_append_object(env, &buf, &len, prefix);
    if (params != NULL) {
        jclass treeMap = (*env)->FindClass(env, "java/util/TreeMap");
        jobject sorted = (*env)->NewObject(env, treeMap,
                (*env)->GetMethodID(env, treeMap, "<init>", "(Ljava/util/Map;)V"), params);
        if (sorted == NULL) { free(buf); return NULL; }
        jclass map = (*env)->FindClass(env, "java/util/Map");
        jclass iterable = (*env)->FindClass(env, "java/lang/Iterable");
        jclass iteratorClass = (*env)->FindClass(env, "java/util/Iterator");
        jclass entry = (*env)->FindClass(env, "java/util/Map$Entry");
        jobject entries = (*env)->CallObjectMethod(env, sorted,
                (*env)->GetMethodID(env, map, "entrySet", "()Ljava/util/Set;"));
        jobject iterator = (*env)->CallObjectMethod(env, entries,
                (*env)->GetMethodID(env, iterable, "iterator", "()Ljava/util/Iterator;"));
        jmethodID hasNext = (*env)->GetMethodID(env, iteratorClass, "hasNext", "()Z");
        jmethodID next = (*env)->GetMethodID(env, iteratorClass, "next", "()Ljava/lang/Object;");
        jmethodID getKey = (*env)->GetMethodID(env, entry, "getKey", "()Ljava/lang/Object;");
        jmethodID getValue = (*env)->GetMethodID(env, entry, "getValue", "()Ljava/lang/Object;");
        int first = 1;
        while ((*env)->CallBooleanMethod(env, iterator, hasNext)) {
            jobject pair = (*env)->CallObjectMethod(env, iterator, next);
            jobject value = (*env)->CallObjectMethod(env, pair, getValue);
            if (value != NULL) {
                if (!first)
                    sign_append(&buf, &len, "&");
                first = 0;
                sign_append_object(env, &buf, &len, (*env)->CallObjectMethod(env, pair, getKey));
                sign_append(&buf, &len, "=");
                sign_append_object(env, &buf, &len, value);
            }
            (*env)->DeleteLocalRef(env, pair);
            (*env)->DeleteLocalRef(env, value);
        }
    }
    if (suffix != NULL)
        sign_append_object(env, &buf, &len, suffix);

    jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject digest = (*env)->CallStaticObjectMethod(env, digestClass,
            (*env)->GetStaticMethodID(env, digestClass, "getInstance",
                    "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
            (*env)->NewStringUTF(env, "MD5"));
    jbyteArray input = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, input, 0, (jsize) len, (const jbyte *) buf);
    free(buf);
    jbyteArray output = (*env)->CallObjectMethod(env, digest,
            (*env)->GetMethodID(env, digestClass, "digest", "([B)[B"), input);
    jbyte md5[16];
    (*env)->GetByteArrayRegion(env, output, 0, 16, md5);
    char hex[33];
    for (int i = 0; i < 16; i++)
        sprintf(hex + 2 * i, "%02x", (unsigned char) md5[i]);
    return (*env)->NewStringUTF(env, hex);
}

#endif
