/*
 * Stand-in for the native engine libocular, which can't be had here. It answers every update at
 * once, as the engine does, by handing the first `length` bytes back through Foundation.write on
 * Foundation's instance.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_belvonix_core_data_jni_Foundation_updateNative(JNIEnv *env, jclass foundation, jbyteArray bytes, jint length)
{
    jfieldID instanceField = (*env)->GetStaticFieldID(env, foundation, "instance", "Lcom/belvonix/core/data/jni/Foundation;");
    jobject instance = (*env)->GetStaticObjectField(env, foundation, instanceField);
    if (instance == NULL) {
        return;
    }
    jbyteArray answer = (*env)->NewByteArray(env, length);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    (*env)->SetByteArrayRegion(env, answer, 0, length, data);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    jmethodID write = (*env)->GetMethodID(env, foundation, "write", "([B)V");
    (*env)->CallVoidMethod(env, instance, write, answer);
}
