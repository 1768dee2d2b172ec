/* Stand-in for the native library xsync-keygen (not rebuilt); see README. */
#include <jni.h>
