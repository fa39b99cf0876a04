/*
 * Stand-in for the maker's native libStarLogger, which can't be had. It keeps the three JNI
 * functions that com.starmicronics.starlogger.StarLogger declares: initFromJni creates the log
 * folder, setHeaderFromJni writes the header, and logFromJni appends each message as a line to
 * StarLogger.log in that folder.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

static char logPath[4096] = "";

static void makeDirectories(const char *path) {
    char buffer[4096];
    snprintf(buffer, sizeof(buffer), "%s", path);
    for (char *p = buffer + 1; *p != '\0'; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(buffer, 0775);
            *p = '/';
        }
    }
    mkdir(buffer, 0775);
}

static void append(JNIEnv *env, jstring text, int stamped) {
    if (logPath[0] == '\0') {
        return;
    }
    FILE *file = fopen(logPath, "a");
    if (file == NULL) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    if (stamped) {
        char stamp[32];
        time_t now = time(NULL);
        strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", localtime(&now));
        fprintf(file, "%s %s\n", stamp, chars);
    } else {
        fprintf(file, "%s\n", chars);
    }
    (*env)->ReleaseStringUTFChars(env, text, chars);
    fclose(file);
}

JNIEXPORT void JNICALL Java_com_starmicronics_starlogger_StarLogger_initFromJni(JNIEnv *env, jobject self, jstring directoryPath) {
    const char *directory = (*env)->GetStringUTFChars(env, directoryPath, NULL);
    makeDirectories(directory);
    snprintf(logPath, sizeof(logPath), "%s/StarLogger.log", directory);
    (*env)->ReleaseStringUTFChars(env, directoryPath, directory);
}

JNIEXPORT void JNICALL Java_com_starmicronics_starlogger_StarLogger_setHeaderFromJni(JNIEnv *env, jobject self, jstring header) {
    append(env, header, 0);
}

JNIEXPORT void JNICALL Java_com_starmicronics_starlogger_StarLogger_logFromJni(JNIEnv *env, jobject self, jstring message) {
    append(env, message, 1);
}
