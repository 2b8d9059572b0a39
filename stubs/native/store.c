/* Stand-in for the app's native library libstore.so (not in the source): the app's onResume call into it. */
#include <jni.h>
JNIEXPORT void JNICALL Java_com_rennenix_zee_store_helpers_NativeHelper_onResume(JNIEnv *env, jobject thiz, jobject activity) {}
