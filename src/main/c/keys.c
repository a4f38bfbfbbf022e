/*
 * Native key library (libkeys.so). AppBase.getNativeKey() returns the 16-character AES key that
 * the app and the server share.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_brilero_app_brilero_base_AppBase_getNativeKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "Br1l3r0AppK3y16b");
}
