/*
 * Stand-in for the maker's native libStarXpandCommandParser, which can't be had. It is NOT a
 * converter: parseFromJni of com.starmicronics.stario10.starxpandcommand.StarXpandCommandParser
 * returns the command text's UTF-8 bytes unchanged and ignores the emulation and model.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_starmicronics_stario10_starxpandcommand_StarXpandCommandParser_parseFromJni(
        JNIEnv *env, jobject thiz, jstring command, jstring emulation, jstring model) {
    jclass stringClass = (*env)->GetObjectClass(env, command);
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    return (jbyteArray) (*env)->CallObjectMethod(env, command, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
}
