/* Stand-in for the native library xsync-keygen (not rebuilt); see README.
 * FileManager loads it with System.loadLibrary("xsync-keygen") when the class is first used. No Java class of
 * Libropia or of the com.markany.xsync stand-in declares a native method, so the library only has to load:
 * it reports the JNI version it was built for and makes no key. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
