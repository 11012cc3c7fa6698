/*
 * Stand-in for libfstandardlib, the native library of com.pingan.fstandard.jni (loaded by
 * NativeJNIBase), which is not in the project. It exports the one declared native method:
 * NativeEncryptJNI.getParamsSign(params, accessToken) = MD5 hex of the sorted key=value params
 * followed by the access token (see sign.h).
 */
#include "sign.h"

JNIEXPORT jstring JNICALL Java_com_pingan_fstandard_jni_NativeEncryptJNI_getParamsSign(
        JNIEnv *env, jobject self, jobject params, jstring accessToken)
{
    return sign_params(env, params, NULL, accessToken);
}
