/* Stand-in for the native library errs (not rebuilt); see README. */
#include <jni.h>
