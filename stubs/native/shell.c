/* Stand-in for the packer's native library "iceshell": the JNI side of
 * com.cyralix.iceshell.ISSetting. attach hands the base context to the created application as
 * Android does when it creates one; the minidump path for native crashes is kept and printed to
 * standard error. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char minidump_path[4096];

JNIEXPORT void JNICALL Java_com_cyralix_iceshell_ISSetting_attach(JNIEnv *env, jclass cls, jobject application, jobject context)
{
    if (application == NULL || context == NULL)
        return;
    jclass app_class = (*env)->GetObjectClass(env, application);
    jmethodID attach = (*env)->GetMethodID(env, app_class, "attachBaseContext", "(Landroid/content/Context;)V");
    (*env)->CallVoidMethod(env, application, attach, context);
}

JNIEXPORT void JNICALL Java_com_cyralix_iceshell_ISSetting_setupNativeCrashesListener(JNIEnv *env, jclass cls, jstring path)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(minidump_path, chars, sizeof(minidump_path) - 1);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    /* Printed through System.err, in order with the Java side's output */
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject err = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
    char line[4200];
    snprintf(line, sizeof(line), "iceshell: native crashes listener on %s", minidump_path);
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}
